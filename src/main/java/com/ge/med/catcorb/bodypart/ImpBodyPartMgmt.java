package com.ge.med.catcorb.bodypart;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.catcorb.BodyPartOB;
import com.ge.med.catcorb.procedurestep.ImpProcedureStepMgmt;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.audittrail.AuditUtil;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.db.tableviewman.BodyPartTM;
import com.ge.med.message.Messages;
import com.ge.med.rispacs.pacsadapter.RXServerFactory;
import com.ge.med.rispacs.pacsadapter.cat.IModifyBodyPart;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;

import javax.jws.WebService;

import org.apache.log4j.Logger;

/**
 * @comment: WebService class implementing BodyPartMgmtOperations; defines
 *           methods to operate on the tables relative to bodypart
 * @member: 1
 *          logger: logs the operations of this service
 * @functions:1 getBodyPart() -BodyPartOB[]
 *
 *                      2 createBodyPart(BodyPartOB bodyPart, AuditCommon
 *                      auditCom) -void
 *
 *                      3 updateBodyPart(BodyPartOB bodypartOB, AuditCommon
 *                      auditCom) -void
 *
 *                      4 deleteBodyPart(BodyPartOB bodyPart, AuditCommon
 *                      auditCom) -void
 */
@WebService(
		name = "BodyPartMgmtoService",
		targetNamespace = "http://med.ge.com/rispacs/",
		endpointInterface = "com.ge.med.catcorb.bodypart.BodyPartMgmtOperations"
		)
public class ImpBodyPartMgmt implements BodyPartMgmtOperations {

	private static final String SERVER_ERROR = Messages.getString("ServerError"); //$NON-NLS-1$
	private static final String USER_DELETE_A_PIECE_OF_BODY_PART_INFO= "user {0} delete a piece of body part info";
	private static final String USER_MODIFY_A_PIECE_OF_BODY_PART_INFO = "user {0} modify a piece of body part info";
	private static final String CHANGE_CPACS_BODYPART_FROM_USER1_TO_USER2 = "Change CPACS bodypart from {0} to {1}";
	private static final String USER_CREATE_BODYPART = "user {0} create bodypart";
	private static final String BLANK = "";

	/**
	 * The logger is bound to ImpProcedureStepMgmt, so body part messages appear under that
	 * category in the log configuration.
	 */
	private static final Logger logger = Logger.getLogger(ImpProcedureStepMgmt.class);

	@Override
	public BodyPartOB[] getBodyPart() throws ServException {
		// Returns every body part; a CEException keeps its own message for the caller, while a
		// SQLException is reduced to the generic server error.
		BodyPartTM bpTM = BodyPartTM.instance();
		Connection con = ConnectionPool.getConnection();
		BodyPartOB[] bodyPartOb = null;
		try {
			bodyPartOb = bpTM.getBodyPart(con);
		} catch (CEException ce) {
			logger.error(ce.getMessage(), ce);
			throw new ServException(ce.getMessage());
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			// Runs on every path, so the pooled connection is released even when the query throws.
			DatabaseUtil.safeCloseConnection(con);
		}

		return bodyPartOb;
	}

	/**
	 * @function createBodyPart(BodyPartOB bodyPart,AuditCommon
	 *           auditCom) : void
	 * @comments Check whether current information about bodypart exist,if not,
	 *           then insert the information of this body part into table
	 *           bodypart
	 * @member: bodyPart :: The current bodypart OB need to be inserted in
	 *          table bodypart with this information
	 *
	 * @parameter bodyPart{BodyPartOB}::current body part OB
	 * @parameter auditCom{AuditCommon}::audit information of the caller
	 *
	 */
	@Override
	public void createBodyPart(BodyPartOB bodyPart, AuditCommon auditCom)
			throws ServException {
		Connection con = ConnectionPool.getConnection();
		BodyPartTM bpTM = BodyPartTM.instance();
		try {
			// A null or empty id means a brand new record, so any existing row with the same name
			// or description is a conflict; with an id given, only rows with a different id count.
			if (bodyPart.id == null || bodyPart.id.equals("")) {
				bpTM.assertNameDoesNotExist(con, bodyPart.name);
				bpTM.assertDescriptionDoesNotExist(con, bodyPart.description);
			}else {
				bpTM.checkNameRedundance(con, bodyPart.name, bodyPart.id);
				bpTM.checkDescRedundance(con, bodyPart.description, bodyPart.id);
			}

			// This insert runs in the connection's current commit mode, with no explicit
			// transaction of its own.
			bpTM.createBodyPart(bodyPart, con);
			
			logger.info(MessageFormat.format(USER_CREATE_BODYPART, auditCom.username));
			// Event 63 is audited once per call, with true only after the insert returned and
			// false on either failure path.
			AuditUtil.auditSecurityEvent(63, auditCom, 0, null,
					AuditUtil.OBtoPropArray(bodyPart), true, null);
		} catch (CEException ce) {
			logger.error(ce.getMessage(), ce);
			AuditUtil.auditSecurityEvent(63, auditCom, 0, null,
					AuditUtil.OBtoPropArray(bodyPart), false, null);
			throw new ServException(ce.getMessage());
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			AuditUtil.auditSecurityEvent(63, auditCom, 0, null,
					AuditUtil.OBtoPropArray(bodyPart), false, null);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeCloseConnection(con);
		}

	}

