/*
 * Vertex identified only by its integer index, which equals, hashCode and toString all use.
 */
package de.dfki.km.horst.graph.core;

import de.dfki.km.horst.graph.Vertex;

public class CoreVertex implements Vertex
{
	protected int m_index;

	@Override
	public int getIndex()
	{
		return m_index;
	}

	@Override
	public CoreVertex setIndex(int index)
	{
		m_index = index;
		return this;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if( obj == null)
			return false;
		// Casts to the Vertex interface, so any Vertex implementation with the same index compares
		// equal from this side.
		if( m_index == ((Vertex)obj).getIndex())
			return true;
		else
			return false;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		return m_index;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return String.valueOf( m_index );
	}

}
