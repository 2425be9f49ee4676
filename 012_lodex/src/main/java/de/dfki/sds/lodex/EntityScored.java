/*
 * Extends Entity with a disambiguation score and an embeddings similarity score, and orders
 * instances from highest to lowest disambiguation score. Constructors copy id, label, synonyms and
 * types into new lists, taken either from a template or from arguments. Equality still comes from
 * Entity and depends on the id only.
 */
package de.dfki.sds.lodex;

import java.io.Serializable;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class EntityScored extends Entity implements Serializable, Comparable<EntityScored>
{
	private static final long serialVersionUID = -3377557297172667043L;
	
	public float disambiguationScore = 0;		// used for sorting
	/**
	 * Keeps -1 whenever a constructor gets no embeddings score, such as the one taking just an
	 * Entity and a disambiguation score.
	 */
	public float embeddingsLookupScore = -1;	// strength of similarity of terms
	
	public EntityScored()
	{
	}
	
	public EntityScored(String id)
	{
		super(id);
	}

	public EntityScored(Entity templateEntity, float disambiguationScore)
	{
		super(templateEntity.id, templateEntity.label, templateEntity.synonyms, templateEntity.types);
		this.disambiguationScore = disambiguationScore;
	}
	
	public EntityScored(Entity templateEntity, float disambiguationScore, float embeddingsLookupScore)
	{
		super(templateEntity.id, templateEntity.label, templateEntity.synonyms, templateEntity.types);
		this.disambiguationScore = disambiguationScore;
		this.embeddingsLookupScore = embeddingsLookupScore;
	}
	
	/**
	 * Copies both scores from the template along with its base fields.
	 */
	public EntityScored(EntityScored templateEntity)
	{
		super(templateEntity.id, templateEntity.label, templateEntity.synonyms, templateEntity.types);
		this.disambiguationScore = templateEntity.disambiguationScore;
		this.embeddingsLookupScore = templateEntity.embeddingsLookupScore;
	}

	public EntityScored(String id, String label, Collection<String> synonyms, Collection<String> types, float disambiguationScore)
	{
		super(id, label, synonyms, types);
		this.disambiguationScore = disambiguationScore;
	}
	
	public EntityScored(String id, String label, Collection<String> synonyms, Collection<String> types, float disambiguationScore, float embeddingsLookupScore)
	{
		super(id, label, synonyms, types);
		this.disambiguationScore = disambiguationScore;
		this.embeddingsLookupScore = embeddingsLookupScore;
	}

	
	@Override
	public String toString()
	{
		return String.format("[%.3f/%.3f %s syn%s id'%s', typ%s, meta%s]",
				disambiguationScore,
				embeddingsLookupScore,
				label, synonyms, id, types, metadata);
	}


	/**
	 * The same id gives 0 regardless of scores. Otherwise the scores compare in reverse, so 0.9
	 * sorts before 0.4, and different ids with equal scores also give 0.
	 */
	@Override
	public int compareTo(@NotNull EntityScored o)
	{
		if(this.equals(o))
			return 0;
		
		// inverts the sorting to be from high to low
		return Float.compare(o.disambiguationScore, this.disambiguationScore);
	}
	
}
