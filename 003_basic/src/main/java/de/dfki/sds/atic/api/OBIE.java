package de.dfki.sds.atic.api;

import de.dfki.sds.texana.api.ner.FoundResource;

import java.util.List;

/**
 * Ontology-based information extraction: finds known resources in a text.
 */
public interface OBIE {

    List<FoundResource> findEntities(String text) throws Exception;

    void reindex();
}
