package de.dfki.sds.horst.graph.core;

import de.dfki.sds.horst.btreeentities.IdEntity;
import de.dfki.sds.horst.graph.Edge;
import de.dfki.sds.horst.graph.Entity;
import de.dfki.sds.horst.graph.Path;
import de.dfki.sds.horst.graph.Vertex;
import de.dfki.sds.horst.graph.WeightedEntity;
import de.dfki.sds.horst.util.FastReadArrayList;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Connected edges(n-1) and vertices(n).
 * Each path references its parent path, which ends one edge earlier.
 *
 * @param <V> the vertex generic
 * @param <E> the edge generic
 */
public class CorePath<V extends Vertex, E extends Edge<V>> implements Path<V, E>, WeightedEntity, Comparable<CorePath<V, E>> {
	
	/**
	 * Each path stores only its last edge and vertex; earlier ones are reached through m_parent,
	 * so paths extended from one parent share that parent.
	 */
	protected E m_endEdge;
	protected V m_endVertex;
	protected int m_length;
	protected CorePath<V, E> m_parent;
	protected V m_startVertex;
	protected float m_weight = 0;
	
	/**
	 * THE WEIGHT HAS TO BE SET MANUELLY
	 * 
	 * Creates a path containing only the initial vertex. The start vertex IS the
	 * end vertex, that the next path(edge, vertex)
	 * 
	 * @param vertex the end == start vertex 
	 */
	public CorePath(V vertex) {
		// The length counts vertices, not edges: a single vertex path has length 1 and no end
		// edge, so it has length - 1 edges.
		m_length = 1;
		m_endEdge = null;
		m_endVertex = vertex;
		m_startVertex = vertex;
		m_parent = null;
	}

	/**
	 * creates a new path depending on an other path.
	 * the edge A -----edge-----> B
	 * must be part of the parent path as endVertex
	 * This path will have B as endVertex and the start vertex of the parent as startVertex.
	 * Also the length will be computed.
	 *
	 * @param endVertex the B
	 * @param edge the edge leading to the end vertex
	 * @param parent a path to extend
	 */
	public CorePath(V endVertex, E edge, CorePath<V, E> parent) {
		m_endEdge = edge;
		m_endVertex = endVertex;
		m_parent = parent;
		// Start vertex and length come from the parent, which must not be null; the parent itself
		// is never changed.
		m_startVertex = parent.getStartVertex();
		m_length = m_parent.getLength() + 1;
	}

	@Override
	public void addEdge(E edge) {
		// The structure is fixed once built; extend a path by creating new CorePath(vertex, edge,
		// path).
		throw new UnsupportedOperationException("CorePaths can not be modified");
	}

	@Override
	public int addVertex(V vertex) {
		throw new UnsupportedOperationException("CorePaths can not be modified");
	}
	
	@Override
	public CorePath<V, E> addWeight(float weight2add) {
		m_weight += weight2add;
		return this;
	}

	/**
	 * Merges two paths with each other. Both paths must have the same endpoint.
	 * The other path is appended in reverse, walking back to its start vertex.
	 * 
	 * @param corePath2append the path to merge
	 * @return the merged result
	 */
	public CorePath<V, E> append(CorePath<V, E> corePath2append) {
		
		// End vertices are compared with equals, so for CoreVertex only the index has to match.
		if(!getEndVertex().equals(corePath2append.getEndVertex())) {
			throw new IllegalStateException("CorePaths must have the same end vertex in order to merge them");
		}
		
		CorePath<V, E> newPath = this;
		
		CorePath<V, E> restPath2append = corePath2append;
		while(restPath2append.getEndEdge()!=null) {
			// Walks the other path backwards from its end; each step adds the vertex on the far
			// side of that path's end edge.
			V newEndVertex = restPath2append.getEndEdge().getOtherVertex(restPath2append.getEndVertex());
			// Assumes path weights are cumulative from the start. Example: this weighs 5, the
			// other 7, its parent 4: the first new path weighs 5 + 7 - 4 = 8, so the other's last
			// edge adds 3.
			float newWeight = this.getWeight() + corePath2append.getWeight() - restPath2append.getParent().getWeight();
			// Each step chains onto the previous result, so this path is not modified; if the
			// other path has no edge, this path itself is returned.
			newPath = new CorePath<V, E>(newEndVertex, restPath2append.getEndEdge(), newPath);
			newPath.setWeight(newWeight);
			restPath2append = restPath2append.getParent();
		};
		
		return newPath;
	}

	@Override
	public int compareTo(CorePath<V, E> other) {
		// Ascending by weight, so the lightest path sorts first.
		if(m_weight < other.getWeight()) { return -1; } else if(m_weight > other.getWeight()) { return 1; } else { return 0; }
	}

