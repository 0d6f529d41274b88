/*
 * Reads the name/value properties stored for one security event from the SecurityEventProp table,
 * using an audit connection, and returns them as an EventProp array. getInstance hands out one
 * shared instance.
 */
package com.ge.med.dragon.rispacs.audittrail;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.audittrail.exception.AuditException;
import com.ge.med.dragon.rispacs.db.tableviewman.TVMbase;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class SecurityEventPropTM extends TVMbase {

    // error msg
    private static final String ACQUIRE_OPERATIONEVENTPROP_FAILED = Messages.getString("SecurityEventPropTM.SecurityEventPropTM.ACQUIRE_OPERATIONEVENTPROP_FAILED");
    private static final Logger logger = Logger.getLogger(SecurityEventPropTM.class);

    /**
     * Null until getInstance first runs, then reused.
     */
    private static SecurityEventPropTM securityEventPropTM = null;

    /**
     * Get the singleton instance
     */
    public static SecurityEventPropTM getInstance() {
        if (securityEventPropTM == null) {
            securityEventPropTM = new SecurityEventPropTM();
        }
        return securityEventPropTM;
    }

    /**
     * Returns one EventProp per matching row, in whatever order the database yields, since the
     * query has no ORDER BY. An id with no properties gives an empty array rather than null, and
     * failures come out as AuditException carrying only the localized message.
     */
    public EventProp[] acquireSecurityEventProp(int securityEventId) throws AuditException {

        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        StringBuffer buffer = new StringBuffer();
        buffer.append(" SELECT SecuEPropName, SecuEPropValue FROM ");
        buffer.append(" SecurityEventProp ");
        // The id is bound through setInt below, so the SQL text is identical for every event.
        buffer.append(" where SecuEID = ?");

        List<EventProp> list = new ArrayList<EventProp>();
        try {
            con = ConnectionPool.getAuditConnection();

            logger.debug(buffer.toString());
            pstmt = con.prepareStatement(buffer.toString());
            pstmt.setInt(1, securityEventId);

            rs = pstmt.executeQuery();
            while (rs.next()) {
                EventProp operEventProp = new EventProp();
                // Each column is assigned only when non-null, so a null name or value leaves that
                // EventProp field at its default.
                if (rs.getString("SecuEPropName") != null) {
                    operEventProp.name = rs.getString("SecuEPropName");
                }

                if (rs.getString("SecuEPropValue") != null) {
                    operEventProp.value = rs.getString("SecuEPropValue");
                }

                list.add(operEventProp);
            }

        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new AuditException(ACQUIRE_OPERATIONEVENTPROP_FAILED);
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(pstmt);
            DatabaseUtil.safeCloseConnection(con);
        }

        // Passing a zero-length array lets toArray allocate one of the exact size; the resources
        // are already closed by this point.
        return list.toArray(new EventProp[0]);
    }

}
