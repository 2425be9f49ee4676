/*
 * Directed edge from a source to a target vertex that carries a mutable float weight. Endpoint
 * tests compare vertex indices, but equals and hashCode use source, target and weight, so two
 * edges between the same vertices with different weights are not equal. Because the weight is part
 * of the hash code, an edge must not be reweighted while it sits in a hash-based set such as
 * CoreSubGraph's edge set.
 */
package de.dfki.sds.horst.graph.core;

import de.dfki.sds.horst.graph.Edge;
import de.dfki.sds.horst.graph.Vertex;
import de.dfki.sds.horst.graph.WeightedEdge;

import java.util.Objects;

public class CoreWeightedEdge<V extends Vertex> implements WeightedEdge<V> {

	protected transient V m_source;
	protected transient V m_target;
	protected float m_weight = 0;

	/**
	 * Leaves both endpoints null; they must be set with setSource and setTarget before hasSource,
	 * hasTarget or getOtherVertex, which dereference them.
	 */
	protected CoreWeightedEdge() {
	};

	public CoreWeightedEdge(V source, V target) {
		this.m_source = source;
		this.m_target = target;
	}

	public CoreWeightedEdge(V source, V target, float weight) {
		this.m_source = source;
		this.m_target = target;
		this.m_weight = weight;
	}

	@Override
	public CoreWeightedEdge<V> addWeight(float weight2add) {
		m_weight += weight2add;
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		WeightedEdge<V> casted = (WeightedEdge<V>) obj;
		// Objects.equals lets a null endpoint match a null endpoint; the weight is compared with
		// ==.
		return Objects.equals(m_source, casted.getSource()) && Objects.equals(m_target, casted.getTarget()) && m_weight == casted.getWeight();
	}

	@Override
	public V getOtherVertex(V vertex) {
		// For a self loop the source test wins and the target is returned; null means the vertex
		// is on neither end.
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
	public float getWeight() {
		return m_weight;
	}

	@Override
	public boolean hasSource(V vertex) {
		// Compares indices, so any vertex object with the source's index matches.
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
		result = prime * result + Float.floatToIntBits(m_weight);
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
	public CoreWeightedEdge<V> setWeight(float weight) {
		m_weight = weight;
		return this;
	}

	@Override
	public CoreWeightedEdge<V> subtractWeight(float weight2subtract) {
		m_weight -= weight2subtract;
		return this;
	}

	@Override
	public String toString() {
		// With vertices that print as 1 and 2 and a weight of 0.5, this gives 1->Ew0.5->2.
		return m_source + "->" + "Ew" + m_weight + "->" + m_target;
	}
	
	@Override
	public String toStringNoNodes() {
		return "Ew" + m_weight;
	}
}
