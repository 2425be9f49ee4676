package de.dfki.sds.atic.api;

import de.dfki.sds.atic.jenatic.AticEntity;

public interface NoteStore {

    /** The note on the entity within the cspace, "" when there is none. */
    String getNote(AticEntity entity, CSpace cspace);
}
