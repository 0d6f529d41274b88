/*
 * Reads and writes film print jobs in the FilmPrint table, together with their exam links in
 * ExamFilmPrint, the default camera chosen per modality and patient class, and memo rows tied to a
 * job. New jobs come in through addFilmPrint or insertFilmPrintTask. Both first store the job's
 * camera through FilmPrintCameraManager, then insert the row, then read its generated key with
 * LAST_INSERT_ID on the same connection. Query methods rebuild FilmPrintTask or FilmPrintInfoOB
 * objects from rows, looking up each row's camera again. Methods that take a Connection use the
 * caller's and leave it open; the rest borrow one from ConnectionPool and close it in finally.
 * Failures are logged and rethrown as CEException carrying one of the fixed messages below.
 */
package com.ge.med.dragon.rispacs.ps;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.utils.DateUtil;
import com.ge.med.dragon.rispacs.utils.L10NBean;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.RuntimeUtil;
import com.ge.med.util.TypeConvert;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Has no instance fields, so the one object from getInstance carries no state between calls; each
 * method works only from its arguments and the database.
 */
public class FilmPrintManager {
    private final static Logger LOGGER = Logger.getLogger(FilmPrintManager.class);

    /**
     * Texts for the CEException raised after the real cause has been logged; callers see only
     * these messages, never the SQL error itself.
     */
    private static final String GET_LAST_INSERT_FILMPRINTID_ERROR = "Get last insert FilmPrintID error.";
    private static final String INSERT_FILMPRINT_ERROR = "Insert FilmPrint error.";
    private static final String UPDATE_FILMPRINT_ERROR = "Update FilmPrint error.";
    private static final String INSERT_EXAMFILMPRINT_ERROR = "Insert ExamFilmPrint error.";
    private static final String SELECT_EXAMFILMPRINT_ERROR = "Select ExamFilmPrint error.";
    private static final String SELECT_FILMPRINT_ERROR = "Select FilmPrint error.";

    private static final String GSPS = "Gsps";

    /**
     * Created lazily by getInstance and then returned to every later caller.
     */
    private static FilmPrintManager instance;

    /**
     * Use the singleton model to get an instance.
     * @return FilmPrintManager
     */
    public static FilmPrintManager getInstance() {
        // The first call creates the object; after that the same reference is returned.
        if(instance == null) {
            instance = new FilmPrintManager();
        }
        return instance;
    }

    /**
     * add a record into FilmPrint.
     * @param filmPrintInfoOB   FilmPrintInfoOB
     * @param examIds exam IDs
     * @param conn Connection
     * @return FilmPrintID
     * @throws CEException Exception
     */
    public int addFilmPrint(FilmPrintInfoOB filmPrintInfoOB, String[] examIds, Connection conn)
            throws CEException {
        // A filmPrintID of -1 marks a job not yet stored. For example, -1 leads to an insert and
        // the new key (say 57) is returned, while 57 leads to an update of that row and 57 comes
        // back unchanged.
        int filmPrintID = filmPrintInfoOB.filmPrintID;
        LOGGER.debug("getFilmPrintID:"+filmPrintID);
        if(filmPrintID == -1) {
            filmPrintID = insertFilmPrint(filmPrintInfoOB, examIds, conn);
        } else {
            filmPrintInfoOB.filmPrintID = filmPrintID;
            // An update that matches no row returns false; raising CEException here keeps the
            // caller from getting back an ID that has no row.
            if(!updateFilmPrint(filmPrintInfoOB, examIds, conn)) {
                throw new CEException(UPDATE_FILMPRINT_ERROR);
            }
        }
        return filmPrintID;
    }

    /**
     * update a record in FilmPrint.
     *
     * @param filmPrintInfoOB FilmPrintInfoOB
     * @param examIds exam IDs
     * @param conn Connection
     * @return true or false
     * @throws CEException Exception
     *
     */
    public boolean updateFilmPrint(FilmPrintInfoOB filmPrintInfoOB, String[] examIds, Connection conn)
            throws CEException {
        // The consumer columns are not in this SET list, so an update leaves ConsumerUserID and
        // ConsumerUserName as they were; parameter 20 is the key in the WHERE clause.
        String sqlUpdate = "UPDATE FilmPrint SET RequestorUserID=?, PrintStat=?, CameraUID=?, Copies=?, " +
                "PrintPriority =?,RequestDateTime=?,Portrait=?,Isdl=?,Ldl=?,PrintServerIP=?," +
                "MediumSize=?,RequestorUserName=?,StsStatus=?,Header=?,IsReport=?," +
                "ImageAnnotation=?,ViewportAnnotation=?,Gsps=?,Sheets=? WHERE FilmPrintID=?";
        PreparedStatement ps = null;
        try {
            // The camera row is written before the FilmPrint row so that the CameraUID stored
            // below has a matching camera; a CEException from that step is rethrown with its own
            // message.
            FilmPrintCameraManager.getInstance().updateFilmPrintCamera(
                    filmPrintInfoOB.camera, conn);
            ps = conn.prepareStatement(sqlUpdate);
            ps.setInt(1, filmPrintInfoOB.requestorUserID);
            ps.setInt(2, filmPrintInfoOB.printStat);

            ps.setString(3, filmPrintInfoOB.camera.cameraUID);

            ps.setInt(4, filmPrintInfoOB.copies);
            ps.setInt(5, filmPrintInfoOB.printPriority);
            // RequestDateTime is reset to the current time on each update, not copied from the
            // record.
            ps.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
            ps.setInt(7, filmPrintInfoOB.portrait);
            ps.setString(8, filmPrintInfoOB.isdl);
            ps.setString(9, filmPrintInfoOB.ldl);
            ps.setString(10, filmPrintInfoOB.printServerIP);
            // Update and insert both take MediumSize from the record's own mediaSize.
            ps.setString(11, filmPrintInfoOB.mediaSize);
            ps.setString(12, filmPrintInfoOB.requestorUserName);
            ps.setInt(13, filmPrintInfoOB.stsStatus);
            ps.setInt(14, filmPrintInfoOB.header);
            ps.setInt(15, filmPrintInfoOB.report);
            ps.setInt(16, filmPrintInfoOB.imageAnnotation);
            ps.setInt(17, filmPrintInfoOB.viewportAnnotation);
            ps.setString(18, filmPrintInfoOB.gsps);
            ps.setInt(19, filmPrintInfoOB.sheets);
            ps.setInt(20, filmPrintInfoOB.filmPrintID );

            int rowValue = ps.executeUpdate();
            // executeUpdate returns the number of rows changed, so 0 means no row had this
            // FilmPrintID and false is returned.
            return rowValue != 0;
        } catch (CEException e) {
            LOGGER.error(e.getMessage(), e);
            throw new CEException(e.getMessage());
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new CEException(UPDATE_FILMPRINT_ERROR);
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }


    /**
     * insert a record in FilmPrint and ExamFilmPrint.
     *
     * @param filmPrintInfoOB FilmPrintInfoOB
     * @param examIds exam IDs
     * @param conn connection
     * @return FilmPrintID
     * @throws CEException Exception
     *
     */
    private int insertFilmPrint(FilmPrintInfoOB filmPrintInfoOB, String[] examIds, Connection conn)
            throws CEException {
        // Uses MySQL syntax, where INTO is optional; unlike the update, this statement also writes
        // ConsumerUserID and ConsumerUserName.
        String sqlInsert = "INSERT FilmPrint(RequestorUserID, PrintStat, CameraUID, Copies, " +
                "PrintPriority,RequestDateTime,Portrait,Isdl,Ldl,PrintServerIP,MediumSize," +
                "RequestorUserName,StsStatus,Header,IsReport,ImageAnnotation,ViewportAnnotation," +
                "Gsps,ConsumerUserID,ConsumerUserName,Sheets) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?," +
                " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        int filmPrintId = -1;
        PreparedStatement ps = null;
        try {
            FilmPrintCameraManager.getInstance().updateFilmPrintCamera(
                    filmPrintInfoOB.camera, conn);
            ps = conn.prepareStatement(sqlInsert);

            ps.setInt(1, filmPrintInfoOB.requestorUserID);
            ps.setInt(2, filmPrintInfoOB.printStat);
            ps.setString(3, filmPrintInfoOB.camera.cameraUID);
            ps.setInt(4, filmPrintInfoOB.copies);
            ps.setInt(5, filmPrintInfoOB.printPriority);
            ps.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
            ps.setInt(7, filmPrintInfoOB.portrait);
            ps.setString(8, filmPrintInfoOB.isdl);
            ps.setString(9, filmPrintInfoOB.ldl);
            ps.setString(10, filmPrintInfoOB.printServerIP);
            ps.setString(11, filmPrintInfoOB.mediaSize);
            ps.setString(12, filmPrintInfoOB.requestorUserName);
            ps.setInt(13, filmPrintInfoOB.stsStatus);
            ps.setInt(14, filmPrintInfoOB.header);
            ps.setInt(15, filmPrintInfoOB.report);
            ps.setInt(16, filmPrintInfoOB.imageAnnotation);
            ps.setInt(17, filmPrintInfoOB.viewportAnnotation);
            ps.setString(18, filmPrintInfoOB.gsps);
            ps.setInt(19, filmPrintInfoOB.consumerUserID);
            ps.setString(20, filmPrintInfoOB.consumerUserName);
            ps.setInt(21, filmPrintInfoOB.sheets);
            ps.executeUpdate();

            // LAST_INSERT_ID is kept per connection, so this must run on the same conn right after
            // the insert, before any other insert on it could replace the value.
            filmPrintId = getLastInsertFilmPrintId(conn);
            LOGGER.debug("filmPrintId:"+filmPrintId);
            // A zero-length examIds skips the link rows; a null array fails here with
            // NullPointerException, which the general catch turns into the insert error.
            if(examIds.length > 0) {
                // The link rows use the caller's connection, so insertExamFilmPrint opens no
                // connection of its own here.
                insertExamFilmPrint(filmPrintId, examIds, conn);
            }
        } catch (CEException e) {
            // CEException from the key lookup or the exam links keeps its message; other failures
            // become the generic insert error.
            LOGGER.error(e.getMessage(), e);
            throw new CEException(e.getMessage());
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new CEException(INSERT_FILMPRINT_ERROR);
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
        return filmPrintId;
    }

    /**
     * Returns the auto-increment value of the latest insert on this connection; a query with no
     * row is turned into CEException, and an SQLException is left for the caller's catch.
     */
    private int getLastInsertFilmPrintId(Connection conn)
            throws CEException,SQLException {
        final String SQL_STRING = "SELECT LAST_INSERT_ID()";

        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            stat = conn.prepareStatement(SQL_STRING);
            rs = stat.executeQuery();
            if (rs.next()) {
                return rs.getInt(1);
            } else {
                throw new CEException(GET_LAST_INSERT_FILMPRINTID_ERROR);
            }
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(stat);
        }
    }


    /**
     * Insert record into ExamFilmPrint.
     * @param filmPrintId film print ID
     * @param examIds exam IDs
     * @param conn connection, a new one is opened if null
     * @throws CEException
     */
    public void insertExamFilmPrint(int filmPrintId, String[] examIds, Connection conn)
            throws CEException{
        // Writes one ExamFilmPrint row per exam ID, all pointing to the same filmPrintId.
        LOGGER.debug("Insert ExamFilmPrint, FilmPrintID is " + filmPrintId);
        String sqlInsert = "INSERT ExamFilmPrint(FilmPrintID, ExamID) VALUES(?, ?)";
        PreparedStatement ps = null;
        boolean initConn = false;
        try {
            // With a null connection one is taken from the pool and closed in finally; a
            // connection passed in is never closed here.
            if (conn == null) {
                conn = ConnectionPool.getConnection();
                initConn = true;
            }
            // Each exam ID gets its own statement and executeUpdate; rows written before a failure
            // are not removed by this method.
            for(String examId:examIds) {
                ps = conn.prepareStatement(sqlInsert);
                ps.setInt(1, filmPrintId);
                // Exam IDs must be decimal integers: "12" is stored as 12, while "12a" raises
                // NumberFormatException and ends as CEException.
                ps.setInt(2, Integer.parseInt(examId));
                ps.executeUpdate();
            }
        } catch (NumberFormatException e) {
            LOGGER.error(e.getMessage(), e);
            throw new CEException(INSERT_EXAMFILMPRINT_ERROR);
        } catch (SQLException e) {
            // SQL errors here are logged at debug level, while the other two cases are logged at
            // error level; all three throw the same message.
            LOGGER.debug(e.getMessage(), e);
            throw new CEException(INSERT_EXAMFILMPRINT_ERROR);
        }catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new CEException(INSERT_EXAMFILMPRINT_ERROR);
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
            if(initConn) {
                DatabaseUtil.safeCloseConnection(conn);
            }
        }

    }


