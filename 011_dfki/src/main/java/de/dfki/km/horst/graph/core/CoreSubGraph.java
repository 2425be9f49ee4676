/*
 * Sub-graph made of CorePaths that each start at a leaf; it keeps the union of their edges in a
 * set, their start vertices as leafs, and the sum of their weights. addEdge, addVertex, addPaths
 * and addGraphPaths all go through addPath, which keeps the path list and leaf list in the same
 * order, sorted by start vertex index. Equality and hashCode are by identity unless
 * setResultEqualityWithoutRoots(true) switches both to comparing the edge set and the summed path
 * length.
 */
package de.dfki.km.horst.graph.core;

import de.dfki.km.horst.graph.Edge;
import de.dfki.km.horst.graph.Vertex;
import de.dfki.km.horst.graph.search.SubGraph;
import de.dfki.km.horst.util.FastReadArrayList;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class CoreSubGraph<V extends Vertex, E extends Edge<V>>
		implements
		SubGraph<V, E>, Comparable<CoreSubGraph<V, E>>
{
	protected static class StartVertexComparator implements Comparator<CorePath>
	{

		@Override
		public int compare(CorePath o1, CorePath o2)
		{
			// Orders paths only by the index of their start vertex.
			return Integer.compare(o1.getStartVertex().getIndex(), o2.getStartVertex().getIndex() );
		}

	}

	protected static StartVertexComparator startVertexComparator = new StartVertexComparator();

	/**
	 * Sums path lengths in vertices, so a vertex shared by several paths is counted once per path.
	 */
	protected static <V extends Vertex, E extends Edge<V>> int getPathsLengthSum(
			SubGraph<V, E> subGraph)
	{
		int iCorePathLenghtSum = 0;
		for(CorePath path : subGraph.getPaths())
		{
			iCorePathLenghtSum += path.getLength();
		}
		return iCorePathLenghtSum;
	}

	/**
	 * Each path's weight is added when the path is inserted; later changes to a path's weight are
	 * not reflected here.
	 */
	protected float m_weight;
	// single vertex graphs dont have edges
	protected Set<E> m_hsEdges;
	protected boolean m_bDifferentRootIsEqual = false;

	/**
	 * Parallel to m_lLeafs: position i in both lists belongs to the same path.
	 */
	protected List<de.dfki.km.horst.graph.core.CorePath<V, E>> m_lCorePaths;
	protected List<V> m_lLeafs;

	protected V m_rootVertex;

	public CoreSubGraph(V root)
	{
		m_rootVertex = root;
		m_weight = 0;
		m_hsEdges = new HashSet<E>();
		m_lLeafs = new LinkedList<V>();
		m_lCorePaths = new LinkedList<CorePath<V, E>>();
	}

	@Override
	public void addEdge(E edge)
	{
		// Wraps the edge in a two-vertex path running from its source to its target.
		CorePath<V, E> path = new CorePath<V, E>( edge.getTarget(), edge, new CorePath<V, E>(
				edge.getSource() ) );
		addPath( path );
	}

	@Override
	public void addGraphPaths(SubGraph<V, E> subGraph)
	{
		addPaths( subGraph.getPaths() );
	}

	@Override
	public void addPath(CorePath<V, E> corePath)
	{
		CorePath<V, E> currentCorePath = corePath;
		m_weight += corePath.getWeight();
		// Collects every edge of the path; edges that paths share are stored once by the set.
		while(currentCorePath != null && currentCorePath.getEndEdge() != null)
		{
			m_hsEdges.add( currentCorePath.getEndEdge() );
			currentCorePath = currentCorePath.getParent();
		}
		// keep paths and leafs ordered by start vertex index
		int iIndex = Collections.binarySearch( m_lCorePaths, corePath, startVertexComparator);
		// binarySearch returns -(insertion point) - 1 when there is no match, and adding 1 then
		// negating recovers the point. Example: -3 becomes 2. On a match, the new path is inserted
		// at the found position.
		if( iIndex < 0)
		{
			iIndex += 1;
			iIndex *= -1;
		}

		m_lCorePaths.add( iIndex, corePath );
		m_lLeafs.add( iIndex, corePath.getStartVertex() );
	}

	/**
	 * Add paths to the CoreSubGraph and keep them ordered with respect to the start vertex index.
	 *
	 * @param paths
	 */
	@Override
	public void addPaths(Collection<CorePath<V, E>> paths)
	{
		for(Iterator<CorePath<V, E>> iterator = paths.iterator(); iterator.hasNext();)
		{
			CorePath<V, E> cursor = iterator.next();
			addPath( cursor );
		}
	}

	@Override
	public int addVertex(V vertex)
	{
		addPath( new CorePath<V, E>( vertex ) );
		return vertex.getIndex();
	}

	@Override
	public CoreSubGraph<V, E> addWeight(float weight2add)
	{
		m_weight += weight2add;
		return this;
	}

	@Override
	public int compareTo(CoreSubGraph<V, E> otherSubGraph)
	{
		if( m_weight < otherSubGraph.getWeight())
			return -1;
		else if( m_weight > otherSubGraph.getWeight())
			return 1;
		else return 0;
	}


	@Override
	public boolean contains(E edge)
	{
		// Set lookup relies on the edge's equals and hashCode; for CoreWeightedEdge these include
		// the weight.
		return m_hsEdges.contains( edge );
	}


	@Override
	public boolean contains(V vertex)
	{
		for(CorePath<V,E> corePath : m_lCorePaths)
		{
			if( corePath.contains( vertex ) )
				return true;
		}
		return false;
	}


	@Override
	public boolean equals(Object obj)
	{
		SubGraph<V, E> casted = (SubGraph<V, E>) obj;
		if( m_bDifferentRootIsEqual)
			return equalsWithoutRoot( casted );
		// Without the flag, equality falls back to identity.
		return super.equals( obj );
	}

	protected boolean equalsWithoutRoot(SubGraph<V, E> otherGraph)
	{
		if(this == otherGraph)
			return true;
		/**
		 * Graphs with a different number of edges cannot be the same.
		 */
		if( m_hsEdges.size() != otherGraph.getEdges().size())
			return false;
		// Equal sizes of zero mean both graphs have no edges.
		if( m_hsEdges.size() == 0)
			return true;

		/**
		 * Compare core path length sum. If two graphs consist of more or less different sum of path
		 * lengths than they cannot be the same
		 */
		int iCorePathLenghtSumThis = getPathsLengthSum( this );
		int iCorePathLenghtSumOther = getPathsLengthSum( otherGraph );

		if( iCorePathLenghtSumThis != iCorePathLenghtSumOther)
			return false;
		// Together with the equal edge counts, this means the other graph's edges match this set.
		if( !m_hsEdges.containsAll( otherGraph.getEdges() ) )
			return false;
		return true;
	}

	@Override
	public List<de.dfki.km.horst.graph.core.CorePath<V, E>> getPaths()
	{
		return m_lCorePaths;
	}

	@Override
	public List<E> getEdges()
	{
		// Builds a new list from the set on each call, in the set's iteration order.
		return new FastReadArrayList<E>( m_hsEdges );
	}

	@Override
	public List<V> getLeafs()
	{
		return m_lLeafs;
	}



	@Override
	public V getRoot()
	{
		return m_rootVertex;
	}



	@Override
	public V getVertex(int index)
	{
		for(de.dfki.km.horst.graph.core.CorePath<V, E> corePath : m_lCorePaths)
		{
			V vertex = corePath.getVertex( index );
			if(vertex != null)
				return vertex;
		}
		return null;
	}



	@Override
	public List<V> getVertices()
	{
		int iOverallLength = 0;
		for(CorePath<V, E> corePath : m_lCorePaths)
		{
			iOverallLength += corePath.getLength();
		}

		// Counts each path's vertices but counts the shared root only once. Example: paths of
		// lengths 3 and 2 give 5 - 2 + 1 = 4 slots.
		FastReadArrayList<V> lVertices = new FastReadArrayList<V>( iOverallLength - m_lCorePaths
				.size() + 1 );

		// the first path fills from the front, the others from the back without the shared root
		int i = 0;
		int iPathIndex = 0;
		for(de.dfki.km.horst.graph.core.CorePath<V, E> corePath : m_lCorePaths)
		{
			for(V vertex : corePath.getVertices())
			{
				if(iPathIndex == 0)
				{
					lVertices.setQuick( i, vertex );
				}
				else
				{
					// The root is already stored by the first path, so later paths skip it.
					if(vertex.equals( m_rootVertex ))
						continue;

					// Example: with paths of lengths 3 and 2, the second path's first vertex comes
					// at i = 3, giving 5 - 2 - 3 + 3 = 3, the last slot.
					int iIndexFromBehind = iOverallLength - m_lCorePaths.size() - i
							+ m_lCorePaths.get( 0 ).getLength();
					lVertices.setQuick( iIndexFromBehind, vertex );
				}
				i++;
			}
			iPathIndex++;
		}
		return lVertices;
	}



	@Override
	public float getWeight()
	{
		return m_weight;
	}



	@Override
	public int hashCode()
	{
		// Follows the same mode as equals, so equal graphs get equal hash codes.
		if( m_bDifferentRootIsEqual)
			return hashCodeWithoutRoot();
		return super.hashCode();
	}

	protected int hashCodeWithoutRoot()
	{
		// Uses the same two inputs that equalsWithoutRoot checks.
		int iHashCode = m_hsEdges.hashCode();
		iHashCode = 31 * iHashCode + getPathsLengthSum( this );
		return iHashCode;
	}

	public void setResultEqualityWithoutRoots(boolean differentRootIsEqual)
	{
		// Changing this flag changes hashCode, so it should be set before the graph is put into a
		// hash-based collection.
		m_bDifferentRootIsEqual = differentRootIsEqual;
	}

	@Override
	public CoreSubGraph<V, E> setWeight(float weight)
	{
		m_weight = weight;
		return this;
	}


	@Override
	public CoreSubGraph<V, E> subtractWeight(float weight2subtract)
	{
		m_weight -= weight2subtract;
		return this;
	}



	@Override
	public String toString()
	{
		StringBuilder sbSubGraph = new StringBuilder();
		sbSubGraph.append( "Root:" ).append( getRoot().toString() );
		sbSubGraph.append( ", Leafs:" ).append( getLeafs().toString() );
		sbSubGraph.append( ", Weight:" ).append( getWeight() );
		sbSubGraph.append( ", Paths:" ).append( getPaths().toString() );
		return sbSubGraph.toString();
	}

}
