/*
 * Stores two values of independent types, set once in the constructor, and returns each through
 * its own getter.
 */
package de.dfki.inquisitor.collections;

/**
 * Holds a pair of values.
 */
public class TwoValuesBox<A, B>
{
    protected final A m_first;
    protected final B m_second;


    /**
     * Nulls are stored as given, and neither value can be replaced later.
     */
    public TwoValuesBox(A first, B second)
    {
        m_first = first;
        m_second = second;
    }


    public A getFirst()
    {
        return m_first;
    }


    public B getSecond()
    {
        return m_second;
    }
}
