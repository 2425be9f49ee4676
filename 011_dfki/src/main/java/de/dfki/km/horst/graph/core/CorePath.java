/*
 * Immutable path stored as a backward-linked chain, where each CorePath holds its last edge, its
 * end vertex and a parent path that is one edge shorter. Extending a path creates a new node that
 * shares its whole prefix with the parent. Length counts vertices, so a single-vertex path has
 * length 1. List and index accessors walk the parent links from the end toward the start, so they
 * fill their results from the back. Weight is the only mutable field; it is set by callers rather
 * than derived from the edges, and compareTo orders paths by it.
 */
package de.dfki.km.horst.graph.core;

import de.dfki.km.horst.graph.Edge;
import de.dfki.km.horst.graph.Path;
import de.dfki.km.horst.graph.Vertex;
import de.dfki.km.horst.graph.WeightedEntity;
import de.dfki.km.horst.util.FastReadArrayList;

import java.util.Arrays;
import java.util.List;

public class CorePath<V extends Vertex, E extends Edge<V>>
		implements
		Path<V, E>,
		WeightedEntity,
		Comparable<CorePath<V,E>>
{
	/**
	 * Edge that leads into m_endVertex; it is null only for the single-vertex node at the start of
	 * the chain.
	 */
	protected E m_endEdge;
	protected V m_endVertex;
	protected int m_length;
	/**
	 * Several longer paths can share one parent node, so changing a parent's weight is seen by
	 * every path built on it.
	 */
	protected CorePath<V, E> m_parent;
	protected V m_startVertex;
	protected float m_weight = 0.0F;

	public CorePath(V startAndEndVertex)
	{
		m_length = 1;
		m_endEdge = null;
		m_endVertex = startAndEndVertex;
		m_startVertex = startAndEndVertex;
		m_parent = null;
	}

	public CorePath(V endVertex, E endEdge, CorePath<V, E> parent)
	{
		m_endEdge = endEdge;
		m_endVertex = endVertex;
		m_parent = parent;
		// The start vertex is copied from the parent so it can be read without walking the chain;
		// parent must not be null here.
		m_startVertex = parent.getStartVertex();
 		m_length = m_parent.getLength() + 1;
	}

	@Override
	public void addEdge(E edge)
	{
		throw new UnsupportedOperationException( "CorePaths can not be modified" );
	}

	@Override
	public int addVertex(V vertex)
	{
		throw new UnsupportedOperationException( "CorePaths can not be modified" );
	}

	@Override
	public CorePath<V, E> addWeight(float weight2add)
	{
		m_weight += weight2add;
		return this;
	}

	/**
	 * Extends this path by the edges of the given path, walked back from the shared end vertex.
	 */
	public CorePath<V,E> append(CorePath<V, E> corePath2append)
	{
		if(! getEndVertex().equals( corePath2append.getEndVertex() ))
		{
			throw new IllegalStateException( "CorePaths must have the same end vertex in order to merge them" );
		}

		// Each new node is built on top of the previous one, so this path itself stays unchanged
		// and becomes the shared prefix.
		CorePath<V,E> newPath = this;
		CorePath<V,E> restPath2append = corePath2append;

		// Walks the appended path from its end back to its start, adding its edges in reverse
		// order, so the result ends at the appended path's start vertex.
		while(restPath2append.getEndEdge() != null)
		{
			// The vertex on the far side of the edge is the one before restPath2append's end
			// vertex in the appended path.
			V newEndVertex = restPath2append.getEndEdge().getOtherVertex( restPath2append.getEndVertex() );
			// Adds the part of the appended path's weight covered so far: its total minus the
			// weight of the remaining prefix. Example: this path 3, appended path 10, remaining
			// parent 6 gives 3 + 10 - 6 = 7.
			float newWeight = getWeight() + corePath2append.getWeight()	- restPath2append.getParent().getWeight();
			newPath = new CorePath<V, E>(newEndVertex, restPath2append.getEndEdge( ),	newPath);
			newPath.setWeight( newWeight );
			restPath2append = restPath2append.getParent();
		}
		return newPath;
	}

	@Override
	public int compareTo(CorePath<V, E> other)
	{
		if( m_weight < other.getWeight())
			return -1;
		else if( m_weight > other.getWeight())
			return 1;
		else return 0;
	}

	@Override
	public boolean contains(E edge)
	{
		// Checks identity first, then equals, then recurses into the parent; the single-vertex
		// root answers false.
		if(getEndEdge() == edge)
			return true;
		else if(getEndEdge() != null && getEndEdge().equals( edge ))
			return true;
		else
			if(m_parent != null)
				return m_parent.contains( edge );
			else
				return false;
	}

	@Override
	public boolean contains(V vertex)
	{
		// Vertices are matched by index, not by equals.
		if(getEndVertex().getIndex() == vertex.getIndex())
			return true;
		else
			if(m_parent != null)
				return m_parent.contains( vertex );
		else
			return false;
	}

	@Override
	public boolean equals(Object o)
	{
		// Compares lengths and end edges by reference, then recurses over the parents; end
		// vertices and weights are not compared.
		CorePath<V,E> other = (CorePath<V,E>) o;

		if( m_length != other.getLength( ) ) return false;
		if( m_endEdge != other.getEndEdge( ) ) return false;
		// With equal lengths and no parent, both paths have length 1.
		if( m_parent == null) return true;
		return m_parent.equals( other.getParent( ) );
	}

	public E getEdge(int indexOfEdgeInPath)
	{
		// Edges are numbered from the start, so the last edge has index length - 2. Example:
		// length 4 has edges 0 to 2, and asking for edge 0 steps back two parents.
		int iCurrentEdgeIndex = getLength() - 1 - 1;
		if( indexOfEdgeInPath > iCurrentEdgeIndex)
			throw new ArrayIndexOutOfBoundsException( "there is no edge in this path with index " + indexOfEdgeInPath);
		CorePath<V, E> currentPathCursor = this;
		for(int i = indexOfEdgeInPath; i != iCurrentEdgeIndex; i++)
		{
			// jump back edge
			currentPathCursor = currentPathCursor.getParent();
		}
		return currentPathCursor.getEndEdge();
	}

	@Override
	public List<E> getEdges()
	{
        int i;
        // A path of n vertices has n - 1 edges, written from the last slot down to slot 0 as the
        // cursor moves back.
        FastReadArrayList<E> edges = new FastReadArrayList<E>( getLength() - 1 );
        CorePath<V, E> currentPathCursor = this;
        for (i = getLength() - 1; i > 0; i--)
        {
            edges.setQuick( i - 1, currentPathCursor.getEndEdge() );
            currentPathCursor = currentPathCursor.getParent();
        }
        return edges;
	}

	@Override
	public E getEndEdge()
	{
		return m_endEdge;
	}

	@Override
	public V getEndVertex()
	{
		return m_endVertex;
	}

	@Override
	public List<V> getLeafs()
	{
		return Arrays.asList( m_endVertex );
	}

	@Override
	public final int getLength()
	{
		return m_length;
	}

	/**
	 * @return the path without its end edge, or null for a single-vertex path
	 */
	public CorePath<V, E> getParent()
	{
		return m_parent;
	}

	@Override
	public V getRoot()
	{
		return m_startVertex;
	}

	@Override
	public E getStartEdge()
	{
		E firstEdge = null;
		CorePath<V, E> currentPathCursor = this;
		// Stops at the single-vertex root, so a one-vertex path returns null.
		while(currentPathCursor.getEndEdge() != null)
		{
			firstEdge = currentPathCursor.getEndEdge();
			currentPathCursor = currentPathCursor.getParent();
		}
		return firstEdge;
	}

	@Override
	public V getStartVertex()
	{
		return m_startVertex;
	}

	@Override
	public V getVertex(int index)
	{
		// Searches by vertex index from the end toward the start and returns null when no vertex
		// matches.
		CorePath<V, E> currentPathCursor = this;
		do
		{
			V currentVertex = currentPathCursor.getEndVertex();
			if(currentVertex.getIndex() == index)
				return currentVertex;
			else
				currentPathCursor = currentPathCursor.getParent();
		}
		while(currentPathCursor != null );
		return null;
	}

	@Override
	public List<V> getVertices()
	{
		FastReadArrayList<V> vertices = new FastReadArrayList<V>( getLength() );
		CorePath<V, E> currentPathCursor = this;
		// Writes vertices from the last slot to slot 0, so the start vertex lands at index 0.
		for(int i = getLength() - 1; i >= 0; i--)
		{
			// jump back edge
			vertices.setQuick(i, currentPathCursor.getEndVertex());
			currentPathCursor = currentPathCursor.getParent();
		}
		return vertices;
	}

	@Override
	public float getWeight()
	{
		return m_weight;
	}

	@Override
	public boolean isEdgeDirectionForward(int indexOfEdgeInPath)
	{
		int iCurrentEdgeIndex = getLength() - 1 - 1;
		if( indexOfEdgeInPath > iCurrentEdgeIndex)
			throw new ArrayIndexOutOfBoundsException( "there is no edge in this path with index " + indexOfEdgeInPath);

		CorePath<V, E> currentPathCursor = this;
		// Same backward walk as getEdge, ending at the node whose end edge has the requested
		// index.
		for(int i = indexOfEdgeInPath; i != iCurrentEdgeIndex; i++)
		{
			// jump back edge
			currentPathCursor = currentPathCursor.getParent();
		}
		return currentPathCursor.isEndEdgeDirectionForward();
	}

	public Boolean isEndEdgeDirectionForward()
	{
		// Forward means the edge's target is this node's end vertex; a node without an end edge
		// also yields false.
		if(m_endEdge != null && m_endEdge.getTarget().equals( m_endVertex ))
			return true;
		else
			return false;
	}

	@Override
	public CorePath<V,E> setWeight(float weight)
	{
		m_weight = weight;
		return this;
	}

	@Override
	public CorePath<V, E> subtractWeight(float weight2subtract)
	{
		m_weight -= weight2subtract;
		return this;
	}

	@Override
	public String toString()
	{
		StringBuilder sbPath = new StringBuilder();
		CorePath<V, E> currentCursor = this;
		// Prepends each end vertex with ">>" or "<<", then the start vertex, then the weight.
		// Example: forward path 1 to 2 with weight 0 gives "1>>2_w0.0".
		for(int i = 0; i < m_length; i++ )
		{
			if(currentCursor.getEndEdge() != null)
			{
				sbPath.insert(0, currentCursor.getEndVertex().toString() );
				if(currentCursor.isEndEdgeDirectionForward() == true)
					sbPath.insert(0, ">>");
				else
					sbPath.insert(0, "<<");
				currentCursor = currentCursor.getParent();
			}
		}
		sbPath.insert(0, currentCursor.getStartVertex() );
		sbPath.append( "_w" );
		sbPath.append( getWeight() );
		return sbPath.toString();
	}
}
