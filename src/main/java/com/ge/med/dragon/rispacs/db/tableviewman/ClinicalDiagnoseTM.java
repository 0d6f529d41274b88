/*
 * Provides one shared data-access object for ClinicalDiagnose records belonging to a patient.
 * Reading joins each record to its category, so every returned ClinicalDiagnoseInfo carries a
 * nested ClinicalDiagnoseCategoryInfo with ID and name, and its dates as yyyy-MM-dd strings.
 * Writes take IDs as strings and parse them with Integer.parseInt, so a non-numeric patient,
 * category or record ID raises NumberFormatException before the statement executes. Insert returns
 * the generated key, read through Last_insert_ID() on the same connection.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.dsa.clinicaldiagnose.ClinicalDiagnoseCategoryInfo;
import com.ge.med.dragon.rispacs.dsa.clinicaldiagnose.ClinicalDiagnoseInfo;
import com.ge.med.dragon.rispacs.utils.NotNullFilter;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * clinical diagnose table view manager.
 *
 */
public final class ClinicalDiagnoseTM  extends TVMbase {
	private final static Logger LOGGER = Logger.getLogger(ClinicalDiagnoseTM.class);
	private static ClinicalDiagnoseTM inst=null;

	private ClinicalDiagnoseTM() {
	}

	public static synchronized ClinicalDiagnoseTM instance() {
		if (inst == null) {
			inst = new ClinicalDiagnoseTM();
			inst.setTableName("ClinicalDiagnose");
		}
		return inst;
	}

	public ClinicalDiagnoseInfo[] selClinicalDiagnoseInfoByPatientIntraID(String patientIntraID) throws SQLException{
		// Because of the inner join, a diagnosis whose CategoryID matches no category row is left
		// out of the result.
		String sqlStr="select ClinicalDiagnose.*, ClinicalDiagnoseCategory.CategoryName from ClinicalDiagnose inner join ClinicalDiagnoseCategory on ClinicalDiagnose.CategoryID=ClinicalDiagnoseCategory.CategoryID where PatientIntraID=?";
		LOGGER.debug("sqlStr:" + sqlStr);
		LOGGER.debug("patientIntraID:" + patientIntraID);

		PreparedStatement pStat=null;
		ResultSet rs=null;

		List<ClinicalDiagnoseInfo> clinicalDiagnoseList=new ArrayList<ClinicalDiagnoseInfo>();
		Connection conn=null;
		try
		{
			conn=ConnectionPool.getConnection();
			pStat=conn.prepareStatement(sqlStr);
			pStat.setString(1, patientIntraID);
			rs=pStat.executeQuery();
			while(rs.next()){
				ClinicalDiagnoseInfo clinicalDiagnose= new ClinicalDiagnoseInfo();
				// Copied from the argument rather than read from the row; the WHERE clause
				// guarantees they match.
				clinicalDiagnose.patientIntraID=patientIntraID;
				clinicalDiagnose.clinicalDiagnoseID=NotNullFilter.assertNotNull(rs.getString("ClinicalDiagnoseID"));

				clinicalDiagnose.category = new ClinicalDiagnoseCategoryInfo();
				clinicalDiagnose.category.categoryID = NotNullFilter.assertNotNull(rs.getString("CategoryID"));
				clinicalDiagnose.category.categoryName = NotNullFilter.assertNotNull(rs.getString("CategoryName"));

				// Keeps only the day. Example: a timestamp at 14:30 on some day becomes just that
				// day's date, with the time dropped.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String recordDate ="";
				// A NULL column or any formatting failure is logged and leaves the date as an
				// empty string, so one bad value does not abort the whole read.
				try {
					Timestamp time = rs.getTimestamp("RecordDate");
					recordDate = sdf.format(time);
				} catch (Exception e) {
					LOGGER.error(e.getMessage(), e);
				}
				String diagnoseDate ="";
				try {
					Timestamp time = rs.getTimestamp("DiagnoseDate");
					diagnoseDate = sdf.format(time);
				} catch (Exception e) {
					LOGGER.error(e.getMessage(), e);
				}
				clinicalDiagnose.diagnoseDate=diagnoseDate;  
				clinicalDiagnose.recordDate=recordDate;   
				
				clinicalDiagnose.symptom=NotNullFilter.assertNotNull(rs.getString("Symptom"));
				clinicalDiagnose.result=NotNullFilter.assertNotNull(rs.getString("Result"));

				clinicalDiagnoseList.add(clinicalDiagnose);
			}
		}
		finally
		{
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}
		return clinicalDiagnoseList.toArray(new ClinicalDiagnoseInfo[clinicalDiagnoseList.size()]);
	}

