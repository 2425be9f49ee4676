package de.dfki.sds.lodex;

/**
 * Package-private, so only classes in this package can name these constants.
 */
enum TermLookupResultType
{
	/**
	 * as-is match on a query term
	 */
	asIs,
	/**
	 * match on lucene fuzzy search
	 */
	fuzzy,
	/**
	 * match on semantic query term embeddings search
	 */
	embeddings,
	
	/**
	 * no concept found
	 */
	notFound
}
