/*
 * Static facade for merging a source patient's orders into a target patient. Unless the global
 * property says the system is integrated with EMPI, the orders are first moved on the PACS side.
 * Then one database transaction repoints the orders, sets the source patient's status if it has no
 * orders left, and records the merge history and merged exams. After commit, clients and the
 * patient bus are notified, and the outcome is audited in every case. Smaller helpers look up
 * patient IDs, check patient existence, validate partial-merge input and find one exam to
 * announce.
 */
package com.ge.med.dragon.rispacs.db.facade;

import com.ge.med.AuditCommon;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.audittrail.AuditUtil;
import com.ge.med.dragon.rispacs.audittrail.EventProp;
import com.ge.med.dragon.rispacs.audittrail.EventPropertyConstants;
import com.ge.med.dragon.rispacs.bus.PatientNotifier;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.db.tableviewman.MergeExamInfoTM;
import com.ge.med.dragon.rispacs.db.tableviewman.MergeHistoryTM;
import com.ge.med.dragon.rispacs.db.tableviewman.OrderInfoTM;
import com.ge.med.dragon.rispacs.db.tableviewman.PatientInfoTM;
import com.ge.med.dragon.rispacs.jms.RISUnSynchroMess;
import com.ge.med.message.Messages;
import com.ge.med.rispacs.ImpClientInitiateInfo;
import com.ge.med.rispacs.pacsadapter.RXServerFactory;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;
import com.ge.med.rispacs.pacsadapter.qa.IOrderManIntegration;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

import org.apache.log4j.Logger;

public final class OrderFacade {

	/**
	 * Resolved once when the class loads. Callers receive these texts rather than the underlying
	 * exception messages.
	 */
	private static final String RIS_DB_ERROR = Messages.getString("OrderFacade.RISDBError");
	private static final String MERGER_RIS_PATIENT_ERROR = Messages.getString("OrderFacade.MergeRisPatientError");
	private static final String MERGER_PACS_PATIENT_ERROR = Messages.getString("OrderFacade.MergePacsPatientError");


	private static final Logger LOGGER = Logger.getLogger(OrderFacade.class);

	/**
	 * Table-manager singletons cached for all static methods.
	 */
	private static PatientInfoTM patientInst = PatientInfoTM.instance();
	private static OrderInfoTM orderInst = OrderInfoTM.instance();
	private static MergeHistoryTM mhInst = MergeHistoryTM.instance();
	private static MergeExamInfoTM meInst = MergeExamInfoTM.instance();

    /**
     * Private so the facade is used only through its static methods.
     */
    private OrderFacade() {
    }

    /**
     * Returns one past the largest MergeID. On an empty table MAX yields NULL, getInt reads it as
     * 0, and the result is 1. Example: a maximum of 41 gives 42.
     */
    private static int getRecordID(Connection connection) throws Exception {
    	int recordID = 0;
		String sql = "select max(MergeID) from MergeHistory";
		PreparedStatement pstmt = null ;
		ResultSet rs = null ;
		try{
			pstmt = connection.prepareStatement(sql);
			rs = pstmt.executeQuery() ;
			if(rs.next()){
				recordID = rs.getInt(1) + 1 ;
			}
		}finally{
			// Passes null for the connection so only the statement and result set close, leaving
			// the caller's connection open.
			DatabaseUtil.safeCloseAll(null, pstmt, rs);
		}
		return recordID ;
	}


