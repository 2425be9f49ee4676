package de.dfki.sds.horst.graph.search;

import de.dfki.sds.horst.graph.Edge;
import de.dfki.sds.horst.graph.Vertex;
import de.dfki.sds.horst.graph.core.CorePath;
import de.dfki.sds.horst.util.CollectionTool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * A weight calculator for subgraph searches that shrinks the result set: it can drop subgraphs in
 * which a vertex is entered twice, and subgraphs whose vertices are nearly the same as those of a
 * result already found.
 */
public abstract class ShrinkingWeightCalculator<V extends Vertex, E extends Edge<V>> extends WeightCalculator<V, E, SubGraph<V, E>> {

	public static enum SimilarityType {
		LEVENSHTEIN_EDIT_DISTANCE;
	}

	protected boolean m_bFilterDoubleNodeEntryGraphs = false;
	protected int m_iFuzzyFilterDistance = 0;
	protected SimilarityType m_similarityType = SimilarityType.LEVENSHTEIN_EDIT_DISTANCE;

	@Override
	public boolean filterResult(SubGraph<V, E> potentialResult, Set<SubGraph<V, E>> currentResults) {
		if (m_bFilterDoubleNodeEntryGraphs && hasDoubleNodeEntry(potentialResult)) {
			return true;
		}
		if (m_iFuzzyFilterDistance > 0) {
			List<Integer> lPotentialVertices = sortedVertexIndices(potentialResult);
			for (SubGraph<V, E> currentResult : currentResults) {
				if (CollectionTool.levenshteinDistance(lPotentialVertices, sortedVertexIndices(currentResult)) <= m_iFuzzyFilterDistance) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A vertex is entered twice when it lies on more than one path, the shared root aside.
	 */
	protected boolean hasDoubleNodeEntry(SubGraph<V, E> subGraph) {
		HashSet<Integer> hsSeen = new HashSet<>();
		int iRootIndex = subGraph.getRoot().getIndex();
		for (CorePath<V, E> path : subGraph.getPaths()) {
			for (V vertex : path.getVertices()) {
				if (vertex.getIndex() != iRootIndex && !hsSeen.add(vertex.getIndex())) {
					return true;
				}
			}
		}
		return false;
	}

	protected List<Integer> sortedVertexIndices(SubGraph<V, E> subGraph) {
		TreeSet<Integer> tsIndices = new TreeSet<>();
		for (CorePath<V, E> path : subGraph.getPaths()) {
			for (V vertex : path.getVertices()) {
				tsIndices.add(vertex.getIndex());
			}
		}
		return new ArrayList<>(tsIndices);
	}

	public ShrinkingWeightCalculator<V, E> setFilterDoubleNodeEntryGraphs(boolean filterDoubleNodeEntryGraphs) {
		m_bFilterDoubleNodeEntryGraphs = filterDoubleNodeEntryGraphs;
		return this;
	}

	/**
	 * @param distance results within this distance of a result found before are dropped; 0 switches
	 *            the filter off
	 */
	public ShrinkingWeightCalculator<V, E> setFuzzyFilterDistance(int distance, SimilarityType similarityType) {
		m_iFuzzyFilterDistance = distance;
		m_similarityType = similarityType;
		return this;
	}
}
