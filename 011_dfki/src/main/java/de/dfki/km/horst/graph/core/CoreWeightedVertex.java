/*
 * Vertex with an index and a mutable weight. Unlike CoreVertex, equality requires another
 * CoreWeightedVertex with both the same index and the same weight, so changing the weight changes
 * equality and the hash code.
 */
package de.dfki.km.horst.graph.core;

import de.dfki.km.horst.graph.WeightedVertex;

public class CoreWeightedVertex implements WeightedVertex
{
	protected int m_index;
	protected float m_weight = 0;



	@Override
	public CoreWeightedVertex addWeight(float weight2add)
	{
		m_weight += weight2add;
		return this;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Rejects any other Vertex type, even one with the same index.
		if( !(obj instanceof CoreWeightedVertex))
			return false;
		CoreWeightedVertex casted = (CoreWeightedVertex) obj;
		if( m_index == casted.m_index && m_weight == casted.m_weight)
			return true;
		return false;
	}


	@Override
	public int getIndex()
	{
		return m_index;
	}



	@Override
	public float getWeight()
	{
		return m_weight;
	}


	@Override
	public int hashCode()
	{
		// Combines the index with the float's bit pattern, matching the two fields that equals
		// compares.
		return m_index * 31 + Float.floatToIntBits( m_weight );
	}

	@Override
	public CoreWeightedVertex setIndex(int index)
	{
		m_index = index;
		return this;
	}



	@Override
	public CoreWeightedVertex setWeight(float weight)
	{
		m_weight = weight;
		return this;
	}

	@Override
	public CoreWeightedVertex subtractWeight(float weight2subtract)
	{
		m_weight -= weight2subtract;
		return this;
	}



	@Override
	public String toString()
	{
		// Example: index 3 with weight 1.5 gives "3w1.5".
		return m_index + "" + "w" + m_weight;
	}

}
