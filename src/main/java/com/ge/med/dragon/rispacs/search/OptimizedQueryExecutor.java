/*
 * Answers paged searches in one of two ways. If a condition makes a single direct query cheap, it
 * runs that query; otherwise it first selects the ExamIDs of the requested page and then fetches
 * the requested columns for just those IDs. execute chooses the path and rewrites coded condition
 * values through CodeConverterHelper before a two-pass query. optimizedQuery runs both statements
 * on one Statement and reads the total count between them. The three-argument execute takes its
 * connection from the pool or the backup pool; the four-argument form uses the caller's connection
 * and leaves it open.
 */
package com.ge.med.dragon.rispacs.search;

import com.ge.med.connection.ConnectionParam;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.connection.QueryStatement;
import com.ge.med.dragon.rispacs.common.LoggingUtil;
import com.ge.med.dragon.rispacs.grouphospital.BackupServer.ServerInfo;
import com.ge.med.dragon.rispacs.grouphospital.backup.BackupServersMonitor;
import com.ge.med.dragon.rispacs.search.converter.CodeConverterHelper;
import com.ge.med.dragon.rispacs.search.converter.ICodeConverter;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.dragon.rispacs.utils.L10NBean;
import com.ge.med.rispacs.registerserver.ClientInitiateInfoOperations;
import com.ge.med.util.AllTableFieldInfo;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.SqlUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Executor for search queries.
 * First query sentence will only select Exam_ID.Second query sentence will use the result returned by the first one.
 */
public class OptimizedQueryExecutor extends DirectQueryExecutor {
    private final static Logger logger = Logger.getLogger(OptimizedQueryExecutor.class);

    /**
     * One-element tag list holding the ExamInfo.ExamID tag. It is the select list of the first
     * pass and the condition tag of the second.
     */
    private static final String[] EXAMID_TAGS = { AllTableFieldInfo.getTagByTableAndFieldName("ExamInfo", "ExamID") };

    /**
     * These signs are copied into the ID query when the original statement has them, so the same
     * order, patient and worklist joins filter its rows. Without them, the IDs and the count could
     * differ from those of the full query.
     */
    private static final String[] INNER_JOIN_TABLES = { "p", "o", "mywk" };

    private static final Set<String> directQueryTags = new HashSet<String>();

    static {
        // Tags are stored upper-cased because isDirectQuery upper-cases each condition tag before
        // the lookup.
        directQueryTags.add("e:WAIT,0004".toUpperCase());
        directQueryTags.add("e:WAIT,0110".toUpperCase());
        directQueryTags.add("e:WAIT,0073".toUpperCase());
        directQueryTags.add("p:0010,0020".toUpperCase());
        directQueryTags.add("p:WAIT,0128".toUpperCase());
        directQueryTags.add("o:WAIT,0203".toUpperCase());
        directQueryTags.add("o:WAIT,0204".toUpperCase());
        directQueryTags.add("p:WAIT,0351".toUpperCase());
        directQueryTags.add("e:0008,0050");
    }

    /**
     * The steps run in this order. An empty condition list returns an empty result with count 0
     * and runs no SQL. A direct query goes to the superclass without dictionary conversion.
     * Otherwise the conditions are converted and the two-pass query runs.
     */
    public MultiPageSearchResultSet execute(SearchSqlStatements sqlStatements, int countPerPage, int pageNum,
            Connection conn) throws SQLException {

        if ((sqlStatements.getConditionList() == null) || (sqlStatements.getConditionList().length == 0)) {
            logger.warn("The search xmlcond is empty, ignore this search action!");
            MultiPageSearchResultSet result = new MultiPageSearchResultSet();
            result.resultSet = new String[0][0];
            result.countOfRecord = 0;
            return result;
        }

        if (isDirectQuery(sqlStatements)) {
            return super.execute(sqlStatements, countPerPage, pageNum, false, conn);
        }

        sqlStatements = convertDictionary(sqlStatements);

        return optimizedQuery(sqlStatements, countPerPage, pageNum, conn);
    }

