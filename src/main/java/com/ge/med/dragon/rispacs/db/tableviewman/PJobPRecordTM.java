/*
 * Reads and writes print-job rows in PJobPRecord and the film rows tied to them in FilmPRecord,
 * always through a Connection the caller passes in. No method here opens, commits or closes that
 * connection, so the caller owns the transaction; each method closes only the statements it
 * creates. A typical flow inserts a job with addPJobPRecord and puts the returned key into
 * pJobPRecordID on the FilmPRecord rows given to addFilmPRecord. Later,
 * updatePJobRecordPrintStatus moves the job's status. validateDuprint and getPJobRecordByPJobUID
 * find jobs by their PJobUID string rather than by key.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.pc.FilmPRecord;
import com.ge.med.dragon.rispacs.pc.PJobPRecord;
import com.ge.med.dragon.rispacs.utils.NotNullFilter;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Used to deal with database tables PJobPRecord and FilmPRecord
 *
 */
public final class PJobPRecordTM extends TVMbase {

	private static final Logger LOGGER = Logger.getLogger(PJobPRecordTM.class);
	
	/**
	 * Single shared instance, built on the first getInstance call.
	 */
	private static PJobPRecordTM instance;

	private PJobPRecordTM() {
	}

	public static synchronized PJobPRecordTM getInstance() {
		if (instance == null) {
			instance = new PJobPRecordTM();
			// The table name is set inside the synchronized method, so no other caller of
			// getInstance can get the instance before it is named.
			instance.setTableName("PJobPRecord");
		}
		return instance;
	}

	/**
	 * Insert record into PJobPRecord table just like its name
	 * @return pJobRecordID
	 * @throws SQLException 
	 */
	public int addPJobPRecord(int examPRecordID,String pJobUID,int printStatus,int printerID,Connection conn) throws SQLException {
		String sql = "INSERT INTO PJobPRecord"
				+ "(ExamPRecordID,PJobUID,PrintStatus,PrinterID) "
				+ " VALUES(?,?,?,?)";
		PreparedStatement stmt = null;
		int pJobRecordID = 0;
		try {
			// RETURN_GENERATED_KEYS is requested so the PJobPRecordID the database assigns can be
			// read back after the insert.
			stmt = conn.prepareStatement(sql,Statement.RETURN_GENERATED_KEYS);
			stmt.setInt(1, examPRecordID);
			stmt.setString(2, pJobUID);
			stmt.setInt(3, printStatus);
			stmt.setInt(4, printerID);

			int effectRow = stmt.executeUpdate();
			// With no row inserted the method returns 0, the same value left when no key comes
			// back, so callers treat 0 as "no record created".
			if(effectRow == 0){
				return 0;
			}
			ResultSet rs = stmt.getGeneratedKeys();
			// Only the first generated key is read; a one-row insert yields one key.
			if (rs.next()) {
			    pJobRecordID = rs.getInt(1);
			}
		}finally{
			DatabaseUtil.safeCloseStatement(stmt);
		}
		return pJobRecordID;
	}

	/**
	 * Insert records into FilmPRecord table just like its name
	 * @throws SQLException 
	 */
	public void addFilmPRecord(FilmPRecord[] filmPRecords, Connection conn) throws SQLException {
		PreparedStatement stat = null;
		try {
			String sql = "INSERT INTO FilmPRecord(PJobPRecordID,FilmUID) "
					+ " VALUES(?,?)";
			stat = conn.prepareStatement(sql);
			// Each element adds one parameter set to the batch, and setObject leaves the JDBC type
			// choice to the driver; all rows go to the database in the single executeBatch call.
			for (FilmPRecord filmPRecord : filmPRecords) {
				stat.setObject(1, filmPRecord.pJobPRecordID);
				stat.setObject(2, filmPRecord.filmUID);
				stat.addBatch();
			}
			stat.executeBatch();// execute sql in batch mode
		}finally{
			DatabaseUtil.safeCloseStatement(stat);
		}
	}

