/*
 * Keeps a long count per key in a hash map, and treats absent keys as zero, so increments and
 * decrements need no prior setup. Counts can be merged into or subtracted from another map, read
 * as sorted lists or as extremes, and rendered as a text table.
 */
package de.dfki.sds.aakg.util;

import de.dfki.commons.array.Easy;
import de.dfki.commons.sort.SortUtil;
import de.dfki.commons.stream.Streams;
import de.dfki.commons.string.StringTable;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * wrapper of map< obj, long > <br/>
 * including basic max,min query
 */
public class CountMap<T extends Comparable<T>>
{
	private Map<T, Long> map = new HashMap<>();

	@Override
	public String toString()
	{
		return map.toString();
	}
	
	public String toStringMultiline()
	{
		return toStringMultiline(null);
	}
	
	public String toStringMultiline(String tableHeader)
	{
		String tab = "";

		if (Easy.isNotEmpty(tableHeader))
		{
			tab += tableHeader;
			if (tab.endsWith("\n") == false)
				tab += "\n";
			tab += "----- \n";
		}
		
		List<T> keys = SortUtil.ascending(map.keySet());
		for (T key : keys)
		{
			// Each row holds a key and its count separated by a tab, with rows in ascending key
			// order.
			tab += ":r " + key.toString()
					+ " \t:r " + map.get(key).toString() + " \n";
		}
		
		return StringTable.layout(tab);
	}
	
	public long get(T key)
	{
		return map.getOrDefault(key, 0l);
	}

	public void set(T key, long count)
	{
		map.put(key, count);
	}
	
	public void inc(T key)
	{
		long old = get(key);
		map.put(key, old + 1);
	}
	public void dec(T key)
	{
		long old = get(key);
		// Counts may go below zero, so dec on an absent key stores -1.
		map.put(key, old - 1);
	}
	
	public void inc(T key, long delta)
	{
		long old = get(key);
		map.put(key, old + delta);
	}
	
	public void dec(T key, long delta)
	{
		long old = get(key);
		map.put(key, old - delta);
	}

	public Set<T> keySet()
	{
		return map.keySet();
	}
	
	public Collection<Long> counts()
	{
		return map.values();
	}
	
	public List<Long> countsAscending()
	{
		return SortUtil.ascending(map.values());
	}

	public List<Long> countsDescending()
	{
		return SortUtil.descending(map.values());
	}

	public long highestCount()
	{
		// The fold is seeded with Long.MIN_VALUE, so any stored count beats the seed.
		return Streams.reduce(map.values(), (count, max) -> Math.max(count, max), Long.MIN_VALUE);
	}
	
	public long lowestCount()
	{
		// Seeded with Long.MAX_VALUE, so any stored count is lower.
		return Streams.reduce(map.values(), (count, min) -> Math.min(count, min), Long.MAX_VALUE);
	}
	
	public void clear()
	{
		map.clear();
	}
	
	public void addAll(CountMap<T> other)
	{
		// Adds each of other's counts onto this map, and a key missing here starts from zero, so 2
		// plus 3 gives 5.
		for (T key : other.map.keySet() )
		{
			inc(key, other.map.get(key));
		}
	}
	
	public void removeAll(CountMap<T> other)
	{
		// Subtracts other's counts, so a key found only in other ends up negative.
		for (T key : other.map.keySet() )
		{
			dec(key, other.map.get(key));
		}
	}
}
