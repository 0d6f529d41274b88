/*
 * Computes a film-count status for all exams of one order, writes it into an ExamInfo column whose
 * name comes from a global property, and then sends an "updatePrinter" message through
 * RISUnSynchroMess for each exam. getFilmCountStatusSameOrder finds the exams of the order and
 * sums the planned FilmCount of their procedure steps. It also sums the FilmCount of their
 * distinct print jobs and formats "printed/planned,true|false". The batch updateFilmCountStatus
 * writes that map only when the feature flag read at construction is on. The two-argument overload
 * writes a caller-given status to one exam but notifies every exam in its order.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.grouphospital.hospitaldictionary.TagParser;
import com.ge.med.dragon.rispacs.jms.RISUnSynchroMess;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.rispacs.registerserver.ClientInitiateInfoOperations;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 计算并更新检查的Film Count Status
 * 
 */
public class FilmCountStatusTM {

    private static final Logger LOGGER = Logger.getLogger(FilmCountStatusTM.class);
    private static FilmCountStatusTM instance;

    /**
     * Read once when the single instance is built, so this instance does not see later changes to
     * the property.
     */
    private boolean isPCFilmCountStatusOpen;

    private FilmCountStatusTM() {
        ClientInitiateInfoOperations clientInitiateInfo = (ClientInitiateInfoOperations) ServiceFactory.getService("ClientInitiateInfo");
        // parseBoolean is true only for "true" in any letter case. A missing or other value turns
        // the feature off.
        isPCFilmCountStatusOpen = Boolean.parseBoolean(clientInitiateInfo.getGlobalProperty("isPCFilmCountStatusOpen"));
    }

    /**
     * Built on first call and kept for the life of the class.
     */
    public static FilmCountStatusTM instance() {
        if (instance == null) {
            instance = new FilmCountStatusTM();
        }
        return instance;
    }

    public void updateFilmCountStatus(String examIDs[]) throws SQLException {
        // Returns without touching the database when the feature is off or when no exam IDs are
        // given.
        if (!isPCFilmCountStatusOpen || examIDs == null || examIDs.length == 0) {
            return;
        }

        // Only examIDs[0] is looked up, and the resulting map covers every exam in that exam's
        // order. The other array entries are not read.
        Connection conn = ConnectionPool.getConnection();
        String sql;
        PreparedStatement pst = null;

        // get map<examid,filmCountStatus>
        Map<String, String> filmCountStatusMap = getFilmCountStatusSameOrder(examIDs[0]);
        try {
            String filmCountFieldName = getFilmCountFieldName();
            // The column name from the global property is spliced into the SQL. Each exam in the
            // map is queued with its own status and sent in a single batch.
            sql = "UPDATE ExamInfo SET " + filmCountFieldName + " = ? where ExamID=?";
            pst = conn.prepareStatement(sql);
            for (Map.Entry<String, String> entry : filmCountStatusMap.entrySet()) {
                pst.setString(1, entry.getValue());
                pst.setString(2, entry.getKey());
                LOGGER.debug(DatabaseUtil.getFormattedSQL(pst));
                pst.addBatch();
            }
            pst.executeBatch();
        } finally {
            DatabaseUtil.safeCloseStatement(pst);
            DatabaseUtil.safeCloseConnection(conn);
        }
        // Messages go out only after the update has run and the connection is closed. They are
        // sent once per exam in the status map.
        for (Map.Entry<String, String> entry : filmCountStatusMap.entrySet()) {
        	LOGGER.debug("send jms : "+entry.getKey());
			RISUnSynchroMess.send(entry.getKey(), "updatePrinter", false);
		}
    }

    /**
     * Takes the property value, keeps the text after its first colon, and maps it to a column
     * through TagParser.getTagField. With no colon, indexOf gives -1, so the whole value is used.
     */
    private String getFilmCountFieldName() throws SQLException {
        ClientInitiateInfoOperations clientInitiateInfo = (ClientInitiateInfoOperations) ServiceFactory.getService("ClientInitiateInfo");
        String tag = clientInitiateInfo.getGlobalProperty("PCFilmCountStatus.tag");
        LOGGER.debug("tag="+tag+";"+tag.substring(tag.indexOf(":")+1)+";"+TagParser.getTagField(tag.substring(tag.indexOf(":")+1)));
        return StringUtils.isEmpty(tag) ? "" : TagParser.getTagField(tag.substring(tag.indexOf(":") + 1));
    }

