/*
 * Reads and writes print jobs and their films through JDBC, and links them to exams through
 * ExamPJobRelation. Each public method takes a caller-owned Connection and closes only the
 * statements and result sets it opens. Queries over many UIDs build an IN list with inPlaceholders
 * and fill it with bindStrings, so the placeholder count and the bound values stay in step. Most
 * lookups go through getPrintJobsByIDOrRelationStatus, and the status updates return whether any
 * row changed.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.pc.Film;
import com.ge.med.dragon.rispacs.pc.PrintJob;
import com.ge.med.dragon.rispacs.pc.PrintSCUObj;
import com.ge.med.dragon.rispacs.utils.NotNullFilter;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Single shared instance bound to the PrintJob table name; it keeps no per-call state, so callers
 * can share it across threads as long as each passes its own Connection.
 */
public final class PrintJobTM extends TVMbase {
	private static final Logger logger = Logger.getLogger(PrintJobTM.class);

	/**
	 * Created lazily by getInstance and never replaced afterwards.
	 */
	private static PrintJobTM instance;

	private PrintJobTM() {
	}

	/**
	 * Synchronized so that concurrent first calls build one instance and set its table name
	 * exactly once.
	 */
	public static synchronized PrintJobTM getInstance() {
		if (instance == null) {
			instance = new PrintJobTM();
			instance.setTableName("PrintJob");
		}

		return instance;
	}

	/**
	 * Returns jobs newest first and an empty array, never null, for null or empty input or when no
	 * row matches.
	 */
	public PrintJob[] getPrintJobs(String[] pJobUIDs, Connection conn) throws SQLException {
		if (StringTools.isEmptyStringArray(pJobUIDs)) {
			return new PrintJob[0];
		}

		// -1 switches off the relation-status filter and true asks for CreateTime descending.
		List<PrintJob> pJobs = getPrintJobsByIDOrRelationStatus(pJobUIDs, -1, true, conn);

		if (pJobs.size() != 0) {
			return pJobs.toArray(new PrintJob[pJobs.size()]);
		} else {
			return new PrintJob[0];
		}
	}

	/**
	 * Loads every Film row whose PJobUID is in the given list; an empty or null list returns an
	 * empty array without querying.
	 */
	public Film[] getFilmsByPJobUIDs(String[] pJobUIDs, Connection conn) throws SQLException {
		if (StringTools.isEmptyStringArray(pJobUIDs)) {
			return new Film[0];
		}

		StringBuilder sb = new StringBuilder();
		sb.append("SELECT Film.* FROM Film ");
		sb.append("WHERE PJobUID IN(");
		sb.append(inPlaceholders(pJobUIDs));
		sb.append(")");

		// The UIDs are bound in order to the placeholders, so three UIDs give "IN(?,?,?)" filled
		// at indexes 1 to 3.
		return getFilms(sb.toString(), pJobUIDs, conn);
	}

	private Film[] getFilms(String sql, Connection conn) throws SQLException {
		return getFilms(sql, new String[0], conn);
	}

