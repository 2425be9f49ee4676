/*
 * A tokenized Lucene text field whose type also stores term vectors with positions and offsets, in
 * a stored and a not-stored variant.
 */
package de.dfki.sds.lodex.lucene;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.IndexOptions;

/**
 * A tokenized text field that also records term vectors with positions and offsets.
 */
public class TextWithTermVectorOffsetsField extends Field
{
	/**
	 * Both types are built once and frozen, so every field instance shares them and later setter
	 * calls on them throw.
	 */
	protected static final FieldType TYPE_STORED = createType(true);
	protected static final FieldType TYPE_NOT_STORED = createType(false);

	protected static FieldType createType(boolean bStored)
	{
		FieldType type = new FieldType();
		type.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS_AND_OFFSETS);
		type.setTokenized(true);
		type.setStored(bStored);
		type.setStoreTermVectors(true);
		type.setStoreTermVectorPositions(true);
		type.setStoreTermVectorOffsets(true);
		type.freeze();
		return type;
	}

	public TextWithTermVectorOffsetsField(String name, String value, Field.Store store)
	{
		// Any Store value other than YES selects the not-stored type.
		super(name, value, store == Field.Store.YES ? TYPE_STORED : TYPE_NOT_STORED);
	}
}