    public Map<String, String> getFilmCountStatusSameOrder(String examID) {
        Connection conn = null;
        PreparedStatement stat = null;
        ResultSet rs = null;
        // 1. get exams same order with examID
        String sql = "select e.ExamID, e.ModalityID, ps.ProcedureStepName, ps.ProcedureStepID from ExamInfo e, ProcedureStepInfo ps where e.ProcedureStepID=ps.ProcedureStepID and e.OrderID=(select OrderID from ExamInfo where ExamID=?)";
        int procedureStepFilmCount = 0;
        int examFilmCount = 0;
        List<String> examIDList = new ArrayList<String>();

        try {
            // modalityID -> (examID -> exam info)
            Map<String, Map<String, Map<String, String>>> modalityExamInfoMap = new HashMap<String, Map<String, Map<String, String>>>();
            conn = ConnectionPool.getConnection();
            stat = conn.prepareStatement(sql);
            stat.setString(1, examID);
            LOGGER.debug(DatabaseUtil.getFormattedSQL(stat));
            rs = stat.executeQuery();
            
            // Groups the rows by ModalityID and then by ExamID. The string keys only label the
            // four fields within each exam's map, and every exam ID is also kept in examIDList for
            // the result.
            while (rs.next()) {
                String examIDResult = rs.getString("ExamID");
                String modalityID = rs.getString("ModalityID");
                String procedureStepID = rs.getString("ProcedureStepID");
                String procedureStepName = rs.getString("ProcedureStepName");
                if (!modalityExamInfoMap.containsKey(modalityID)) {
                    modalityExamInfoMap.put(modalityID, new HashMap<String, Map<String, String>>());
                }
                Map<String, Map<String, String>> modalityExamMap = modalityExamInfoMap.get(modalityID);
                Map<String, String> examInfoMap = new HashMap<String, String>();
                examInfoMap.put("e:WAIT,0004", examIDResult);
                examInfoMap.put("e:WAIT,0018", modalityID);
                examInfoMap.put("e:WAIT,0072", procedureStepID);
                examInfoMap.put("psi:WAIT,0181",procedureStepName);
                modalityExamMap.put(examIDResult, examInfoMap);
                examIDList.add(examIDResult);
            }
            // Closed here because stat and rs are reused by the later queries. The finally block
            // closes only the last ones assigned.
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(stat);
            
            List<String> needCountProcedureStepNameList = new ArrayList<String>();
            List<String> needCountProcedureStepList = new ArrayList<String>();
            Set<String> needCountPrintJobUIDSet = new HashSet<String>();
            // Across all modalities, each procedure step name is counted once, using the first
            // step ID seen for it. For example, two exams with step name "Chest" and step IDs 3
            // and 7 add only one of those IDs, whichever the HashMap iteration yields first.
            for (Map.Entry<String, Map<String, Map<String, String>>> modalityEntry : modalityExamInfoMap.entrySet()) {
            	List<String> modalityExamIDs = new ArrayList<String>();
                for (Map.Entry<String, Map<String, String>> examEntry : modalityEntry.getValue().entrySet()) {
                    if (!needCountProcedureStepNameList.contains(examEntry.getValue().get("psi:WAIT,0181"))) {
                            needCountProcedureStepNameList.add(examEntry.getValue().get("psi:WAIT,0181"));
                            needCountProcedureStepList.add(examEntry.getValue().get("e:WAIT,0072"));
                    }
                    modalityExamIDs.add(examEntry.getValue().get("e:WAIT,0004"));
                }
                
                // Print job UIDs from every modality go into one shared set, so a job linked to
                // several exams is counted once.
                String printJobSql = "select distinct(epr.PJobUID) from ExamPJobRelation epr where epr.ExamID in (" + StringUtils.join(modalityExamIDs, ",") + ")";
                stat = conn.prepareStatement(printJobSql);
                LOGGER.debug(DatabaseUtil.getFormattedSQL(stat));
                rs = stat.executeQuery();
                while (rs.next()) {
                    needCountPrintJobUIDSet.add(rs.getString(1));
                }
                DatabaseUtil.safeCloseResultSet(rs);
                DatabaseUtil.safeCloseStatement(stat);
            }
            
            if (!needCountProcedureStepList.isEmpty()) {
                // COALESCE makes the sum 0 when no step has a FilmCount.
                String procedureStepFilmCountSql = "select COALESCE(sum(FilmCount), 0) from ProcedureStepInfo where ProcedureStepID in (" + StringUtils.join(needCountProcedureStepList, ",") + ")";
                stat = conn.prepareStatement(procedureStepFilmCountSql);
                LOGGER.debug("The procedureStepIDs : "+StringUtils.join(needCountProcedureStepList, ","));
                LOGGER.debug(DatabaseUtil.getFormattedSQL(stat));
                rs = stat.executeQuery();
                if (rs.next()) {
                    procedureStepFilmCount = rs.getInt(1);
                }
                DatabaseUtil.safeCloseResultSet(rs);
                DatabaseUtil.safeCloseStatement(stat);
            }
            if (!needCountPrintJobUIDSet.isEmpty()) {
                // StringUtils.repeat builds one placeholder per UID, for example "?,?,?" for
                // three. The UIDs are then bound in set iteration order.
                String examFilmCountSql = "select COALESCE(sum(pj.FilmCount), 0) from PrintJob pj where PJobUID in (" + StringUtils.repeat("?", ",", needCountPrintJobUIDSet.size()) + ")";
                stat = conn.prepareStatement(examFilmCountSql);
                int index = 0;
                for (String pJobUID : needCountPrintJobUIDSet) {
                    stat.setString(++index, pJobUID);
                }
                LOGGER.debug(DatabaseUtil.getFormattedSQL(stat));
                rs = stat.executeQuery();
                if (rs.next()) {
                    examFilmCount = rs.getInt(1);
                }
            }
        } catch (SQLException e) {
            // Clearing the list makes the returned map empty on any SQL error, so the batch update
            // writes and notifies nothing.
            LOGGER.error(e.getMessage(), e);
            examIDList.clear();
        } finally {
            DatabaseUtil.safeCloseAll(conn, stat, rs);
        }
        
        Map<String, String> result = new HashMap<String, String>();
        for (String exam : examIDList) {
            // Every exam in the order gets the same string. No printed film gives "". Otherwise, 4
            // printed of 4 planned gives "4/4,true" and 3 of 5 gives "3/5,false".
            if (examFilmCount == 0) {
                result.put(exam, "");
            } else {
                String examFilmCountString = examFilmCount + "/" + procedureStepFilmCount + ",";

                    if (examFilmCount == procedureStepFilmCount) {
                        examFilmCountString += Boolean.TRUE.toString();
                    } else {
                        examFilmCountString += Boolean.FALSE.toString();
                    }
                result.put(exam, examFilmCountString);
            }
        }
        return result;
    }
    
