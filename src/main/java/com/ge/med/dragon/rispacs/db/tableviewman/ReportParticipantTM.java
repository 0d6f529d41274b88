/*
 * Inserts rows into the ReportParticipant table, each linking a user to a report action with a
 * role. It works through one lazily created instance and a caller-supplied connection that it
 * leaves open.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.ServException;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public final class ReportParticipantTM extends TVMbase {
    // constants
    private static final Logger LOGGER = Logger
            .getLogger(ReportParticipantTM.class);
    private static final String INSERT_REPORT_PARTICIPANT_ERROR = Messages
            .getString("ReportParticipantTM.InsertReportParticipantError"); //$NON-NLS-1$

    // member data
    private static ReportParticipantTM inst = null;

    // ---------------------------------------------------------------
    private ReportParticipantTM() {}

    // public methods
    // ---------------------------------------------------------------
    public static synchronized ReportParticipantTM instance() {
        if (ReportParticipantTM.inst == null) {
            ReportParticipantTM.inst = new ReportParticipantTM();
            ReportParticipantTM.inst.setTableName("ReportParticipant"); //$NON-NLS-1$
        }
        return ReportParticipantTM.inst;
    }

    public void insertNewRecord(String reportActionID, String userID,
            String reportParticipantRole, Connection con) throws SQLException,
            ServException {
        String sql =
                "insert ReportParticipant (ReportActionID,UserID,ReportParticipantRole) " + " values(?, ?, ?)"; //$NON-NLS-1$ //$NON-NLS-2$
        ReportParticipantTM.LOGGER.debug(sql);
        PreparedStatement ps = null;
        try {
            ps = con.prepareStatement(sql);
            // Both IDs arrive as strings and are parsed to int before binding, so a non-numeric or
            // null value throws NumberFormatException before any insert. An insert with zero
            // affected rows becomes a ServException.
            ps.setInt(1, Integer.parseInt(reportActionID));
            ps.setInt(2, Integer.parseInt(userID));
            ps.setString(3, reportParticipantRole);
            if (ps.executeUpdate() == 0) {
                throw new ServException(ReportParticipantTM.INSERT_REPORT_PARTICIPANT_ERROR);
            }
        } finally {
            // Only the statement is closed; the connection, and any transaction on it, stay with
            // the caller.
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

}
