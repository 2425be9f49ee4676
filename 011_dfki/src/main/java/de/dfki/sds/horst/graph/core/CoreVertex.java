package de.dfki.sds.horst.graph.core;

import de.dfki.sds.horst.graph.Vertex;

/**
 * A vertex with a changeable index.
 * The index denominates the vertex and therefor it IS the object.
 */
public class CoreVertex implements Vertex {

	/**
	 * The index is both the hash code and the equality key; do not change it while the vertex is
	 * stored in a hash collection.
	 */
	protected int m_index;

	@Override
	public int getIndex() {
		return m_index;
	}

	@Override
	public CoreVertex setIndex(int index) {
		m_index = index;
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof Vertex)) { return false; }
		
		// Equal to any Vertex with the same index, whatever its class or weight.
		return m_index == ((Vertex)obj).getIndex();
	}
	

	@Override
	public int hashCode() {
		return m_index;
	}

	@Override
	public String toString() {
		return String.valueOf(m_index);
	}
	
	
}