	/**
	 * Validate if the print requests were already printed. Returns
	 * the duplicated printJobUIDs, if not duplicated returns an empty array
	 * @throws SQLException 
	 */
	public String[] validateDuprint(String[] pJobUIDs,Connection conn) throws SQLException {
		// Null or empty input, as StringTools judges it, returns an empty array without touching
		// the database.
		if(StringTools.isEmptyStringArray(pJobUIDs))
			return new String[0];
		List<String> ls = new ArrayList<String>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT DISTINCT PJobUID FROM PJobPRecord WHERE PJobUID IN(");
			// One placeholder per UID, e.g. three UIDs give "IN(?,?,?)", and the loop below binds
			// them at positions 1..n in the same order.
			for (int i = 0; i < pJobUIDs.length; i++) {
				sb.append(i == 0 ? "?" : ",?");
			}
			// Only rows with PrintStatus 1 count as already printed; DISTINCT keeps a UID with
			// several such rows from appearing twice.
			sb.append(") AND PrintStatus = 1");
			LOGGER.debug("SQL = " + sb.toString());
			stmt = conn.prepareStatement(sb.toString());
			for (int i = 0; i < pJobUIDs.length; i++) {
				stmt.setString(i + 1, pJobUIDs[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ls.add(rs.getString(1));
			}
			return ls.toArray(new String[ls.size()]);
		}finally{
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
		}
	}

	/**
	 * Update PJobRecord status
	 * @param pJobRecordIDs
	 * @param status
	 * @param conn
	 * @throws SQLException
	 */
	public void updatePJobRecordPrintStatus(Set<Integer> pJobRecordIDs,
			int status,Connection conn) throws SQLException {
		// An empty or null set returns early, which also keeps the IN list below from being empty.
		if(pJobRecordIDs == null || pJobRecordIDs.size() == 0)
			return;
			Statement stmt = null;
		try {
			stmt = conn.createStatement();
			StringBuilder sb = new StringBuilder();
			sb.append("UPDATE PJobPRecord SET PrintStatus = ");
			// Status and IDs are integers appended as literals; a plain Statement is used because
			// the number of IDs varies from call to call.
			sb.append(status);
			sb.append(" WHERE PJobPRecordID in (");
			for (Integer pJobRecordID : pJobRecordIDs) {
				sb.append(pJobRecordID);
				sb.append(",");
			}
			// Drops the trailing comma, e.g. IDs 4 and 9 build "4,9," which becomes "4,9" before
			// ")" closes the list.
			sb.delete(sb.length()-1, sb.length());
			sb.append(")");
			LOGGER.debug("SQL="+sb.toString());
			stmt.executeUpdate(sb.toString());
		}finally{
			DatabaseUtil.safeCloseStatement(stmt);
		}
	}
	
	/**
	 * 根据PJobUID更新该记录的examPRecordID
	 * @throws SQLException 
	 */
	public void updatePJobRecordExamPRecordID(String pJobUID,int examPRecordID,Connection conn) throws SQLException{
		String sql = "UPDATE PJobPRecord SET ExamPRecordID = ? WHERE PJobUID = ?";
		LOGGER.debug("SQL="+sql);
		PreparedStatement ps = null;
		try{
			ps = conn.prepareStatement(sql);
			ps.setInt(1,examPRecordID);
			ps.setString(2, pJobUID);
			// Every row with this PJobUID is updated; the changed-row count is not checked, so an
			// unknown UID changes nothing and raises no error.
			ps.executeUpdate();
		}finally{
			DatabaseUtil.safeCloseStatement(ps);
		}
	}

	/**
	 * Returns null when no row matches; if several rows share the UID, only the first one the
	 * driver returns is mapped.
	 */
	public PJobPRecord getPJobRecordByPJobUID(String pJobUID, Connection conn) throws SQLException{
		String sql = "select PJobPRecordID,ExamPRecordID,PJobUID,PrintStatus,PrinterID from PJobPRecord where PJobUID=?";
		LOGGER.debug("SQL = " + sql +"; pJobUID = "+pJobUID);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, pJobUID);
			rs = ps.executeQuery();
			if(!rs.next()){
				return null;
			}
			PJobPRecord pJobPRecord = new PJobPRecord();
			pJobPRecord.pJobPRecordID = rs.getInt("PJobPRecordID");
			pJobPRecord.examPRecordID = rs.getInt("ExamPRecordID");
			// getInt gives 0 for SQL NULL in the int columns, while PJobUID is passed through
			// NotNullFilter before it is stored.
			pJobPRecord.pJobUID = NotNullFilter.assertNotNull(rs.getString("PJobUID"));
			pJobPRecord.printStatus = rs.getInt("PrintStatus");
			pJobPRecord.printerID = rs.getInt("PrinterID");
			return pJobPRecord;
		}finally{
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}
	}
}