    @Override
    public MultiPageSearchResultSet execute(SearchSqlStatements sqlStatements, int countPerPage, int pageNum)
            throws SQLException {
        // This form owns the connection: it obtains it here and closes it in finally, even when
        // the query throws.
        Connection connection = null;
        try {
            connection = getConnection();
            return execute(sqlStatements, countPerPage, pageNum, connection);
        } finally {
            DatabaseUtil.safeCloseConnection(connection);
        }

    }

    /**
     * With one sign or one selected tag, two passes save nothing, and any film print sign (fp, ef
     * or fc) also forces the direct path.
     */
    protected boolean isDirectQuery(SearchSqlStatements sqlStatements) {
        if (sqlStatements.getSigns().size() == 1 || sqlStatements.getTags().length == 1) {
            return true;
        }

        if (sqlStatements.getSigns().contains("fp") || sqlStatements.getSigns().contains("ef")
                || sqlStatements.getSigns().contains("fc")) {
            return true;
        }

        boolean result = false;

        // Row 0 of the condition list holds the tags and row 1 the matching values, index by
        // index.
        int conditionLength = sqlStatements.getConditionList()[0].length;

        for (int i = 0; i < conditionLength; i++) {
            String tag = sqlStatements.getConditionList()[0][i].toUpperCase();
            String value = sqlStatements.getConditionList()[1][i];

            // Any tag ending with "||" returns false at once, even if an earlier condition already
            // qualified.
            if (tag.endsWith("||")) {
                return false;
            }
            // && binds tighter than ||, so a condition qualifies when its tag is in
            // directQueryTags and L10NBean.isContainsAsterrisk is false for its value. For
            // example, tag P:0010,0020 with value 12345 makes the result true unless a later tag
            // ends with "||".
            result = result || directQueryTags.contains(tag) && !L10NBean.isContainsAsterrisk(value);
        }

        return result;
    }

    protected MultiPageSearchResultSet optimizedQuery(SearchSqlStatements sqlStatements, int countPerPage,
            int pageNum, Connection con) throws SQLException {

        Statement statement = null;
        ResultSet rst = null;

        MultiPageSearchResultSet resultSet = new MultiPageSearchResultSet();

        try {

            SearchSqlStatements examIDStatement = createStatement(sqlStatements.getConditionList(), EXAMID_TAGS,
                    sqlStatements.getOrderBySchemas());
            examIDStatement.setMainTable(sqlStatements.getMainTable());

            for (String table : INNER_JOIN_TABLES) {
                if (sqlStatements.getSigns().contains(table) && !examIDStatement.getSigns().contains(table)) {
                    examIDStatement.getSigns().add(table);
                }
            }

            String examIDSql = constructSQL(examIDStatement, countPerPage, pageNum);

            // Capacity guess of four characters per ID; the builder grows if the IDs are longer.
            StringBuilder idValueBuilder = new StringBuilder(countPerPage * 4); // Build ids , split by ";"

            statement = con.createStatement();

            // Only the ID query is timed. If it takes over 10000 ms, it is logged with the client
            // address, whether it succeeded or threw.
            long times = System.currentTimeMillis();

            try {
                rst = statement.executeQuery(examIDSql);

                while (rst.next()) {
                    idValueBuilder.append(rst.getString(1)).append(";");
                }
            } catch (SQLException e) {

                logger.error("Error in examID query sql " + examIDSql, e);

                throw e;
            } finally {
                times = System.currentTimeMillis() - times;
                if (times > 10000) {
                    String client = LoggingUtil.getLogContextValue("REMOTE_CLIENT_IP");
                    logger.warn("Client " + client + " takes " + times + " ms for query sql:\r\n" + examIDSql
                            + ";\r\n conditions : " + sqlStatements.getConditions());
                }
            }

            // The total count is read right after the ID query, before the data query reuses the
            // same Statement.
            resultSet.countOfRecord = SqlUtil.getResultCount(statement);

            if (idValueBuilder.length() > 0) {
                // Drops the trailing separator: IDs 7 and 9 give "7;9;", which becomes "7;9", the
                // value of a single ExamID condition.
                idValueBuilder.delete(idValueBuilder.length() - 1, idValueBuilder.length());
                String[][] idQueryCondition = new String[][] { { EXAMID_TAGS[0] }, { idValueBuilder.toString() } };
                SearchSqlStatements dataStatement = createStatement(idQueryCondition, sqlStatements.getTags(),
                        sqlStatements.getOrderBySchemas());
                dataStatement.setMainTable(sqlStatements.getMainTable());
                // Passes 0 and 0 for count and page; the ID list already holds only the requested
                // page.
                String dataSql = constructSQL(dataStatement, 0, 0);

                resultSet.resultSet = QueryStatement.getResult(statement, dataSql);
            }
            else {
                // When no IDs match, the data query is skipped and an empty table is returned,
                // with the count still set.
                resultSet.resultSet = new String[0][0];
            }
        } finally {
            // Only the statement and result set are closed; the connection belongs to the caller.
            DatabaseUtil.safeCloseAll(null, statement, rst);
        }
        return resultSet;
    }

