/*
 * Couples a window slice with the term lookup result found for it.
 */
package de.dfki.sds.lodex;

record SliceAndLookup(SliceWithTextEmbeddings currentSlice, NamedEntityLinker.LookupResult termLookupResult)
	{}
