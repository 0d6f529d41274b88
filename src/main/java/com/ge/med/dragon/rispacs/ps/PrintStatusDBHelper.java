/*
 * Keeps a per-exam string of print-status counters in ExamStatisticInfo in step with film print
 * task status changes. As an Observer, update receives a FilmPrintTask with its previous status as
 * an Integer argument, then takes the exam IDs from the task or, if the task has none, looks them
 * up through ExamFilmPrint. For each exam it reads the counter string, moves one count from the
 * old status slot to the new one, and inserts or updates the row. Each database method opens and
 * closes its own pooled connection, so the read and write for one exam do not share a transaction,
 * and every write is followed by RISUnSynchroMess.send for that exam.
 */
package com.ge.med.dragon.rispacs.ps;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.jms.RISUnSynchroMess;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public final class PrintStatusDBHelper implements Observer {
	/**
	 * Created eagerly when the class loads, so getInstance always returns this one instance.
	 */
	private static PrintStatusDBHelper instance = new PrintStatusDBHelper();

	private PrintStatusDBHelper() {
	}

	public static PrintStatusDBHelper getInstance() {
		return instance;
	}

	/** The log */
	private static final Logger logger = Logger.getLogger(PrintStatusDBHelper.class);
	// One counter per print status, indexed by status value
	private static final String INIT_PRINT_STATISTIC_INFO = "0,0,0,0,0,0,0,0,0,0";
	
	/**
	 * update DB print status statistic info into the exam statistic info table
	 * @throws SQLException 
	 */
	public void updatePrintStatusStatisticInfo(String[] examIDs,int oldPrintStat,int printStat) throws SQLException {
		// Exams are handled one by one, so an exception stops the loop and leaves earlier exams
		// already written.
		for (String examID : examIDs) {
			String statisticInfo = queryStatisticInfo(examID);
			// No row starts from all zeros and inserts a row; otherwise the existing row is
			// overwritten, starting from all zeros when its value is empty.
			if (statisticInfo == null) {
				// Example with no previous status (-1) and a new status of 9: the all-zero string
				// becomes "0,0,0,0,0,0,0,0,0,1".
				statisticInfo = updateStatisticInfo(INIT_PRINT_STATISTIC_INFO, oldPrintStat, printStat);
				insertStatisticInfo(examID, statisticInfo);
			} else {
				// An empty value comes from a row whose column is null, because queryStatisticInfo
				// maps null to "".
				statisticInfo = updateStatisticInfo(statisticInfo.length() == 0 ? INIT_PRINT_STATISTIC_INFO : statisticInfo, oldPrintStat, printStat);
				restoreStatisticInfo(examID, statisticInfo);
			}
		}
	}	
	
	/**
	 * Joins ExamInfo with ExamFilmPrint to find the exams on one film print, and returns an empty
	 * array when none match.
	 */
	private String[] queryExamIDs(int filmPrintID) throws SQLException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = ConnectionPool.getConnection();
			List<String> examIDs = new ArrayList<String>();
			String sqlSelect = "select ExamInfo.ExamID from ExamInfo,ExamFilmPrint where ExamInfo.ExamID=ExamFilmPrint.ExamID and ExamFilmPrint.FilmPrintID=?";
			stmt = conn.prepareStatement(sqlSelect);
			stmt.setInt(1, filmPrintID);
            rs = stmt.executeQuery();
			while (rs.next()) {
				examIDs.add(rs.getString(1));
			}
			return examIDs.toArray(new String[examIDs.size()]);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}		

	/**
	 * query DB print status statistic info from the exam statistic info table
	 * @throws SQLException 
	 */
	private String queryStatisticInfo(String examID) throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = ConnectionPool.getConnection();
			// A null result means no ExamStatisticInfo row exists; an existing row with a null
			// column yields "" instead.
			String statisticInfo = null;
			String sqlSelect = "select ExamStatisticInfo.FilmPrintStatus from ExamInfo,ExamStatisticInfo where ExamInfo.ExamID=ExamStatisticInfo.ExamID and ExamInfo.ExamID=?";
			stmt = conn.prepareStatement(sqlSelect);
			// The exam ID must be numeric, because a NumberFormatException here is not caught by
			// the SQLException handler in update.
			stmt.setInt(1, Integer.valueOf(examID));
			rs = stmt.executeQuery();
            if (rs.next()) {
				statisticInfo = StringUtils.defaultString(rs.getString(1));
            }
			return statisticInfo;
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * restore DB print status statistic info 
	 * @throws SQLException 
	 */
	private void restoreStatisticInfo(String examID, String statisticInfo) throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = ConnectionPool.getConnection();
			String sqlUpdate = "update ExamStatisticInfo set FilmPrintStatus=? where ExamID=?";
			stmt = conn.prepareStatement(sqlUpdate);
			stmt.setString(1, statisticInfo);
			stmt.setInt(2, Integer.valueOf(examID));
			stmt.executeUpdate();
			RISUnSynchroMess.send(examID);
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
	
	
	/**
	 * update DB print status statistic info 
	 */
	private String updateStatisticInfo(String statisticInfo, int oldPrintStat,
			int printStat) {
		// Slot i holds the count for print status i, so both statuses must be valid indexes into
		// the split string. Example: "0,2,0,0,0,0,0,0,0,0" with old status 1 and new status 9
		// becomes "0,1,0,0,0,0,0,0,0,1".
		String[] counts = statisticInfo.split(",");
		// -1 means the task had no earlier status, so only the new slot is increased.
		if(oldPrintStat!=-1){
			counts[oldPrintStat] = "" + (Integer.parseInt(counts[oldPrintStat]) - 1);
		}
		counts[printStat] = "" + (Integer.parseInt(counts[printStat]) + 1);
		return StringUtils.join(counts, ",");
	}

	/**
	 * insert DB print status statistic info 
	 * @throws SQLException 
	 */
	private void insertStatisticInfo(String examID, String statisticInfo) throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = ConnectionPool.getConnection();
			String sqlInsert = "insert ExamStatisticInfo set ExamID=?,FilmPrintStatus=?";
			stmt = conn.prepareStatement(sqlInsert);
			stmt.setString(1, examID);
			stmt.setString(2, statisticInfo);
			stmt.executeUpdate();
			RISUnSynchroMess.send(examID);
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
	
	@Override
	public void update(Observable o, Object arg) {
		// Reacts only to notifications whose argument is an Integer, which is taken as the task's
		// previous print status.
		if (arg instanceof Integer && o instanceof FilmPrintTask) {
			Integer oldStat = (Integer) arg;
			FilmPrintTask task = (FilmPrintTask) o;
			try {
				String[] examIds = task.getExamIDs();
				// The task's own exam list wins; the database lookup is used only when that list
				// is null or empty.
				if (examIds == null || examIds.length == 0) {
					examIds = queryExamIDs(task.getFilmPrintID());
				}
				updatePrintStatusStatisticInfo(examIds, oldStat.intValue(),task.getPrintStat());
			} catch (SQLException e) {
				logger.error("Update ExamInfo print status statisticInfo failed! filmPrintID="+task.getFilmPrintID());
				logger.error(e.getMessage(), e);
			}
		}
	}
}
