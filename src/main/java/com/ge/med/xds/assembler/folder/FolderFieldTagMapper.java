/*
 * Holds the folder field-to-tag mapping read once through FolderFieldMappingDAO in a lazily
 * created shared instance. The tag and field arrays are copied from one sorted map and correspond
 * position by position.
 */
package com.ge.med.xds.assembler.folder;

import com.ge.med.ServException;
import com.ge.med.xds.dao.FolderFieldMappingDAO;

import java.sql.SQLException;
import java.util.Collection;
import java.util.SortedMap;

import org.apache.log4j.Logger;

public class FolderFieldTagMapper {
	private static final Logger logger = Logger.getLogger(FolderFieldTagMapper.class);
	private static FolderFieldTagMapper instance;
	private SortedMap<FolderField, String> fieldTagProperties;
	
	/**
	 * A database failure is logged and surfaced as a ServException holding only the message text.
	 */
	private FolderFieldTagMapper() throws ServException {
		FolderFieldMappingDAO dao = new FolderFieldMappingDAO();
		try {
			this.fieldTagProperties = dao.getMappingRelation();
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	/**
	 * Synchronized, so only one instance is built. After a failed build, instance stays null and
	 * the next call retries.
	 */
	public static synchronized FolderFieldTagMapper getInstance() throws ServException {
		if (instance == null) {
			instance = new FolderFieldTagMapper();
		}
		return instance;
	}
	
	public String[] getTags() {
		Collection<String> tags = fieldTagProperties.values();
		return tags.toArray(new String[0]);
	}
	
	public FolderField[] getFields() {
		Collection<FolderField> fields = fieldTagProperties.keySet();
		return fields.toArray(new FolderField[0]);
	}
}
