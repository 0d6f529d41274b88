/*
 * Pages through the SecurityEvent audit table. getQueryCond turns a SecurityQuery into a WHERE
 * fragment, and acquireEvents runs one paged SELECT using SQL_CALC_FOUND_ROWS. Each row is mapped
 * into a SecurityEvent, with its type name resolved through AuditEventTypeMgmt, and
 * getMultiResults packs the page and the full match count into a MultiPageSecuritySearchResultSet.
 * The filters cover event types, user, application, host, IP, result, a time range, and account id
 * or name. getInstance hands out one shared instance.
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

public class SecurityEventTM extends EventTM {

    // error message
    private static final String ACQUIRE_SECURITY_FAILED = Messages.getString("SecurityEventTM.SecurityEventTM.ACQUIRE_SECURITY_FAILED");

    private static final Logger logger = Logger.getLogger(SecurityEventTM.class);

    /**
     * Null until getInstance first runs, then reused.
     */
    private static SecurityEventTM securityEventTM = null;

    /**
     * Fetch security event
     */
    @Override
    public IDLEntity acquireEvents(IDLEntity idlObject, int pageNum, int counterPerPage) throws AuditException {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        // An empty condition skips the WHERE keyword entirely, so the query then pages over every
        // security event.
        String queryCon = getQueryCond(idlObject);

        StringBuilder buffer = new StringBuilder();
        // SQL_CALC_FOUND_ROWS lets the unpaged match count be read afterwards from the same
        // statement by getResultCount.
        buffer.append("SELECT SQL_CALC_FOUND_ROWS ");
        buffer.append("  SecuEID, ETypeID, SecuEResult, SecuEDatetime, HostName, IPAddress, AppID, UserID, UserName, AccountID, AccountName, SecuEDesc FROM ");
        // No trailing space here, because the WHERE and ORDER BY pieces each supply their own
        // leading space.
        buffer.append(" SecurityEvent");
        if (queryCon != null && queryCon.length() > 0) {
            buffer.append(" WHERE ");
            buffer.append(queryCon);
        }

        // Ordering on the id keeps page boundaries stable across calls, and the paging clause must
        // follow it.
        buffer.append(" ORDER BY SecuEID ASC ");
        buffer.append(getLimitSQL(pageNum, counterPerPage));

        List<SecurityEvent> list = new ArrayList<SecurityEvent>();

        AuditEventTypeMgmt eventTypeMgmt = AuditEventTypeMgmt.getInstance();

        try {
            conn = ConnectionPool.getAuditConnection();

            logger.debug(buffer.toString());
            pstmt = conn.prepareStatement(buffer.toString());
            rs = pstmt.executeQuery();
            while (rs.next()) {
                SecurityEvent secuEvent = new SecurityEvent();

                secuEvent.id = rs.getInt("SecuEID");
                // Type ids are handed to callers as names; the lookup instance is fetched once
                // before the loop.
                secuEvent.eventTypeName = eventTypeMgmt.getEventTypeName(rs.getInt("ETypeID"));
                secuEvent.result = rs.getInt("SecuEResult");
                secuEvent.dttm = rs.getTimestamp("SecuEDatetime").toString();
                secuEvent.hostname = rs.getString("HostName");
                secuEvent.ip = rs.getString("IPAddress");
                secuEvent.appNameId = rs.getInt("AppID");
                secuEvent.userID = rs.getInt("UserID");
                // AccountID and AccountName can also be filtered in getQueryCond, by equality and
                // by LIKE respectively.
                secuEvent.accountId = rs.getInt("AccountID");
                secuEvent.accountName = NotNullFilter.assertStringNotNull(rs.getString("AccountName"));
                secuEvent.username = NotNullFilter.assertStringNotNull(rs.getString("UserName"));
                secuEvent.des = NotNullFilter.assertStringNotNull(rs.getString("SecuEDesc"));

                list.add(secuEvent);
            }

            // Retrieve total count, without limit.
            int totalCount = getResultCount(pstmt);

            // Returned from inside the try; the finally block still closes the result set,
            // statement and connection afterwards.
            return getMultiResults(list, totalCount);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            // Only the localized message reaches the caller; the SQLException details are in the
            // log line above.
            throw new AuditException(ACQUIRE_SECURITY_FAILED);
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(pstmt);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    @Override
    protected String getQueryCond(IDLEntity idlObject) {

        // Cast without a check, so passing any other IDLEntity throws ClassCastException before
        // any SQL is built.
        SecurityQuery query = (SecurityQuery) idlObject;
        StringBuilder buffer = new StringBuilder();

        // Event type ids open the condition without an AND; for example, {2,4} gives " ETypeID in
        // (2,4)". Every other clause starts with " AND".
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

        int userID = query.userId;
        // Zero or negative ids count as unset and add no clause.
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
            buffer.append(" AND HostName = '").append(L10NBean.escapeForSql(hostname)).append("'");
        }
        if (ip != null && ip.length() > 0) {
            buffer.append(" AND IPAddress = '").append(L10NBean.escapeForSql(ip)).append("'");
        }
        int result = query.result;
        if (result > 0) {
            buffer.append(" AND SecuEResult = ").append(result);
        }

        String uptime = query.upboundDateTime;
        String lowtime = query.lowerboundDateTime;
        // Upper and lower bounds are both inclusive and independent, so giving one alone yields an
        // open-ended range.
        if (uptime != null && uptime.length() > 0) {
            buffer.append(" AND SecuEDatetime <= '").append(L10NBean.escapeForSql(uptime)).append("'");
        }

        if (lowtime != null && lowtime.length() > 0) {
            buffer.append(" AND SecuEDatetime >= '").append(L10NBean.escapeForSql(lowtime)).append("'");
        }

        int accountId = query.accountId;
        if (accountId > 0) {
            buffer.append(" AND AccountID = ").append(accountId);
        }

        String accountName = query.accountName;

        if (accountName != null && accountName.length() > 0) {
            // The account name uses LIKE with the LIKE escaper, while the exact-match host and IP
            // filters use escapeForSql.
            buffer.append(" AND AccountName LIKE '").append(L10NBean.escapeForSqlLikeField(accountName)).append("'");
        }

        // Remove a leading " AND" from the query.
        if (buffer.length() >= 4 && " AND".equalsIgnoreCase(buffer.substring(0, 4))) {
            buffer.delete(0, 4);
        }

        return buffer.toString();
    }

    @Override
    protected IDLEntity getMultiResults(List list, int totalCount) {
        // The cast holds because acquireEvents only adds SecurityEvent objects.
        SecurityEvent[] securityEvents = (SecurityEvent[]) list.toArray(new SecurityEvent[list.size()]);
        MultiPageSecuritySearchResultSet multiPageSecuritySearchResultSet = new MultiPageSecuritySearchResultSet();
        multiPageSecuritySearchResultSet.resultSet = securityEvents;
        // The total across all pages, not the length of resultSet.
        multiPageSecuritySearchResultSet.countOfRecord = totalCount;
        return multiPageSecuritySearchResultSet;
    }

    /**
     * Get the singleton instance
     */
    public static EventTM getInstance() {
        // Created on the first call and returned as the EventTM base type from then on.
        if (securityEventTM == null) {
            securityEventTM = new SecurityEventTM();
        }
        return securityEventTM;
    }

}
