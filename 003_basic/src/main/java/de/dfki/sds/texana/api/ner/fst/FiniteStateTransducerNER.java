package de.dfki.sds.texana.api.ner.fst;

import de.dfki.sds.texana.api.ner.FillingInfoNE;
import de.dfki.sds.texana.api.ner.FoundResource;

import java.util.List;

/**
 * A dictionary recognizer: terms are added, then found in texts.
 */
public interface FiniteStateTransducerNER {

    void addTerm(FillingInfoNE term) throws Exception;

    List<FoundResource> findEntities(String text) throws Exception;
}