    public static void mergeOrders(String[] orderIDs,
			String targetPatientIntraID, String sourcePatientIntraID, String mspName, String mdpName, String mspStatus, AuditCommon auditCom)
			throws CEException {

    	boolean isIntegratedWithEMPI = false;
    	ImpClientInitiateInfo globalInfo = new ImpClientInitiateInfo();
    	// Only the exact string "true" counts as integrated; a missing or other value means the
    	// PACS move below runs.
    	if ("true".equals(globalInfo.getGlobalProperty("IntegratedWithEMPI")))
    		isIntegratedWithEMPI = true;

		// without EMPI the orders are moved on the PACS side as well
		if (!isIntegratedWithEMPI)
		{
    		RXServerFactory rxServFactory = RXServerFactory.instance();
    		IOrderManIntegration orderManIntegration = rxServFactory.createOrderManIntegration() ;
    		try{
    			// Runs before the database transaction opens, so a PACS failure stops the merge
    			// before any RIS row is changed.
    			orderManIntegration.moveAllOrders(targetPatientIntraID,sourcePatientIntraID) ;
    		}catch(PacsException e){
    			LOGGER.error(e.getMessage(), e);
    			throw new CEException(MERGER_PACS_PATIENT_ERROR);
    		}
		}

		Connection con = ConnectionPool.getConnection();

		boolean sucessMerge = true;
		String errorInfo = null;

		try{
				// Everything up to the commit succeeds or fails as one unit.
				con.setAutoCommit(false) ; //begin transaction
				orderInst.updatePatientIntraId(targetPatientIntraID, orderIDs, con) ;

				// Runs on the same connection, so it sees the just-updated orders. A null result
				// is treated as the source having no orders left, and its status becomes
				// mspStatus.
				String[] arraySourcePatientOrder = OrderInfoTM.instance().queryOrders(sourcePatientIntraID, con) ;
				if(arraySourcePatientOrder == null){
					patientInst.updatePatientStatus(sourcePatientIntraID, mspStatus, con) ;
				}
				java.util.Date now = Calendar.getInstance().getTime() ;
				// The returned merge ID ties the merged-exam rows to this history entry.
				int mergeID = mhInst.appendFHistory(sourcePatientIntraID, targetPatientIntraID, mspName, mdpName,
						"" + auditCom.userID, auditCom.username, now ,con) ;

				meInst.insertMergeExamInfo(orderIDs, mergeID, con) ;
				// The client notification and bus message that follow run only after this commit.
				// The exam lookup they use runs on the same connection.
				con.commit();//end transaction

				//notify all clients.
				onMergeFinished(targetPatientIntraID, con) ;


				//fires message to BUS
				PatientNotifier.getInstance().firePatientMerged(sourcePatientIntraID, targetPatientIntraID) ;
		}catch(Exception e){
				// The cause is logged with both patient IDs and the status, but the caller gets
				// only the generic database error message.
				DatabaseUtil.safeRollback(con) ;
				errorInfo = "Error when merging patient from '" +
					sourcePatientIntraID + "' to '" +  targetPatientIntraID + "' with status: " + mspStatus;
				LOGGER.error(errorInfo , e);
				sucessMerge = false;
				throw new CEException(RIS_DB_ERROR);
		} finally {
			// Auto-commit is restored before the connection is closed, so the connection is not
			// left in manual-commit mode.
			DatabaseUtil.safeSetAutoCommit(con, true);
			DatabaseUtil.safeCloseConnection(con);
			// Runs on success and failure alike. sucessMerge stays true unless the catch block
			// ran.
			auditMergePatient(targetPatientIntraID, sourcePatientIntraID, auditCom, sucessMerge, errorInfo);
		}

	}

	   /**
	    * Falls back to the intra ID when no row matches, the stored PatientID is null or empty, or
	    * the query fails (logged, not thrown). Example: "P123" with no matching row returns
	    * "P123".
	    */
	   public static String getPatientIdbyIntraId(String patientIntraId){
			String patientId = null;

			Connection con = ConnectionPool.getConnection();
			PreparedStatement ps = null;
			ResultSet rs = null;
			String sql = "select PatientID from PatientInfo where PatientIntraId = ?";
			LOGGER.debug("select PatientID from PatientInfo where PatientIntraId = ?");

			try{
				ps = con.prepareStatement(sql);
				ps.setString(1, patientIntraId);
				rs = ps.executeQuery();
				if(rs.next())
					patientId = rs.getString("PatientID");
			}catch(SQLException e){
				LOGGER.error(e.getMessage(), e);
			}finally{
				DatabaseUtil.safeCloseAll(con, ps, rs);
			}
			if( patientId == null || "".equals(patientId) )
				patientId = patientIntraId;

			LOGGER.debug("Patient Intra Id" + patientIntraId + ", Patient ID is :" + patientId);
			return patientId;
	}
	   /**
	    * On success records the source patient as the old intra ID; on failure records the target
	    * as the destination. Both are audited against the target with event code 3.
	    */
	   private static void auditMergePatient(String mdpId, String mspId,  AuditCommon auditCom, boolean isSuccess, String errorInfo) {
			EventProp[] propArray = new EventProp[1];
			if (isSuccess) {
				propArray[0] = new EventProp(EventPropertyConstants.OLDPATIENTINTRAID,
						mspId, null);
			} else {
				propArray[0] = new EventProp(EventPropertyConstants.DESTPATID,
						mdpId, null);
			}

			AuditUtil.auditOperationEventByPatID(3,
					mdpId, auditCom, propArray, isSuccess, errorInfo);
		}

		   /**
		    * Blanks the four site-specific ID columns of the source patient. SQL errors are logged
		    * and not rethrown, so the caller cannot tell whether the update ran.
		    */
		   private static void markMSP(String mspId, Connection con){
				String sql = "update PatientInfo set PatientCT_ID='', PatientMR_ID='', PatientHospitalID='', PatientXRay_ID='' where" +
						      " PatientIntraID=?";
				LOGGER.debug(sql);

				PreparedStatement stat = null;
				try {
					stat = con.prepareStatement(sql);
					stat.setString(1, mspId);
					stat.executeUpdate();
				} catch (SQLException e) {
					LOGGER.error(e.getMessage(), e);
					LOGGER.error("Cannot Mark MSP " + mspId, e);
				} finally {
					DatabaseUtil.safeCloseStatement(stat);
				}
			}

