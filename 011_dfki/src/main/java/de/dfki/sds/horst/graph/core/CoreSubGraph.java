/*
 * Collects paths into one subgraph around a root vertex and keeps three views in step: a hash set
 * of the edges on the paths, the paths sorted by start vertex index, and a parallel list of those
 * start vertices as leafs. Every add method ends in addPath, which also adds the path's weight to
 * the graph's weight. Vertex queries walk each path's parent chain, while edge lookups use the
 * set. Equality and hash code are object identity unless the root-free mode is switched on, which
 * compares edge sets and summed path lengths.
 */
package de.dfki.sds.horst.graph.core;

import de.dfki.sds.horst.graph.Edge;
import de.dfki.sds.horst.graph.Vertex;
import de.dfki.sds.horst.graph.search.SubGraph;
import de.dfki.sds.horst.util.FastReadArrayList;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class CoreSubGraph<V extends Vertex, E extends Edge<V>> implements SubGraph<V, E>, Comparable<CoreSubGraph<V, E>> {

	/**
	 * Orders paths by the index of their start vertex; ties compare as 0, so a binary search may
	 * land on any path with that start index.
	 */
	protected static class StartVertexComparator implements Comparator<CorePath> {
		@Override
		public int compare(CorePath o1, CorePath o2) {
			return Integer.compare(o1.getStartVertex().getIndex(), o2.getStartVertex().getIndex());
		}
	}

	protected static StartVertexComparator startVertexComparator = new StartVertexComparator();

	/**
	 * for quick access, the object is found with hashCode and equals instead of
	 * edge position
	 */
	protected Set<E> m_hsEdges;
	/**
	 * contains ordered paths, ordered with start vertex index
	 */
	protected List<CorePath<V, E>> m_lCorePaths;
	/**
	 * Start vertex of each path, held at the same position as its path in m_lCorePaths.
	 */
	protected List<V> m_lLeafs;
	protected V m_rootVertex;
	/**
	 * Running sum of added path weights plus direct weight changes; it is never recomputed from
	 * the paths.
	 */
	protected float m_weight;
	
	/**
	 * if true
	 * 		equality means that the graphs have all edges and the same structure
	 * 		the root vertice can be different
	 * else
	 * 		Object.equals() is checked for graph equality
	 */
	protected transient boolean m_bDifferentRootIsEqual = false;
	
	/**
	 * Creates a sub graph containing only the root vertex.
	 * 
	 * @param root the root vertex
	 */
	public CoreSubGraph(V root) {
		m_rootVertex = root;
		m_weight = 0;
		m_hsEdges = new HashSet<E>();
		m_lLeafs = new LinkedList<V>();
		m_lCorePaths = new LinkedList<>();
	}

	@Override
	public void addEdge(E edge) {
		// Wraps the edge as a two-vertex path from its source to its target, so the source becomes
		// a leaf; the new path has weight 0, so the graph weight does not change.
		CorePath<V, E> path = new CorePath<>(edge.getTarget(), edge, new CorePath<V, E>(edge.getSource()));
		addPath(path);
	}

	@Override
	public void addGraphPaths(SubGraph<V, E> subGraph) {
		addPaths(subGraph.getPaths());
	}

	@Override
	public void addPath(CorePath<V, E> corePath) {

		CorePath<V, E> currentCorePath = corePath;

		// The weight is added even when the path's edges are already in the set, so adding the
		// same path twice counts its weight twice.
		m_weight += corePath.getWeight();

		// Walks back from the end to the single-vertex head path, whose end edge is null; edges
		// already in the set collapse into one entry.
		while (currentCorePath != null && currentCorePath.getEndEdge() != null) {
			m_hsEdges.add(currentCorePath.getEndEdge());
			currentCorePath = currentCorePath.getParent();
		}

		int iIndex = Collections.binarySearch(m_lCorePaths, corePath, startVertexComparator);
		if (iIndex < 0) {
			// A miss returns -(insertion point) - 1, e.g. -3 becomes 2; on a hit the path goes in
			// front of the found path with the same start index.
			iIndex = (iIndex + 1) * -1;
		}

		m_lCorePaths.add(iIndex, corePath);
		// Inserting at the same index keeps the leaf list aligned with the path list.
		m_lLeafs.add(iIndex, corePath.getStartVertex());

	}

	@Override
	public void addPaths(Collection<CorePath<V, E>> paths) {
		for (CorePath<V, E> cursor : paths) {
			addPath(cursor);
		}
	}

	@Override
	public int addVertex(V vertex) {
		// A lone vertex becomes a one-vertex path with no edge, so it becomes a leaf but adds
		// nothing to the edge set.
		addPath(new CorePath<V, E>(vertex));
		return vertex.getIndex();
	}

	@Override
	public CoreSubGraph<V, E> addWeight(float weight2add) {
		m_weight += weight2add;
		return this;
	}

	@Override
	public int compareTo(CoreSubGraph<V, E> otherSubGraph) {
		if (m_weight < otherSubGraph.getWeight()) {
			return -1;
		} else if (m_weight > otherSubGraph.getWeight()) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	public boolean contains(E edge) {
		// Set lookup, so this relies on E's equals and hashCode rather than on identity.
		return m_hsEdges.contains(edge);
	}

	/**
	 * Checks if one of all paths contains this vertex.
	 */
	@Override
	public boolean contains(V vertex) {
		for (CorePath<V, E> corePath : m_lCorePaths) {
			if (corePath.contains(vertex)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean containsVertex(int vertexIndex) {
		for (CorePath<V, E> corePath : m_lCorePaths) {
			if (corePath.containsVertex(vertexIndex)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean equals(Object obj) {
		SubGraph<V, E> casted = (SubGraph<V, E>)obj;
		if(m_bDifferentRootIsEqual) {
			return equalsWithoutRoot(casted);
		} else {
			// Without the flag, equality is Object identity.
			return super.equals(obj);
		}
	}
	
	protected boolean equalsWithoutRoot(SubGraph<V, E> otherGraph) {
		if (this == otherGraph) {
			return true;
		}
		
		// Cheap checks come first, edge count and then summed path lengths, before the full set
		// comparison.
		if (m_hsEdges.size() != otherGraph.getEdges().size()) {
			return false;
		}

		if (m_hsEdges.size() == 0) {
			// Two graphs with no edges count as equal whatever vertices they hold.
			return true;
		}

		int iCorePathLenghtSumThis = CoreSubGraph.getPathsLengthSum(this);
		int iCorePathLenghtSumOther = CoreSubGraph.getPathsLengthSum(otherGraph);

		if (iCorePathLenghtSumThis != iCorePathLenghtSumOther) {
			return false;
		}

		// the paths may be split differently,
		// but all edges have to be the same
		if(!m_hsEdges.containsAll(otherGraph.getEdges())) {
			// Equal sizes plus containsAll mean the other graph holds the same edges, however they
			// are split into paths.
			return false;
		}
		
		return true;

	}
	
	@Override
	public List<CorePath<V, E>> getPaths() {
		// Returns the internal sorted list itself; changing it bypasses addPath and can break the
		// ordering and the alignment with the leaf list.
		return m_lCorePaths;
	}

	@Override
	public List<E> getEdges() {
		// A new list filled from the set, so edge order follows HashSet iteration, not insertion
		// order.
		return new FastReadArrayList<E>(m_hsEdges);
	}

	@Override
	public List<V> getLeafs() {
		return m_lLeafs;
	}

	@Override
	public V getRoot() {
		return m_rootVertex;
	}

	@Override
	public V getVertex(int index) {
		for (CorePath<V, E> corePath : m_lCorePaths) {
			// Returns the first match, taking paths in start-index order and walking each one from
			// its end back to its start.
			V vertex = corePath.getVertex(index);
			if (vertex != null) {
				return vertex;
			}
		}
		return null;
	}

	@Override
	public List<V> getVertices() {

		int iOverallLength = 0;
		boolean bFirstPath = true;
		for (CorePath<V, E> corePath : m_lCorePaths) {
			if (bFirstPath) {
				iOverallLength += corePath.getLength();
				bFirstPath = false;
				continue;
			}
			// Later paths add only vertices that differ from the root; other vertices they share
			// are counted again.
			for (V vertex : corePath.getVertices()) {
				if (!vertex.equals(m_rootVertex)) {
					iOverallLength++;
				}
			}
		}

		// All vertices of the first path plus the non-root vertices of every other path. Example:
		// lengths 3 and 4, both containing the root, give 6 slots.
		FastReadArrayList<V> lVertices = new FastReadArrayList<>(iOverallLength);

		int i = 0;
		int iPathIndex = 0;
		for (CorePath<V, E> corePath : m_lCorePaths) {
			for (V vertex : corePath.getVertices()) {

				if (iPathIndex == 0) {
					lVertices.setQuick(i, vertex);
				} else {

					if (vertex.equals(m_rootVertex)) {
						// The root is skipped before i++, so i stays aligned with the slots
						// counted above.
						continue;
					}

					// Vertices of later paths are written backwards from the end of the list: with
					// a first path of length 3 and size 6, i = 3, 4, 5 map to slots 5, 4, 3.
					int iIndexFromBehind = lVertices.size() - 1 - i + m_lCorePaths.get(0).getLength();

					lVertices.setQuick(iIndexFromBehind, vertex);
				}

				i++;

			}

			iPathIndex++;
		}

		return lVertices;

	}

	@Override
	public float getWeight() {
		return m_weight;
	}

	@Override
	public int hashCode() {
		if(m_bDifferentRootIsEqual) {
			return hashCodeWithoutRoot();
		} else {
			return super.hashCode();
		}
	}
	
	protected int hashCodeWithoutRoot() {
			// Matches equalsWithoutRoot, so equal edge sets with equal path-length sums give equal
			// hashes.
			int iHashCode = m_hsEdges.hashCode();
			iHashCode = 31*iHashCode + CoreSubGraph.getPathsLengthSum(this);
			return iHashCode;
	}


	/**
	 * Switches equals and hashCode between identity and the root-free comparison; set it before
	 * the graph goes into a hash-based collection, since the hash changes with it.
	 */
	public void setResultEqualityWithoutRoots(boolean differentRootIsEqual) {
		m_bDifferentRootIsEqual = differentRootIsEqual;
	}

	@Override
	public CoreSubGraph<V, E> setWeight(float weight) {
		m_weight = weight;
		return this;
	}

	@Override
	public CoreSubGraph<V, E> subtractWeight(float weight2subtract) {
		m_weight -= weight2subtract;
		return this;
	}

	@Override
	public String toString() {
		StringBuilder sbSubGraph = new StringBuilder();

		sbSubGraph.append("Root:");
		sbSubGraph.append(getRoot().toString());
		sbSubGraph.append(", ");
		sbSubGraph.append("Leafs:");
		sbSubGraph.append(getLeafs().toString());
		sbSubGraph.append(", ");
		sbSubGraph.append("Weight:");
		sbSubGraph.append(getWeight());
		sbSubGraph.append(", ");
		sbSubGraph.append("Paths:");
		// Each path prints through CorePath.toString(), which uses the short index form.
		sbSubGraph.append(getPaths().toString());
		return sbSubGraph.toString();
	}

	protected static <V extends Vertex, E extends Edge<V>> int getPathsLengthSum(SubGraph<V, E> subGraph) {
		int iCorePathLenghtSum = 0;
		// A vertex shared by several paths is counted once per path, so the sum depends on how the
		// graph is split into paths.
		for (CorePath path : subGraph.getPaths()) {
			iCorePathLenghtSum += path.getLength();
		}
		return iCorePathLenghtSum;
	}
	
}
