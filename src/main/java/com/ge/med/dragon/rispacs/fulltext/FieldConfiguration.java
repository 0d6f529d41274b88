/*
 * Carries the Lucene settings for one indexed column: its field name, whether the value is stored,
 * how it is indexed, and its boost. The loader builds one per column, and the index builder reads
 * them by column position.
 */
package com.ge.med.dragon.rispacs.fulltext;

import org.apache.lucene.document.Field;

public class FieldConfiguration {

	private String fieldName;
	private Field.Index index;
	private Field.Store store;
	private float fieldBoost;
	
	/**
	 * Takes store before index, which is the reverse of the order the fields are declared in.
	 */
	public FieldConfiguration(String fieldName, Field.Store store, Field.Index index, float fieldBoost) {
		this.fieldName = fieldName;
		this.index = index;
		this.store = store;
		this.fieldBoost = fieldBoost;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public Field.Index getIndex() {
		return index;
	}

	public void setIndex(Field.Index index) {
		this.index = index;
	}

	public Field.Store getStore() {
		return store;
	}

	public void setStore(Field.Store store) {
		this.store = store;
	}

	public float getFieldBoost() {
		return fieldBoost;
	}

	public void setFieldBoost(float fieldBoost) {
		this.fieldBoost = fieldBoost;
	}
	
	
}
