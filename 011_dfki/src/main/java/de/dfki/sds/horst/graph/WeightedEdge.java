/*
 * A directed edge between vertices that also carries a float weight.
 */
package de.dfki.sds.horst.graph;

public interface WeightedEdge<V extends Vertex> extends Edge<V>, WeightedEntity {
}
