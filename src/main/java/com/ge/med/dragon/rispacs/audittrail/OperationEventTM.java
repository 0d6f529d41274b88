/*
 * Pages through the OperationEvent audit table. acquireEvents casts the incoming query object to
 * OperationQuery and has getQueryCond turn its filter fields into a WHERE fragment. It then runs
 * one paged SELECT on an audit connection and maps each row into an OperationEvent, resolving the
 * event type name through the AuditEventTypeMgmt singleton. The total count of matching rows is
 * read from the same statement, and getMultiResults wraps the page and that total in a
 * MultiPageOperationSearchResultSet. getInstance hands out one shared instance.
 */
package com.ge.med.dragon.rispacs.audittrail;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.audittrail.exception.AuditException;
import com.ge.med.dragon.rispacs.utils.L10NBean;
import com.ge.med.dragon.rispacs.utils.NotNullFilter;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.omg.CORBA.portable.IDLEntity;

public class OperationEventTM extends EventTM {

    private static final Logger LOGGER = Logger.getLogger(OperationEventTM.class);

    /**
     * Localized text loaded once when the class is initialized; it is the only message the caller
     * gets when the query fails, while the SQLException itself goes only to the log.
     */
    private static final String ACQUIRE_OPERATION_FAILED = Messages.getString("OperationEventTM.ACQUIRE_OPERATION_FAILED");

    /**
     * Null until getInstance first runs, then reused for every later call.
     */
    private static OperationEventTM operationEventTM = null;

