/*
 * Reads the folder field mapping from xds_folder_field_mapping into a map sorted by FolderField.
 * It takes a pooled connection per call and releases it in finally. Its keys share a type with the
 * encounter folder mapping, but its rows come from a separate table.
 */
package com.ge.med.xds.dao;

import com.ge.med.util.DatabaseUtil;
import com.ge.med.xds.assembler.folder.FolderField;
import com.ge.med.xds.connection.ConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.SortedMap;
import java.util.TreeMap;

public class FolderFieldMappingDAO {
	private static final String SELECT_MAPPING_RELATION = "select xds_folder_field, ris_tag from xds_folder_field_mapping";

	/**
	 * Each row becomes a FolderField key via valueOf, with its ris_tag as the value. An empty
	 * table gives an empty map. A repeated field keeps the later row's tag, and a valueOf failure
	 * ends the load.
	 */
	public SortedMap<FolderField, String> getMappingRelation() throws SQLException {
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		ResultSet results = null;
		try {
			connection = ConnectionPool.getConnection();
			preparedStatement = connection.prepareStatement(SELECT_MAPPING_RELATION);
			results = preparedStatement.executeQuery();
			SortedMap<FolderField, String> mappingRelations = new TreeMap<FolderField, String>();
			while (results.next()) {
				mappingRelations.put(FolderField.valueOf(results.getString("xds_folder_field")), results
						.getString("ris_tag"));
			}
			return mappingRelations;
		} finally {
			DatabaseUtil.safeCloseAll(connection, preparedStatement, results);
		}
	}
}
