package de.dfki.sds.horst.util;

import java.util.AbstractList;
import java.util.Collection;
import java.util.RandomAccess;

/**
 * A list on a plain array. Created with a size, it is fixed in size and filled with nulls; the
 * slots are written with setQuick or set.
 */
public class FastReadArrayList<E> extends AbstractList<E> implements RandomAccess {

	protected final Object[] m_elements;

	public FastReadArrayList(int size) {
		m_elements = new Object[size];
	}

	public FastReadArrayList(Collection<? extends E> collection) {
		m_elements = collection.toArray();
	}

	@SuppressWarnings("unchecked")
	@Override
	public E get(int index) {
		return (E) m_elements[index];
	}

	@Override
	public E set(int index, E element) {
		E old = get(index);
		m_elements[index] = element;
		return old;
	}

	/**
	 * Writes the slot without returning the former element.
	 */
	public void setQuick(int index, E element) {
		m_elements[index] = element;
	}

	@Override
	public int size() {
		return m_elements.length;
	}
}