	public int insertClinicalDiagnoseInfo(ClinicalDiagnoseInfo clinicalDiagnose) throws SQLException{
		String sqlStr="insert into ClinicalDiagnose(PatientIntraID,CategoryID,DiagnoseDate,RecordDate,Symptom,Result)values(?,?,?,?,?,?)";
		LOGGER.debug(sqlStr);

		PreparedStatement pStat=null;

		Connection conn=null;
		ResultSet re=null;
		try
		{
			conn=ConnectionPool.getConnection();
			pStat=conn.prepareStatement(sqlStr);
			// The patient ID is bound as an int here, though the select binds it as a string.
			pStat.setInt(1,Integer.parseInt(clinicalDiagnose.patientIntraID));
			pStat.setInt(2,Integer.parseInt(clinicalDiagnose.category.categoryID));
			// Both dates are bound as text exactly as given, leaving conversion to the database.
			pStat.setString(3,clinicalDiagnose.diagnoseDate);
			pStat.setString(4,clinicalDiagnose.recordDate);
			pStat.setString(5,clinicalDiagnose.symptom);
			pStat.setString(6,clinicalDiagnose.result);
			pStat.executeUpdate();

			// Must run on the same connection as the insert, before the finally block closes it,
			// because Last_insert_ID() is per session.
			re = pStat.executeQuery("select Last_insert_ID()");
			if (re.next()) {
				return re.getInt(1);
			}
			// No row here is treated as a failure, unlike CategoryInfoTM, which falls back to 0.
			throw new SQLException("Get last insert ClinicalDiagnose ID error");
		}
		finally
		{
			DatabaseUtil.safeCloseResultSet(re);
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	public void deleteClinicalDiagnoseInfo(String clinicalDiagnoseID) throws SQLException{
		String sqlStr="delete from ClinicalDiagnose where clinicalDiagnoseID=?";
		LOGGER.debug(sqlStr);

		PreparedStatement pStat=null;
		Connection conn=null;
		try
		{
			conn=ConnectionPool.getConnection();
			pStat=conn.prepareStatement(sqlStr);
			pStat.setInt(1,Integer.parseInt(clinicalDiagnoseID));
			// The affected-row count is ignored, so an unknown ID deletes nothing and raises no
			// error.
			pStat.executeUpdate();
		}
		finally
		{
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}


	public void updateClinicalDiagnoseInfo(ClinicalDiagnoseInfo clinicalDiagnose) throws SQLException{
		String sqlStr="update ClinicalDiagnose set PatientIntraID=?,CategoryID=?,DiagnoseDate=?,RecordDate=?,Symptom=?,Result=? where clinicalDiagnoseID=?";
		LOGGER.debug(sqlStr);

		PreparedStatement pStat=null;
		Connection conn=null;

		try
		{
			conn=ConnectionPool.getConnection();
			pStat=conn.prepareStatement(sqlStr);

			pStat.setInt(1,Integer.parseInt(clinicalDiagnose.patientIntraID));
			pStat.setInt(2,Integer.parseInt(clinicalDiagnose.category.categoryID));
			pStat.setString(3,clinicalDiagnose.diagnoseDate);
			pStat.setString(4,clinicalDiagnose.recordDate);
			pStat.setString(5,clinicalDiagnose.symptom);
			pStat.setString(6,clinicalDiagnose.result);
			// All six data columns are overwritten from the object, so every field must be filled;
			// a blank one replaces the stored value rather than keeping it.
			pStat.setInt(7,Integer.parseInt(clinicalDiagnose.clinicalDiagnoseID));
			pStat.executeUpdate();
		}
		finally
		{
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
}
