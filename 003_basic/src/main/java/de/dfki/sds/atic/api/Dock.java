package de.dfki.sds.atic.api;

import de.dfki.sds.atic.jenatic.AticModel;

/**
 * Maps things outside the graph (files, mails, websites, ...) to URIs and back, and shows them
 * as a graph.
 */
public interface Dock<T extends NativeEntity> {

    /** The entity of the URI, or null when the URI is not one of this dock. */
    T toObject(String uri);

    AticModel asVirtualKnowledgeGraph();
}
