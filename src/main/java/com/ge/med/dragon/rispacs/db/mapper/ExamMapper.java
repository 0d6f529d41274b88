/*
 * Reads and writes ExamInfo rows. Exams are found by exam, order or report ID through the base
 * finders. A report's lock flag and status are copied from, and written back to, the exam rows
 * linked to it by ReportID. The single instance is created on the first call to instance().
 */
package com.ge.med.dragon.rispacs.db.mapper;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.domain.Exam;
import com.ge.med.dragon.rispacs.domain.reporting.Report;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

public final class ExamMapper extends AbstractMapper {

	private static final Logger LOGGER = Logger.getLogger(ExamMapper.class);
	/**
	 * Sets the status on every exam row that shares the report ID, not on just one.
	 */
	private static final String UPDATE_REPORT_STATEMENT = "update ExamInfo set ExamSatus=? where ReportID=?";
	private static final String LOAD_REPORT_STATEMENT = "select * from ExamInfo where ReportID=?";
	private static final String FIND_STATEMENT = "select * from ExamInfo where ExamID=?";
	private static final String FIND_ORDERID_STATEMENT = "select * from ExamInfo where OrderID=?";
	private static ExamMapper instance;

	private ExamMapper() {
	}

	@Override
	protected Object getEmptyObject() {
		// find returns this blank Exam when no ExamID matches.
		return new Exam();
	}

	public static ExamMapper instance() {
		if (instance == null) {
			instance = new ExamMapper();
		}
		return instance;
	}

	@Override
	protected Object doLoad(ResultSet rs) throws SQLException {
		Exam exam = new Exam();
		// Only ExamID and status are mapped; the other columns of the row are ignored.
		exam.setExamID(rs.getInt("ExamID"));
		exam.setStatus(rs.getInt("ExamSatus"));
		return exam;
	}

	/**
	 * Returns an empty list when no exam refers to the report.
	 */
	public List findByReportID(int reportID) throws SQLException {
		return abstractFindAll(LOAD_REPORT_STATEMENT, reportID);
	}

	public Exam find(int examID) throws SQLException {
		return (Exam) abstractFind(FIND_STATEMENT, examID);
	}

	public List findByOrderID(int orderID) throws SQLException {
		return abstractFindAll(FIND_ORDERID_STATEMENT, orderID);
	}

	/**
	 * Left empty: exam writes go through updateByReport, which binds its own parameters.
	 */
	@Override
	protected void doUpdate(PreparedStatement pstmt, Object obj) throws SQLException {
	}

	/**
	 * Copies the report's status into ExamSatus of each matching ExamInfo row. A report with no
	 * exams updates zero rows and raises no error.
	 */
	public void updateByReport(Report report) throws SQLException {
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = ConnectionPool.getConnection();
			LOGGER.debug("Trying to " + UPDATE_REPORT_STATEMENT);
			pstmt = conn.prepareStatement(UPDATE_REPORT_STATEMENT);
			pstmt.setInt(1, report.getStatus());
			pstmt.setInt(2, report.getReportID());
			pstmt.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseStatement(pstmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Fills lock and status on the given report from the first matching exam row. If no row
	 * matches, the report keeps its current values. ReportMapper.doLoad calls this while it builds
	 * a report.
	 */
	public void loadReport(Report report) throws SQLException {
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet result = null;
		try {
			conn = ConnectionPool.getConnection();
			LOGGER.debug("Trying to " + LOAD_REPORT_STATEMENT);
			pstmt = conn.prepareStatement(LOAD_REPORT_STATEMENT);
			pstmt.setInt(1, report.getReportID());
			result = pstmt.executeQuery();
			if (result.next()) {
				report.setLock(result.getInt("Locked"));
				report.setStatus(result.getInt("ExamSatus"));
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(result);
			DatabaseUtil.safeCloseStatement(pstmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
}
