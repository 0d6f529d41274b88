/*
 * Reads the encounter folder field-to-tag mapping once through EncounterFolderFieldMappingDAO and
 * serves it from a lazily created shared instance. Tags and fields come from one sorted map, so
 * the two arrays line up index by index.
 */
package com.ge.med.xds.assembler.folder;

import com.ge.med.ServException;
import com.ge.med.xds.dao.EncounterFolderFieldMappingDAO;

import java.sql.SQLException;
import java.util.Collection;
import java.util.SortedMap;

import org.apache.log4j.Logger;

public class EncounterFolderFieldTagMapper {
	private static final Logger logger = Logger.getLogger(EncounterFolderFieldTagMapper.class);
	private static EncounterFolderFieldTagMapper instance;
	private SortedMap<FolderField, String> fieldTagProperties;

	/**
	 * Logs a SQLException, then wraps it in a ServException that keeps only the message.
	 */
	private EncounterFolderFieldTagMapper() throws ServException {
		EncounterFolderFieldMappingDAO dao = new EncounterFolderFieldMappingDAO();
		try {
			this.fieldTagProperties = dao.getMappingRelation();
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	/**
	 * Creation is synchronized and lazy. A failed construction leaves instance null, so a later
	 * call retries the load.
	 */
	public static synchronized EncounterFolderFieldTagMapper getInstance() throws ServException {
		if (instance == null) {
			instance = new EncounterFolderFieldTagMapper();
		}
		return instance;
	}

	/**
	 * An empty mapping table yields an empty array here, not null.
	 */
	public String[] getTags() {
		Collection<String> tags = fieldTagProperties.values();
		return tags.toArray(new String[0]);
	}

	public FolderField[] getFields() {
		Collection<FolderField> fields = fieldTagProperties.keySet();
		return fields.toArray(new FolderField[0]);
	}
}
