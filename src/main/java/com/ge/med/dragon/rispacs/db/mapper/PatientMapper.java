/*
 * Maps PatientInfo rows to Patient objects. A patient can be found by internal ID, by order, or by
 * exam through joins across OrderInfo and ExamInfo. Each finder falls back to an empty Patient
 * when nothing matches.
 */
package com.ge.med.dragon.rispacs.db.mapper;

import com.ge.med.dragon.rispacs.domain.Patient;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public final class PatientMapper extends AbstractMapper {
	private static final Logger logger = Logger.getLogger(PatientMapper.class);

	private static final String FIND_STATEMENT = "select * from PatientInfo where PatientIntraID=?";
	/**
	 * The chain runs exam to order to patient. These are inner joins, so an exam without a
	 * matching order yields no row and find returns an empty Patient.
	 */
	private static final String FIND_EXAMID_STATEMENT = "select * from PatientInfo, OrderInfo, ExamInfo where PatientInfo.PatientIntraID=OrderInfo.PatientIntraID and ExamInfo.OrderID=OrderInfo.OrderID and ExamInfo.ExamID=?";
	private static final String FIND_ORDERID_STATEMENT = "select * from PatientInfo, OrderInfo where PatientInfo.PatientIntraID=OrderInfo.PatientIntraID and OrderInfo.OrderID=?";

	private static PatientMapper instance;

	private PatientMapper() {
	}

	@Override
	protected Object getEmptyObject() {
		return new Patient();
	}

	public static PatientMapper instance() {
		if (instance == null) {
			instance = new PatientMapper();
		}
		return instance;
	}

	@Override
	protected Object doLoad(ResultSet result) throws SQLException {
		Patient patient = new Patient();
		// Qualified names are needed because the joined queries return PatientIntraID from both
		// PatientInfo and OrderInfo.
		patient.setIntraID(result.getInt("PatientInfo.PatientIntraID"));
		patient.setName(result.getString("PatientInfo.PatientNameChinese"));
		patient.setAllergy(result.getString("PatientInfo.PatientMedialAlert"));
		patient.setSex(result.getString("PatientInfo.PatientGender"));
		// If parsing fails, the error is logged and the birthday stays at the current date, so
		// loading continues.
		Date birthday = new Date();
		try {
			// Expects yyyy-MM-dd, e.g. 1980-03-15. SimpleDateFormat is lenient by default, so
			// 1980-13-01 rolls over to 1981-01-01 instead of failing.
			birthday = new SimpleDateFormat("yyyy-MM-dd").parse(result.getString("PatientInfo.PatientBirtday"));
		} catch (ParseException e) {
			logger.error(e.getMessage(), e);
		}
		patient.setBirhday(birthday);
		patient.setHospitalID(result.getString("PatientInfo.PatientHospitalID"));
		return patient;
	}

	public Patient find(int intraID) throws SQLException {
		return (Patient) abstractFind(FIND_STATEMENT, intraID);
	}

	public Patient findByOrderID(int orderID) throws SQLException {
		return (Patient) abstractFind(FIND_ORDERID_STATEMENT, orderID);
	}

	/**
	 * Left empty: this mapper has no update path for patients.
	 */
	@Override
	protected void doUpdate(PreparedStatement pstmt, Object obj) throws SQLException {
	}

	public Patient findByExamID(int examID) throws SQLException {
		return (Patient) abstractFind(FIND_EXAMID_STATEMENT, examID);
	}
}
