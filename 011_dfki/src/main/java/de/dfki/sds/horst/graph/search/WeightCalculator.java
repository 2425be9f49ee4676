package de.dfki.sds.horst.graph.search;

import de.dfki.sds.horst.graph.Edge;
import de.dfki.sds.horst.graph.Vertex;
import de.dfki.sds.horst.graph.core.CorePath;

import java.util.Set;

/**
 * Gives a search the weight of each step and decides which results it keeps.
 *
 * @param <R> the result type of the search
 */
public abstract class WeightCalculator<V extends Vertex, E extends Edge<V>, R> {

	/**
	 * @return the weight of the parent path extended by the edge and the vertex; Float.MAX_VALUE
	 *         blocks the step
	 */
	public abstract float calculateWeight(V newEndVertex, E newEndEdge, CorePath<V, E> parentPath);

	/**
	 * @return true if the potential result must be dropped
	 */
	public boolean filterResult(R potentialResult, Set<R> currentResults) {
		return false;
	}
}
