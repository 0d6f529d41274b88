/*
 * Runs the two queries behind document entry data: the field-to-tag mapping table, and the body
 * parts linked to a report. Each method opens its own pooled connection and releases the
 * connection, statement and result set in finally. The caller receives only a freshly built map.
 */
package com.ge.med.xds.dao;

import com.ge.med.util.DatabaseUtil;
import com.ge.med.xds.assembler.document.DocumentEntryField;
import com.ge.med.xds.connection.ConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DocumentEntryFieldMappingDAO {
	private static final String SELECT_MAPPING_RELATION = "select xds_document_entry_field, ris_tag from xds_document_entry_field_mapping";
	/**
	 * Walks from the report through ExamInfo, ProcedureStepInfo and ProcBodyPart to
	 * BodyPartLookup, matching report, procedure step and body part ids. It keeps only the lookup
	 * rows for the bound report id.
	 */
	private static final String SELECT_BODYPARTS = "select b.* from BodyPartLookup b,ProcBodyPart p, ProcedureStepInfo psi, ExamInfo e, Report r where r.ReportID = ? and b.BodyPartID = p.BodyPartID and psi.ProcedureStepID=p.ProcedureStepID and e.ProcedureStepID = psi.ProcedureStepID and e.ReportID = r.ReportID";
	/**
	 * Each row's xds_document_entry_field text is turned into a key by DocumentEntryField.valueOf,
	 * with ris_tag as its value. The TreeMap orders keys by their natural order. If valueOf throws
	 * on a stored name, the whole load fails. A field stored twice keeps the tag from the later
	 * row.
	 */
	public SortedMap<DocumentEntryField, String> getMappingRelation() throws SQLException {
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		ResultSet results = null;
		try {
			connection = ConnectionPool.getConnection();
			preparedStatement = connection.prepareStatement(SELECT_MAPPING_RELATION);
			results = preparedStatement.executeQuery();
			SortedMap<DocumentEntryField, String> mappingRelations = new TreeMap<DocumentEntryField, String>();
			while (results.next()) {
				mappingRelations.put(DocumentEntryField.valueOf(results.getString("xds_document_entry_field")), results.getString("ris_tag"));
			}
			return mappingRelations;
		} finally {
			DatabaseUtil.safeCloseAll(connection, preparedStatement, results);
		}
	}
	
	/**
	 * Maps BodyPartKey to BodyPartName. The same body part reached through two procedure steps
	 * gives two rows with one key, and the name from the last row read wins. A report with no
	 * matching rows yields an empty map.
	 */
	public Map<String,String> getBodyPartsForReport(int reportID) throws SQLException {
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		ResultSet results = null;
		try {
			connection = ConnectionPool.getConnection();
			preparedStatement = connection.prepareStatement(SELECT_BODYPARTS);
			preparedStatement.setInt(1, reportID);
			results = preparedStatement.executeQuery();
			Map<String,String> bodyParts = new HashMap<String,String>();
			while (results.next()) {
				bodyParts.put(results.getString("BodyPartKey"), results.getString("BodyPartName"));
			}
			return bodyParts;
		} finally {
			DatabaseUtil.safeCloseAll(connection, preparedStatement, results);
		}
	}
}
