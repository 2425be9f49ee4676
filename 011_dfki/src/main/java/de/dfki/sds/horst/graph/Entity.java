package de.dfki.sds.horst.graph;

/**
 * Anything a graph or a path is made of: a vertex or an edge.
 */
public interface Entity {
}
