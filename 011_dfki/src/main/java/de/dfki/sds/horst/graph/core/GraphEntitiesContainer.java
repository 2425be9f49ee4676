package de.dfki.sds.horst.graph.core;

import de.dfki.sds.horst.graph.Edge;
import de.dfki.sds.horst.graph.Vertex;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects vertices and edges, e.g. while parsing, before a graph is built from them.
 */
public class GraphEntitiesContainer<V extends Vertex, E extends Edge<V>> {

	protected final List<V> m_lVertices = new ArrayList<>();
	protected final List<E> m_lEdges = new ArrayList<>();

	public void addEdge(E edge) {
		m_lEdges.add(edge);
	}

	public void addVertex(V vertex) {
		m_lVertices.add(vertex);
	}

	public List<E> getEdges() {
		return m_lEdges;
	}

	public List<V> getVertices() {
		return m_lVertices;
	}
}