    /**
     * Fetch operation event
     */
    @Override
    public IDLEntity acquireEvents(IDLEntity idlObject, int pageNum, int counterPerPage) throws AuditException {
        // Declared outside the try so the finally block can close whatever was opened, even when
        // an earlier step throws and the later ones are still null.
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        // Built before any connection is taken, so a query object of the wrong type throws
        // ClassCastException without touching the pool; an empty result means no WHERE keyword is
        // added at all.
        String queryCond = getQueryCond(idlObject);

        StringBuilder buffer = new StringBuilder();
        // SQL_CALC_FOUND_ROWS lets the total count be read without a second query.
        buffer.append("SELECT SQL_CALC_FOUND_ROWS ");
        buffer.append(" OperEID, ETypeID, OperEResult, OperEDatetime, HostName, IPAddress, AppID, UserID, UserName, PatientID, PatientName, OrderID, ModalityType, ModalityID, ModalityName, ExamID, ExamStatus, ReportID, OperEDesc,PatientIntraID,UserLoginName FROM ");
        buffer.append(" OperationEvent ");

        // Add the where clause
        if (queryCond != null && queryCond.length() > 0) {
            buffer.append(" WHERE ");
            buffer.append(queryCond);
        }

        // A fixed order on the id is needed for paging, so that each page number maps to the same
        // slice of rows on every call with the same filter.
        buffer.append(" ORDER BY OperEID ASC ");
        // Appended after ORDER BY so the page is cut from the already sorted rows.
        buffer.append(getLimitSQL(pageNum, counterPerPage));

        List<OperationEvent> list = new ArrayList<OperationEvent>();
        // Fetched once outside the loop; each row's ETypeID is translated to a display name
        // through it.
        AuditEventTypeMgmt eventTypeMgmt = AuditEventTypeMgmt.getInstance();

        try {
            conn = ConnectionPool.getAuditConnection();
            String sql = buffer.toString();
            LOGGER.debug(sql);
            pstmt = conn.prepareStatement(sql);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                OperationEvent operEvent = new OperationEvent();

                operEvent.id = rs.getInt("OperEID");
                operEvent.eventTypeName = eventTypeMgmt.getEventTypeName(rs.getInt("ETypeID"));
                operEvent.result = rs.getInt("OperEResult");
                operEvent.dttm = rs.getTimestamp("OperEDatetime").toString();
                operEvent.hostname = rs.getString("HostName");
                operEvent.ip = rs.getString("IPAddress");
                operEvent.appNameId = rs.getInt("AppID");
                operEvent.userID = rs.getInt("UserID");
                operEvent.username = NotNullFilter.assertStringNotNull(rs.getString("UserName"));
                operEvent.patientID = rs.getString("PatientID");
                // PatientID is the text identifier, while PatientIntraID is the numeric key that
                // getQueryCond filters on.
                operEvent.patID = rs.getInt("PatientIntraID");
                operEvent.patName = NotNullFilter.assertStringNotNull(rs.getString("PatientName"));
                operEvent.orderId = rs.getInt("OrderID");
                operEvent.modalityType = NotNullFilter.assertStringNotNull(rs.getString("ModalityType"));
                operEvent.modalityID = rs.getInt("ModalityID");
                operEvent.modalityName = NotNullFilter.assertStringNotNull(rs.getString("ModalityName"));
                operEvent.examID = rs.getInt("ExamID");
                operEvent.examStatus = NotNullFilter.assertStringNotNull(rs.getString("ExamStatus"));
                operEvent.reportId = rs.getInt("ReportID");
                operEvent.des = NotNullFilter.assertStringNotNull(rs.getString("OperEDesc"));
                // Assigned only when the column is non-null, so a null login name leaves whatever
                // default value OperationEvent starts with.
                String distUserName = rs.getString("UserLoginName");
                if (distUserName != null) {
                    operEvent.distUserName = distUserName;
                }
                list.add(operEvent);
            }

            // Retrieve total count, without limit.
            int totalCount = getResultCount(pstmt);

            // getResultCount gets the same statement after all rows have been read, so the count
            // comes from the connection that ran the paged SELECT. The returned object holds only
            // this page's rows but the total of all matching rows.
            return getMultiResults(list, totalCount);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new AuditException(ACQUIRE_OPERATION_FAILED);
        } finally {
            // Closed in reverse order of opening; this runs on the return path as well as after
            // the AuditException is thrown.
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(pstmt);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    @Override
    protected String getQueryCond(IDLEntity idlObject) {
        // Cast without a check: any IDLEntity other than OperationQuery throws ClassCastException
        // here.
        OperationQuery query = (OperationQuery) idlObject;
        StringBuilder buffer = new StringBuilder();

        // Event types come first and carry no leading AND, while every later clause starts with "
        // AND". For example, ids {3,7,9} give " ETypeID in (3,7,9)": the loop writes "3," and
        // "7,", and the last id closes the list.
        if (null != query.eventTypeId) {
            int len = query.eventTypeId.length;
            if (len > 0) {
                buffer.append(" ETypeID in (");
                for (int i = 0; i < len - 1; i++) {
                    buffer.append(query.eventTypeId[i]).append(",");
                }
                buffer.append(query.eventTypeId[len - 1]).append(")");
            }
        }

        int patID = query.patID;
        String patName = query.patName;
        int examID = query.examId;
        int orderID = query.orderID;

        // Numeric filters count as unset when zero or negative, so an id of 0 can never be
        // searched for; string filters count as unset when null or empty.
        if (patID > 0) {
            buffer.append(" AND PatientIntraID = ").append(patID);
        }
        if (patName != null && patName.length() > 0) {
            // The patient name is matched with LIKE through the LIKE-specific escaper, while the
            // exact-match strings further down use escapeForSql.
            buffer.append(" AND PatientName like '").append(L10NBean.escapeForSqlLikeField(patName)).append("'");
        }
        if (examID > 0) {
            buffer.append(" AND ExamID = ").append(examID);
        }
        if (orderID > 0) {
            buffer.append(" AND OrderID = ").append(orderID);
        }
        if (null != query.modalityType) {
            int len = query.modalityType.length;
            if (len > 0) {
                buffer.append(" AND ModalityType in (");
                for (int i = 0; i < len - 1; i++) {
                    // Each modality type is turned into text with String.valueOf, escaped and
                    // quoted, and the final element closes the list; {"CT","MR"} becomes " AND
                    // ModalityType in ('CT','MR')".
                    buffer.append("'").append(L10NBean.escapeForSql(String.valueOf(query.modalityType[i]))).append("'").append(",");
                }
                buffer.append("'").append(L10NBean.escapeForSql(String.valueOf(query.modalityType[len - 1]))).append("')");
            }
        }

        if (null != query.modalityId) {
            int len = query.modalityId.length;
            if (len > 0) {
                buffer.append(" AND ModalityID in (");
                for (int i = 0; i < len - 1; i++) {
                    buffer.append(query.modalityId[i]).append(",");
                }
                buffer.append(query.modalityId[len - 1]).append(")");
            }
        }

        int userID = query.userId;
        if (userID > 0) {
            buffer.append(" AND UserID = ").append(userID);
        }
        int appID = query.appNameId;
        if (appID > 0) {
            buffer.append(" AND AppID = ").append(appID);
        }
        String hostname = query.hostname;
        String ip = query.ip;
        if (hostname != null && hostname.length() > 0) {
            buffer.append(" AND HostName ='").append(L10NBean.escapeForSql(hostname)).append("'");
        }
        if (ip != null && ip.length() > 0) {
            buffer.append(" AND IPAddress = '").append(L10NBean.escapeForSql(ip)).append("'");
        }
        int result = query.result;
        if (result > 0) {
            buffer.append(" AND OperEResult = ").append(result);
        }

        String uptime = query.upboundDateTime;
        String lowtime = query.lowerboundDateTime;
        // Both bounds are inclusive (<= and >=) and independent, so giving only one of them yields
        // an open-ended range.
        if (uptime != null && uptime.length() > 0) {
            buffer.append(" AND OperEDatetime <= '").append(L10NBean.escapeForSql(uptime)).append("'");
        }
        if (lowtime != null && lowtime.length() > 0) {
            buffer.append(" AND OperEDatetime >= '").append(L10NBean.escapeForSql(lowtime)).append("'");
        }

        // Remove a leading " AND" from the query.
        if (buffer.length() >= 4 && " AND".equalsIgnoreCase(buffer.substring(0, 4))) {
            buffer.delete(0, 4);
        }

        return buffer.toString();
    }

    @Override
    protected IDLEntity getMultiResults(List list, int totalCount) {
        // The cast holds because acquireEvents only adds OperationEvent objects; sizing the array
        // to the list lets toArray fill it directly.
        OperationEvent[] operationEvents = (OperationEvent[]) list.toArray(new OperationEvent[list.size()]);
        MultiPageOperationSearchResultSet multiPageOperationSearchResultSet = new MultiPageOperationSearchResultSet();
        multiPageOperationSearchResultSet.resultSet = operationEvents;
        // countOfRecord is the total over all pages, while resultSet holds just the current page.
        multiPageOperationSearchResultSet.countOfRecord = totalCount;
        return multiPageOperationSearchResultSet;
    }

    /**
     * Get the singleton instance
     */
    public static EventTM getInstance() {
        // Created on the first call and returned unchanged afterwards; callers receive it as the
        // EventTM base type.
        if (operationEventTM == null) {
            operationEventTM = new OperationEventTM();
        }
        return operationEventTM;
    }

}
