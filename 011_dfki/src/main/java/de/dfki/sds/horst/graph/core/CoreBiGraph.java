package de.dfki.sds.horst.graph.core;

import de.dfki.sds.horst.graph.BiGraph;
import de.dfki.sds.horst.graph.Edge;
import de.dfki.sds.horst.graph.Graph;
import de.dfki.sds.horst.graph.Vertex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * A graph with the outgoing and incoming edges of each vertex. A vertex's index is its position in
 * the vertex list; adding a vertex sets its index.
 */
public class CoreBiGraph<V extends Vertex, E extends Edge<V>> implements BiGraph<V, E> {

	protected ArrayList<V> m_lVertices = new ArrayList<>();
	protected CoreBiAdjacencyList<V, E> m_adjacencyList = new CoreBiAdjacencyList<>();

	public CoreBiGraph() {
	}

	/**
	 * Takes the vertices and edges of the other graph.
	 */
	public CoreBiGraph(Graph<V, E> otherGraph) {
		fill(otherGraph.getVertices(), otherGraph.getEdges(), false);
	}

	/**
	 * The array position of a vertex becomes its index; the adjacency list must use these indices.
	 */
	public CoreBiGraph(V[] vertices, CoreBiAdjacencyList<V, E> adjacencyList) {
		for (V vertex : vertices) {
			vertex.setIndex(m_lVertices.size());
			m_lVertices.add(vertex);
		}
		m_adjacencyList = adjacencyList;
		m_adjacencyList.addVertexSlot(m_lVertices.size() - 1);
	}

	public CoreBiGraph(V[] vertices, E[] edges) {
		fill(Arrays.asList(vertices), Arrays.asList(edges), false);
	}

	// The constructors and setContent fill the graph here and not through the overridable add
	// methods, so subclasses can mirror the content once, after the call.
	private void fill(Collection<V> vertices, Collection<E> edges, boolean verbose) {
		m_lVertices.ensureCapacity(m_lVertices.size() + vertices.size());
		for (V vertex : vertices) {
			vertex.setIndex(m_lVertices.size());
			m_lVertices.add(vertex);
		}
		m_adjacencyList.addVertexSlot(m_lVertices.size() - 1);
		for (E edge : edges) {
			m_adjacencyList.addEdge(edge);
		}
		if (verbose) {
			LoggerFactory.getLogger(CoreBiGraph.class.getName()).info("graph has {} vertices and {} edges", m_lVertices.size(), m_adjacencyList.getEdges().size());
		}
	}

	@Override
	public void addEdge(E edge) {
		m_adjacencyList.addEdge(edge);
	}

	@Override
	public int addVertex(V vertex) {
		int iIndex = m_lVertices.size();
		vertex.setIndex(iIndex);
		m_lVertices.add(vertex);
		m_adjacencyList.addVertexSlot(iIndex);
		return iIndex;
	}

	@Override
	public boolean contains(E edge) {
		return m_adjacencyList.getEdgesWithSource(edge.getSource().getIndex()).contains(edge);
	}

	@Override
	public boolean contains(V vertex) {
		return containsVertex(vertex.getIndex()) && m_lVertices.get(vertex.getIndex()).equals(vertex);
	}

	@Override
	public boolean containsVertex(int vertexIndex) {
		return vertexIndex >= 0 && vertexIndex < m_lVertices.size();
	}

	@Override
	public List<E> getEdges() {
		return m_adjacencyList.getEdges();
	}

	@Override
	public List<E> getEdgesWithSource(V vertex) {
		return m_adjacencyList.getEdgesWithSource(vertex.getIndex());
	}

	@Override
	public List<E> getEdgesWithTarget(V vertex) {
		return m_adjacencyList.getEdgesWithTarget(vertex.getIndex());
	}

	@Override
	public V getVertex(int index) {
		return containsVertex(index) ? m_lVertices.get(index) : null;
	}

	@Override
	public List<V> getVertices() {
		return m_lVertices;
	}

	/**
	 * Replaces the content: the vertices get the indices of their order.
	 */
	public CoreBiGraph<V, E> setContent(Collection<V> vertices, Collection<E> edges) {
		m_lVertices = new ArrayList<>();
		m_adjacencyList.clear();
		fill(vertices, edges, false);
		return this;
	}

	/**
	 * Adds the vertices and edges to the present content, without any check.
	 */
	protected CoreBiGraph<V, E> setContentRaw(Collection<V> vertices, Collection<E> edges, boolean verbose) {
		fill(vertices, edges, verbose);
		return this;
	}
}
