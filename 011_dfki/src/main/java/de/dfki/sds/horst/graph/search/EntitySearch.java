package de.dfki.sds.horst.graph.search;

import de.dfki.sds.horst.graph.BiGraph;
import de.dfki.sds.horst.graph.Edge;
import de.dfki.sds.horst.graph.Vertex;

import java.util.List;
import java.util.Set;
import java.util.SortedSet;

/**
 * A search in a graph from start vertices, with results sorted by weight.
 */
public interface EntitySearch<V extends Vertex, E extends Edge<V>, R> {

	int getCurrentNumberOfWalkedPaths();

	int getCurrentResultCount();

	SortedSet<R> getCurrentResults();

	BiGraph<V, E> getGraph();

	SortedSet<R> search(List<Set<V>> startNodeSets);

	@SuppressWarnings("unchecked")
	SortedSet<R> search(V... startNodes);
}
