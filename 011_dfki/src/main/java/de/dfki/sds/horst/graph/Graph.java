package de.dfki.sds.horst.graph;

import java.util.List;

/**
 * Vertices and the edges between them.
 */
public interface Graph<V extends Vertex, E extends Edge<V>> {

	void addEdge(E edge);

	/**
	 * @return the index of the added vertex
	 */
	int addVertex(V vertex);

	boolean contains(E edge);

	boolean contains(V vertex);

	boolean containsVertex(int vertexIndex);

	List<E> getEdges();

	/**
	 * @return the vertex with the index, null if there is none
	 */
	V getVertex(int index);

	List<V> getVertices();
}
