package com.ge.med.xds.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A RIS document to share: its id (the report id, or the exam id for a print job) and its
 * properties keyed by DocumentPropertyKey names (the trigger event, ...).
 */
public class DocumentInfo {

	private String documentId;
	private Map<String, Object> properties;

	public DocumentInfo(String documentId, Map<String, Object> properties) {
		this.documentId = documentId;
		// Null becomes an empty map, so getProperties never returns null; a given map is kept, not
		// copied, so later changes to it show here.
		this.properties = properties == null ? new HashMap<String, Object>() : properties;
	}

	public String getDocumentId() {
		return documentId;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	@Override
	public String toString() {
		return "DocumentInfo[documentId=" + documentId + ", properties=" + properties + "]";
	}
}