	@Override
	public boolean contains(E edge) {
		// Reference check first, then equals; the recursion goes one level per edge back to the
		// start.
		if (getEndEdge() == edge) {
			return true;
		}
		
		if (getEndEdge() != null && getEndEdge().equals(edge)) {
			return true;
		}
		
		if (m_parent != null) {
			return m_parent.contains(edge);
		}

		return false;
	}

	@Override
	public boolean contains(V vertex) {
		// Matched by index. The start vertex is also checked, since the root path's end vertex is
		// the start vertex.
		if (getEndVertex().getIndex() == vertex.getIndex()) {
			return true;
		}

		if (m_parent != null) {
			return m_parent.contains(vertex);
		}

		return false;
	}

	@Override
	public boolean containsVertex(int vertexIndex) {
		if (getEndVertex().getIndex() == vertexIndex) {
			return true;
		}

		if (m_parent != null) {
			return m_parent.containsVertex(vertexIndex);
		}

		return false;
	}

	/*
	 *  edge identity compared, not class equivalence
	 */
	@Override
	public boolean equals(Object o) {

		// Edges are compared by reference, not with equals, and vertices are not compared. Lengths
		// are checked first so both parent chains stay aligned while recursing.
		CorePath<V, E> other = (CorePath<V, E>)o;
		
		if(this.m_length != other.getLength()) { return false; }
		
		E checkedOtherEnd = other.getEndEdge();
		
		if(this.m_endEdge != checkedOtherEnd) { return false; } 
		
		if(this.m_parent == null) { return true; }
		
		return this.m_parent.equals(other.getParent());
	}

	@Override
	public int hashCode() {
		// Consistent with equals: length and end edge identities along the parent chain.
		int hash = m_length;
		CorePath<V, E> currentPathCursor = this;
		while(currentPathCursor != null) {
			hash = 31 * hash + System.identityHashCode(currentPathCursor.getEndEdge());
			currentPathCursor = currentPathCursor.getParent();
		}
		return hash;
	}

	/**
	 * Gets a specific edge. 
	 * Edges are indexed from startVertex to endVertex
	 * 
	 * @param indexOfEdgeInPath the index of the edge, 0.. path.getLength()-2
	 * @return the edge at this index
	 */
	public E getEdge(int indexOfEdgeInPath) {
		// The end edge has index length - 2. Example: length 4 has edges 0..2; asking for index 0
		// walks back two parents.
		int iCurrentEdgeIndex = getLength()-2;
		if(indexOfEdgeInPath > iCurrentEdgeIndex) {
			throw new ArrayIndexOutOfBoundsException("there is no edge in this path with index "+indexOfEdgeInPath);
		}
		CorePath<V, E> currentPathCursor = this;
		while(indexOfEdgeInPath!=iCurrentEdgeIndex) {
			iCurrentEdgeIndex--;
			currentPathCursor = currentPathCursor.getParent();
		}
		return currentPathCursor.getEndEdge();
	}

	@Override
	public List<E> getEdges() {
		// Sized to the edge count and filled from the end backwards, so index 0 is the edge
		// leaving the start vertex.
		FastReadArrayList<E> edges = new FastReadArrayList<>(getLength()-1);
		
		CorePath<V, E> currentPathCursor = this;
		for(int i=getLength()-1; i>0; i--) {
			edges.setQuick(i-1, currentPathCursor.getEndEdge());
			currentPathCursor = currentPathCursor.getParent();
		}
		
		return edges;
	}

	@Override
	public E getEndEdge() {
		return m_endEdge;
	}

	@Override
	public V getEndVertex() {
		return m_endVertex;
	}

	public List<Entity> getEntities() {
		LinkedList<Entity> lEntities = new LinkedList<Entity>();
		CorePath<V, E> currentCursor = this;
		
		// Runs once per vertex, but only length - 1 steps have an edge; the cursor stops on the
		// root path, whose start vertex is added last at the front. The result alternates vertex,
		// edge, ..., vertex.
		for(int i=0; i<m_length; i++) {
			if(currentCursor.getEndEdge()!=null) {
				lEntities.add(0, currentCursor.getEndVertex());
				lEntities.add(0, currentCursor.getEndEdge());
				currentCursor = currentCursor.getParent();
			}
		}
		lEntities.add(0, currentCursor.getStartVertex());
		return lEntities;
	}

	@Override
	public List<V> getLeafs() {
		return Arrays.asList(m_endVertex);
	}

	@Override
	public final int getLength() {
		return m_length;
	}

	public CorePath<V, E> getParent() {
		return m_parent;
	}

	@Override
	public V getRoot() {
		return m_startVertex;
	}

	@Override
	public E getStartEdge() {
		// Walks back to the root path; returns null for a single vertex path.
		E firstEdge = null;
		
		CorePath<V, E> currentPathCursor = this;
		while(currentPathCursor.getEndEdge()!=null) {
			firstEdge = currentPathCursor.getEndEdge();
			currentPathCursor = currentPathCursor.getParent();
		}
		
		return firstEdge;
	}

