/*
 * Mutable record of a word with its label, document count and a spread over documents.
 */
package de.dfki.sds.aakg.search.data;

import de.dfki.sds.aakg.util.IndexDistribution;

public class AAWord
{
	public String label;

	public int docCount;
	
	public IndexDistribution docsDist;

}
