package de.dfki.sds.horst.graph.core;

import de.dfki.sds.horst.graph.Edge;
import de.dfki.sds.horst.graph.Vertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Outgoing and incoming edges per vertex index, plus all edges in the order they were added.
 */
public class CoreBiAdjacencyList<V extends Vertex, E extends Edge<V>> {

	protected final ArrayList<List<E>> m_lOutEdges = new ArrayList<>();
	protected final ArrayList<List<E>> m_lInEdges = new ArrayList<>();
	protected final ArrayList<E> m_lEdges = new ArrayList<>();

	/**
	 * Makes room for the vertex with this index.
	 */
	public void addVertexSlot(int vertexIndex) {
		while (m_lOutEdges.size() <= vertexIndex) {
			m_lOutEdges.add(new ArrayList<>());
			m_lInEdges.add(new ArrayList<>());
		}
	}

	/**
	 * The edge's source and target must carry the index of a vertex slot.
	 */
	public void addEdge(E edge) {
		addVertexSlot(Math.max(edge.getSource().getIndex(), edge.getTarget().getIndex()));
		m_lOutEdges.get(edge.getSource().getIndex()).add(edge);
		m_lInEdges.get(edge.getTarget().getIndex()).add(edge);
		m_lEdges.add(edge);
	}

	public void clear() {
		m_lOutEdges.clear();
		m_lInEdges.clear();
		m_lEdges.clear();
	}

	public List<E> getEdges() {
		return m_lEdges;
	}

	public List<E> getEdgesWithSource(int vertexIndex) {
		if (vertexIndex < 0 || vertexIndex >= m_lOutEdges.size()) {
			return Collections.emptyList();
		}
		return m_lOutEdges.get(vertexIndex);
	}

	public List<E> getEdgesWithTarget(int vertexIndex) {
		if (vertexIndex < 0 || vertexIndex >= m_lInEdges.size()) {
			return Collections.emptyList();
		}
		return m_lInEdges.get(vertexIndex);
	}
}