		   /**
		    * Opens its own connection and closes it in finally, even if the existence check
		    * throws.
		    */
		   public static boolean risPatientExist(String patientIntraId){
			   Connection con = ConnectionPool.getConnection();
			   try{
			   return PatientInfoTM.instance().patientExists(patientIntraId, con);
			   }finally{
				   DatabaseUtil.safeCloseConnection(con);
			   }
		   }

		   /**
		    * Returns 0 when the checks pass, -3 for a null or empty order list, and -4 when the
		    * target patient does not exist. The order list is checked first, so an empty list
		    * returns -3 without a database call.
		    */
		   private static int validatePartialMergePreCondition(String mdpId, String[] msOrderIds, String userId, Connection con){
		       int EMPTY_ORDERS = -3;
		       int NO_SUCH_MDP = -4;
		       if (msOrderIds == null || msOrderIds.length == 0)
		    	   return EMPTY_ORDERS;

		       boolean result = PatientInfoTM.instance().patientExists(mdpId, con);
		       if (!result)
		    	   return NO_SUCH_MDP;

		       return 0;
		   }
		   /**
		    * Notifies about one exam of the first order only. Failures are logged, never thrown.
		    */
		   private static void onParialMergeFinished(String[] orderIds, Connection con){
			    if(orderIds != null && orderIds.length > 0){
		        	String[] examInfo = queryTopExamInfo(orderIds, con);
		        	if(examInfo != null && examInfo.length == 2)
		        		notifyExamChange(examInfo[0]);
		        	else
		        		LOGGER.error("Cannot query the TOP exam id/status.");
		        }else
		        	LOGGER.error("Empty order id array.");
		   }

		   /**
		    * Looks only at the first order ID. With no ORDER BY, LIMIT 1 returns whichever exam
		    * row the database yields first. Returns null when no exam exists or the query fails.
		    */
		   private static String[] queryTopExamInfo(String[] orderIds, Connection con){
			   String[] examInfo = null;
			   String sql = "select E.ExamId, E.ExamSatus from ExamInfo E left join OrderInfo O on " + "O.OrderId=E.OrderId " +
					        "where E.OrderId=? limit 1";
			   LOGGER.debug(sql);

			   PreparedStatement stat = null;
			   ResultSet rs = null;

			   try {
				stat = con.prepareStatement(sql);
				stat.setString(1, orderIds[0]);
				rs = stat.executeQuery();
				// examInfo stays null unless a row is read, which callers check before notifying.
				if (rs != null && rs.next()) {
					examInfo = new String[2];
					examInfo[0] = rs.getString(1);
					examInfo[1] = rs.getString(2);
				}
			} catch (SQLException sqle) {
				LOGGER.error("Error when querying the exam id/status.", sqle);
			} finally {
				DatabaseUtil.safeCloseResultSet(rs);
				DatabaseUtil.safeCloseStatement(stat);
			}
			   return examInfo;
		   }

	/**
	 * Announces one exam of the merged target patient so clients refresh. A patient with no exams
	 * only produces an error log.
	 */
	private static void onMergeFinished(String piid, Connection con) {
		String[] examInfo = queryTopExamInfo(piid, con);
		if (examInfo != null && examInfo.length == 2) {
			notifyExamChange(examInfo[0]);
		} else {
			LOGGER.error("Cannot query the TOP exam id/status.");
		}
	}

	   /**
	    * Overload keyed by patient intra ID. The inner joins need order, exam and patient rows to
	    * all exist, otherwise the result is null.
	    */
	   private static String[] queryTopExamInfo(String piid,Connection con){
		   String[] examInfo = null;
		   String sql = "select E.ExamId, E.ExamSatus from ExamInfo E, OrderInfo O," +
				   "PatientInfo P " + "where O.OrderId=E.OrderId and " +
				   "P.PatientIntraId=O.PatientIntraId and P.PatientIntraId=? limit 1";
		   LOGGER.debug(sql);
		   ResultSet rs = null;
		   PreparedStatement stat = null;
		   try {
			stat = con.prepareStatement(sql);
			stat.setString(1, piid);
			rs = stat.executeQuery();
			if (rs != null && rs.next()) {
				examInfo = new String[2];
				examInfo[0] = rs.getString(1);
				examInfo[1] = rs.getString(2);
			}
		} catch (SQLException sqle) {
			LOGGER.error("Error when querying the exam id/status.", sqle);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stat);
		}
		   return examInfo;
	   }

	/**
	 * Sends the exam ID through RISUnSynchroMess. The exam status the callers read is not passed
	 * on.
	 */
	private static void notifyExamChange(String examId) {
		RISUnSynchroMess.send(examId);

	}
}
