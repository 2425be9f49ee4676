package de.dfki.sds.horst.graph;

/**
 * A vertex. Its index is its position in the graph and identifies it.
 */
public interface Vertex extends Entity {

	int getIndex();

	Vertex setIndex(int index);
}
