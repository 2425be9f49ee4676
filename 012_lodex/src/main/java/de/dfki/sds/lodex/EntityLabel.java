package de.dfki.sds.lodex;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class EntityLabel implements Serializable
{
	private static final long serialVersionUID = 4497388871047204133L;
	
	/**
	 * Replaced, not copied, by the two-argument constructor.
	 */
	public Set<String> labelFlections = new HashSet<>();
	
	public String textTrigger;
	public String textTriggerTermPOS;
	public int startPosition;		// index of first token used to access this entity
	public int endPositionInclusive;	// index of last token used to access this entity, same as start position in case it was just one
	public int startOffset;			// character offset of the term that was queried
	public int endOffsetExclusive;
	public TermLookupResultType lookupType;
	/**
	 * Stays null unless set; toString then prints "null" in its place.
	 */
	public Float embeddingsLookupScoreAvg;
	
	public EntityLabel()
	{
	}
	
	/**
	 * Keeps the given set itself, so later changes by the caller show up here.
	 */
	public EntityLabel(Set<String> labelFlections, String textTrigger)
	{
		this.labelFlections = labelFlections;
		this.textTrigger = textTrigger;
	}
	
	@Override
	public String toString()
	{
		return String.format("[%s, from '%s'(%s,%.3f) index:%s-%s offset:%s-%s lookup:%s]",
				labelFlections,
				textTrigger,
				textTriggerTermPOS,
				embeddingsLookupScoreAvg,
				startPosition,
				endPositionInclusive,
				startOffset,
				endOffsetExclusive,
				lookupType
		);
	}
	
}
