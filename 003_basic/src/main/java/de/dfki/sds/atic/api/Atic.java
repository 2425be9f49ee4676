package de.dfki.sds.atic.api;

import de.dfki.sds.atic.jenatic.AticDataset;
import de.dfki.sds.atic.jenatic.AticModel;

/**
 * A personal knowledge graph: the core graph, the docks of native things (files, mails, ...),
 * the cspaces, notes and services.
 */
public interface Atic {

    AticModel coreKG();

    NativeMetadataStore nativeMetadataStore();

    CSpaceStore cspaceStore();

    NoteStore noteStore();

    AticDataset asDataset();

    AticSettings getSettings();

    AticServices services();
}