	/**
	 * Binds params to indexes 1..n before running, so the SQL must hold exactly params.length
	 * placeholders; the two-argument overload binds none.
	 */
	private Film[] getFilms(String sql, String[] params, Connection conn) throws SQLException {
		List<Film> ls = new ArrayList<>();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			logger.debug("SQL=" + sql);
			stmt = conn.prepareStatement(sql);
			// JDBC parameter indexes start at 1, hence i + 1.
			for (int i = 0; i < params.length; i++) {
				stmt.setString(i + 1, params[i]);
			}

			rs = stmt.executeQuery();

			while (rs.next()) {
				Film film = new Film();
				film.filmUID = NotNullFilter.assertNotNull(rs.getString("FilmUID"));
				film.pJobUID = NotNullFilter.assertNotNull(rs.getString("PJobUID"));
				film.filmSize = NotNullFilter.assertNotNull(rs.getString("FilmSize"));
				film.imageDisplayFormat = NotNullFilter.assertNotNull(rs.getString("ImageDisplayFormat"));
				film.imagePath = NotNullFilter.assertNotNull(rs.getString("ImagePath"));

				ls.add(film);
			}
			// Rows come back in whatever order the database returns them, since the SQL given here
			// carries no ORDER BY.
			return ls.toArray(new Film[ls.size()]);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
		}
	}

	/**
	 * Groups the relation rows by exam: each key is an ExamID read as an int and passed through
	 * NotNullFilter, and its list holds every PJobUID linked to that exam among the given UIDs.
	 */
	public Map<String, List<String>> getExamIDByPJobIDMap(String[] pJobUIDs, Connection conn) throws SQLException {
		Map<String, List<String>> examIDsWithPJobIDMap = new HashMap<>();

		if (StringTools.isEmptyStringArray(pJobUIDs)) {
			return examIDsWithPJobIDMap;
		}

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sql = String.format("SELECT ExamID, PJobUID FROM ExamPJobRelation WHERE PJobUID IN(%s)",
					inPlaceholders(pJobUIDs));

			logger.debug("SQL=" + sql);

			stmt = conn.prepareStatement(sql);
			// The UIDs take indexes 1..n, matching the placeholders that inPlaceholders put into
			// the IN clause.
			bindStrings(stmt, 1, pJobUIDs);

			rs = stmt.executeQuery();

			while (rs.next()) {
				// ExamID is read as an int, so a NULL column comes back as 0 before it reaches the
				// filter.
				String examID = NotNullFilter.assertNotNull(rs.getInt(1));
				String pJobID = NotNullFilter.assertNotNull(rs.getString(2));

				// A second job for the same exam appends to the existing list; for example rows
				// (5,A) and (5,B) give the key for 5 the list [A, B].
				if (examIDsWithPJobIDMap.containsKey(examID)) {
					List<String> pJobList = examIDsWithPJobIDMap.get(examID);
					pJobList.add(pJobID);
					examIDsWithPJobIDMap.put(examID, pJobList);
				} else {
					List<String> pJobList = new ArrayList<>();
					pJobList.add(pJobID);
					examIDsWithPJobIDMap.put(examID, pJobList);
				}

			}

			return examIDsWithPJobIDMap;
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);

		}
	}

	/**
	 * Inserts one job row; pJob.pSCUObj must be non-null because its printSCUID is read, and the
	 * return is true when the insert changed a row.
	 */
	public boolean addPrintJob(PrintJob pJob, Connection conn) throws SQLException {
		String sql = "INSERT INTO PrintJob(PJobUID,CreateTime,RelationStatus, PrintStatus,PrinterID,PrintSCUID,AccessionNumber,PatientID,PatientName, PatientBirthday,PatientAge,PatientGender,ScanDate,SessionLabel,Procedures,filmCount) "
				+ " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		logger.debug("SQL=" + sql);

		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, pJob.pJobUID);
			stmt.setString(2, pJob.createTime);
			stmt.setInt(3, pJob.relationStatus);
			stmt.setInt(4, pJob.printStatus);
			stmt.setInt(5, pJob.printerID);
			stmt.setInt(6, pJob.pSCUObj.printSCUID);
			stmt.setString(7, pJob.accessionNumber);
			stmt.setString(8, pJob.patientID);
			stmt.setString(9, pJob.patientName);
			stmt.setString(10, pJob.patientBirthday);
			stmt.setString(11, pJob.patientAge);
			stmt.setString(12, pJob.patientGender);
			stmt.setString(13, pJob.scanDate);
			stmt.setString(14, pJob.sessionLabel);
			stmt.setString(15, pJob.procedures);
			// filmCount is derived from the films array at insert time, so a job with three films
			// stores 3 and a job with no array stores 0.
			if (pJob.films != null) {
				stmt.setInt(16, pJob.films.length);
			} else {
				stmt.setInt(16, 0);
			}

			return stmt.executeUpdate() != 0;

		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
		}
	}

	/**
	 * Overwrites every stored column except PJobUID and filmCount for the row whose PJobUID
	 * matches; a missing row makes it return false.
	 */
	public boolean updatePrintJob(PrintJob pJob, Connection conn) throws SQLException {
		String sql = "UPDATE PrintJob SET "
				+ "CreateTime = ? ,RelationStatus = ?, PrintStatus = ?,PrinterID = ?,"
				+ "PrintSCUID = ?,AccessionNumber = ?,PatientID = ?,PatientName = ?, PatientBirthday = ?,"
				+ "PatientAge = ?,PatientGender = ?,ScanDate = ?,SessionLabel = ?,Procedures = ? "
				+ " WHERE PJobUID = ?";
		logger.debug("SQL=" + sql);

		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, pJob.createTime);
			stmt.setInt(2, pJob.relationStatus);
			stmt.setInt(3, pJob.printStatus);
			stmt.setInt(4, pJob.printerID);
			stmt.setInt(5, pJob.pSCUObj.printSCUID);
			stmt.setString(6, pJob.accessionNumber);
			stmt.setString(7, pJob.patientID);
			stmt.setString(8, pJob.patientName);
			stmt.setString(9, pJob.patientBirthday);
			stmt.setString(10, pJob.patientAge);
			stmt.setString(11, pJob.patientGender);
			stmt.setString(12, pJob.scanDate);
			stmt.setString(13, pJob.sessionLabel);
			stmt.setString(14, pJob.procedures);
			// The key sits last because the WHERE placeholder follows the fourteen SET
			// placeholders.
			stmt.setString(15, pJob.pJobUID);

			return stmt.executeUpdate() > 0;
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
		}
	}

	/**
	 * Returns null for an empty UID or no match; if several rows share the UID, the newest one by
	 * CreateTime is returned.
	 */
	public PrintJob getPrintJobByID(String pJobUID, Connection conn) throws SQLException {
		if (StringTools.isEmpty(pJobUID)) {
			return null;
		}

		List<PrintJob> pJobs = getPrintJobsByIDOrRelationStatus(new String[] { pJobUID }, -1, true, conn);

		if (pJobs.size() != 0) {
			return pJobs.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Same result as getPrintJobs, except that this method checks only for null or a zero-length
	 * array before querying.
	 */
	public PrintJob[] getPrintJobsByIDs(String[] pJobUIDs, Connection conn) throws SQLException {
		if ((pJobUIDs == null) || (pJobUIDs.length == 0)) {
			return new PrintJob[0];
		}
		List<PrintJob> pJobs = getPrintJobsByIDOrRelationStatus(pJobUIDs, -1, true, conn);

		if ((pJobs != null) && (pJobs.size() > 0)) {
			return pJobs.toArray(new PrintJob[pJobs.size()]);
		}

		return new PrintJob[0];
	}

	/**
	 * Lists every job with the given relation status, oldest first; passing -1 would drop the
	 * filter and return all jobs.
	 */
	public List<PrintJob> getPrintJobsByRelationStatus(int relationStatus, Connection conn) throws SQLException {
		return getPrintJobsByIDOrRelationStatus(null, relationStatus, false, conn);
	}

	/**
	 * Shared query builder: null or empty UIDs skip the IN filter, relationStatus -1 skips the
	 * status filter, and the flag picks the CreateTime sort direction.
	 */
	private List<PrintJob> getPrintJobsByIDOrRelationStatus(String[] pJobUIDs, int relationStatus,
			boolean isCreateTimeDESC, Connection conn) throws SQLException {
		List<PrintJob> pJobLs = new ArrayList<>();

		StringBuilder sb = new StringBuilder();
		sb.append(
				"SELECT PrintJob.PJobUID,PrintJob.CreateTime,PrintJob.RelationStatus,PrintJob.PrintStatus,PrintJob.PrinterID, ");
		sb.append(
				"PrintJob.PrintSCUID,PrintJob.AccessionNumber,PrintJob.PatientID,PrintJob.PatientName,PrintJob.PatientBirthday, ");
		sb.append(
				"PrintJob.PatientAge,PrintJob.PatientGender,PrintJob.ScanDate,PrintJob.SessionLabel,PrintJob.Procedures ,PrintJob.filmCount FROM PrintJob ");

		// The constant true condition lets each optional filter begin with AND whether or not an
		// earlier filter was added.
		sb.append("WHERE 1 = 1 ");
		if (!StringTools.isEmptyStringArray(pJobUIDs)) {
			sb.append(" AND PrintJob.PJobUID IN(");
			sb.append(inPlaceholders(pJobUIDs));
			sb.append(")");
		}

		// The status is an int, so it is written into the SQL text directly rather than bound.
		if (relationStatus != -1) {
			sb.append(" AND PrintJob.RelationStatus = ");
			sb.append(relationStatus);
		}

		if (isCreateTimeDESC) {
			sb.append(" ORDER BY PrintJob.CreateTime DESC ");
		} else {
			sb.append(" ORDER BY PrintJob.CreateTime ASC ");
		}

		logger.debug("SQL=" + sb.toString());

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = conn.prepareStatement(sb.toString());
			// Binding only when the IN clause was added keeps the bound count equal to the
			// placeholder count; with no UIDs the statement has no placeholders.
			if (!StringTools.isEmptyStringArray(pJobUIDs)) {
				bindStrings(stmt, 1, pJobUIDs);
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				PrintJob pJob = new PrintJob();
				pJob.pJobUID = NotNullFilter.assertNotNull(rs.getString("PJobUID"));
				pJob.createTime = NotNullFilter.assertNotNull(rs.getString("CreateTime"));
				pJob.relationStatus = rs.getInt("RelationStatus");
				pJob.printStatus = rs.getInt("PrintStatus");
				pJob.printerID = rs.getInt("PrinterID");
				pJob.pSCUObj = new PrintSCUObj();
				pJob.pSCUObj.printSCUID = rs.getInt("PrintSCUID");
				pJob.accessionNumber = NotNullFilter.assertNotNull(rs.getString("AccessionNumber"));
				// PatientID is left unfiltered, so unlike the other text fields it can stay null.
				pJob.patientID = rs.getString("PatientID");
				pJob.patientName = NotNullFilter.assertNotNull(rs.getString("PatientName"));
				pJob.patientBirthday = NotNullFilter.assertNotNull(rs.getString("PatientBirthday"));
				pJob.patientAge = NotNullFilter.assertNotNull(rs.getString("PatientAge"));
				pJob.patientGender = NotNullFilter.assertNotNull(rs.getString("PatientGender"));
				pJob.scanDate = NotNullFilter.assertNotNull(rs.getString("ScanDate"));
				pJob.sessionLabel = NotNullFilter.assertNotNull(rs.getString("SessionLabel"));
				pJob.procedures = NotNullFilter.assertNotNull(rs.getString("Procedures"));
				pJob.filmCount = rs.getInt("filmCount");

				pJobLs.add(pJob);
			}

		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);

		}

		return pJobLs;
	}

	/**
	 * Returns the first joined row for one exam as a map under fixed key strings; the map is empty
	 * when nothing matches, and values can be null.
	 */
	public Map<String, String> getPartOfExamInfo(String examID, Connection conn) throws SQLException {
		Map<String, String> examInfoMap = new HashMap<>();

		String sql = "SELECT ExamInfo.ExamAccessionID,OrderInfo.PatientExamAge,PatientInfo.PatientIntraID,PatientInfo.PatientGender,PatientInfo.PatientBirtday,PatientInfo.PatientNameChinese,PatientInfo.PatientID,ExamInfo.PreExamExamDate FROM ExamInfo INNER JOIN PatientInfo ON ExamInfo.PatientIntraID = PatientInfo.PatientIntraID INNER JOIN OrderInfo ON OrderInfo.PatientIntraID = PatientInfo.PatientIntraID "
				+ "WHERE ExamInfo.ExamID = ?";

		logger.debug("SQL=" + sql);

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = conn.prepareStatement(sql);
			// examID must parse as an int, otherwise Integer.valueOf throws NumberFormatException
			// before the query runs.
			stmt.setInt(1, Integer.valueOf(examID));

			rs = stmt.executeQuery();
			// Only the first row is read; if the joins yield several rows, for instance several
			// OrderInfo rows for the patient, the others are ignored.
			if (rs.next()) {
				examInfoMap.put("e:0008,0050", rs.getString("ExamAccessionID"));
				examInfoMap.put("o:WAIT,0348", rs.getString("PatientExamAge"));
				examInfoMap.put("p:WAIT,0128", rs.getString("PatientIntraID"));
				examInfoMap.put("p:0010,0040", rs.getString("PatientGender"));
				examInfoMap.put("p:0010,0030", rs.getString("PatientBirtday"));
				examInfoMap.put("p:0010,0010", rs.getString("PatientNameChinese"));
				examInfoMap.put("e:0008,0020", rs.getString("PreExamExamDate"));
				examInfoMap.put("p:0010,0020", rs.getString("PatientID"));
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);

		}

		return examInfoMap;
	}

	/**
	 * Sets the relation status and zeroes PrinterID and PrintStatus for every listed job; it
	 * returns false without querying when the list is empty.
	 */
	public boolean updatePJobRelationStatusAndInitialPrinterStatus(String[] pJobUIDs, int status, Connection conn)
			throws SQLException {
		if (StringTools.isEmptyStringArray(pJobUIDs)) {
			return false;
		}

		PreparedStatement stmt = null;

		try {
			String sql = String.format(
					"UPDATE PrintJob SET RelationStatus = ? ,PrinterID = 0, PrintStatus = 0 WHERE PJobUID IN(%s)",
					inPlaceholders(pJobUIDs));

			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, status);
			// The status takes index 1, so the UIDs start at index 2.
			bindStrings(stmt, 2, pJobUIDs);
			logger.debug("SQL=" + sql);
			return stmt.executeUpdate() != 0;
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);

		}
	}

	/**
	 * Zeroes the printer and print status only for listed jobs whose PrintStatus is currently 6;
	 * jobs in any other status are left untouched.
	 */
	public boolean initialPJobPrintStatus(String[] pJobUIDs, Connection conn) throws SQLException {
		if (StringTools.isEmptyStringArray(pJobUIDs)) {
			return false;
		}

		PreparedStatement stmt = null;
		try {
			// The status check sits in the WHERE clause, so the method returns false when none of
			// the listed jobs is in that status.
			String sql = String.format(
					"UPDATE PrintJob SET PrinterID=0, PrintStatus=0 WHERE PJobUID IN(%s) AND PrintJob.PrintStatus=6",
					inPlaceholders(pJobUIDs));
			stmt = conn.prepareStatement(sql);
			bindStrings(stmt, 1, pJobUIDs);
			logger.debug("SQL=" + sql);

			return stmt.executeUpdate() != 0;
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
		}
	}

	/**
	 * Changes only RelationStatus and leaves the printer and print status as they are; an empty
	 * list returns false.
	 */
	public boolean updatePJobRelationStatusExceptPrintStatus(String[] pJobUIDs, int status, Connection conn)
			throws SQLException {
		if (StringTools.isEmptyStringArray(pJobUIDs)) {
			return false;
		}

		PreparedStatement stmt = null;

		try {
			String sql = String.format("UPDATE PrintJob SET RelationStatus=? WHERE PJobUID IN(%s)",
					inPlaceholders(pJobUIDs));

			stmt = conn.prepareStatement(sql);

			stmt.setInt(1, status);
			bindStrings(stmt, 2, pJobUIDs);

			logger.debug("SQL=" + sql);

			return stmt.executeUpdate() != 0;

		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
		}
	}

	/**
	 * Sets one PrintStatus on all listed jobs; a single UID uses an equality test, and more UIDs
	 * use an IN list.
	 */
	public boolean updatePJobPrintStatus(String[] pJobUIDs, int status, Connection conn) throws SQLException {
		PreparedStatement stmt = null;

		try {
			String sql = null;
			// With one UID both forms hold exactly one key placeholder, so the binding below works
			// for either branch.
			if (pJobUIDs.length == 1) {
				sql = "UPDATE PrintJob SET PrintStatus = ? WHERE PJobUID = ?";
				logger.debug("SQL=" + sql);
			} else {
				sql = String.format("UPDATE PrintJob SET PrintStatus = ? WHERE PJobUID IN(%s)",
						inPlaceholders(pJobUIDs));
				logger.debug("SQL=" + sql);
			}
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, status);
			// UIDs follow the status at index 2; an empty array still binds one empty string to
			// the single placeholder.
			bindStrings(stmt, 2, pJobUIDs);
			return stmt.executeUpdate() != 0;
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
		}
	}

	/**
	 * Assigns one printer to all listed jobs and returns true when any row changed.
	 */
	public boolean updatePJobPrinter(String[] pJobUIDs, int printerID, Connection conn) throws SQLException {
		PreparedStatement stmt = null;

		try {
			String sql = String.format("UPDATE PrintJob SET PrinterID = ? WHERE PJobUID IN(%s)",
					inPlaceholders(pJobUIDs));
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, printerID);
			bindStrings(stmt, 2, pJobUIDs);

			logger.debug("SQL=" + sql);

			return stmt.executeUpdate() != 0;
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);

		}
	}

	/**
	 * Resets RelationStatus to 0 for jobs linked to this exam, but only those not also linked to a
	 * different exam.
	 */
	public boolean updateRelationPJobStatusByExamID(String examID, Connection conn) throws SQLException {
		PreparedStatement stmt = null;

		// The NOT IN subquery finds jobs of this exam that have a relation row with another
		// ExamID; for example a job shared by exams 5 and 9 keeps its status when called with 5.
		String sql = "UPDATE PrintJob SET RelationStatus = ? WHERE PJobUID IN (SELECT PJobUID FROM ExamPJobRelation WHERE ExamID = ?)  AND PJobUID NOT IN (SELECT PJobUID FROM ExamPJobRelation WHERE PJOBUID IN  (SELECT PJobUID FROM ExamPJobRelation WHERE ExamID = ?) AND ExamID <> ?)";
		logger.debug("SQL=" + sql);
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, 0);
			stmt.setInt(2, Integer.valueOf(examID));
			stmt.setInt(3, Integer.valueOf(examID));
			stmt.setInt(4, Integer.valueOf(examID));

			return stmt.executeUpdate() != 0;

		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
		}
	}

	/**
	 * Finds jobs with RelationStatus 0 created within the last eight calendar days, counting
	 * today.
	 */
	public String[] getUnrelatePrintJobUIDs(Connection conn) throws SQLException {
		List<String> pJobIDs = new ArrayList<>();

		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cal = Calendar.getInstance();
		Date now = cal.getTime();
		// Moving the calendar back seven days after reading now gives the lower end of the window.
		cal.add(Calendar.DATE, -7);
		Date sevenDayAgo = cal.getTime();

		String sql = "SELECT PJobUID FROM PrintJob WHERE RelationStatus = ? AND CreateTime BETWEEN ? AND ?";
		logger.debug("SQL=" + sql);

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(sql);

			stmt.setInt(1, 0);
			// The bounds are compared against CreateTime as "yyyy-MM-dd HH:mm:ss" text, from
			// midnight seven days back to the last second of today.
			stmt.setString(2, df.format(sevenDayAgo) + " 00:00:00");
			stmt.setString(3, df.format(now) + " 23:59:59");

			rs = stmt.executeQuery();
			while (rs.next()) {
				pJobIDs.add(rs.getString(1));
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
		}

		return pJobIDs.toArray(new String[pJobIDs.size()]);
	}

	/**
	 * Inserts all films as one JDBC batch and returns one update count per film, in array order.
	 */
	public int[] addFilm(Film[] films, Connection conn) throws SQLException {
		PreparedStatement stmt = null;

		try {
			String sql = "INSERT INTO Film(FilmUID,PJobUID,ImageDisplayFormat,ImagePath,FilmSize) VALUES(?,?,?,?,?)";
			logger.debug("SQL=" + sql);
			stmt = conn.prepareStatement(sql);

			// A null array adds nothing to the batch, so no rows are inserted.
			if (null != films) {
				for (Film film : films) {
					// String.valueOf stores a null field as the text "null".
					stmt.setString(1, String.valueOf(film.filmUID));
					stmt.setString(2, String.valueOf(film.pJobUID));
					stmt.setString(3, String.valueOf(film.imageDisplayFormat));
					stmt.setString(4, String.valueOf(film.imagePath));
					stmt.setString(5, String.valueOf(film.filmSize));
					stmt.addBatch();
				}
			}

			// The batch runs only after every film has been added, so each inserted row uses the
			// values bound for its own film.
			return stmt.executeBatch();
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);

		}
	}

	/**
	 * Gives every film of the listed jobs the same ImagePath.
	 */
	public boolean updateFilmImagePath(String[] pJobUIDs, String imagePath, Connection conn) throws SQLException {
		PreparedStatement stmt = null;

		try {
			String sql = String.format("UPDATE Film SET ImagePath = ? WHERE PJobUID IN(%s)",
					inPlaceholders(pJobUIDs));
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, imagePath);
			bindStrings(stmt, 2, pJobUIDs);
			logger.debug("SQL=" + sql);
			return stmt.executeUpdate() != 0;
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);

		}
	}

	/**
	 * Maps each exam ID to "printer/s0,s1,s2,s7", where each s is the film total of the exam's
	 * jobs in PrintStatus 0, 1, 2 or 7; for example printer name P with sums 2,0,1,0 gives
	 * "P/2,0,1,0".
	 */
	public Map<String, String> getPrinterAndPrintStatusByExamIDs(String[] examIDs, Connection conn)
			throws SQLException {
		Map<String, String> map = new HashMap<>();
		if (StringTools.isEmptyStringArray(examIDs)) {
			return map;
		}

		StringBuilder sb = new StringBuilder();
		// CONCAT joins the four per-status sums with literal commas in the fixed order 0, 1, 2, 7.
		sb.append("SELECT DISTINCT epr.ExamID,Printer.Name,CONCAT(").append(buildPrintStatusSQL(0)).append(",")
				.append("','").append(",")
				.append(buildPrintStatusSQL(1)).append(",")
				.append("','").append(",")
				.append(buildPrintStatusSQL(2)).append(",")
				.append("','").append(",").append(buildPrintStatusSQL(7))
				.append(" ) FROM PrintJob").append(" LEFT JOIN ExamPJobRelation as epr ON PrintJob.PJobUID = epr.PJobUID")

				.append(" LEFT JOIN Printer ON PrintJob.PrinterID = Printer.PrinterID")
				.append(" WHERE  epr.ExamID IN (")
				.append(inPlaceholders(examIDs)).append(" )");
		logger.debug("SQL=" + sb.toString());
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(sb.toString());
			for (int i = 0; i < examIDs.length; i++) {
				// Exam IDs are trimmed and bound as ints, so a non-numeric ID throws
				// NumberFormatException before the query runs.
				stmt.setInt(i + 1, Integer.valueOf(examIDs[i].trim()));
			}
			rs = stmt.executeQuery();

			while (rs.next()) {
				// When an exam has jobs on several printers, DISTINCT yields one row per printer
				// and each later row replaces the earlier map value for that exam.
				map.put(rs.getString(1), NotNullFilter.assertNotNull(rs.getString(2)) + "/" + rs.getString(3));
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
		}

		return map;
	}

	/**
	 * Always returns at least one placeholder: 3 values give "?,?,?", and null or empty input
	 * gives "?".
	 */
	private static String inPlaceholders(String[] values) {
		int count = (values == null) ? 0 : values.length;
		// Starting with one "?" keeps the IN list valid SQL even for no values; bindStrings fills
		// that slot.
		StringBuilder sb = new StringBuilder("?");
		for (int i = 1; i < count; i++) {
			sb.append(",?");
		}
		return sb.toString();
	}

	/**
	 * Binds values from index onward and returns the next free index; for example index 2 with
	 * three values fills 2 to 4 and returns 5.
	 */
	private static int bindStrings(PreparedStatement stmt, int index, String[] values) throws SQLException {
		if ((values == null) || (values.length == 0)) {
			// Fills the single placeholder that inPlaceholders emits for empty input, so the
			// statement can run and matches no real UID.
			stmt.setString(index, "");
			return index + 1;
		}
		for (String value : values) {
			stmt.setString(index++, value);
		}
		return index;
	}

	/**
	 * Builds a correlated subquery that sums filmCount over the current row's exam (epr.ExamID)
	 * for one PrintStatus; COALESCE turns an empty sum into 0.
	 */
	private String buildPrintStatusSQL(int printStatus) {
		return "(SELECT COALESCE(SUM(PrintJob.filmCount),0) FROM PrintJob, ExamPJobRelation WHERE PrintJob.PJobUID = ExamPJobRelation.PJobUID AND ExamPJobRelation.ExamID = epr.ExamID And PrintStatus = "
				+ printStatus
				+ ") ";
	}
}
