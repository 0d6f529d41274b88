/*
 * Exposes order-related operations as a SOAP endpoint. Most database methods take their own pooled
 * connection, run a query or hand it to OrderInfoTM, and close everything in finally, so no
 * connection or transaction outlives a call. Patient checks go to OrderFacade and to a PACS
 * integration object from RXServerFactory, and PacsException is rethrown as ServException. The
 * matched and unmatched exam methods take candidate exam IDs from one of the SQL helpers below and
 * compare them with ImplExamProcess.getLinkedExams for a study UID. The class keeps no instance
 * state; only the static logger and error message are shared.
 */
package com.ge.med.rispacs;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.db.facade.OrderFacade;
import com.ge.med.dragon.rispacs.db.tableviewman.OrderInfoTM;
import com.ge.med.dragon.rispacs.utils.L10NBean;
import com.ge.med.message.Messages;
import com.ge.med.rispacs.pacsadapter.RXServerFactory;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;
import com.ge.med.rispacs.registerserver.NuclearClinicalInfoOB;
import com.ge.med.rispacs.registerserver.OrderProcessOperations;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@WebService(name = "OrderProcessService", endpointInterface = "com.ge.med.rispacs.registerserver.OrderProcessOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpOrderProcess implements OrderProcessOperations
{
	private static final Logger LOGGER = Logger.getLogger(ImpOrderProcess.class);
	/**
	 * Resolved once at class load; callers get this generic text while the SQL error itself goes
	 * only to the log.
	 */
	private static final String SERVER_ERROR = Messages.getString("ServerError");

	public String[] queryOrders(String patientIntraId)
	{
		// Taken before the try, so the finally block only runs once a connection was actually
		// obtained; SQL errors are not caught here and propagate from OrderInfoTM.
		Connection connection = ConnectionPool.getConnection();
		try
		{
			return OrderInfoTM.instance().queryOrders(patientIntraId, connection);
		}
		finally
		{
			DatabaseUtil.safeCloseConnection(connection);
		}
	}

	public boolean risPatientExist(String patientIntraId) throws ServException
	{
		// No connection is handled here; OrderFacade does the whole check.
		return OrderFacade.risPatientExist(patientIntraId);
	}

	@Override
	public boolean pacsPatientExist(String patientIntraId) throws ServException
	{
		try
		{
			// The PACS is queried by patient ID when one is mapped; when the lookup gives null or
			// "" the intra ID is sent instead, e.g. intra ID "P100" with no mapped ID is checked
			// as "P100".
			String patientId = OrderFacade.getPatientIdbyIntraId(patientIntraId);
			if (patientId == null || "".equals(patientId))
			{
				patientId = patientIntraId;
			}
			return RXServerFactory.instance().createOrderManIntegration().patientExist(patientId);
		}
		catch (PacsException e)
		{
			LOGGER.error(e.getMessage(), e);
			// Only the message reaches the caller; the full stack trace stays in the log.
			throw new ServException(e.getMessage());
		}
	}

	@Override
	public boolean createPacsPatient(String patientIntraId, String patientName) throws ServException
	{
		try
		{
			// Unlike pacsPatientExist, the intra ID goes to the PACS unchanged, with no lookup of
			// a separate patient ID.
			return RXServerFactory.instance().createOrderManIntegration().createPatient(patientIntraId, patientName);
		}
		catch (PacsException e)
		{
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	public int getCountOfExam(String orderId) throws ServException
	{
		// Starts as null so the finally block can still run when getConnection throws before
		// assignment.
		Connection conn = null;
		try
		{
			conn = ConnectionPool.getConnection();
			return OrderInfoTM.instance().getCountOfExam(orderId, conn);
		}
		catch (SQLException e)
		{
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		}
		finally
		{
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Each call uses its own connection, so a getCountOfExam followed by addCountOfExam runs in
	 * two separate units with nothing shared between them.
	 */
	@Override
	public void addCountOfExam(String orderId, int amount) throws ServException
	{
		Connection conn = null;
		try
		{
			conn = ConnectionPool.getConnection();
			OrderInfoTM.instance().addCountOfExam(orderId, amount, conn);
		}
		catch (SQLException e)
		{
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		}
		finally
		{
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	public int getCountOfExamed(String orderId) throws ServException
	{
		Connection conn = null;
		try
		{
			conn = ConnectionPool.getConnection();
			return OrderInfoTM.instance().getCountOfExamed(orderId, conn);
		}
		catch (SQLException e)
		{
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		}
		finally
		{
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Same pattern as addCountOfExam but for the examined counter; SQL failures become
	 * SERVER_ERROR.
	 */
	@Override
	public void addCountOfExamed(String orderId, int amount) throws ServException
	{
		Connection conn = null;
		try
		{
			conn = ConnectionPool.getConnection();
			OrderInfoTM.instance().addCountOfExamed(orderId, amount, conn);
		}
		catch (SQLException e)
		{
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		}
		finally
		{
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	public String[] getAllExamsSameOrder(String examID)
	{
		String[] examIDs = null;
		try
		{
			// Despite the method name, the result is narrowed to the same order and the same
			// modality with status 1 to 3. String.valueOf maps a null ID to the text "null"; any
			// exception yields an empty array.
			examIDs = getOtherExamsSameOrderMod(String.valueOf(examID));
		}
		catch (Exception e)
		{
			LOGGER.error(e.getMessage(), e);
			examIDs = new String[0];
		}
		return examIDs;
	}

	public String[] getAllExamsUnderSameOrder(String examID)
	{
		// Returns every exam of the order that holds the given exam, the given exam included,
		// except those with status '0' or '4'.
		String sql = "select ExamID from ExamInfo where " + "OrderID = (select OrderID from ExamInfo where ExamID = ?" + ")" + " and "
				+ "ExamSatus not in ('0','4')";

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			con = ConnectionPool.getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, examID);
			rs = stmt.executeQuery();
			List<String> vResult = new ArrayList<String>();
			while (rs.next())
			{
				vResult.add(rs.getString(1));
			}
			return vResult.toArray(new String[vResult.size()]);
		}
		catch (SQLException e)
		{
			LOGGER.error(e.getMessage(), e);
		}
		finally
		{
			DatabaseUtil.safeCloseAll(con, stmt, rs);
		}
		// Reached only after a caught SQLException, since the try block returns on success.
		return new String[0];
	}

	/**
	 * Keeps the allowed candidates that are not linked to the study, in candidate order; e.g.
	 * candidates [10, 11, 12] with linked [11] give [10, 12]. Any exception is logged and the IDs
	 * gathered so far are returned, none if it fails before the loop.
	 */
	@Override
	public String[] getUnmatchedExamsSameOrderMod(String examID, String suid)
	{
		List<String> returnIDs = new ArrayList<String>();
		try
		{
			String[] examIDs = getOtherAllowMatchedExamsSameOrderMod(String.valueOf(examID));
			
			String[] linkedExams = new ImplExamProcess().getLinkedExams(suid);
			for (String examID1 : examIDs)
			{
				boolean isFound = false;
				for(String linkedExam : linkedExams)
				{
					// Exact string comparison, so IDs must match in form as well as value.
					if (linkedExam.equals(examID1))
					{
						isFound = true;
						break;
					}
				}
				if (!isFound)
				{
					returnIDs.add(examID1);
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.error(e.getMessage(), e);
		}
		return returnIDs.toArray(new String[returnIDs.size()]);
	}

	/**
	 * Same filtering as the modality variant, but candidates come from
	 * getOtherExamsSameOrderModType, which widens to the modality type and ignores the per-status
	 * match flags.
	 */
	@Override
	public String[] getUnmatchedExamsSameOrderModType(String examID, String suid)
	{
		List<String> returnIDs = new ArrayList<String>();
		try
		{
			String[] examIDs = getOtherExamsSameOrderModType(String.valueOf(examID));
			String[] linkedExams = new ImplExamProcess().getLinkedExams(suid);
			for (String examID1 : examIDs)
			{
				boolean isFound = false;
				for(String linkedExam : linkedExams)
				{
					if (linkedExam.equals(examID1))
					{
						isFound = true;
						break;
					}
				}
				if (!isFound)
				{
					returnIDs.add(examID1);
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.error(e.getMessage(), e);
		}
		return returnIDs.toArray(new String[returnIDs.size()]);
	}

	/**
	 * Intersection of candidates and linked exams in candidate order; the break adds each
	 * candidate at most once per appearance, though a repeated candidate ID would appear again.
	 */
	@Override
	public String[] getMatchedExamsSameOrderMod(String examID, String suid)
	{
		List<String> returnIDs = new ArrayList<String>();
		try
		{
			String[] examIDs = getOtherExamsSameOrderMod(String.valueOf(examID));
			String[] linkedExams = new ImplExamProcess().getLinkedExams(suid);
			for (String examID1 : examIDs)
			{
				for(String linkedExam : linkedExams)
				{
					if (linkedExam.equals(examID1))
					{
						returnIDs.add(examID1);
						break;
					}
				}
				
			}
		}
		catch (Exception e)
		{
			LOGGER.error(e.getMessage(), e);
		}
		return returnIDs.toArray(new String[returnIDs.size()]);
	}

	@Override
	public String[] getMatchedExamsSameOrderModType(String examID, String suid)
	{
		List<String> returnIDs = new ArrayList<String>();
		try
		{
			// Same intersection as getMatchedExamsSameOrderMod, over the wider modality-type
			// candidate list.
			String[] examIDs = getOtherExamsSameOrderModType(String.valueOf(examID));
			String[] linkedExams = new ImplExamProcess().getLinkedExams(suid);
			for (String examID1 : examIDs)
			{
				for(String linkedExam : linkedExams)
				{
					if (linkedExam.equals(examID1))
					{
						returnIDs.add(examID1);
						break;
					}
				}
				
			}
		}
		catch (Exception e)
		{
			LOGGER.error(e.getMessage(), e);
		}
		return returnIDs.toArray(new String[returnIDs.size()]);
	}

	public String[] getOtherExamsSameOrderMod(String examID)
	{
		// Both subqueries take the same exam ID, so it is bound twice; the given exam itself is in
		// the result when its status is 1, 2 or 3.
		String sql = "select ExamID from ExamInfo where OrderID = (select OrderID from ExamInfo where ExamID = ?"
				+ ") and ModalityID = (select ModalityID from ExamInfo where ExamID = ?" + ") and ExamSatus in ('1','2','3')";
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			con = ConnectionPool.getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, examID);
			stmt.setString(2, examID);
			LOGGER.debug(sql);
			rs = stmt.executeQuery();
			List<String> vResult = new ArrayList<String>();
			while (rs.next())
			{
				vResult.add(rs.getString(1));
			}
			return vResult.toArray(new String[vResult.size()]);
		}
		catch (SQLException e)
		{
			LOGGER.error(e.getMessage(), e);
		}
		finally
		{
			DatabaseUtil.safeCloseAll(con, stmt, rs);
		}
		return new String[0];
	}

	public String[] getOtherExamsSameOrderModType(String examID)
	{
		// Pre-set empty array returned from the catch block when the query fails.
		String[] result = new String[0];
		// Matches any modality whose ModalityTypeID equals that of the given exam's modality, so
		// exams on sibling modalities of the same type count too; both placeholders take the exam
		// ID.
		String sql = new StringBuilder().append("select ExamID from ExamInfo where OrderID = (select OrderID from ExamInfo where ExamID = ")
				.append("?").append(") and ModalityID in ")

				.append(" (select ModalityID from ModalityInfo where ModalityTypeID=(select ModalityTypeID from ModalityInfo where ModalityID=")
				.append("(select ModalityID from ExamInfo where ExamID =  ").append("?").append("))) and ExamSatus in ('1','2','3')")
				.toString();

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			con = ConnectionPool.getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, examID);
			stmt.setString(2, examID);
			LOGGER.debug(sql);
			rs = stmt.executeQuery();
			List<String> vResult = new ArrayList<String>();
			while (rs.next())
			{
				vResult.add(rs.getString(1));
			}
			return vResult.toArray(new String[vResult.size()]);
		}
		catch (SQLException e)
		{
			LOGGER.error(e.getMessage(), e);
			return result;
		}
		finally
		{
			DatabaseUtil.safeCloseAll(con, stmt, rs);
		}
	}

	@Override
	public String[] getOtherAllowMatchedExamsSameOrderMod(String examID)
	{
		// The inner join drops exams whose modality has no ModalityInfo row. An exam qualifies
		// when its status and the modality's flag agree (1 with is_scheduled_match, 2 with
		// is_arrived_match, 3 with is_examed_match), or when its StudyInstanceUID equals the given
		// exam's ExamAccessionID, whatever its status. For example, a status '2' exam on a
		// modality with is_arrived_match 0 is left out unless that UID matches.
		String sql = new StringBuilder()
				.append(" SELECT ExamInfo.ExamID ")
				.append("   FROM ExamInfo INNER JOIN ModalityInfo ON ExamInfo.ModalityID = ModalityInfo.ModalityID  ")
				.append(" WHERE ExamInfo.OrderID = (SELECT OrderID FROM ExamInfo WHERE ExamID = ").append("?").append(") ")
				.append("    AND ExamInfo.ModalityID =(SELECT ModalityID FROM ExamInfo WHERE ExamID = ").append("?").append(") ")
				.append("    AND ((ExamInfo.ExamSatus = '1' AND ModalityInfo.is_scheduled_match =1) ")
				.append("      OR (ExamInfo.ExamSatus = '2' AND ModalityInfo.is_arrived_match =1) ")
				.append("      OR (ExamInfo.ExamSatus = '3' AND ModalityInfo.is_examed_match =1) ")
				.append("      OR (ExamInfo.StudyInstanceUID = (SELECT ExamInfo.ExamAccessionID FROM ExamInfo WHERE ExamID = ").append("?")
				.append("))) ").toString();

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			con = ConnectionPool.getConnection();
			stmt = con.prepareStatement(sql);
			// All three placeholders take the same exam ID.
			stmt.setString(1, examID);
			stmt.setString(2, examID);
			stmt.setString(3, examID);
			LOGGER.debug(sql);
			rs = stmt.executeQuery();
			List<String> vResult = new ArrayList<String>();
			while (rs.next())
			{
				vResult.add(rs.getString("ExamID"));
			}
			return vResult.toArray(new String[vResult.size()]);
		}
		catch (SQLException e)
		{
			LOGGER.error(e.getMessage(), e);
		}
		finally
		{
			DatabaseUtil.safeCloseAll(con, stmt, rs);
		}
		return new String[0];
	}

	public int addNuclearClinicalInfo(NuclearClinicalInfoOB ob) throws ServException
	{
		// Returns -1 for a null argument and 0 after both updates commit; SQL failures throw
		// instead of returning a code.
		if (ob == null)
			return -1;
		// The text fields are inlined after L10NBean.escapeForSql; only the order ID is a bound
		// parameter.
		String sql = new StringBuilder().append("update OrderInfo set clinical_diagnosis='")
				.append(L10NBean.escapeForSql(ob.clinicalInfo)).append("',").append(" pathological_conclusion='")
				.append(L10NBean.escapeForSql(ob.pathologicInfo)).append("'").append(" where OrderID=").append("?")
				.toString();
		// Updates the patient that owns the order, found through a subquery on OrderInfo, so both
		// updates are keyed by the same order ID.
		String sql2 = new StringBuilder().append("update PatientInfo set medical_record='")
				.append(L10NBean.escapeForSql(ob.medicalRecordInfo)).append("'").append(" where PatientIntraID=")
				.append(" (select PatientIntraID from OrderInfo where OrderID=").append("?").append(")").toString();

		Connection connection = null;
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		try
		{
			connection = ConnectionPool.getConnection();
			// Auto-commit is off so the order and patient updates commit together; a failure in
			// the second rolls back the first in the catch block.
			DatabaseUtil.safeSetAutoCommit(connection, false);
			stmt = connection.prepareStatement(sql);
			stmt.setString(1, ob.orderId);
			LOGGER.debug(sql);
			stmt.executeUpdate();
			stmt2 = connection.prepareStatement(sql2);
			stmt2.setString(1, ob.orderId);
			LOGGER.debug(sql2);
			stmt2.executeUpdate();
			connection.commit();
		}
		catch (SQLException e)
		{
			DatabaseUtil.safeRollback(connection);
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		}
		finally
		{
			// Auto-commit is restored before closing, so the connection is not left with it
			// switched off.
			DatabaseUtil.safeSetAutoCommit(connection, true);
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseStatement(stmt2);
			DatabaseUtil.safeCloseConnection(connection);
		}

		return 0;
	}

	/**
	 * The inner join returns nothing for an order without a matching patient row; then, as for an
	 * unknown order, a new empty NuclearClinicalInfoOB is returned rather than null. Only the
	 * first row is used.
	 */
	public NuclearClinicalInfoOB getNuclearClinicalInfo(String orderId) throws ServException
	{
		String sql = "SELECT OrderInfo.OrderID, OrderInfo.clinical_diagnosis, OrderInfo.pathological_conclusion, "
				+ "PatientInfo.medical_record FROM OrderInfo INNER JOIN PatientInfo ON OrderInfo.PatientIntraID = "
				+ "PatientInfo.PatientIntraID WHERE OrderInfo.OrderID=?";
		List<NuclearClinicalInfoOB> nuclearInfoOBs = null;
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			connection = ConnectionPool.getConnection();
			stmt = connection.prepareStatement(sql);
			stmt.setString(1, orderId);
			LOGGER.debug(sql);
			rs = stmt.executeQuery();
			nuclearInfoOBs = disNuclearClinicalInfo(rs);
		}
		catch (SQLException e)
		{
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		}
		finally
		{
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(connection);
		}
		if (nuclearInfoOBs != null && nuclearInfoOBs.size() > 0)
			return nuclearInfoOBs.get(0);
		return new NuclearClinicalInfoOB();
	}

	/**
	 * Null or empty columns become "" through parseString, so callers never see null fields from a
	 * found row.
	 */
	private List<NuclearClinicalInfoOB> disNuclearClinicalInfo(ResultSet rs) throws SQLException
	{
		if (rs == null)
			return new ArrayList<NuclearClinicalInfoOB>();
		List<NuclearClinicalInfoOB> nuclearInfoOBs = new ArrayList<NuclearClinicalInfoOB>();
		while (rs.next())
		{
			NuclearClinicalInfoOB nInfoOB = new NuclearClinicalInfoOB();
			nInfoOB.orderId = this.parseString(rs.getString("OrderID"));
			nInfoOB.clinicalInfo = this.parseString(rs.getString("clinical_diagnosis"));
			nInfoOB.pathologicInfo = this.parseString(rs.getString("pathological_conclusion"));
			nInfoOB.medicalRecordInfo = this.parseString(rs.getString("medical_record"));
			nuclearInfoOBs.add(nInfoOB);
		}
		return nuclearInfoOBs;
	}

	/**
	 * Maps null and "" to "", otherwise returns the input unchanged.
	 */
	private String parseString(String in)
	{
		if (StringUtils.isNotEmpty(in))
			return in;
		return "";
	}

	/**
	 * Unlike the exam helpers above, a SQL failure here throws ServException instead of returning
	 * an empty array.
	 */
	public String[] getMergedExamInfoID(String mergedId) throws ServException
	{
		List<String> examList = new ArrayList<String>();
		StringBuilder sql = new StringBuilder("");
		sql.append("select ExamID from MergeExamInfo where MergeID = ");
		sql.append("?");

		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			connection = ConnectionPool.getConnection();
			stmt = connection.prepareStatement(sql.toString());
			stmt.setString(1, mergedId);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				String examInfoID = rs.getString("ExamID");
				examList.add(examInfoID);
			}
			return examList.toArray(new String[examList.size()]);
		}
		catch (SQLException e)
		{
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		}
		finally
		{
			DatabaseUtil.safeCloseAll(connection, stmt, rs);
		}
	}

	public void mergeAllOrders(String[] item, String mdpId, String mspId, String mspName, String mdpName, String mspStatus, AuditCommon auditCom)
			throws ServException
	{
		// Intentionally does nothing.
	}

	public void mergeOrders(String[] item, String mdpId, String mspId, String mspName, String mdpName, String mspStatus, AuditCommon auditCom)
			throws ServException
	{
		// Sets a JVM-wide system property before delegating; it stays set after the call and is
		// visible to every thread.
		System.getProperties().put("rispacs.model", "local");
		try
		{
			OrderFacade.mergeOrders(item, mdpId, mspId, mspName, mdpName, mspStatus, auditCom);
		}
		catch (CEException e)
		{
			LOGGER.error(e.getMessage(), e);
			// Both CEException and any other exception reach the caller as ServException carrying
			// only the original message.
			throw new ServException(e.getMessage());
		}
		catch (Exception e)
		{
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}
}
