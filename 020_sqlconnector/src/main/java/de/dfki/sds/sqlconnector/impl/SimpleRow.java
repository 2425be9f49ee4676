/*
 * Wraps a list of row entries and rebuilds lookup maps from it on every call: by 1-based position,
 * by column label, and from label to position.
 */
package de.dfki.sds.sqlconnector.impl;

import de.dfki.commons.stream.Streams;
import de.dfki.sds.sqlconnector.row.Row;
import de.dfki.sds.sqlconnector.row.RowEntry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

public class SimpleRow implements Row
{
	private List<RowEntry> entries;

	public SimpleRow(List<RowEntry> entries)
	{
		this.entries = entries;
	}
	
	@Override
	public List<RowEntry> getEntries() 
	{
		return entries;
	}

	@Override
	public Map<Integer, RowEntry> getEntriesByPos()
	{
		Map<Integer, RowEntry> result = new HashMap<>();
		// Keys are list index plus one, so index 0 becomes key 1.
		IntStream.range(0, getEntries().size()).forEach(pos -> 
			result.put(pos+1, getEntries().get(pos))
		);
		return result;
	}

	@Override
	public Map<String, RowEntry> getEntriesByName() 
	{
		return Streams.mapToMapFromValues(getEntries(), v -> v.col().label());
	}

	@Override
	public Map<String, Integer> getEntryPosByName() 
	{
		Map<String, Integer> result = new HashMap<>();
		// A repeated label is overwritten, keeping its last position.
		IntStream.range(0, getEntries().size()).forEach(pos -> 
			result.put(getEntries().get(pos).col().label(), pos+1)
		);
		return result;
	}

	@Override
	public int getNrOfColumn(String colLabel) 
	{
		// 0 means an unknown label, since real positions start at 1.
		return getEntryPosByName().getOrDefault(colLabel, 0);
	}
}
