package de.dfki.sds.horst.graph.core;

import de.dfki.sds.horst.graph.Edge;
import de.dfki.sds.horst.graph.Vertex;

/**
 * An edge implementation. 
 * It has a source and a target vertex. 
 *
 * @param <V> the (leaf) vertex generic
 */
public class CoreEdge<V extends Vertex> implements Edge<V> {

	/**
	 * Transient, so the vertices are not kept when an edge is serialized.
	 */
	protected transient V m_source;
	protected transient V m_target;
	
	protected CoreEdge(){};
	
	/**
	 * Creates the edge with source and target vertex.
	 * 
	 * @param source the source vertex
	 * @param target the target vertex
	 */
	public CoreEdge(V source, V target){
		this.m_source = source;
		this.m_target = target;
	}

	/**
	 * Compares the referenced source and target object in this and the
	 * other edge.
	 *
	 * This has to be done this way to identify the vertices by their index
	 * instead of the Object reference.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Edge)) {
			return false;
		}
		Edge<V> casted = (Edge<V>) obj;
		// Direction matters: A->B is not equal to B->A, because source is only compared with
		// source and target with target.
		return m_source.equals(casted.getSource()) && m_target.equals(casted.getTarget());
	}

	/**
	 * returns the referencing other vertex with the passed vertex.
	 * 
	 * @param vertex the passed vertex to get the other from
	 * @return the vertex on the other side
	 */
	@Override
	public V getOtherVertex(V vertex) {
		// Vertices are matched by index, not by reference. Source is checked first, so a self-loop
		// returns its target, which is the same vertex. Returns null when the vertex is on neither
		// end.
		if (hasSource(vertex)) {
			return getTarget();
		} else if (hasTarget(vertex)) {
			return getSource();
		}
		return null;
	}

	@Override
	public V getSource() {
		return m_source;
	}
	
	@Override
	public V getTarget() {
		return m_target;
	}
	
	@Override
	public boolean hasSource(V vertex) {
		// Any vertex object with the same index counts as the source; the passed vertex must not
		// be null.
		if (vertex.getIndex() == m_source.getIndex()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean hasTarget(V vertex) {
		if (vertex.getIndex() == m_target.getIndex()) {
			return true;
		} else {
			return false;
		}
	}

	
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((m_source == null) ? 0 : m_source.hashCode());
		result = prime * result + ((m_target == null) ? 0 : m_target.hashCode());
		return result;
	}

	@Override
	public Edge<V> setSource(V vertex) {
		m_source = vertex;
		return this;
	}

	@Override
	public Edge<V> setTarget(V vertex) {
		m_target = vertex;
		return this;
	}

	@Override
	public String toString() {
		return m_source.toString() + "->" + m_target.toString();
	}

	@Override
	public String toStringNoNodes() {
		// Used by CorePath.toString(true) to print the edge between the direction arrows.
		return ">>";
	}
	
	
	
}