	/**
	 * @function updateBodyPart(BodyPartOB bodypartOB,AuditCommon
	 *           auditCom) : void
	 * @comments Check whether another body part already has the same name or
	 *           description, if not, update this body part in table bodypart
	 *           and propagate the description change to the PACS
	 * @member: bodypartOB :: The current bodypart OB need to be updated in table
	 *          bodypart with this information
	 * @parameter bodypartOB{BodyPartOB}::current body part OB
	 * @parameter auditCom{AuditCommon}::audit information of the caller
	 *
	 */
	@Override
	public void updateBodyPart(BodyPartOB bodypartOB, AuditCommon auditCom)
			throws ServException {
		// The local update and the PACS rename must succeed together, so autocommit is switched
		// off and the commit comes only after the PACS call returns.
		Connection con = ConnectionPool.getConnection();
		BodyPartTM bpTM = BodyPartTM.instance();
		try {
			// Duplicate checks run before autocommit is disabled; a failure here still reaches the
			// rollback, which then has nothing to undo.
			bpTM.checkNameRedundance(con, bodypartOB.name, bodypartOB.id);
			bpTM.checkDescRedundance(con, bodypartOB.description, bodypartOB.id);
			DatabaseUtil.safeSetAutoCommit(con, false);
			bpTM.updateBodyPart(bodypartOB, con);

			RXServerFactory rxServFactory = RXServerFactory.instance();
			IModifyBodyPart modifyBodyPart = rxServFactory.createModifyBodyPart();
			// The old description is read after the local update was issued, through a call that
			// is not given this connection; whether it sees the old or new value depends on how
			// getDescById reads.
			String oldBodyPart = bpTM.getDescById(bodypartOB.id);
			logger.debug(MessageFormat.format(CHANGE_CPACS_BODYPART_FROM_USER1_TO_USER2, oldBodyPart, bodypartOB.description));
			// If the PACS rejects the change, the PacsException handler rolls the local update
			// back, so the table and the PACS keep the same description.
			modifyBodyPart.toUpdateBodyPart(oldBodyPart, bodypartOB.description);
			// The commit is the last database step; a SQLException from it also leads to rollback
			// and a failed audit of event 64.
			con.commit();
			logger.info(MessageFormat.format(USER_MODIFY_A_PIECE_OF_BODY_PART_INFO, auditCom.username));
			AuditUtil.auditSecurityEvent(64, auditCom, 0, null,
					AuditUtil.OBtoPropArray(bodypartOB), true, null);
		} catch (PacsException e) {
			DatabaseUtil.safeRollback(con);
			logger.error(e.getMessage(), e);
			AuditUtil.auditSecurityEvent(64, auditCom, 0, null,
					AuditUtil.OBtoPropArray(bodypartOB), false, null);
			throw new ServException(SERVER_ERROR);
		} catch (CEException ce) {
			DatabaseUtil.safeRollback(con);
			logger.error(ce.getMessage(), ce);
			AuditUtil.auditSecurityEvent(64, auditCom, 0, null,
					AuditUtil.OBtoPropArray(bodypartOB), false, null);
			throw new ServException(ce.getMessage());
		} catch (SQLException e) {
			DatabaseUtil.safeRollback(con);
			logger.error(e.getMessage(), e);
			AuditUtil.auditSecurityEvent(64, auditCom, 0, null,
					AuditUtil.OBtoPropArray(bodypartOB), false, null);
			throw new ServException(SERVER_ERROR);
		} finally {
			// Autocommit is restored before the connection goes back to the pool so the next
			// borrower does not inherit manual-commit mode.
			DatabaseUtil.safeSetAutoCommit(con, true);
			DatabaseUtil.safeCloseConnection(con);
		}
	}

	@Override
	public void deleteBodyPart(BodyPartOB bodyPart, AuditCommon auditCom)
			throws ServException {
		Connection con = ConnectionPool.getConnection();
		BodyPartTM bpTM = BodyPartTM.instance();
		try {

			// Deletion is refused through a CEException while procedure steps still reference this
			// body part; the message reaches the caller unchanged.
			bpTM.checkExistProcStep(con, bodyPart.id);

			bpTM.delBodyPart(bodyPart, con);
			logger.info(MessageFormat.format(USER_DELETE_A_PIECE_OF_BODY_PART_INFO, auditCom.username));
			AuditUtil.auditSecurityEvent(65, auditCom, 0, null,
					AuditUtil.OBtoPropArray(bodyPart), true, null);
		} catch (CEException ce) {
			logger.error(ce.getMessage(), ce);
			AuditUtil.auditSecurityEvent(65, auditCom, 0, null,
					AuditUtil.OBtoPropArray(bodyPart), false, null);
			throw new ServException(ce.getMessage());
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			AuditUtil.auditSecurityEvent(65, auditCom, 0, null,
					AuditUtil.OBtoPropArray(bodyPart), false, null);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeCloseConnection(con);
		}
	}
}
