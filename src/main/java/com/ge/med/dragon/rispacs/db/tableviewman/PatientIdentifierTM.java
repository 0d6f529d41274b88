/*
 * Reads and writes the patient_identifier table through one shared instance that is created on
 * first request. Every method takes a JDBC Connection from the caller and leaves it open, so
 * committing and closing it stays with the caller. Each method closes only the statement and
 * result set it opened. The insert stores the five columns and copies the key the database
 * generated back into the object it was given. The lookup returns hospital ids for an internal
 * patient id, and the update rewrites the three id strings of the row matching both the internal
 * patient id and the hospital id.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.PatientIdentifierInfo;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class PatientIdentifierTM extends TVMbase {

	private static final Logger LOGGER = Logger.getLogger(PatientIdentifierTM.class);

	private static PatientIdentifierTM instance;
	
	/**
	 * Synchronized so that concurrent first calls still create a single instance, with its table
	 * name set before any caller receives it.
	 */
	public static synchronized PatientIdentifierTM getInstance(){
		if (null == instance){
			instance = new PatientIdentifierTM();
			instance.setTableName("patient_identifier");
		}
		return instance;
	}

	public int insertPatientIdentifier(Connection conn, PatientIdentifierInfo patientIdentifierInfo) throws SQLException{
		String insertSQL = "insert into patient_identifier(" +
				"patient_his_id, " +
				"inpatient_id, " +
				"outpatient_id, " +
				"patient_intra_id," +
				"hospital_id)" +
				" values (?,?,?,?,?)";
		LOGGER.debug(insertSQL);

		PreparedStatement ps = null;
		ResultSet rs = null;

		int patientIdentifierID;
		try{
			// 1. Insert into patient identifier table
			ps = conn.prepareStatement(insertSQL, Statement.RETURN_GENERATED_KEYS);
			ps.setString(1, patientIdentifierInfo.patientHISID);
			ps.setString(2, patientIdentifierInfo.inPatientID);
			ps.setString(3, patientIdentifierInfo.outPatientID);
			ps.setInt   (4, patientIdentifierInfo.patientIntraID);
			ps.setInt(5,patientIdentifierInfo.hospitalID);
			ps.executeUpdate();

			// 2. Get the id assigned by db.
			rs = ps.getGeneratedKeys();
			rs.next();
			// Reads the first generated key column and also stores it in the passed object, so the
			// caller's object carries the new id.
			patientIdentifierID = rs.getInt(1);
			patientIdentifierInfo.patientIdentifierID = patientIdentifierID;
		}finally{
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}

		return patientIdentifierID;
	}
	/**
	 * An SQLException is logged and swallowed, so an empty list means either no matching rows or a
	 * failed query. A null patientIntraID throws NullPointerException when it is unboxed by
	 * setInt.
	 */
	public List<String> getHospitalIdsByPatientIntraID(Integer patientIntraID,Connection conn) {
		String sql = "select hospital_id from patient_identifier where patient_intra_id=?";
		LOGGER.debug(sql);
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<String> hosptalIds = new ArrayList<String>();
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, patientIntraID);
			rs = ps.executeQuery();
			while(rs.next()){
				hosptalIds.add(rs.getString("hospital_id"));
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		}finally{
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}
		return hosptalIds;
	}

	public void updatePatientIdentifierByPatientIntraId(Connection con,PatientIdentifierInfo patientIdentifierInfo) throws SQLException {

		String sql = "update patient_identifier set patient_his_id=?, "
				     + "inpatient_id=?, outpatient_id =? where "
				     + "patient_intra_id = ? and hospital_id=? ";

		LOGGER.debug(sql);
		PreparedStatement ps = null;
		try{
			ps = con.prepareStatement(sql);

			// Null id strings are written as empty strings. Matching zero rows is not reported to
			// the caller.
			ps.setString(1, patientIdentifierInfo.patientHISID!=null?patientIdentifierInfo.patientHISID:"");
			ps.setString(2, patientIdentifierInfo.inPatientID!=null?patientIdentifierInfo.inPatientID:"");
			ps.setString(3, patientIdentifierInfo.outPatientID!=null?patientIdentifierInfo.outPatientID:"");
			ps.setInt   (4, patientIdentifierInfo.patientIntraID);
			ps.setInt   (5, patientIdentifierInfo.hospitalID);
			ps.executeUpdate();
		}finally{
			DatabaseUtil.safeCloseStatement(ps);
		}
	}

}
