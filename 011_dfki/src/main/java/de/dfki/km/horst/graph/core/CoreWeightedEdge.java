/*
 * Directed edge between two vertices with a mutable float weight. Equality and hash code use
 * source, target and weight together, so two edges with the same endpoints but different weights
 * are distinct, including in CoreSubGraph's edge set. hasSource and hasTarget match vertices by
 * index, and getOtherVertex builds on them to find the opposite end.
 */
package de.dfki.km.horst.graph.core;

import de.dfki.km.horst.graph.Edge;
import de.dfki.km.horst.graph.Vertex;
import de.dfki.km.horst.graph.WeightedEdge;

import java.util.Objects;

/**
 * Has transient source and target, which will be not restored when
 * deserialised.
 */
public class CoreWeightedEdge<V extends Vertex>	implements WeightedEdge<V>
{
	protected transient V m_source;
	protected transient V m_target;
	protected float m_weight = 0;

	protected CoreWeightedEdge() {}

	public CoreWeightedEdge(V source, V target)
	{
		m_source = source;
		m_target = target;
	}

	public CoreWeightedEdge(V source, V target, float weight)
	{
		m_source = source;
		m_target = target;
		m_weight = weight;
	}


	@Override
	public CoreWeightedEdge<V> addWeight(float weight2add)
	{
		m_weight += weight2add;
		return this;
	}

	@Override
	public boolean equals(Object obj)
	{
		if(this == obj)
			return true;
		if(obj == null)
			return false;
		WeightedEdge<V> casted = (WeightedEdge<V>) obj;
		// Objects.equals tolerates null endpoints; weights must be exactly equal as floats.
		if(Objects.equals( m_source, casted.getSource() ) && Objects.equals( m_target, casted.getTarget() ) && m_weight == casted.getWeight())
			return true;
		else
			return false;
	}

	@Override
	public V getOtherVertex(V vertex)
	{
		// For a self-loop the source check matches first, so the target is returned; a vertex on
		// neither end gives null.
		if( hasSource(vertex) )
			return getTarget();
		else if( hasTarget( vertex ) )
			return getSource();
		else
			return null;

	}

	@Override
	public V getSource()
	{
		return m_source;
	}


	@Override
	public V getTarget()
	{
		return m_target;
	}


	@Override
	public float getWeight()
	{
		return m_weight;
	}


	@Override
	public int hashCode()
	{
		int hashCode = 31 + (m_source == null ? 0 : m_source.hashCode());
		hashCode = 31 * hashCode + (m_target == null ? 0 : m_target.hashCode());
		hashCode = 31 * hashCode + Float.floatToIntBits(m_weight);
		return hashCode;
	}


	@Override
	public boolean hasSource(V source)
	{
		// Compares indices, so vertex objects of different classes with the same index match.
		if( source.getIndex() == m_source.getIndex()	)
			return true;
		return false;
	}



	@Override
	public boolean hasTarget(V target)
	{
		if( target.getIndex() == m_target.getIndex()	)
			return true;
		return false;
	}



	@Override
	public Edge<V> setSource(V vertex)
	{
		m_source = vertex;
		return this;
	}



	@Override
	public Edge<V> setTarget(V vertex)
	{
		m_target = vertex;
		return this;
	}



	@Override
	public CoreWeightedEdge<V> setWeight(float weight)
	{
		m_weight = weight;
		return this;
	}

	@Override
	public CoreWeightedEdge<V> subtractWeight(float weight2subtract)
	{
		m_weight -= weight2subtract;
		return this;
	}


	@Override
	public String toString()
	{
		// Example: source 1, target 2, weight 0.5 gives "1>w0.5>2".
		return m_source + ">w" + m_weight + ">" + m_target;
	}


}