    /**
     * When the global HAServerType property is MAIN, in any case, a BackupServersMonitor is
     * queried on port 8090 of the backup address. If it returns server info, the search runs on a
     * backup connection; otherwise it uses the main pool.
     */
    private Connection getConnection() {
        ClientInitiateInfoOperations clientInitiateInfo;
        clientInitiateInfo = (ClientInitiateInfoOperations) ServiceFactory.getService("ClientInitiateInfo");
        String haServerType = clientInitiateInfo.getGlobalProperty("HAServerType");

        if (haServerType.equalsIgnoreCase("MAIN")) {
            ServerInfo backupServerInfo = new BackupServersMonitor("http://" + ConnectionParam.getBackupAddress() + ":8090"
                    + "").getServerInfo();

            if (backupServerInfo != null) {
                return ConnectionPool.getBackupConnection();
            }

            return ConnectionPool.getConnection();

        }
        else {
            return ConnectionPool.getConnection();
        }
    }

    protected SearchSqlStatements createStatement(String[][] conditionList, String[] tags,
            OrderBySchema[] orderByTags) {
        // Each statement built here, for both the ID pass and the data pass, overrides
        // isExamStatusValid to return false.
        return new SearchSqlStatements(conditionList, tags, orderByTags) {
            public boolean isExamStatusValid() {
                return false;
            }
        };
    }

    /**
     * Each condition whose tag does not end with && or || and has a converter gets its tag and
     * value replaced. If conversion throws, the error is logged and the original pair is kept. A
     * new SearchSqlStatements is made only when something changed; otherwise the same object is
     * returned.
     */
    protected SearchSqlStatements convertDictionary(SearchSqlStatements sqlStatements) {

        String[][] conditions = sqlStatements.getConditionList();
        String[][] newConditions = new String[2][conditions[0].length];

        boolean hasConverterd = false;

        for (int i = 0; i < conditions[0].length; i++) {
            String tag = conditions[0][i];
            String value = conditions[1][i];

            ICodeConverter converter = null;

            if (!tag.endsWith("&&") && !tag.endsWith("||")
                    && (converter = CodeConverterHelper.getConverterByTag(tag)) != null) {
                try {
                    String newTag = converter.convertTag(tag);
                    String newValue = converter.convertValues(tag, value);
                    newConditions[0][i] = newTag;
                    newConditions[1][i] = newValue;
                    hasConverterd = true;
                    continue;
                } catch (Exception e) {
                    logger.error("Error occur in code convention process:" + e.getMessage(), e);
                }
            }

            newConditions[0][i] = tag;
            newConditions[1][i] = value;
        }

        if (hasConverterd) {
            String mainTable = sqlStatements.getMainTable();
            // The constructor takes no main table, so it is copied over explicitly; without this
            // the rebuilt statement would lose the caller's main table.
            sqlStatements = new SearchSqlStatements(newConditions, sqlStatements.getTags(),
                    sqlStatements.getOrderBySchemas());
            sqlStatements.setMainTable(mainTable);
        }

        return sqlStatements;
    }
}
