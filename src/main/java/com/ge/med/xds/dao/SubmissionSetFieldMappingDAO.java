/*
 * Loads the whole xds_submission_set_field_mapping table as a sorted map from each submission set
 * field to its ris_tag. Each call opens a pooled connection and releases it in finally.
 */
package com.ge.med.xds.dao;

import static com.ge.med.util.DatabaseUtil.safeCloseAll;

import com.ge.med.xds.assembler.submissionset.SubmissionSetField;
import com.ge.med.xds.connection.ConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.SortedMap;
import java.util.TreeMap;

public class SubmissionSetFieldMappingDAO {

    private static final String SELECT_MAPPING_RELATION = "select xds_submission_set_field, ris_tag from xds_submission_set_field_mapping";

    public SortedMap<SubmissionSetField, String> getMappingRelation() throws SQLException {
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet results = null;
        try {
            connection = ConnectionPool.getConnection();
            preparedStatement = connection.prepareStatement(SELECT_MAPPING_RELATION);
            results = preparedStatement.executeQuery();
            // TreeMap keeps keys in the natural order of SubmissionSetField, so callers see the
            // fields in a fixed order rather than in row order.
            SortedMap<SubmissionSetField, String> mappingRelations = new TreeMap<>();
            while (results.next()) {
                // Each stored field name goes through SubmissionSetField.valueOf, so a name it
                // rejects makes the method throw. When two rows name the same field, the later
                // row's tag replaces the earlier one.
                mappingRelations.put(SubmissionSetField.valueOf(results.getString("xds_submission_set_field")), results.getString("ris_tag"));
            }
            return mappingRelations;
        } finally {
            safeCloseAll(connection, preparedStatement, results);
        }
    }

}
