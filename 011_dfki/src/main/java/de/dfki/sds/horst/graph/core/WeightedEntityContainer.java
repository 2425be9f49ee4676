/*
 * Wraps any object with a float weight that starts at 0; the weight methods change it in place and
 * return this, so calls can be chained. Two containers are equal exactly when their wrapped
 * objects are equal, whatever their weights, so in a hash set a second container of the same
 * object counts as a duplicate.
 */
package de.dfki.sds.horst.graph.core;

import de.dfki.sds.horst.graph.WeightedEntity;

import java.util.Objects;

/**
 * Gives an entity a weight of its own, e.g. a search result score. Equality and hash code are
 * those of the contained entity.
 */
public class WeightedEntityContainer<T> implements WeightedEntity {

	protected T m_entity;
	protected float m_weight = 0;

	public WeightedEntityContainer(T entity) {
		m_entity = entity;
	}

	public WeightedEntityContainer(T entity, float weight) {
		m_entity = entity;
		m_weight = weight;
	}

	public T getEntity() {
		return m_entity;
	}

	@Override
	public float getWeight() {
		return m_weight;
	}

	@Override
	public WeightedEntityContainer<T> setWeight(float weight) {
		m_weight = weight;
		return this;
	}

	@Override
	public WeightedEntityContainer<T> addWeight(float weight2add) {
		m_weight += weight2add;
		return this;
	}

	@Override
	public WeightedEntityContainer<T> subtractWeight(float weight2subtract) {
		m_weight -= weight2subtract;
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// The check uses the raw type, so containers with different type arguments but equal
		// entities are still equal.
		if (!(obj instanceof WeightedEntityContainer)) {
			return false;
		}
		return Objects.equals(m_entity, ((WeightedEntityContainer<?>) obj).m_entity);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(m_entity);
	}

	@Override
	public String toString() {
		// E.g. entity "A" with weight 1.5 prints as "Aw1.5".
		return m_entity + "w" + m_weight;
	}
}
