package de.dfki.sds.horst.graph.multisteinertree;

import de.dfki.sds.horst.graph.BiGraph;
import de.dfki.sds.horst.graph.Edge;
import de.dfki.sds.horst.graph.Vertex;
import de.dfki.sds.horst.graph.core.CorePath;
import de.dfki.sds.horst.graph.core.CoreSubGraph;
import de.dfki.sds.horst.graph.search.EntitySearch;
import de.dfki.sds.horst.graph.search.SubGraph;
import de.dfki.sds.horst.graph.search.WalkedPathsInterruptConfig;
import de.dfki.sds.horst.graph.search.WeightCalculator;
import de.dfki.sds.horst.graph.search.WeightedPathExpander;
import de.dfki.sds.horst.util.SaveNonEqualSetObjectsComparator;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Searches the cheapest subgraphs that connect all start node sets. One weighted path expander per
 * start node set runs, taking turns. A vertex that the cheapest paths of all expanders reach
 * becomes the root of a result: the subgraph of these paths, weighing the sum of their weights.
 * A result counts once no later one can be cheaper, so the asked number of results are the cheapest.
 */
public class MultiSteinerTree<V extends Vertex, E extends Edge<V>> implements EntitySearch<V, E, SubGraph<V, E>> {

	protected BiGraph<V, E> m_graph;
	protected WeightCalculator<V, E, SubGraph<V, E>> m_weightCalculator;
	protected WalkedPathsInterruptConfig m_interruptConfig;
	protected boolean m_bDifferentRootIsEqual = false;
	protected int m_iWalkedPathCount = 0;
	protected TreeSet<SubGraph<V, E>> m_tsSortedResults = new TreeSet<>(new SaveNonEqualSetObjectsComparator());
	protected LinkedList<WeightedPathExpander<V, E>> m_llNonFinished = new LinkedList<>();

	public MultiSteinerTree(BiGraph<V, E> graph, WeightCalculator<V, E, SubGraph<V, E>> weightCalculator, WalkedPathsInterruptConfig interruptConfig) {
		m_graph = graph;
		m_weightCalculator = weightCalculator;
		m_interruptConfig = interruptConfig;
	}

	@Override
	public int getCurrentNumberOfWalkedPaths() {
		return m_iWalkedPathCount;
	}

	/**
	 * Counts the results that no later one undercuts: a later root needs a path that a non-finished
	 * expander has yet to hand out, weighing no less than its cheapest queued path.
	 */
	@Override
	public int getCurrentResultCount() {
		float fBound = (float) m_llNonFinished.stream().mapToDouble(WeightedPathExpander::getNextCheapestWeight).min().orElse(Float.MAX_VALUE);
		return (int) m_tsSortedResults.stream().takeWhile(result -> result.getWeight() <= fBound).count();
	}

	@Override
	public SortedSet<SubGraph<V, E>> getCurrentResults() {
		return m_tsSortedResults;
	}

	@Override
	public BiGraph<V, E> getGraph() {
		return m_graph;
	}

	@Override
	public SortedSet<SubGraph<V, E>> search(List<Set<V>> startNodeSets) {
		m_tsSortedResults = new TreeSet<>(new SaveNonEqualSetObjectsComparator());
		m_iWalkedPathCount = 0;
		if (startNodeSets.isEmpty()) {
			return m_tsSortedResults;
		}
		LinkedList<WeightedPathExpander<V, E>> llExpanders = new LinkedList<>();
		for (Set<V> startNodeSet : startNodeSets) {
			llExpanders.add(new WeightedPathExpander<>(startNodeSet, m_graph, m_weightCalculator));
		}
		// per reached vertex: the cheapest path of each expander that reached it
		HashMap<Integer, HashMap<WeightedPathExpander<V, E>, CorePath<V, E>>> hsVertex2CheapestPaths = new HashMap<>();
		m_interruptConfig.startSearch();
		m_llNonFinished = new LinkedList<>(llExpanders);
		nMainLoop:
		while (!m_llNonFinished.isEmpty()) {
			Iterator<WeightedPathExpander<V, E>> itNonFinished = m_llNonFinished.iterator();
			while (itNonFinished.hasNext()) {
				WeightedPathExpander<V, E> expander = itNonFinished.next();
				if (m_interruptConfig.interrupt(this)) {
					break nMainLoop;
				}
				// beyond the walked path limit, the queued paths are still handed out, but not expanded
				CorePath<V, E> path = m_iWalkedPathCount < m_interruptConfig.getWalkedPathsCount4Interrupt()
						? expander.getNextCheapestPathAndExpand() : expander.getNextCheapestPath();
				if (path == null) {
					itNonFinished.remove();
					continue;
				}
				m_iWalkedPathCount++;
				HashMap<WeightedPathExpander<V, E>, CorePath<V, E>> hsExpander2Path =
						hsVertex2CheapestPaths.computeIfAbsent(path.getEndVertex().getIndex(), i -> new HashMap<>());
				hsExpander2Path.put(expander, path);
				if (hsExpander2Path.size() == llExpanders.size()) {
					addResult(path.getEndVertex(), llExpanders, hsExpander2Path);
				}
			}
		}
		// results found beyond the asked number are dearer ones
		while (m_tsSortedResults.size() > Math.max(m_interruptConfig.getResultCount4Interrupt(), 0)) {
			m_tsSortedResults.pollLast();
		}
		m_llNonFinished.clear();
		return m_tsSortedResults;
	}

	protected void addResult(V root, List<WeightedPathExpander<V, E>> expanders, HashMap<WeightedPathExpander<V, E>, CorePath<V, E>> expander2Path) {
		CoreSubGraph<V, E> subGraph = new CoreSubGraph<>(root);
		subGraph.setResultEqualityWithoutRoots(m_bDifferentRootIsEqual);
		for (WeightedPathExpander<V, E> expander : expanders) {
			subGraph.addPath(expander2Path.get(expander));
		}
		if (m_weightCalculator.filterResult(subGraph, m_tsSortedResults)) {
			return;
		}
		for (SubGraph<V, E> result : m_tsSortedResults) {
			if (subGraph.equals(result)) {
				if (subGraph.getWeight() >= result.getWeight()) {
					return;
				}
				m_tsSortedResults.remove(result);
				break;
			}
		}
		m_tsSortedResults.add(subGraph);
	}

	@SafeVarargs
	@Override
	public final SortedSet<SubGraph<V, E>> search(V... startNodes) {
		List<Set<V>> startNodeSets = new LinkedList<>();
		// an unknown start node (null) is left out
		for (V vertex : startNodes) {
			if (vertex != null) {
				startNodeSets.add(Collections.singleton(vertex));
			}
		}
		return search(startNodeSets);
	}

	/**
	 * With true, results with the same edges are equal whatever their root, so only the cheapest
	 * of them is kept.
	 */
	public void setResultEqualityWithoutRoots(boolean differentRootIsEqual) {
		m_bDifferentRootIsEqual = differentRootIsEqual;
	}
}
