/*
 * Vertex identified by an int index that also carries a float weight, which can be set, added to
 * or subtracted from in chained calls.
 */
package de.dfki.sds.horst.graph.core;

import de.dfki.sds.horst.graph.WeightedVertex;

public class CoreWeightedVertex implements WeightedVertex {

	protected int m_index;
	protected float m_weight = 0;

	@Override
	public CoreWeightedVertex addWeight(float weight2add) {
		m_weight += weight2add;
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CoreWeightedVertex)) {
			return false;
		}
		CoreWeightedVertex casted = (CoreWeightedVertex) obj;
		// Both index and weight must match, and only CoreWeightedVertex instances or their
		// subclasses qualify.
		return m_index == casted.m_index && m_weight == casted.m_weight;
	}

	@Override
	public int getIndex() {
		return m_index;
	}

	@Override
	public float getWeight() {
		return m_weight;
	}

	@Override
	public int hashCode() {
		// The weight is part of the hash, so changing it moves the vertex in hash-based lookups.
		return m_index * 31 + Float.floatToIntBits(m_weight);
	}

	@Override
	public CoreWeightedVertex setIndex(int index) {
		m_index = index;
		return this;
	}

	@Override
	public CoreWeightedVertex setWeight(float weight) {
		m_weight = weight;
		return this;
	}

	@Override
	public CoreWeightedVertex subtractWeight(float weight2subtract) {
		m_weight -= weight2subtract;
		return this;
	}

	@Override
	public String toString() {
		return String.valueOf(m_index) + "w" + m_weight;
	}

}