    /**
     * Returns the FilmPrintID of the first row with this JobQueueUID as a decimal string, or ""
     * when no row matches.
     */
    public String queryFilmPrintIDByJobQUID(String jobQueueUID ) throws CEException{
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection conn = null;
        String filmPrintID="";
        try {
            StringBuilder sqlQuery = new StringBuilder();
            sqlQuery.append("SELECT FilmPrintID FROM FilmPrint WHERE JobQueueUID=?");
            LOGGER.debug(sqlQuery.toString());
            conn = ConnectionPool.getConnection();
            stmt = conn.prepareStatement(sqlQuery.toString());
            stmt.setString(1, jobQueueUID);
            rs = stmt.executeQuery();
            if(rs.next()){
                // The int key is turned into text, e.g. 57 becomes "57", which
                // queryFilmPrintTaskByJobUID parses back.
                filmPrintID= "" + rs.getInt("FilmPrintID");
                LOGGER.debug("FilmPrintID:"+filmPrintID);
            }
      } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new CEException(SELECT_FILMPRINT_ERROR);
        } finally {
            DatabaseUtil.safeCloseAll(conn, stmt, rs);
        }
        return filmPrintID;
    }


    /**
     * query FilmPrint.
     */
    public String[][] queryFilmPrintJobUIDByPrintStatus(int[] printStats)
            throws CEException {
        // Returns one {JobQueueUID, PrintStat} pair of strings per row, with the PrintStat values
        // chosen by printStats.
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = ConnectionPool.getConnection();
            StringBuilder sqlQuery = new StringBuilder();
            sqlQuery.append("SELECT JobQueueUID,PrintStat FROM FilmPrint ");
            // An empty printStats yields "", so no WHERE clause is added and every row is
            // returned; {1,2} gives "PrintStat IN(1,2)".
            String queryCond = getJobStateCondition(printStats);
            if (queryCond.length() > 0) {
                sqlQuery.append("WHERE ");
                sqlQuery.append("PrintStat IN(");
                sqlQuery.append(queryCond);
                sqlQuery.append(")");
            }
            LOGGER.debug(sqlQuery.toString());
            stmt = conn.prepareStatement(sqlQuery.toString());

            rs = stmt.executeQuery();
            // With no matching row this returns an array holding one zero-length row, not a
            // zero-length array, so callers see length 1.
            if (!rs.next()) {
                return new String[][] {new String[0]};
            } else {
                // The cursor moves to the last row to read the row count for sizing the array,
                // then back before the first row so the loop reads every row.
                rs.last();
                String[][] printStatusArr = new String[rs.getRow()][2];
                rs.beforeFirst();
                int i = 0;
                while (rs.next()) {
                    // A NULL JobQueueUID is stored as "" so each cell of the result holds a
                    // string.
                    if (rs.getString("JobQueueUID") != null) {
                        printStatusArr[i][0] = rs.getString("JobQueueUID");
                    } else {
                        printStatusArr[i][0] = "";
                    }
                    // PrintStat is returned as text, e.g. 2 becomes "2".
                    printStatusArr[i][1] = "" + rs.getInt("PrintStat");
                    LOGGER.debug("UID: "+printStatusArr[i][0]);
                    LOGGER.debug("Jobstatus: "+printStatusArr[i][1]);
                    i++;
                }
                return printStatusArr;
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new CEException(SELECT_FILMPRINT_ERROR);
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(stmt);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }


    /**
     * Joins the states into a comma list for an SQL IN clause: {9,1,2} builds ",9,1,2", the
     * leading comma is removed and "9,1,2" is returned; an empty array gives "".
     */
    private String getJobStateCondition(int[] jobStates) {
        StringBuilder buffer = new StringBuilder();

        for(int jobState:jobStates) {
            buffer.append(",").append(jobState);
        }
        // Each value adds a comma first, so a non-empty buffer always starts with one; a single
        // state such as 9 gives ",9" (length 2) and passes the check.
        if(buffer.length() > 1 && ",".equalsIgnoreCase((buffer.substring(0, 1)))) {
            buffer.delete(0,1);
            LOGGER.debug("Job State Cond:" + buffer.toString());
            return buffer.toString();
        } else {
            return "";
        }
    }


    public List queryActiveTask() throws CEException {
        // Selects rows whose PrintStat is 9, 1 or 2 and whose StsStatus is 1.
        int[] filmPrintStatus = {9,1,2};
        return queryFilmPrintTaskByStatus(filmPrintStatus, 1);
    }


    public List<FilmPrintTask> queryRetrieveImageTask() throws CEException {
        // Selects rows whose PrintStat is 9 or 0 and whose StsStatus is 0.
        int[] filmPrintStatus = {9,0};
        return queryFilmPrintTaskByStatus(filmPrintStatus, 0);
    }

    private List<FilmPrintTask> queryFilmPrintTaskByStatus(int[] filmPrintStatus, int imageStatus)
            throws CEException {
        // Builds tasks from every row with the given StsStatus whose PrintStat is in
        // filmPrintStatus, oldest RequestDateTime first.
        LOGGER.info("Query FilmPrint Task using print status and stsStatus...");
        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("SELECT FilmPrintID,RequestorUserID,PrintStat,CameraUID, Copies, " +
                "PrintPriority,RequestDateTime,Portrait, NrOfFilms,Isdl,Ldl,PrintServerIP,MediumSize," +
                "RequestorUserName,StsStatus,Header,IsReport,ImageAnnotation,ViewportAnnotation,Gsps," +
                "ConsumerUserID,ConsumerUserName,ConsumeDateTime,Sheets,ErrorInfo,JobQueueUID," +
                "TrueSize,CompleteDateTime FROM FilmPrint WHERE StsStatus = ? ");
        // An empty status array adds no PrintStat filter, leaving only the StsStatus condition.
        String queryCondition = getJobStateCondition(filmPrintStatus);
        if (queryCondition.length() > 0) {
            sqlQuery.append("AND ");
            sqlQuery.append("PrintStat IN(");
            sqlQuery.append(queryCondition);
            sqlQuery.append(")");
        }
        sqlQuery.append(" ORDER BY RequestDateTime");

        LOGGER.debug(sqlQuery.toString());

        List<FilmPrintTask> tasks = new ArrayList<FilmPrintTask>();

        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet resultSet = null;
        try {
            conn = ConnectionPool.getConnection();
            ps = conn.prepareStatement(sqlQuery.toString());
            // The single placeholder is StsStatus; the PrintStat values are already written into
            // the SQL text as integers.
            ps.setInt(1, imageStatus);
            resultSet = ps.executeQuery();
            while(resultSet.next()) {
                FilmPrintTask task = new FilmPrintTask();
                task.setPrintStat(resultSet.getInt("PrintStat"));
                FilmPrintCameraInfoOB filmPrintCameraInfoOB = new FilmPrintCameraInfoOB();
                filmPrintCameraInfoOB.cameraUID = resultSet.getString("CameraUID");
                // Each row triggers a separate camera lookup by CameraUID through
                // FilmPrintCameraManager.
                FilmPrintCameraInfoOB[] cameraInfoOBs = FilmPrintCameraManager.getInstance()
                        .queryCamera(filmPrintCameraInfoOB);
                // A row whose camera cannot be found is logged and left out of the list, so the
                // list can be shorter than the number of rows matched.
                if(cameraInfoOBs.length == 0) {
                    LOGGER.error("Can't find camera "+
                                            filmPrintCameraInfoOB.cameraUID +" in FilmPrintCamera.");
                    continue;
                } else {
                    task.setCamera(cameraInfoOBs[0]);
                }

                // A NULL MediumSize leaves the task's own value untouched instead of setting it to
                // null.
                if(resultSet.getString("MediumSize")!= null)
                {
                    task.setMediaSize(resultSet.getString("MediumSize"));
                }
                task.setRequestorUserID(resultSet.getInt("RequestorUserID"));
                task.setConsumerUserID(resultSet.getInt("ConsumerUserID"));
                task.setCopies(resultSet.getInt("Copies"));
                task.setNrOfFilms(resultSet.getInt("NrOfFilms"));
                task.setSheets(resultSet.getInt("Sheets"));
                task.setPrintPriority(resultSet.getInt("PrintPriority"));
                // A NULL RequestDateTime makes toString throw; the exception is logged and the row
                // is still added, but ConsumeDateTime is then skipped because it sits in the same
                // block.
                try{
                    task.setRequestDateTime(resultSet.getTimestamp("RequestDateTime").toString());
                    if(resultSet.getTimestamp("ConsumeDateTime")!=null){
                        task.setConsumeDateTime(resultSet.getTimestamp("ConsumeDateTime").toString());
                    }
                }catch(Exception e) {
                    LOGGER.error(e.getMessage(), e);
                }

                task.setPortrait(resultSet.getInt("Portrait"));
                task.setIsdl(resultSet.getString("Isdl"));
                task.setLdl(resultSet.getString("Ldl"));
                task.setPrintServerIP(resultSet.getString("PrintServerIP"));
                task.setStsStatus(resultSet.getInt("StsStatus"));
                if(resultSet.getString("RequestorUserName") != null) {
                     task.setRequestorUserName(resultSet.getString("RequestorUserName"));
                }
                if(resultSet.getString("ConsumerUserName") != null) {
                     task.setConsumerUserName(resultSet.getString("ConsumerUserName"));
                }
                if(resultSet.getString("ErrorInfo") != null) {
                     task.setErrorInfo(resultSet.getString("ErrorInfo"));
                }
                task.setFilmPrintID(resultSet.getInt("FilmPrintID"));
                if(resultSet.getString("JobQueueUID") != null) {
                    task.setJobQueueUID(resultSet.getString("JobQueueUID"));
                }
                if(resultSet.getString("Gsps")!=null){
                    task.setGsps(resultSet.getString("Gsps"));
                }
                task.setTrueSize(resultSet.getInt("TrueSize"));
                // CompleteDateTime is read in its own try, so a problem here does not drop the
                // row.
                try{
                    if(resultSet.getTimestamp("CompleteDateTime")!=null){
                        task.setCompleteDateTime(resultSet.getTimestamp("CompleteDateTime").toString());
                    }
                }catch(Exception e) {
                    LOGGER.error(e.getMessage(), e);
                }
                tasks.add(task);
            }
        } catch(Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new CEException(SELECT_FILMPRINT_ERROR);
        } finally {
            DatabaseUtil.safeCloseResultSet(resultSet);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(conn);
        }

        return tasks;
    }

    public List queryLongTimeNoAccessErrorTasks(Timestamp ts) throws CEException {
        // Tasks with PrintStat 4 and StsStatus 1 requested before ts.
        return queryTaskByStateAndTime(4, ts);
    }

    public List queryLongTimeNoAccessInitialTasks(Timestamp ts) throws CEException {
        // Tasks with PrintStat 0 and StsStatus 1 requested before ts.
        return queryTaskByStateAndTime(0, ts);
    }

    /**
     * ts must not be null: it is logged before the try block, so null raises NullPointerException
     * instead of CEException.
     */
    private List<FilmPrintTask> queryTaskByStateAndTime(int filmPrintStatus, Timestamp ts) throws CEException {
        LOGGER.info("Query tasks with PrintStat  " + filmPrintStatus+ ", RequestDateTime before "+ts
                .toString());
        // Isdl, Ldl and Gsps are not selected, so tasks built here leave those fields at the
        // values a new FilmPrintTask has.
        final String SELECT_BY_STATE_AND_TIME = "SELECT FilmPrintID,RequestorUserID,PrintStat," +
                "CameraUID,Copies, PrintPriority,RequestDateTime,Portrait, NrOfFilms,PrintServerIP," +
                "MediumSize,RequestorUserName,StsStatus,Header,IsReport,ImageAnnotation," +
                "ViewportAnnotation,ConsumerUserID,ConsumerUserName,ConsumeDateTime," +
                "Sheets,ErrorInfo,JobQueueUID,TrueSize,CompleteDateTime FROM FilmPrint WHERE " +
                "StsStatus=? AND PrintStat=? AND RequestDateTime<?";
        LOGGER.debug(SELECT_BY_STATE_AND_TIME);

        List<FilmPrintTask> tasks = new ArrayList<FilmPrintTask>();

        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet resultSet = null;
        try {
            conn = ConnectionPool.getConnection();
            ps = conn.prepareStatement(SELECT_BY_STATE_AND_TIME);
            // StsStatus is fixed at 1; only PrintStat and the cutoff time come from the caller.
            ps.setInt(1, 1);
            ps.setInt(2, filmPrintStatus);
            // The comparison is strict, so a request made exactly at ts is not returned.
            ps.setTimestamp(3, ts);
            resultSet = ps.executeQuery();
            while(resultSet.next()) {
                FilmPrintTask task = new FilmPrintTask();
                task.setPrintStat(resultSet.getInt("PrintStat"));
                FilmPrintCameraInfoOB filmPrintCameraInfoOB = new FilmPrintCameraInfoOB();
                filmPrintCameraInfoOB.cameraUID = resultSet.getString("CameraUID");
                FilmPrintCameraInfoOB[] cameraInfoOBs = FilmPrintCameraManager.getInstance()
                        .queryCamera(filmPrintCameraInfoOB);
                // Unlike queryFilmPrintTaskByStatus, a row with an unknown camera is kept,
                // carrying a camera object that has only cameraUID set.
                if(cameraInfoOBs.length > 0) {
                    filmPrintCameraInfoOB = cameraInfoOBs[0];
                }
                task.setCamera(filmPrintCameraInfoOB);
                if(resultSet.getString("MediumSize")!= null)
                {
                    task.setMediaSize(resultSet.getString("MediumSize"));
                }
                task.setRequestorUserID(resultSet.getInt("RequestorUserID"));
                task.setConsumerUserID(resultSet.getInt("ConsumerUserID"));
                task.setCopies(resultSet.getInt("Copies"));
                task.setNrOfFilms(resultSet.getInt("NrOfFilms"));
                task.setSheets(resultSet.getInt("Sheets"));
                task.setPrintPriority(resultSet.getInt("PrintPriority"));
                try{
                    task.setRequestDateTime(resultSet.getTimestamp("RequestDateTime").toString());
                    if(resultSet.getTimestamp("ConsumeDateTime")!=null){
                        task.setConsumeDateTime(resultSet.getTimestamp("ConsumeDateTime").toString());
                    }
                }catch(Exception e) {
                    LOGGER.error(e.getMessage(), e);
                }
                task.setPortrait(resultSet.getInt("Portrait"));
                task.setPrintServerIP(resultSet.getString("PrintServerIP"));
                task.setStsStatus(resultSet.getInt("StsStatus"));
                if(resultSet.getString("RequestorUserName") != null) {
                     task.setRequestorUserName(resultSet.getString("RequestorUserName"));
                }
                if(resultSet.getString("ConsumerUserName") != null) {
                     task.setConsumerUserName(resultSet.getString("ConsumerUserName"));
                }
                if(resultSet.getString("ErrorInfo") != null) {
                     task.setErrorInfo(resultSet.getString("ErrorInfo"));
                }
                task.setFilmPrintID(resultSet.getInt("FilmPrintID"));
                if(resultSet.getString("JobQueueUID") != null) {
                    task.setJobQueueUID(resultSet.getString("JobQueueUID"));
                }
                task.setTrueSize(resultSet.getInt("TrueSize"));
                try{
                    if(resultSet.getTimestamp("CompleteDateTime")!=null){
                        task.setCompleteDateTime(resultSet.getTimestamp("CompleteDateTime").toString());
                    }
                }catch(Exception e) {
                    LOGGER.error(e.getMessage(), e);
                }
                tasks.add(task);
            }
        } catch(Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new CEException(SELECT_FILMPRINT_ERROR);
        } finally {
            DatabaseUtil.safeCloseResultSet(resultSet);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(conn);
        }
        return tasks;
    }


    public FilmPrintTask queryFilmPrintTaskByFPID(int filmPrintID) throws CEException{
        // An ID with no row still yields a task, built from an info object whose fields were never
        // filled from the database.
        return new FilmPrintTask(queryFilmPrintInfoOBByFPID(filmPrintID));
    }

    public FilmPrintTask queryFilmPrintTaskByJobUID(String jobQueueUID) throws CEException{
        // Two lookups, each on its own pooled connection: the job UID is mapped to an ID, then the
        // full record is read; null is returned when no row has the UID.
        String fpID= queryFilmPrintIDByJobQUID(jobQueueUID);
        if(StringUtils.isNotEmpty(fpID)){
            return new FilmPrintTask(queryFilmPrintInfoOBByFPID(Integer.parseInt(fpID)));
        }else{
            return null;
        }
    }

    /**
     * Fills a new FilmPrintInfoOB from the row with this key; with no row the object comes back
     * with the values its constructor gives it.
     */
    public FilmPrintInfoOB queryFilmPrintInfoOBByFPID(int filmPrintID) throws CEException {
        FilmPrintInfoOB filmPrintInfoOB = new FilmPrintInfoOB();

        LOGGER.info("Query FilmPrint Task using ID " + filmPrintID);
        final String SELECT_BY_ID = "SELECT FilmPrintID,RequestorUserID,PrintStat,CameraUID, Copies, " +
                "PrintPriority,RequestDateTime,Portrait, NrOfFilms,Isdl,Ldl,PrintServerIP,MediumSize," +
                "RequestorUserName,StsStatus,Header,IsReport,ImageAnnotation,ViewportAnnotation,TrueSize,Gsps," +
                "ConsumerUserID,ConsumerUserName,ConsumeDateTime,Sheets,ErrorInfo,JobQueueUID,CompleteDateTime FROM " +
                "FilmPrint WHERE FilmPrintID=?";

        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet resultSet = null;
        try {
            conn = ConnectionPool.getConnection();
            ps = conn.prepareStatement(SELECT_BY_ID);
            ps.setInt(1, filmPrintID);
            resultSet = ps.executeQuery();
            if(resultSet.next()) {
                filmPrintInfoOB.printStat = resultSet.getInt("PrintStat");
                FilmPrintCameraInfoOB filmPrintCameraInfoOB = new FilmPrintCameraInfoOB();
                filmPrintCameraInfoOB.cameraUID = resultSet.getString("CameraUID");
                FilmPrintCameraInfoOB[] cameraInfoOBs = FilmPrintCameraManager.getInstance()
                        .queryCamera(filmPrintCameraInfoOB);
                // When the camera is unknown, only printStat has been filled; the early return
                // still closes everything in finally.
                if(cameraInfoOBs.length == 0) {
                    LOGGER.error("Can't find camera "+filmPrintCameraInfoOB.cameraUID);
                    return filmPrintInfoOB;
                } else {
                    filmPrintInfoOB.camera = cameraInfoOBs[0];
                }

                if(resultSet.getString("MediumSize")!= null)
                {
                    filmPrintInfoOB.mediaSize = resultSet.getString("MediumSize");
                }
                filmPrintInfoOB.requestorUserID = resultSet.getInt("RequestorUserID");
                filmPrintInfoOB.consumerUserID = resultSet.getInt("ConsumerUserID");
                filmPrintInfoOB.copies = resultSet.getInt("Copies");
                filmPrintInfoOB.nrOfFilms = resultSet.getInt("NrOfFilms");
                filmPrintInfoOB.sheets = resultSet.getInt("Sheets");
                filmPrintInfoOB.printPriority = resultSet.getInt("PrintPriority");
                try{
                    filmPrintInfoOB.requestDateTime = resultSet.getTimestamp("RequestDateTime").toString();
                    if(resultSet.getTimestamp("ConsumeDateTime")!=null){
                        filmPrintInfoOB.completeDateTime = resultSet.getTimestamp("ConsumeDateTime")
                                .toString();
                    }
                }catch(Exception e) {
                    LOGGER.error(e.getMessage(), e);
                }
                filmPrintInfoOB.portrait = resultSet.getInt("Portrait");
                filmPrintInfoOB.isdl = resultSet.getString("Isdl");
                filmPrintInfoOB.ldl = resultSet.getString("Ldl");
                filmPrintInfoOB.printServerIP = resultSet.getString("PrintServerIP");
                filmPrintInfoOB.stsStatus = resultSet.getInt("StsStatus");
                if(resultSet.getString("RequestorUserName") != null) {
                     filmPrintInfoOB.requestorUserName = resultSet.getString("RequestorUserName");
                }
                if(resultSet.getString("ConsumerUserName") != null) {
                     filmPrintInfoOB.consumerUserName = resultSet.getString("ConsumerUserName");
                }
                if(resultSet.getString("ErrorInfo") != null) {
                     filmPrintInfoOB.errorInfo = resultSet.getString("ErrorInfo");
                }
                // filmPrintID is set only after the camera was found, which getFilmPrintInfoOBs
                // uses to drop records that were not fully read.
                filmPrintInfoOB.filmPrintID = resultSet.getInt("FilmPrintID");
                if(resultSet.getString("JobQueueUID") != null) {
                    filmPrintInfoOB.jobQueueUID = resultSet.getString("JobQueueUID");
                }
                if(resultSet.getString("Gsps") != null) {
                    filmPrintInfoOB.gsps = resultSet.getString("Gsps");
                }
                filmPrintInfoOB.trueSize = resultSet.getInt("TrueSize");
                try{
                    if(resultSet.getTimestamp("CompleteDateTime")!=null){
                        filmPrintInfoOB.completeDateTime = resultSet.getTimestamp("CompleteDateTime")
                                .toString();
                    }
                }catch(Exception e) {
                    LOGGER.error(e.getMessage(), e);
                }

            }
        } catch(Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new CEException(SELECT_FILMPRINT_ERROR);
        } finally {
            DatabaseUtil.safeCloseResultSet(resultSet);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(conn);
        }
        return filmPrintInfoOB;
    }


    public boolean updateFilmPrintJobQueueUID(String jobQueueUID, int filmPrintID,
                                                 Connection conn) throws CEException{
        // Runs on the caller's connection, which is left open; true means a row with this
        // FilmPrintID was changed.
        String sqlUpdate="UPDATE FilmPrint SET JobQueueUID=? WHERE FilmPrintID=? ";
        PreparedStatement ps = null;
        int rowValue = 0;
        try{
            ps = conn.prepareStatement(sqlUpdate);
            ps.setString(1, jobQueueUID);
            ps.setInt(2,filmPrintID);
            rowValue = ps.executeUpdate();
        }catch(Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new CEException(UPDATE_FILMPRINT_ERROR);
        }finally{
            DatabaseUtil.safeCloseStatement(ps);
        }
        return rowValue != 0;

    }


    /**
     * update Isdl in FilmPrint.
     */
    public boolean updateIsdlByFilmPrintID(int filmPrintID, String isdl, Connection conn)
            throws CEException{
        // Uses the caller's connection and leaves it open; returns false when no row has this
        // FilmPrintID.
        String sqlUpdate = "UPDATE FilmPrint SET Isdl=? WHERE FilmPrintID=?";
        PreparedStatement ps = null;
        int rowValue = 0;
        try{
            ps = conn.prepareStatement(sqlUpdate);
            ps.setString(1, isdl);
            ps.setInt(2,filmPrintID);
            rowValue = ps.executeUpdate();
        }catch(Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new CEException(UPDATE_FILMPRINT_ERROR);
        }finally{
            DatabaseUtil.safeCloseStatement(ps);
        }
        return rowValue != 0;
    }


    /**
     * get Isdl from FilmPrint.
     */
    public String getIsdlByFilmPrintID(int filmPrintID, Connection conn)
            throws CEException{
        String sqlSelect = "SELECT Isdl FROM FilmPrint WHERE FilmPrintID=?";
        PreparedStatement ps = null;
        ResultSet resultSet = null;
        // Starts as "" for the no-row case; a row whose Isdl is NULL returns null instead.
        String isdl = "";
        try{
            ps = conn.prepareStatement(sqlSelect);
            ps.setInt(1,filmPrintID);
            resultSet = ps.executeQuery();
            if(resultSet.next()){
                isdl=resultSet.getString("Isdl");
            }
        }catch(Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new CEException(SELECT_FILMPRINT_ERROR);
        }finally{
            DatabaseUtil.safeCloseResultSet(resultSet);
            DatabaseUtil.safeCloseStatement(ps);
        }
        return isdl;
    }

    /**
     * update information in FilmPrint.
     */
    public String[] updateFilmPrintDestination(int[] filmPrintID,
                                             FilmPrintCameraInfoOB[] filmPrintCameraInfoOB)
            throws CEException {
        // A row whose update raises SQLException is logged and skipped, and the returned list
        // holds only IDs whose update affected a row.
        String sqlUpdate = "UPDATE FilmPrint SET CameraUID=?, CameraClass=? WHERE FilmPrintID=?";
        // The two arrays are read in parallel by index, so filmPrintCameraInfoOB must have at
        // least as many entries as filmPrintID; a shorter one raises an exception that the outer
        // catch turns into CEException for the whole call.
        Connection conn = null;
        PreparedStatement ps = null;
        int rowNum = 0;
        List<String> list = new ArrayList<String>();
        try {
            conn = ConnectionPool.getConnection();
            for(int i=0;i<filmPrintID.length;i++) {
                try {
                    // A new statement is prepared per row; CameraClass is taken from the camera's
                    // clazz field.
                    ps = conn.prepareStatement(sqlUpdate);
                    ps.setString(1, filmPrintCameraInfoOB[i].cameraUID);
                    ps.setString(2, filmPrintCameraInfoOB[i].clazz);
                    ps.setInt(3, filmPrintID[i]);
                    rowNum = ps.executeUpdate();
                    if (rowNum != 0) {
                        // IDs are returned as strings, e.g. 57 becomes "57".
                        list.add("" + filmPrintID[i]);
                    }
                } catch (SQLException e) {
                    LOGGER.error(e.getMessage(), e);
                    //Don't throw exception when update one filmprint task failed.
                    continue;
                }
            }
        } catch(Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new CEException(UPDATE_FILMPRINT_ERROR);
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(conn);
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * update StsStatus and Isdl of a FilmPrint record.
     * @return true if no record was updated
     */
    public boolean updateFilmStsStatus(int filmPrintID, int stsStatus,
                                        String isdl, Connection conn) throws CEException {
        // With a null conn a pooled connection is opened and closed here; a passed connection
        // stays open.
        String updateState = "UPDATE FilmPrint SET StsStatus=?, Isdl=? WHERE FilmPrintID=?";
        PreparedStatement ps = null;
        boolean noRowUpdated;
        int result = 0;
        boolean initConn = false;
        try {
            if (conn == null)
            {
               conn = ConnectionPool.getConnection();
               initConn = true;
            }
            // An ID of 0 or less skips the query, so result stays 0 and the method returns true as
            // if no row matched.
            if(filmPrintID > 0)
            {
                ps = conn.prepareStatement(updateState);
                ps.setInt(1, stsStatus);
                ps.setString(2, isdl);
                ps.setInt(3, filmPrintID);
                result = ps.executeUpdate();
            }
        } catch (Exception e) {
                LOGGER.error(e.getMessage(),e);
                throw new CEException(UPDATE_FILMPRINT_ERROR);
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
            if(initConn) {
                DatabaseUtil.safeCloseConnection(conn);
            }
        }
        noRowUpdated = (result == 0);
        return noRowUpdated;
    }

    /**
     * update value for field PrintPriority.
     */
    public boolean updatePrintPriorityByFilmPrintID(String[] parameters, Connection conn)
                throws CEException {
        // parameters[0] is the FilmPrintID and parameters[1] the new priority; {"15","3"} sets
        // PrintPriority to 3 on row 15.
        String sqlUpdate = "UPDATE FilmPrint SET PrintPriority=? WHERE FilmPrintID=?";
        PreparedStatement ps = null;
        try {
            // A null array or one whose length is not 2 returns false without touching the
            // database.
            if((parameters == null) || !(parameters.length == 2)){
                return false;
            } else {
                if(parameters[0].length()==0){
                    // An empty value throws inside the try; the general catch logs it and throws
                    // again with the same message.
                    throw new CEException(UPDATE_FILMPRINT_ERROR);
                }
                if(parameters[1].length()==0){
                    throw new CEException(UPDATE_FILMPRINT_ERROR);
                }

                LOGGER.debug("UPDATE FilmPrint SET PrintPriority=? WHERE FilmPrintID=?");
                ps = conn.prepareStatement(sqlUpdate);
                // Non-numeric text raises NumberFormatException, which ends as the same update
                // CEException.
                int filmPrintID = Integer.parseInt(parameters[0]);
                int printPriority = Integer.parseInt(parameters[1]);
                ps.setInt(1, printPriority);
                ps.setInt(2, filmPrintID);
                return ps.executeUpdate() != 0;
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new CEException(UPDATE_FILMPRINT_ERROR);
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * update a record in FilmPrint.
     */
    public boolean updateFilmPrintStatusByFilmPrintID(String[] parameters, Connection conn)
            throws CEException {
        // parameters holds, in order, FilmPrintID, consumer user ID (may be empty), consumer user
        // name, and the new PrintStat; any other length returns false.
        String sqlUpdate = "UPDATE FilmPrint SET ";
        PreparedStatement ps = null;
        try {
            if((parameters == null) || !(parameters.length == 4)) {
                return false;
            } else {
                // The consume time is always the current time, so ConsumeDateTime is written on
                // every call.
                String consumeDateTime = DateUtil.getCurrentDateTime();

                int consumerUserID = 0;
                if (parameters[0].length() == 0) {
                    throw new CEException(UPDATE_FILMPRINT_ERROR);
                }
                //Consumer might be null

                if (parameters[3].length() == 0) {
                    throw new CEException(UPDATE_FILMPRINT_ERROR);
                }

                // An empty consumer user ID stays 0, and getUpdateCondByFilmPrintID then leaves
                // ConsumerUserID out of the SET list.
                if (parameters[1].length() > 0) {
                    consumerUserID = Integer.parseInt(parameters[1]);
                }
                String consumerUserName = parameters[2];

                // The SET and WHERE text is appended to "UPDATE FilmPrint SET " with values
                // written into the SQL, so the statement has no parameters to bind.
                sqlUpdate = sqlUpdate + getUpdateCondByFilmPrintID(parameters[0],
                        consumerUserID, consumerUserName, consumeDateTime,
                        Integer.parseInt(parameters[3]));

                LOGGER.debug(sqlUpdate);
                ps = conn.prepareStatement(sqlUpdate);
                return ps.executeUpdate() != 0;
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new CEException(UPDATE_FILMPRINT_ERROR);
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
      }

    /**
     * get FilmPrintIDs by examID.
     */
    public String[] getFilmPrintID(String[] examIDs)
            throws CEException{
        // Returns the distinct FilmPrintIDs linked to any of the given exams, as strings.
        List<String> filmPrintIDs=new ArrayList<String>();
        String sqlQuery = "SELECT DISTINCT FilmPrintID FROM ExamFilmPrint WHERE ExamID IN (";

        String examIDsCondition = getExamIDsCondition(examIDs);

        // When no non-empty exam ID remains, a zero-length array is returned without opening a
        // connection.
        if(examIDsCondition.length()>0){
           sqlQuery = sqlQuery + examIDsCondition;
        }else{
            return filmPrintIDs.toArray(new String[filmPrintIDs.size()]);
        }
        sqlQuery = sqlQuery + ")";

        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet resultSet = null;
        try {
            conn = ConnectionPool.getConnection();
            ps = conn.prepareStatement(sqlQuery);
            resultSet = ps.executeQuery();
            while(resultSet.next()){
                // DISTINCT in the query means a job linked to several of the exams appears once.
                filmPrintIDs.add(resultSet.getString("FilmPrintID"));
            }
        } catch(SQLException e1) {
              LOGGER.error(e1.getMessage(), e1);
              throw new CEException(SELECT_EXAMFILMPRINT_ERROR);
        } finally {
            DatabaseUtil.safeCloseResultSet(resultSet);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(conn);
        }

        return filmPrintIDs.toArray(new String[filmPrintIDs.size()]);
    }


    /**
     * get condition. ExamIDs
     * @param examIDs list of exams
     * @return String with examIDs condition
     */
    private String getExamIDsCondition(String[] examIDs) {
        // Quotes and escapes each non-empty exam ID for an IN list: {"3","","7"} builds ",'3','7'"
        // and returns "'3','7'".
        StringBuilder buffer = new StringBuilder();

        for(String examID:examIDs) {
            if(examID.length() > 0) {
                buffer.append(",'").append(L10NBean.escapeForSql(examID)).append("'");
            }
        }
        // A non-empty buffer always starts with the comma added before each ID, so this strips it;
        // an all-empty input returns "".
        if(buffer.length() > 0 && ",".equalsIgnoreCase((buffer.substring(0, 1)))) {
            buffer.delete(0,1);
            LOGGER.debug("ExamIDs Cond:" + buffer.toString());
            return buffer.toString();
        } else {
            return "";
        }
    }


    /**
     * get ExamID by FilmPrintID.
     * @param filmPrintID film print ID
     * @return String[] of exams
     * @throws CEException CEException
     */
    public String[] getExamID(int filmPrintID)
            throws CEException{

        // Returns the distinct exam IDs linked to one job, as decimal strings.
        String sqlQuery = "SELECT DISTINCT ExamID FROM ExamFilmPrint WHERE FilmPrintID=?";
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        Connection conn = null;
        try {
            conn = ConnectionPool.getConnection();
            pstmt = conn.prepareStatement(sqlQuery);
            pstmt.setInt(1, filmPrintID);
            resultSet = pstmt.executeQuery();
            // No linked exams gives a zero-length array, unlike queryFilmPrintJobUIDByPrintStatus,
            // which returns one empty row.
            if(!resultSet.next()) {
                return new String[0];
            } else {
                // As elsewhere, the last row gives the count for sizing the array, then the cursor
                // returns before the first row.
                resultSet.last();
                String[] examIDs = new String[resultSet.getRow()];
                resultSet.beforeFirst();
                int index = 0;
                while (resultSet.next()){
                    examIDs[index] = ""+resultSet.getInt("ExamID");
                    index++;
                }
                return examIDs;
            }
        } catch(SQLException e1) {
                  LOGGER.error(e1.getMessage(), e1);
                  throw new CEException(SELECT_EXAMFILMPRINT_ERROR);
        } finally {
            DatabaseUtil.safeCloseResultSet(resultSet);
            DatabaseUtil.safeCloseStatement(pstmt);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }


    /**
     * Generate the SET and WHERE part of the FilmPrint status update SQL.
     * @param filmPrintID FilmPrintID
     * @param consumerUserID consumerUserID
     * @param consumerUserName consumerUserName
     * @param consumeDateTime consumeDateTime
     * @param printStat printStat
     * @return String if it is empty, return nothing.
     */
    private String getUpdateCondByFilmPrintID(String filmPrintID, int consumerUserID,
                                                   String consumerUserName,
                                                   String consumeDateTime,
                                                   int printStat){
        // Builds the text after "SET": ("15", 0, "", t, 5) yields
        // "ConsumeDateTime='t',PrintStat=5,StsStatus=0 WHERE FilmPrintID='15'".
        LOGGER.debug("filmPrintID:"+filmPrintID);
        LOGGER.debug("consumerUserID:"+consumerUserID);
        LOGGER.debug("consumerUserName:"+consumerUserName);
        LOGGER.debug("printStat:"+printStat);
        StringBuilder buffer = new StringBuilder();

        // Consumer ID 0 and an empty or null consumer name are left out, so existing column values
        // stay as they were.
        if(consumerUserID != 0) {
            buffer.append(",ConsumerUserID=");
            buffer.append(consumerUserID);
        }

        if(consumerUserName != null && consumerUserName.length() > 0){
            buffer.append(",ConsumerUserName='");
            buffer.append(L10NBean.escapeForSql(consumerUserName));
            buffer.append("'");
        }

        if(consumeDateTime != null && consumeDateTime.length() > 0){
            buffer.append(",ConsumeDateTime='");
            buffer.append(consumeDateTime);
            buffer.append("'");
        }

        // PrintStat is always written, so the buffer always starts with a comma that is removed
        // below.
        buffer.append(",PrintStat=");
        buffer.append(printStat);

        // PrintStat values 8, 5 and 0 also set StsStatus to 0 in the same update.
        if (printStat == 8 || printStat == 5 || printStat == 0 )
        {
            buffer.append(",StsStatus="); //Initial;
            buffer.append(0);
        }
        // The key is written as an escaped, quoted string, matching how the other values here go
        // into the SQL text.
        buffer.append(" WHERE FilmPrintID='");
        buffer.append(L10NBean.escapeForSql(filmPrintID));
        buffer.append("'");

        if(buffer.length() > 1 && ",".equalsIgnoreCase((buffer.substring(0, 1)))) {
            buffer.delete(0,1);
            LOGGER.debug(buffer.toString());
            return buffer.toString();
        } else {
            return "";
        }

    }

    /**
     * insert a FilmPrintTask into FilmPrint.
     * @param task FilmPrintTask
     * @param conn Connection
     * @return FilmPrintID
     * @throws CEException CEException
     */
    public int insertFilmPrintTask(FilmPrintTask task, Connection conn)
        throws CEException
    {
        // Unlike insertFilmPrint, the request time is taken from the task rather than the clock
        // and no ExamFilmPrint rows are written; the new key is returned, not stored on the task.
        LOGGER.debug("Insert FilmPrint...");
        PreparedStatement pstmt = null;
        String sqlInsert = "INSERT FilmPrint(RequestorUserID, PrintStat, CameraUID, Copies, PrintPriority," +
            "RequestDateTime,Portrait,Isdl,Ldl,PrintServerIP,MediumSize,RequestorUserName,"+
            "StsStatus,Header,IsReport,ImageAnnotation,ViewportAnnotation,Gsps,"+
            "ConsumerUserID,ConsumerUserName,Sheets) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "+
            "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        int filmPrintId = -1;
        boolean initConn = false;
        try
        {
            // With a null conn one is borrowed and closed in finally; the key lookup below still
            // runs on that same connection.
            if (conn == null)
            {
               conn = ConnectionPool.getConnection();
               initConn = true;
            }
            // The camera row is stored first so that the CameraUID inserted below has a matching
            // camera.
            FilmPrintCameraManager.getInstance().updateFilmPrintCamera(
                  task.getCamera(), conn);
            pstmt = conn.prepareStatement(sqlInsert);

            pstmt.setInt(1, task.getRequestorUserID());
            pstmt.setInt(2, task.getPrintStat());
            pstmt.setString(3, task.getCamera().cameraUID);
            pstmt.setInt(4, task.getCopies());
            pstmt.setInt(5, task.getPrintPriority());
            // RequestDateTime is bound as text, so the task's string must be in a form the
            // database accepts for that column.
            pstmt.setString(6, task.getRequestDateTime());
            pstmt.setInt(7, task.getPortrait());
            pstmt.setString(8, task.getIsdl());
            pstmt.setString(9, task.getLdl());
            pstmt.setString(10, task.getPrintServerIP());
            pstmt.setString(11, task.getMediaSize());
            pstmt.setString(12, task.getRequestorUserName());
            pstmt.setInt(13, task.getStsStatus());
            pstmt.setInt(14, task.getHeader());
            pstmt.setInt(15, task.getReport());
            pstmt.setInt(16, task.getImageAnnotation());
            pstmt.setInt(17, task.getViewportAnnotation());
            pstmt.setString(18, task.getGsps());
            pstmt.setInt(19, task.getConsumerUserID());
            pstmt.setString(20, task.getConsumerUserName());
            pstmt.setInt(21,task.getSheets());
            pstmt.executeUpdate();

            // Must use the connection that ran the insert, since LAST_INSERT_ID is kept per
            // connection.
            filmPrintId = getLastInsertFilmPrintId(conn);
            // Reached only after the insert and key lookup succeed; on failure the task's dirty
            // state is left as it was.
            task.clearDirty();
        }
        catch(CEException e)
        {
            LOGGER.error(e.getMessage(), e);
            throw new CEException(e.getMessage());
        }
        catch(Exception e)
        {
            LOGGER.error(e.getMessage(), e);
            throw new CEException(INSERT_FILMPRINT_ERROR);
        }
        finally
        {
            DatabaseUtil.safeCloseStatement(pstmt);
            if(initConn)
            {
               DatabaseUtil.safeCloseConnection(conn);
            }
        }
        LOGGER.debug("Insert FilmPrint ID " + filmPrintId);
        return filmPrintId;
    }


    /**
     * Update a FilmPrintTask
     * @param task
     * @param conn
     * @throws CEException
     */
    public boolean updateFilmPrintTask(FilmPrintTask task, Connection conn)
        throws CEException
    {
        // Each column fragment is appended with its value added to values at the same point, so
        // the list order matches the placeholder order bound below.
        StringBuilder sqlBuilder = new StringBuilder("update FilmPrint set ");
        List<Object> values = new ArrayList<Object>();
        sqlBuilder.append("RequestorUserID=?,");
        values.add(task.getRequestorUserID());
        sqlBuilder.append("PrintStat=?,");
        values.add(task.getPrintStat());
        // With no camera, CameraUID is left out and the stored value is kept.
        if(task.getCamera() != null) {
            sqlBuilder.append("CameraUID=?,");
            values.add(String.valueOf(task.getCamera().cameraUID));
        }
        sqlBuilder.append("ConsumerUserID=?,");
        values.add(task.getConsumerUserID());
        sqlBuilder.append("Copies=?,");
        values.add(task.getCopies());
        sqlBuilder.append("PrintPriority=?,");
        values.add(task.getPrintPriority());
        sqlBuilder.append("RequestDateTime=?,");
        // Date and error fields are bound as they are, so an unset value is stored as SQL NULL;
        // other string fields go through String.valueOf, which turns null into the text "null".
        values.add(task.getRequestDateTime());
        sqlBuilder.append("Portrait=?,");
        values.add(task.getPortrait());
        sqlBuilder.append("ConsumeDateTime=?,");
        values.add(task.getConsumeDateTime());
        // Isdl, Ldl and Gsps are written only when the task marks them dirty, so an unchanged
        // value is never overwritten.
        if(task.getDirtyAttributes().contains("isdl")) {
	      	sqlBuilder.append("isdl=?,");
	      	values.add(String.valueOf(task.getIsdl()));
        }
        if(task.getDirtyAttributes().contains("ldl")) {
	        sqlBuilder.append("ldl=?,");
	        values.add(String.valueOf(task.getLdl()));
        }
        sqlBuilder.append("NrOfFilms=?,");
        values.add(task.getNrOfFilms());
        sqlBuilder.append("PrintServerIP=?,");
        values.add(String.valueOf(task.getPrintServerIP()));
        sqlBuilder.append("MediumSize=?,");
        values.add(String.valueOf(task.getMediaSize()));
        sqlBuilder.append("ErrorInfo=?,");
        values.add(task.getErrorInfo());
        sqlBuilder.append("JobQueueUID=?,");
        values.add(String.valueOf(task.getJobQueueUID()));
        sqlBuilder.append("ConsumerUserName=?,");
        values.add(String.valueOf(task.getConsumerUserName()));
        sqlBuilder.append("RequestorUserName=?,");
        values.add(String.valueOf(task.getRequestorUserName()));

        sqlBuilder.append("Header=?,");
        values.add(task.getHeader());
        sqlBuilder.append("IsReport=?,");
        values.add(task.getReport());
        sqlBuilder.append("ImageAnnotation=?,");
        values.add(task.getImageAnnotation());
        sqlBuilder.append("ViewportAnnotation=?,");
        values.add(task.getViewportAnnotation());
        sqlBuilder.append("TrueSize=?,");
        values.add(task.getTrueSize());

        sqlBuilder.append("StsStatus=?,");
        values.add(task.getStsStatus());
        sqlBuilder.append("CompleteDateTime=?,");
        values.add(task.getCompleteDateTime());
        if(task.getDirtyAttributes().contains("gsps")) {
            sqlBuilder.append("gsps=?,");
            values.add(String.valueOf(task.getGsps()));
        }
        // Every fragment before this one ends with a comma; Sheets closes the SET list without
        // one, and the FilmPrintID key is the final parameter.
        sqlBuilder.append("Sheets=? ");
        values.add(task.getSheets());
        sqlBuilder.append("where FilmPrintID=?");
        values.add(task.getFilmPrintID());
        String sql = sqlBuilder.toString();

        LOGGER.debug("Update FilmPrint, SQL " + sql);
        PreparedStatement stmt = null;
        boolean initConn = false;
        try
        {
            if (conn == null)
            {
               conn = ConnectionPool.getConnection();
               initConn = true;
            }
            stmt = conn.prepareStatement(sql);
            for (int i = 0; i < values.size(); i++) {
                // setObject lets the driver choose the SQL type from each value's Java class, such
                // as Integer or String.
                stmt.setObject(i + 1, values.get(i));
            }
            stmt.executeUpdate();
        } catch(SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new CEException(UPDATE_FILMPRINT_ERROR);
        } finally {
            DatabaseUtil.safeCloseStatement(stmt);
            if(initConn) {
               DatabaseUtil.safeCloseConnection(conn);
            }
        }
        // The row count is not read, so true is returned even when no row had this FilmPrintID.
        task.clearDirty();
        return true;
    }


    /**
     * get FilmPrintInfoOB[] by exam IDs.
     * @param examIDs exam IDs
     * @return  FilmPrintInfoOB[]
     * @throws CEException
     */
    public FilmPrintInfoOB[] getFilmPrintInfoOBs(String[] examIDs) throws CEException
    {
		// Collects full records for every job linked to the given exams.
		List<FilmPrintInfoOB> filmPrintInfoList=new ArrayList<FilmPrintInfoOB>();
		String[] filmPrintIDs=getFilmPrintID(examIDs);

		if(filmPrintIDs!=null)
		{
			for(String filmPrintID:filmPrintIDs)
			{
				// Each ID runs its own query on its own pooled connection, plus a camera lookup.
				FilmPrintInfoOB filmPrintInfo=queryFilmPrintInfoOBByFPID(new Integer(filmPrintID));
				// Keeps a record only when its filmPrintID holds a non-zero value, which
				// queryFilmPrintInfoOBByFPID sets only after both the row and its camera were
				// found.
				if(filmPrintInfo.filmPrintID!=0)
				{
					filmPrintInfoList.add(filmPrintInfo);
				}
			}
		}

		return filmPrintInfoList.toArray(new FilmPrintInfoOB[filmPrintInfoList.size()]);
    }

	/**
     * Get default printer.
     * @param modalityID modality ID
     * @param patientClass patient class I-Inpatient, O-Outpatient, E-Emergency
     * @return String currently printer's name
     * @throws CEException
     */
    public String getDefaultPrinter(String modalityID, String patientClass)
            throws CEException{
        // A null or blank modality ID returns "" without a query.
        if(modalityID == null || modalityID.trim().length() == 0) {
            return "";
        }
        String sqlQuery = "SELECT camera_name FROM filmprint_default_camera WHERE ModalityID=? and gui_item=?";
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        Connection conn = null;
        String cameraName = "";
        try {
            conn = ConnectionPool.getConnection();
            pstmt = conn.prepareStatement(sqlQuery);
            // Only the first entry of a semicolon list is used: "3;5" looks up modality 3;
            // gui_item is matched against patientClass.
            String[] modalityIDs = modalityID.split(";");
            // A non-numeric first entry raises NumberFormatException, which is not caught by the
            // SQLException handler.
            pstmt.setInt(1, Integer.parseInt(modalityIDs[0]));
            pstmt.setString(2, patientClass);
            resultSet = pstmt.executeQuery();
            if(resultSet.next()) {
                cameraName = resultSet.getString("camera_name");
            }
        } catch(SQLException e1) {
            LOGGER.error(e1.getMessage(), e1);
            throw new CEException(SELECT_EXAMFILMPRINT_ERROR);
        } finally {
            DatabaseUtil.safeCloseResultSet(resultSet);
            DatabaseUtil.safeCloseStatement(pstmt);
            DatabaseUtil.safeCloseConnection(conn);
        }

        // "" when no default camera is stored for this modality and patient class.
        return cameraName;
    }

    /**
     * Set default printer.
     * @param modalityID modality ID
     * @param cameraName camera name
     * @param patientClass patient class I-Inpatient, O-Outpatient, E-Emergency
     * @throws CEException
     */
    public void setDefaultPrinter(String modalityID, String cameraName, String patientClass)
            throws CEException{

        PreparedStatement updateStmt = null;
        PreparedStatement insertStmt = null;
        Connection conn = null;
        try {
            conn = ConnectionPool.getConnection();
            // Every entry in a semicolon list gets its own default: "3;5" writes a row for
            // modality 3 and another for modality 5.
            String[] modalityIDs = modalityID.split(";");
            String sqlUpdate = "UPDATE filmprint_default_camera SET camera_name=? WHERE ModalityID=? and gui_item=?";
            // The update and insert statements are each prepared once and reused for every
            // modality in the loop.
            updateStmt = conn.prepareStatement(sqlUpdate);
            String sqlInsert = "insert into filmprint_default_camera(camera_name, ModalityID, gui_item) values(?, ?, ?)";
            insertStmt = conn.prepareStatement(sqlInsert);
            for(String singleModalityID : modalityIDs) {
                // The existence check runs on the same connection; because it returns false on an
                // SQL error, such an error leads to an insert attempt.
                if(checkDefaultCameraExist(conn, singleModalityID, patientClass)) {
                    updateStmt.setString(1, cameraName);
                    updateStmt.setInt(2, Integer.parseInt(singleModalityID));
                    updateStmt.setString(3, patientClass);
                    updateStmt.executeUpdate();
                } else {
                    insertStmt.setString(1, cameraName);
                    insertStmt.setInt(2, Integer.parseInt(singleModalityID));
                    insertStmt.setString(3, patientClass);
                    insertStmt.executeUpdate();
                }
            }
        } catch(SQLException e1) {
            LOGGER.error(e1.getMessage(), e1);
            throw new CEException(SELECT_EXAMFILMPRINT_ERROR);
        } finally {
            DatabaseUtil.safeCloseStatement(updateStmt);
            DatabaseUtil.safeCloseStatement(insertStmt);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * Check if the default camera already exists in the database.
     * @param conn current Connection
     * @param modalityID modality ID
     * @param patientClass patient class I-Inpatient, O-Outpatient, E-Emergency
     * @return boolean flag of the default camera existing
     * @throws CEException
     */
    private boolean checkDefaultCameraExist(Connection conn, String modalityID, String patientClass)
            throws CEException{
        // Returns true only when the count is at least 1; count stays -1 when no row comes back.
        String sqlQuery = "SELECT count(*) FROM filmprint_default_camera WHERE ModalityID=? and gui_item=?";
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            pstmt = conn.prepareStatement(sqlQuery);
            pstmt.setInt(1, Integer.parseInt(modalityID));
            pstmt.setString(2, patientClass);
            resultSet = pstmt.executeQuery();
            int count = -1;
            if(resultSet.next()) {
                 count = resultSet.getInt(1);
            }
            return count > 0;
        } catch(SQLException e1) {
            LOGGER.error(e1.getMessage(), e1);
            return false;
        } finally {
            DatabaseUtil.safeCloseResultSet(resultSet);
            DatabaseUtil.safeCloseStatement(pstmt);
        }
    }

    public boolean hasDataCategory(String modalityName, String userID){
    	// The result starts as true; a query failure reports access as denied.
    	boolean result=true;
    	// Reads the colon-separated data category list of a group the user belongs to; a user with
    	// no group row is allowed.
    	String sqlQuery = "select dg.datacategoryid from pusergroup ug, UserManagement um, pdatagroup dg" +
    			" where um.UserID=ug.userid and dg.groupid=ug.groupid and um.UserID=?";
    	PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        Connection conn = null;
        try {
            conn = ConnectionPool.getConnection();
            pstmt = conn.prepareStatement(sqlQuery);
            // userID must be a decimal integer; otherwise NumberFormatException is raised, which
            // the SQLException handler does not catch.
            pstmt.setInt(1, Integer.parseInt(userID));
            resultSet = pstmt.executeQuery();
            if(resultSet.next()) {
            	// Only the first group row is checked: "4:9" splits into {"4","9"}, which are
            	// passed on to checkDataCategory.
            	String[] datacategoryIDs = resultSet.getString("datacategoryid").split(":");
                result = checkDataCategory(conn,datacategoryIDs,modalityName);
            }else {
            	return true;
            }
        } catch(SQLException e1) {
            LOGGER.error(e1.getMessage(), e1);
            return false;
        } finally {
            DatabaseUtil.safeCloseResultSet(resultSet);
            DatabaseUtil.safeCloseStatement(pstmt);
            DatabaseUtil.safeCloseConnection(conn);
        }
        return result;
    }

    private boolean checkDataCategory(Connection conn, String[] dataCategoryIDs, String modalityName){
    	// As in hasDataCategory, an SQL failure reports no access.
    	boolean result=true;

    	// One placeholder is built per category ID, e.g. ["4","9"] becomes "?,?", and each ID is
    	// bound to its own parameter of the IN list.
    	StringBuilder sb=new StringBuilder();
    	for(String categoryID:dataCategoryIDs){
    		sb.append("?") ;
    		sb.append(",");
    	}
    	String dataCategoryID=sb.toString();
    	if(dataCategoryIDs.length>0){
    	 dataCategoryID=dataCategoryID.substring(0,dataCategoryID.length()-1);
    	}
    	// Wrapping both sides in colons makes the LIKE match whole IDs: ':4:9:' matches '%:4:%'
    	// but not '%:49:%'.
    	String sqlQuery = "select count(*) from pdatacategory d, pdatagroup dg" +
			" where CONCAT(':', dg.datacategoryid, ':') like CONCAT('%:', d.datacategoryid, ':%') and d.dbfieldname='ModalityInfo;ModalityName'"+
		    " and dataname=? and d.datacategoryid in (" + dataCategoryID + ")";
    	PreparedStatement ps = null;
        ResultSet resultSet = null;
        try {
            ps = conn.prepareStatement(sqlQuery);
            // modalityName fills parameter 1, so the category IDs start at parameter 2.
            ps.setString(1, modalityName);
            for(int i = 0; i < dataCategoryIDs.length; i++) {
                ps.setString(i + 2, dataCategoryIDs[i]);
            }
            resultSet = ps.executeQuery();
            int count = -1;
			if(resultSet.next()) {
			     count = resultSet.getInt(1);
			}
			// Access is granted when at least one matching category row exists; an empty result
			// leaves count at -1 and gives false.
			result = count > 0;
        } catch(SQLException e1) {
            LOGGER.error(e1.getMessage(), e1);
            return false;
        } finally {
            DatabaseUtil.safeCloseResultSet(resultSet);
            DatabaseUtil.safeCloseStatement(ps);
        }
        return result;
    }

    /**
     * insert filmprint memo,memos for all filmprint IDs
     * @param filmPrintIDs film print IDs
     * @param user user ID of the creator
     * @param content memo content
     * @return true if insert successfully
     */
    public boolean insertFilmPrintMemo(String[] filmPrintIDs, String user, String content)
            throws CEException {
    	// Writes one memo row per film print ID, all with the same content, creator and time.
    	String sqlInsert = "insert into filmprint_repeat_memo(content,create_user_id," +
    			"create_time,filmprint_id) VALUES(?,?,?,?)";
    	Connection conn = null;
        PreparedStatement ps = null;
        ResultSet resultSet = null;
        try {
            conn = ConnectionPool.getConnection();
            ps = conn.prepareStatement(sqlInsert);
            // The time is read once, so every memo in the call gets the same create_time, built as
            // date and time joined by a space.
            String[] date = RuntimeUtil.getSystemTime();
            ps.setString(1, content);
            // user must be a decimal integer; otherwise NumberFormatException is raised, which the
            // SQLException handler does not catch.
            ps.setInt(2, Integer.parseInt(user));
            ps.setString(3, date[0]+" "+date[1]);

            // Autocommit is switched off so that the memos are stored together or not at all.
            conn.setAutoCommit(false);
            for(String filmPrintID : filmPrintIDs) {
                ps.setString(4, filmPrintID);
                int updateRow=ps.executeUpdate();
                // A row that inserts nothing rolls back the memos already written in this call and
                // returns false.
                if(updateRow<1){
                	conn.rollback();
                	return false;
                }
            }
            conn.commit();
            conn.setAutoCommit(true);
        } catch(SQLException e1) {
            // SQL errors return false instead of throwing, even though the method declares
            // CEException.
            LOGGER.error(e1.getMessage(), e1);
            return false;
        } finally {
            DatabaseUtil.safeCloseResultSet(resultSet);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(conn);
        }
        return true;
    }

    public String[][] getFilmPrintMemosByFilmPrintID(String filmPrintID)
        throws CEException {
    	// The inner join leaves out memos whose creator has no UserManagement row; rows come back
    	// ordered by fp_repeat_memo_id.
    	String sql = "select content,UserName,create_time from (filmprint_repeat_memo"+
    			" INNER JOIN UserManagement on filmprint_repeat_memo.create_user_id="+
    			"UserManagement.UserID) where filmprint_id = ? order by fp_repeat_memo_id";
        Connection conn = null;
        PreparedStatement pstmt=null;
        ResultSet resultSet =null;
        try {
            conn = ConnectionPool.getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, filmPrintID);
            resultSet = pstmt.executeQuery();
            // The result set is converted here, before finally closes it.
            return TypeConvert.resultSetToConvert(resultSet);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            // Any failure returns null instead of an empty array, so callers must check for null.
            return null;
        }finally {
            DatabaseUtil.safeCloseResultSet(resultSet);
            DatabaseUtil.safeCloseStatement(pstmt);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }
}