    /**
     * Writes the given status to the one exam passed in, but then messages every exam in its
     * order. An exception from the query or the update propagates before any message is sent.
     */
    public void updateFilmCountStatus(String examID, String filmCountStatus) throws SQLException {
        Connection conn = ConnectionPool.getConnection();
        String sql;
        PreparedStatement ps = null;
        ResultSet rs = null;
        // 1. get exams same order with examID
        String getSameOrderExamsSql = "select e.ExamID from ExamInfo e where e.OrderID=(select OrderID from ExamInfo where ExamID=?)";
        List<String> examList = new ArrayList<String>();
        try {
            ps = conn.prepareStatement(getSameOrderExamsSql);
            ps.setString(1, examID);
            rs = ps.executeQuery();
            while (rs.next()) {
                examList.add(rs.getString("ExamID"));
            }
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
            // 2. update the exam
            String filmCountFieldName = getFilmCountFieldName();
            sql = "UPDATE ExamInfo SET " + filmCountFieldName + " = ? where ExamID=?";
            ps = conn.prepareStatement(sql);
            ps.setString(1, filmCountStatus);
            ps.setString(2, examID);
            ps.executeUpdate();
        } finally {
            // Closes the connection from the pool along with the last statement and result set.
            DatabaseUtil.safeCloseAll(conn, ps, rs);
        }
        // 3. send JMS to the same order exams
        for (String examIDResult : examList) {
        	RISUnSynchroMess.send(examIDResult, "updatePrinter", false);
		}
    }
}
