/*
 * Runs SQL request text on one JDBC connection supplied by the caller and gathers every result set
 * the request returns into a single string Table, which callers read with getResultTable after
 * doRequest. doRequest is synchronized, and each call discards the previous table before running.
 * Date, time and timestamp columns are rendered through PlatinumTimestamp and all others through
 * getString. SQL failures become ServerDBError when the vendor code is 99999 and
 * ServerSQLException otherwise. releaseConnection closes the connection and drops the reference.
 */
package com.ge.med.rispacs.pacsadapter.database;

import com.ge.med.rispacs.pacsadapter.exception.ServerDBError;
import com.ge.med.rispacs.pacsadapter.exception.ServerException;
import com.ge.med.rispacs.pacsadapter.exception.ServerSQLException;
import com.ge.med.rumba.util.pacs.dataserver.PlatinumTimestamp;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Lowest level DataServer interface allows doRequests,
 * converts query results into a table.
 *
 */
public class Dataserver {

    /** The Constant LOGGER. */
    private static final Logger LOGGER = Logger.getLogger(Dataserver.class);

    /** The Constant SYBASE_USER_DEFINED_ERROR. */
    private static final int SYBASE_USER_DEFINED_ERROR = 99999;

    /** The table containing the results of a doRequest version. */
    private Table resultTable;

    /** The database connection object. */
    private Connection connection;

    /**
     * Open has to already do database connection.
     * code: ctor
     * @param connection the database connection
     */
    public Dataserver(Connection connection) {
        // The connection is used as given; it is only closed by releaseConnection.
        this.connection = connection;
    }

    /**
     * Execute a Dataserver request.
     * code: doRequest
     * @param request the request text
     * @throws ServerException the server exception
     */
    public synchronized void doRequest(String request) throws ServerException {
        // A limit of 0 means JDBC setMaxRows places no cap on fetched rows.
        doRequest(request, 0);
    }

    /**
     * Execute a Dataserver request.
     * code: doRequest
     * @param request the request text
     * @param maxRecordsFetched the max records to return
     * @throws ServerException the server exception
     */
    // CHECKSTYLE:OFF 
    @SuppressWarnings({"checkstyle:magicnumber", "PMD.AvoidCatchingGenericException", "PMD.AvoidInstantiatingObjectsInLoops" })
    public synchronized void doRequest(String request, int maxRecordsFetched) throws ServerException {
    // CHECKSTYLE:ON
        if ((request != null) && (request.length() > 0)) {
            // Cleared first so an earlier request's rows never show through; a request that
            // returns no result set leaves getResultTable returning null.
            resultTable = null;
            Statement statement = null;
            try {
                // With a null connection nothing is executed, no error is raised and the table
                // stays null.
                if (connection != null) {
                    try {
                        if (connection.isClosed()) {
                            // This and the code 20 failure are thrown as plain ServerException and
                            // are not routed through the SQLException mapping below.
                            throw new ServerException(10, "Error creating statement : connection closed");
                            
                        }
                        statement = connection.createStatement();
                        statement.setMaxRows(maxRecordsFetched);
                    } catch (SQLException ex) {
                        throw new ServerException(20, "Error creating CallableStatement.");
                    }

                    // True means the first result is a result set; false means an update count or
                    // no result.
                    boolean results = statement.execute(request);
                    int rowsAffected = 0;
                    // Standard JDBC walk, ending only when there are no more result sets and the
                    // update count is -1. Example for one SELECT: results true, rowsAffected still
                    // 0; getMoreResults false, but 0 != -1 so it loops; getUpdateCount now gives
                    // -1 and the loop ends.
                    do {
                        if (results) {
                            ResultSet resultSet = null;
                            try {
                                resultSet = statement.getResultSet();
                                // Every result set in the request is appended to the same table.
                                this.resultSetToTable(resultSet);
                            } finally {
                                DatabaseUtil.safeCloseResultSet(resultSet);
                            }
                            
                        } else {
                            rowsAffected = statement.getUpdateCount();
                        }
                        results = statement.getMoreResults();
                    } while (results || (rowsAffected != -1));
                }
            } catch (SQLException sqle) {
                // The vendor error code picks which exception type the caller receives.
                int errorCode = sqle.getErrorCode();
                LOGGER.error(" DataServer: SQLException occured : ErrorCode:" + errorCode, sqle);
                if (errorCode == SYBASE_USER_DEFINED_ERROR) {
                    throw new ServerDBError(sqle, request);
                } 
                throw new ServerSQLException(sqle, request);
            } finally {
                // The statement is closed on every path, but the connection stays open for further
                // requests.
                DatabaseUtil.safeCloseStatement(statement);
            }
        }
    }

