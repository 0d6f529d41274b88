/*
 * Loads the document entry field-to-tag mapping from DocumentEntryFieldMappingDAO once and keeps
 * it in a lazily created shared instance. Both getters read the same sorted map, so index i of
 * getTags is the tag for index i of getFields.
 */
package com.ge.med.xds.assembler.document;

import com.ge.med.ServException;
import com.ge.med.xds.dao.DocumentEntryFieldMappingDAO;

import java.sql.SQLException;
import java.util.Collection;
import java.util.SortedMap;

import org.apache.log4j.Logger;

public final class DocumentEntryFieldTagMapper {
	private SortedMap<DocumentEntryField, String> fieldTagProperties;
	private static DocumentEntryFieldTagMapper instance;
	private static final Logger logger = Logger.getLogger(DocumentEntryFieldTagMapper.class);
	
	/**
	 * Synchronized so that concurrent first calls build only one instance. If the constructor
	 * throws, instance stays null and the next call queries the database again.
	 */
	public static synchronized DocumentEntryFieldTagMapper getInstance() throws ServException {
		if (instance == null) {
			instance = new DocumentEntryFieldTagMapper();
		}
		return instance;
	}
	
	/**
	 * A SQLException is logged with its stack trace and then rethrown as a ServException that
	 * carries only the message.
	 */
	private DocumentEntryFieldTagMapper() throws ServException {
		DocumentEntryFieldMappingDAO dao = new DocumentEntryFieldMappingDAO();
		try {
			this.fieldTagProperties = dao.getMappingRelation();
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}
	
	/**
	 * Returns null rather than an empty array when the mapping table had no rows, so callers must
	 * check for null.
	 */
	public String[] getTags() {
		Collection<String> tags = fieldTagProperties.values();
		if (tags.isEmpty()) {
			return null;
		} else {
			return tags.toArray(new String[0]);
		}
	}
	
	public DocumentEntryField[] getFields() {
		Collection<DocumentEntryField> fields = fieldTagProperties.keySet();
		if (fields.isEmpty()) {
			return null;
		} else {
			return fields.toArray(new DocumentEntryField[0]);
		}
	}
}
