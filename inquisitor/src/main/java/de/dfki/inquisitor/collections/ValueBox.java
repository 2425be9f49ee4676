package de.dfki.inquisitor.collections;

/**
 * Holds one value, e.g. to hand a result out of a lambda or a method.
 */
public class ValueBox<T>
{
    protected T m_value;


    public ValueBox()
    {
    }


    public ValueBox(T value)
    {
        m_value = value;
    }


    public T getValue()
    {
        return m_value;
    }


    public ValueBox<T> setValue(T value)
    {
        m_value = value;
        return this;
    }
}
