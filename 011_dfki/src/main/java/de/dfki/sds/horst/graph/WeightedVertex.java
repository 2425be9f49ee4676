/*
 * A vertex that also carries a float weight it can change.
 */
package de.dfki.sds.horst.graph;

public interface WeightedVertex extends Vertex, WeightedEntity {
}