	@Override
	public V getStartVertex() {
		return m_startVertex;
	}

	/**
	 * Iterates through all vertices in this path and returns the one fitting the index.
	 * 
	 * @param index the vertex index to find
	 * @return the vertex or null if not found
	 */
	@Override
	public V getVertex(int index) {
		
		CorePath<V, E> currentPathCursor = this;
		
		V currentVertex;
		
		// The root path's end vertex is the start vertex, so every vertex is checked once. The
		// match closest to the end is returned.
		do {
			currentVertex = currentPathCursor.getEndVertex();
			
			if(currentVertex.getIndex()==index) {
				return currentVertex;
			}
			
			currentPathCursor = currentPathCursor.getParent();
		} while(currentPathCursor!=null);
		
		return null;
	}

	@Override
	public List<V> getVertices() {
		FastReadArrayList<V> vertices = new FastReadArrayList<>(getLength());
		
		CorePath<V, E> currentPathCursor = this;
		// Filled from the end backwards, so index 0 holds the start vertex.
		for(int i=getLength()-1; i>=0; i--) {
			vertices.setQuick(i, currentPathCursor.getEndVertex());
			currentPathCursor = currentPathCursor.getParent();
		}
		
		return vertices;
	}

	@Override
	public float getWeight() {
		return m_weight;
	}

	/**
	 * if the edge is stored in the direction of the path from lower index to higher index.
	 * 
	 * @param indexOfEdgeInPath the index of the edge <br> has to be 0.. path.getLength()-2
	 * @return if the edge in the path is forward
	 */
	@Override
	public boolean isEdgeDirectionForward(int indexOfEdgeInPath) {
		int iCurrentEdgeIndex = getLength()-2;
		if(indexOfEdgeInPath > iCurrentEdgeIndex) {
			throw new ArrayIndexOutOfBoundsException("there is no edge in this path with index "+indexOfEdgeInPath);
		}
		CorePath<V, E> currentPathCursor = this;
		while(indexOfEdgeInPath!=iCurrentEdgeIndex) {
			iCurrentEdgeIndex--;
			currentPathCursor = currentPathCursor.getParent();
		}
		
		return currentPathCursor.isEndEdgeDirectionForward();
	}

	public Boolean isEndEdgeDirectionForward() {
		// Forward when the path reaches its end vertex via the edge's target, i.e. it follows the
		// stored direction. A path without an edge gives false.
		return m_endEdge!=null && m_endEdge.getTarget().equals(m_endVertex);
	}

	@Override
	public CorePath<V, E> setWeight(float weight) {
		m_weight = weight;
		return this;
	}
	
	@Override
	public CorePath<V, E> subtractWeight(float weight2subtract) {
		m_weight -= weight2subtract;
		return this;
	}

	public String toString(boolean verbose) {
		StringBuilder sbPath = new StringBuilder();

		CorePath<V, E> currentCursor = this;
		
		// Built by prepending while walking back, so the text reads from start to end. Example,
		// non-verbose with IdEntity edges: "V 1->E 7->V 2|w3.0".
		for(int i=0; i<m_length; i++) {
			if(currentCursor.getEndEdge()!=null) {
				if(verbose) {
					sbPath.insert(0, "["+currentCursor.getEndVertex().toString()+"]");
				} else {
					sbPath.insert(0, "V "+currentCursor.getEndVertex().getIndex());
				}
				
				String strEdgeDirection;

				if(verbose) {
					strEdgeDirection = currentCursor.isEndEdgeDirectionForward() ? "  ->  " : "  <-  ";
				} else {
					strEdgeDirection = currentCursor.isEndEdgeDirectionForward() ? "->" : "<-";
				}
				sbPath.insert(0, strEdgeDirection);
				
				if(verbose) {
					sbPath.insert(0, currentCursor.getEndEdge().toStringNoNodes());
				} else {
					if(currentCursor.getEndEdge() instanceof IdEntity) {
						sbPath.insert(0, "E "+((IdEntity)currentCursor.getEndEdge()).getId());
					} else {
						sbPath.insert(0, currentCursor.getEndEdge().toStringNoNodes());
					}				
				}
				sbPath.insert(0, strEdgeDirection);
				
				currentCursor = currentCursor.getParent();
			}
		}
		
		if(verbose) {
			sbPath.insert(0, currentCursor.getStartVertex().toString());
		} else {
			sbPath.insert(0, "V "+currentCursor.getStartVertex().getIndex());
		}
		sbPath.append("|w");
		sbPath.append(getWeight());
		return sbPath.toString();
		
	}

	@Override
	public String toString() {
		return toString(false);
	}
	
}
