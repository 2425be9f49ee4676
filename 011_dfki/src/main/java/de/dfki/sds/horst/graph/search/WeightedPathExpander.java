package de.dfki.sds.horst.graph.search;

import de.dfki.sds.horst.graph.BiGraph;
import de.dfki.sds.horst.graph.Edge;
import de.dfki.sds.horst.graph.Vertex;
import de.dfki.sds.horst.graph.core.CorePath;

import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Hands out the cheapest path from a set of start vertices to each reachable vertex, cheapest
 * first (Dijkstra). Handing out a path with expansion queues its extensions by every edge of its
 * end vertex, in both edge directions. Steps the weight calculator weighs Float.MAX_VALUE are
 * blocked.
 */
public class WeightedPathExpander<V extends Vertex, E extends Edge<V>> {

	protected final BiGraph<V, E> m_graph;
	protected final WeightCalculator<V, E, ?> m_weightCalculator;
	protected final PriorityQueue<CorePath<V, E>> m_pqPaths = new PriorityQueue<>();
	/** Indices of the vertices whose cheapest path was handed out. */
	protected final HashSet<Integer> m_hsReachedVertexIndices = new HashSet<>();
	protected int m_iNumberOfWalkedPaths = 0;

	public WeightedPathExpander(Set<V> startNodes, BiGraph<V, E> graph, WeightCalculator<V, E, ?> weightCalculator) {
		m_graph = graph;
		m_weightCalculator = weightCalculator;
		for (V startNode : startNodes) {
			m_pqPaths.add(new CorePath<>(startNode));
		}
	}

	/**
	 * @return the cheapest queued path, null when none is left. Its extensions are queued.
	 */
	public CorePath<V, E> getNextCheapestPathAndExpand() {
		CorePath<V, E> path = pollCheapestNewPath();
		if (path == null) {
			return null;
		}
		V endVertex = path.getEndVertex();
		for (E edge : m_graph.getEdgesWithSource(endVertex)) {
			expand(path, edge, edge.getTarget());
		}
		for (E edge : m_graph.getEdgesWithTarget(endVertex)) {
			expand(path, edge, edge.getSource());
		}
		return path;
	}

	protected void expand(CorePath<V, E> path, E edge, V newEndVertex) {
		if (m_hsReachedVertexIndices.contains(newEndVertex.getIndex())) {
			return;
		}
		float fWeight = m_weightCalculator.calculateWeight(newEndVertex, edge, path);
		if (fWeight == Float.MAX_VALUE) {
			return;
		}
		m_pqPaths.add(new CorePath<>(newEndVertex, edge, path).setWeight(fWeight));
	}

	/**
	 * @return the cheapest queued path without expanding it, null when none is left
	 */
	public CorePath<V, E> getNextCheapestPath() {
		return pollCheapestNewPath();
	}

	/**
	 * @return the weight of the cheapest queued path, Float.MAX_VALUE when none is left; no path
	 *         handed out later weighs less
	 */
	public float getNextCheapestWeight() {
		return m_pqPaths.isEmpty() ? Float.MAX_VALUE : m_pqPaths.peek().getWeight();
	}

	// Paths to a vertex that was reached more cheaply before are dropped.
	protected CorePath<V, E> pollCheapestNewPath() {
		CorePath<V, E> path;
		do {
			path = m_pqPaths.poll();
		} while (path != null && !m_hsReachedVertexIndices.add(path.getEndVertex().getIndex()));
		if (path != null) {
			m_iNumberOfWalkedPaths++;
		}
		return path;
	}

	public int getNumberOfWalkedPaths() {
		return m_iNumberOfWalkedPaths;
	}
}
