/*
 * Loads a Report with its ICD-10 and ACR codes, its archived events, and the lock and status held
 * in ExamInfo. Saving writes the ICD-10 code, archives new events and pushes the status to the
 * report's exams.
 */
package com.ge.med.dragon.rispacs.db.mapper;

import com.ge.med.dragon.rispacs.domain.reporting.Report;
import com.ge.med.dragon.rispacs.domain.reporting.ReportEvent;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public final class ReportMapper extends AbstractMapper {
	private static final String UPDATE_STATEMENT = "update Report set ICD10Result=? where ReportID=?";
	private static final String FIND_STATEMENT = "select * from Report where ReportID=?";
	/**
	 * An inner join, so an exam without a report yields no row and an empty Report.
	 */
	private static final String FIND_EXAMID_STATEMENT = "select * from Report, ExamInfo where Report.ReportID=ExamInfo.ReportID and ExamInfo.ExamID=?";
	private static ReportMapper instance;

	private ReportMapper() {
	}

	public static ReportMapper instance() {
		if (instance == null) {
			instance = new ReportMapper();
		}
		return instance;
	}

	@Override
	protected Object getEmptyObject() {
		return new Report();
	}

	public Report find(int reportID) throws SQLException {
		return (Report) abstractFind(FIND_STATEMENT, reportID);
	}

	public Report findByExamID(int examID) throws SQLException {
		return (Report) abstractFind(FIND_EXAMID_STATEMENT, examID);
	}

	@Override
	protected Object doLoad(ResultSet result) throws SQLException {
		Report report = new Report();
		report.setReportID(result.getInt("Report.ReportID"));
		report.setIcdCode(result.getString("Report.ICD10Result"));
		report.setAcrCode(result.getString("Report.ACRResult"));
		// Each event also queries its participant and user, so a single find issues several
		// queries.
		List events = ReportEventMapper.instance().findByReportID(report.getReportID());
		report.setEvents(events);
		// Lock and status come from ExamInfo, not from the Report table.
		ExamMapper.instance().loadReport(report);
		return report;
	}

	/**
	 * abstractUpdate calls doUpdate before executing, so new events and exam status are written on
	 * their own connections before the ICD-10 update runs.
	 */
	public void update(Report report) throws SQLException {
		abstractUpdate(UPDATE_STATEMENT, report);
	}

	@Override
	protected void doUpdate(PreparedStatement pstmt, Object obj) throws SQLException {
		Report report = (Report) obj;
		pstmt.setString(1, report.getIcdCode());
		pstmt.setInt(2, report.getReportID());

		// This is the boundary passed to getEventAfter. It is null when the report has no stored
		// events.
		ReportEvent reportEvent = ReportEventMapper.instance().findLatestByReportID(report.getReportID());
		List toBeArchivedevent = report.getEventAfter(reportEvent);

		// Inserted one at a time in list order, each on its own connection.
		for (int i = 0; i < toBeArchivedevent.size(); i++) {
			ReportEventMapper.instance().insert((ReportEvent) toBeArchivedevent.get(i), report.getReportID());
		}

		// Pushes the report's status to every exam row linked by ReportID.
		ExamMapper.instance().updateByReport(report);
	}
}
