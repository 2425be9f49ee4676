/*
 * Holds an entity's id, label, types, synonyms and multi-valued metadata; equality and hashing use
 * only the id, so entities differing elsewhere still count as one.
 */
package de.dfki.sds.lodex;

import de.dfki.inquisitor.collections.MultiValueHashMap;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class Entity implements Serializable
{
	private static final long serialVersionUID = 795282325862642708L;
	
	public String	id		= "";
	public String	label	= "";
	public List<String>	types	= new LinkedList<>();
	public List<String>	synonyms	= new LinkedList<>();
	public MultiValueHashMap<String, String> metadata = new MultiValueHashMap<String, String>(LinkedList.class);
	
	public Entity()
	{
	}
	
	public Entity(String id)
	{
		this.id = id;
	}
	
	/**
	 * Merges the given entries into the existing metadata instead of replacing it, and returns
	 * this entity for chaining.
	 */
	public Entity setMetadata(MultiValueHashMap<String, String> metadata)
	{
		this.metadata.addAll(metadata);
		return this;
	}
	
	/**
	 * Copies both collections into this entity's own lists, so later edits to the caller's
	 * collections do not affect it.
	 */
	public Entity(String id, String label, Collection<String> synonyms, Collection<String> types)
	{
		this.id = id;
		this.label = label;
		this.synonyms.addAll(synonyms);
		this.types.addAll(types);
	}
	
	@Override
	public String toString()
	{
		return String.format("%s syn%s id'%s', typ%s, meta%s]",
				label, synonyms, id, types, metadata);
	}
	

	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof Entity))
			return false;
		Entity casted = (Entity) obj;
		return this.id.equals(casted.id);
	}
	
	
	@Override
	public int hashCode()
	{
		return this.id.hashCode();
	}
	
}
