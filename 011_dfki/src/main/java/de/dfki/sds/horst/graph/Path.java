package de.dfki.sds.horst.graph;

import java.util.List;

/**
 * Connected vertices and edges from a start (root) vertex to an end (leaf) vertex.
 */
public interface Path<V extends Vertex, E extends Edge<V>> extends Graph<V, E> {

	E getEndEdge();

	V getEndVertex();

	List<V> getLeafs();

	/**
	 * @return the number of vertices
	 */
	int getLength();

	V getRoot();

	E getStartEdge();

	V getStartVertex();

	boolean isEdgeDirectionForward(int indexOfEdgeInPath);
}
