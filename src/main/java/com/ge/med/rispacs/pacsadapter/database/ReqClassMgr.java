package com.ge.med.rispacs.pacsadapter.database;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.rispacs.pacsadapter.exception.ServerException;
import com.ge.med.rispacs.pacsadapter.exception.ServerReqClassException;
import com.ge.med.xds.connection.DatabaseUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Resolves named SQL requests per request class, loading each class once from the database and
 * caching it for the life of the process.
 */
public final class ReqClassMgr {
    
    private static final int kClassRequestsSize = 97;
    
    private static final Logger logger = Logger.getLogger(ReqClassMgr.class);
    /**
     * Keyed by class name; each value maps request name to request text. Shared static state with
     * no synchronization.
     */
    private static Map<String, Map<String, String>> classTable = new HashMap<String, Map<String, String>>(
            kClassRequestsSize);
    
    private ReqClassMgr() {
        // static utility class
    }
    
    /**
     * Get the request specified by class and request name.
     * 
     * @param className
     *            the class this request belongs in
     * @param requestName
     *            the name of the request in the class
     * @return the request
     */
    public static String getRequest(final String className, final String requestName) throws ServerException {
        // Grab the request class table
        String request = null;
        try {
            // Null when the class name is empty or the database returned no result table.
            final Map classRequests = getRequestsForClass(className);
            
            // Find the request in that class table
            if (classRequests != null && requestName != null) {
                request = (String) classRequests.get(requestName);
            }
        } catch (ServerException se) {
            logger.error(se.getMessage(), se);
            // Any lookup failure is rethrown as a request-class error naming both class and
            // request; the original cause is only logged.
            throw new ServerReqClassException(className, requestName);
        }
        
        // Double quotes in the stored request are turned back into
        // single quotes.
        if (request != null) {
            // Every double quote becomes a single quote, so a stored request cannot keep a literal
            // double quote.
            request = request.replace('"', '\'');
        }
        
        return request;
    }
    
    private static Map getRequestsForClass(final String className) throws ServerException {
        
        Map<String, String> requestTable = classTable.get(className);
        // Missing and empty classes are not cached, so every lookup of them queries the database
        // again.
        if (requestTable == null) {
            // first time getting this request class, so get the requests from
            // dataserver.
            requestTable = buildClassRequestTable(className);
            
            // only non-empty tables are cached
            if (requestTable != null && requestTable.size() > 0) {
                classTable.put(className, requestTable);
            }
        }
        return requestTable;
    }
    
    /**
     * Does the raw work of getting the table from dataserver with all the
     * requests for this class and putting it into a map for searching.
     * 
     * @param className
     *            class to get from dataserver
     * @return all the requests for the class
     */
    private static Map<String, String> buildClassRequestTable(final String className) throws ServerException {
        Map<String, String> requestTable = null;
        Table requests = getClassRequestTable(className);
        if (requests != null) {
            requestTable = new HashMap<String, String>();
            
            // First column holds the request name, second the request script
            final List<List<String>> rows = requests.getRows();
            // Each row must have at least two columns; a shorter row throws
            // IndexOutOfBoundsException. A repeated request name keeps the last row's text.
            for (final List<String> row : rows) {
                final String requestName = row.get(0);
                final String requestString = row.get(1);
                requestTable.put(requestName, requestString);
            }
        }
        return requestTable;
    }
    
    /**
     * Returns null for an empty class name without touching the database; a null name throws
     * NullPointerException.
     */
    private static Table getClassRequestTable(final String className) throws ServerException {
        Table requestTable = null;
        Dataserver dataserver = null;
        Statement stmt = null;
        if (className.length() > 0) {
            try {
                Connection rcmConn = ConnectionPool.getCPacsConnection();
                dataserver = new Dataserver(rcmConn);
                stmt = rcmConn.createStatement();
                // Runs on the pooled connection held by the dataserver, so the setting
                // applies to the following request.
                stmt.execute("SET CHAINED OFF");
            } catch (SQLException sqle) {
                if (dataserver != null) {
                    dataserver.releaseConnection();
                }
                int errorCode = sqle.getErrorCode();
                logger.error(" ReqClassMgr: SQLException occured : ErrorCode:" + errorCode, sqle);
                throw new ServerReqClassException(className, "", "SQL Exception getting class: " + errorCode);
            } finally {
                // Only the statement is closed here; the connection itself passes to the
                // dataserver.
                DatabaseUtil.safeCloseStatement(stmt);
            }
            
            if (dataserver == null) {
                throw new ServerReqClassException(className, "", "Error getting class, no dataserver");
            }
            // Single quotes are doubled so the class name stays one SQL string literal, e.g.
            // O'Neil becomes 'O''Neil'.
            final String classRequest = "exec get_sql_class '" + className.replace("'", "''") + "'";
            try {
                dataserver.doRequest(classRequest);
            } catch (ServerException se) {
                logger.error(se.getMessage(), se);
                throw new ServerReqClassException(className, "", "Error getting class");
            } finally {
                // The connection is released whether the request succeeds or fails; the result
                // table is read afterwards.
                dataserver.releaseConnection();
            }
            requestTable = dataserver.getResultTable();
        }
        
        return requestTable;
    }
}