    /**
     * gets the table containing the results of a doRequest version.
     * code: getResultTable
     *
     * @return the result table
     */
    public Table getResultTable() {
        return resultTable;
    }

    /**
     * destroy connection.
     */
    public void releaseConnection() {
        try {
            if (connection != null) {
                if (!connection.isClosed()) {
                    connection.close();
                }                       
            // Nulling the reference makes later doRequest calls do nothing; if close throws, the
            // reference is kept.
            connection = null;
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * converts the SQL resultset into a Table.
     * code: resultSetToTable0
     *
     * @param resultSet The SQL result set
     * @throws ServerException the server exception
     */
    // CHECKSTYLE:OFF 
    @SuppressWarnings({"checkstyle:magicnumber", "PMD.AvoidInstantiatingObjectsInLoops" })
    private void resultSetToTable(ResultSet resultSet) throws ServerException {
    // CHECKSTYLE:ON
        try {
            int colType;
            if (resultSet != null) {
                // Only the first result set builds the header; later sets in the same request are
                // read with that header's column count and types.
                if (resultTable == null) {
                    List<Column> columnHeader = new ArrayList<Column>();
                    ResultSetMetaData resultInfo = resultSet.getMetaData();
                    int columnCount = resultInfo.getColumnCount();
                    for (int i = 1; i <= columnCount; i++) {
                        int jdbcType = resultInfo.getColumnType(i);
                        String name = resultInfo.getColumnName(i);
                        Column column = new Column(name, jdbcType);
                        columnHeader.add(column);
                    }
                    resultTable = new Table(columnHeader);
                }
                int numColumns = resultTable.getColumns().size();
                List<Column> columnHeader = resultTable.getColumns();

                while (resultSet.next()) {
                    List<String> row = new ArrayList<String>(numColumns);
                    String rowValue = null;
                    for (int i = 1; i <= numColumns; i++) {
                        rowValue = null;
                        Column col = columnHeader.get(i - 1);
                        // The type stored in the header, not the current result set's metadata,
                        // chooses how each value is read.
                        colType = col.getJDBCType();
                        switch(colType) {
                            case Types.DATE:
                            case Types.TIME:
                            case Types.TIMESTAMP:
                                    // Date, time and timestamp columns are all read as Timestamp;
                                    // a database null stays a null entry in the row.
                                    Timestamp ts = resultSet.getTimestamp(i);
                                    if (ts != null) {
                                        PlatinumTimestamp pts = PlatinumTimestamp.getPlatinumTimestamp(ts);
                                        rowValue = pts.toString();
                                    }
                                    break;
                                
                            default:
                                    rowValue = resultSet.getString(i); //default handling
                                    break;
                        }
                        
                        row.add(rowValue);
                    }

                    if (row != null) {
                        resultTable.addRow(row);
                    }

                }
            }
        } catch (SQLException ex) {
            // The SQL error code is carried over into the ServerException.
            throw new ServerException(ex.getErrorCode(), "Database error reading results");
        } catch (OutOfMemoryError ome) {
            // Running out of memory while filling the table is turned into a ServerException with
            // code 40.
            throw new ServerException(40, "Unable to retrieve large data set");
        }
    }

}
