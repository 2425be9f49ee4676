package de.dfki.inquisitor.collections;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A hash map from a key to a collection of values. The value collections are of a configurable class (default
 * {@link ArrayList}, so {@link #get(Object)} gives a List).
 */
public class MultiValueHashMap<K, V> implements Serializable
{
    private static final long serialVersionUID = 1L;

    protected final HashMap<K, Collection<V>> m_hsKey2Values = new HashMap<>();
    @SuppressWarnings("rawtypes")
    protected final Class<? extends Collection> m_valueCollectionClass;


    public MultiValueHashMap()
    {
        this(ArrayList.class);
    }


    @SuppressWarnings("rawtypes")
    public MultiValueHashMap(Class<? extends Collection> valueCollectionClass)
    {
        m_valueCollectionClass = valueCollectionClass;
    }


    /**
     * Copies all entries of the given map into value collections of the given class.
     */
    @SuppressWarnings("rawtypes")
    public MultiValueHashMap(MultiValueHashMap<K, V> source, Class<? extends Collection> valueCollectionClass)
    {
        this(valueCollectionClass);
        addAll(source);
    }


    @SuppressWarnings("unchecked")
    protected Collection<V> getOrCreate(K key)
    {
        return m_hsKey2Values.computeIfAbsent(key, k -> {
            try
            {
                return m_valueCollectionClass.getDeclaredConstructor().newInstance();
            }
            catch (ReflectiveOperationException e)
            {
                throw new IllegalStateException(e);
            }
        });
    }


    public void add(K key, V value)
    {
        getOrCreate(key).add(value);
    }


    public void addAll(K key, Collection<? extends V> values)
    {
        getOrCreate(key).addAll(values);
    }


    /**
     * Adds all values of all keys of the given map; null adds nothing.
     */
    public void addAll(MultiValueHashMap<K, V> other)
    {
        if (other == null)
            return;
        other.m_hsKey2Values.forEach(this::addAll);
    }


    /**
     * @return the values of the key; for a missing key an empty, unmodifiable collection (nothing is inserted)
     */
    public Collection<V> get(K key)
    {
        Collection<V> values = m_hsKey2Values.get(key);
        return values != null ? values : Collections.emptyList();
    }


    /**
     * @return the first value of the key, null if it has none
     */
    public V getFirst(K key)
    {
        Collection<V> values = m_hsKey2Values.get(key);
        return values == null || values.isEmpty() ? null : values.iterator().next();
    }


    public Collection<V> remove(K key)
    {
        return m_hsKey2Values.remove(key);
    }


    public boolean containsKey(K key)
    {
        return m_hsKey2Values.containsKey(key);
    }


    public boolean containsValue(K key, V value)
    {
        return get(key).contains(value);
    }


    /**
     * @return one entry per value
     */
    public List<Map.Entry<K, V>> entryList()
    {
        List<Map.Entry<K, V>> lEntries = new ArrayList<>();
        m_hsKey2Values.forEach((key, values) -> values.forEach(value -> lEntries.add(new AbstractMap.SimpleEntry<>(key, value))));
        return lEntries;
    }


    public HashMap<K, Collection<V>> internalHashMap()
    {
        return m_hsKey2Values;
    }


    @Override
    public String toString()
    {
        return m_hsKey2Values.toString();
    }
}
