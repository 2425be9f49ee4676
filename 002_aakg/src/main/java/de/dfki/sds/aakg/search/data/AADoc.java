/*
 * Plain holder for a document's label, with no behaviour of its own.
 */
package de.dfki.sds.aakg.search.data;

public class AADoc
{
	public String label;

}
