/*
 * Records a scored entity together with the text span that triggered it: the trigger text and its
 * part-of-speech tag, the token index range, the character offsets and how the lookup matched.
 * Every constructor funnels into the full-argument one. That constructor hands id, label,
 * synonyms, types and both scores to EntityScored and then sets the span fields. Ordering and
 * equality come unchanged from EntityScored, so the id alone decides equality.
 */
package de.dfki.sds.lodex;

import java.io.Serializable;
import java.util.Collection;

public class EntityExplained extends EntityScored implements Serializable
{
	private static final long serialVersionUID = -1879613000420267641L;
	
	public String textTrigger;
	public String textTriggerTermPOS;
	public int startPosition;		// index of first token used to access this entity
	public int endPositionInclusive;	// index of last token used to access this entity, same as start position in case it was just one
	public int startOffset;			// character offset of the term that was queried
	/**
	 * Points one past the term's last character, so offsets 4 and 9 span five characters.
	 */
	public int endOffsetExclusive;
	// how the term was found: as-is, fuzzy or via embeddings lookup
	public TermLookupResultType lookupType;
	
	public EntityExplained()
	{
	}
	
	public EntityExplained(String id)
	{
		super(id);
	}
	
	/**
	 * Takes both scores explicitly; semanticLookupScore ends up in embeddingsLookupScore.
	 */
	public EntityExplained(Entity templateEntity, float disambiguationScore,
			float semanticLookupScore, String textTrigger,
			String textTriggerTermPOS, int startPosition,
			int endPositionInclusive, int startOffset, int endOffsetExclusive,
			TermLookupResultType lookupType)
	{
		this(
				templateEntity.id,
				templateEntity.label,
				templateEntity.synonyms,
				templateEntity.types,
				disambiguationScore,
				semanticLookupScore,
				textTrigger,
				textTriggerTermPOS,
				startPosition,
				endPositionInclusive,
				startOffset,
				endOffsetExclusive,
				lookupType
		);
	}
	
	/**
	 * Reuses the template's disambiguation and embeddings scores and adds fresh span information.
	 */
	public EntityExplained(EntityScored templateEntity, String textTrigger,
			String textTriggerTermPOS, int startPosition,
			int endPositionInclusive, int startOffset, int endOffsetExclusive,
			TermLookupResultType lookupType)
	{
		this(
				templateEntity.id,
				templateEntity.label,
				templateEntity.synonyms,
				templateEntity.types,
				templateEntity.disambiguationScore,
				templateEntity.embeddingsLookupScore,
				textTrigger,
				textTriggerTermPOS,
				startPosition,
				endPositionInclusive,
				startOffset,
				endOffsetExclusive,
				lookupType
		);
	}
	
	/**
	 * Copy constructor: synonyms and types land in new lists, so the copy and the template do not
	 * share them.
	 */
	public EntityExplained(EntityExplained templateEntity)
	{
		this(
				templateEntity.id,
				templateEntity.label,
				templateEntity.synonyms,
				templateEntity.types,
				templateEntity.disambiguationScore,
				templateEntity.embeddingsLookupScore,
				templateEntity.textTrigger,
				templateEntity.textTriggerTermPOS,
				templateEntity.startPosition,
				templateEntity.endPositionInclusive,
				templateEntity.startOffset,
				templateEntity.endOffsetExclusive,
				templateEntity.lookupType
		);
	}
	
	/**
	 * Both span ends are stored as given; the end token index is inclusive while the end offset is
	 * exclusive.
	 */
	public EntityExplained(String id, String label,
			Collection<String> synonyms, Collection<String> types,
			float disambiguationScore, float semanticLookupScore,
			String textTrigger, String textTriggerTermPOS, int startPosition,
			int endPositionInclusive, int startOffset, int endOffsetExclusive,
			TermLookupResultType lookupType)
	{
		super(id, label, synonyms, types, disambiguationScore, semanticLookupScore);
		this.textTrigger = textTrigger;
		this.textTriggerTermPOS = textTriggerTermPOS;
		this.startPosition = startPosition;
		this.endPositionInclusive = endPositionInclusive;
		this.startOffset = startOffset;
		this.endOffsetExclusive = endOffsetExclusive;
		this.lookupType = lookupType;
	}
	
	@Override
	public String toString()
	{
		// Prints both scores to three decimals, disambiguation first; with the default embeddings
		// score of -1 and a disambiguation score of 0.5 this starts '[0.500/-1.000'.
		return String.format("[%.3f/%.3f %s syn%s id'%s', typ%s, meta%s, from '%s'(%s) index:%s-%s offset:%s-%s lookup:%s]",
				disambiguationScore,
				embeddingsLookupScore,
				label, synonyms, id, types, metadata,
				textTrigger,
				textTriggerTermPOS,
				startPosition,
				endPositionInclusive,
				startOffset,
				endOffsetExclusive,
				lookupType
		);
	}
	
}
