/*
 * Keeps the submission set field-to-tag mapping, loaded once through SubmissionSetFieldMappingDAO,
 * in a lazily created shared instance. The array getters copy the whole map in key order, so their
 * entries pair up by index. getTagByField reads a single entry straight from the map.
 */
package com.ge.med.xds.assembler.submissionset;

import com.ge.med.ServException;
import com.ge.med.xds.dao.SubmissionSetFieldMappingDAO;

import java.sql.SQLException;
import java.util.Collection;
import java.util.SortedMap;

import org.apache.log4j.Logger;

public final class SubmissionSetFieldTagMapper {
	private static SubmissionSetFieldTagMapper instance;
	private static final Logger logger = Logger.getLogger(SubmissionSetFieldTagMapper.class);
	
	private SortedMap<SubmissionSetField, String> fieldTagProperties;
	
	/**
	 * Logs a SQLException and rethrows it as a ServException carrying the message only.
	 */
	private SubmissionSetFieldTagMapper() throws ServException {
		SubmissionSetFieldMappingDAO dao = new SubmissionSetFieldMappingDAO();
		try {
			this.fieldTagProperties = dao.getMappingRelation();
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	/**
	 * Synchronized lazy creation. If construction fails, instance remains null and a later call
	 * retries.
	 */
	public static synchronized SubmissionSetFieldTagMapper getInstance() throws ServException {
		if (instance == null) {
			instance = new SubmissionSetFieldTagMapper();
		}
		return instance;
	}
	
	public String[] getTags() {
		Collection<String> tags = fieldTagProperties.values();
		return tags.toArray(new String[0]);
	}
	
	public SubmissionSetField[] getFields() {
		Collection<SubmissionSetField> fields = fieldTagProperties.keySet();
		return fields.toArray(new SubmissionSetField[0]);
	}
	
	/**
	 * Returns null for a field that had no row in the mapping table.
	 */
	public String getTagByField(SubmissionSetField field) {
		return fieldTagProperties.get(field);
	}
}
