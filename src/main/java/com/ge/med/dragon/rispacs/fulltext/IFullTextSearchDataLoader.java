/*
 * Describes a source of rows loaded in batches, along with name, store, index and boost settings
 * for each field, addressed by the field's position in getConfigurations.
 */
package com.ge.med.dragon.rispacs.fulltext;

import java.util.List;

import org.apache.lucene.document.Field;

public interface IFullTextSearchDataLoader {
	public boolean hasMore();

	public String[][] loadNextBatch();

	public String getFieldName(int fieldIndex);

	public Field.Store isStore(int fieldIndex);

	public Field.Index isIndex(int fieldIndex);

	public float getFieldBoost(int fieldIndex);

	public void reset();

	public List<FieldConfiguration> getConfigurations();
}
