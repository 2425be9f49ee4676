package de.dfki.inquisitor.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A thread-safe cache that drops the least recently used entry once more than maxSize entries are held.
 */
public class LRUCache<K, V>
{
    protected final LinkedHashMap<K, V> m_hsCache;


    public LRUCache(int maxSize)
    {
        m_hsCache = new LinkedHashMap<>(16, 0.75f, true)
        {
            private static final long serialVersionUID = 1L;


            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
            {
                return size() > maxSize;
            }
        };
    }


    /**
     * null if the key is not cached
     */
    public synchronized V get(K key)
    {
        return m_hsCache.get(key);
    }


    public synchronized V put(K key, V value)
    {
        return m_hsCache.put(key, value);
    }
}
