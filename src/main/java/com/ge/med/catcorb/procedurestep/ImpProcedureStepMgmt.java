/*
 * Exposes procedure-step management as a SOAP web service. It reads, adds, updates and deletes
 * procedure steps together with their body-part links, price links and nuclear-medicine
 * parameters. Each operation takes its own connection from ConnectionPool and closes it before
 * returning. The add, update and delete paths turn off auto-commit so the step row, its body-part
 * rows and the PACS configuration change commit or roll back together. Those paths then write a
 * security audit entry and, only on success, send a procedure-step change message. Reads either
 * build SQL through ValueObjParser and map rows back with TypeConvert.resultToOBArr, or delegate
 * to ProcedureStepAgent and ProcedureStepDao.
 */
package com.ge.med.catcorb.procedurestep;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.catcorb.CodeGenerator;
import com.ge.med.catcorb.DrugInfoOB;
import com.ge.med.catcorb.MultiPageProcedureStepInfoOBResultSet;
import com.ge.med.catcorb.NuclearPSInfoOB;
import com.ge.med.catcorb.ProcedureStepInfoOB;
import com.ge.med.catcorb.ProcedureStepPrintIndexOB;
import com.ge.med.catcorb.ValueObjParser;
import com.ge.med.catcorb.druginfo.AttriToValDrug;
import com.ge.med.catcorb.privilege.ImpPermissionGain;
import com.ge.med.catcorb.privilege.PermissionControllerOperations;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.connection.QueryStatement;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.audittrail.AuditUtil;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.common.util.MapConverter;
import com.ge.med.dragon.rispacs.db.tableviewman.ProBodyPartTM;
import com.ge.med.dragon.rispacs.jms.RISProcedureUnSynchroMess;
import com.ge.med.dragon.rispacs.knowbase.RelativeChangeHandler;
import com.ge.med.dragon.rispacs.search.DBQueryer;
import com.ge.med.dragon.rispacs.utils.L10NBean;
import com.ge.med.message.Messages;
import com.ge.med.rispacs.pacsadapter.RXServerFactory;
import com.ge.med.rispacs.pacsadapter.cat.IConfigProcedureStep;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.SequenceUtil;
import com.ge.med.util.TypeConvert;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;

import org.apache.log4j.Logger;

/**
 * Web service endpoint whose operations are declared by ProcedureStepMgmtOperations; it keeps no
 * instance state, so each call is independent and only the static constants are shared between
 * calls.
 */
@WebService(
    name = "ProcedureStepMgmtService",
    targetNamespace = "http://med.ge.com/rispacs/",
    endpointInterface = "com.ge.med.catcorb.procedurestep.ProcedureStepMgmtOperations"
)
public class ImpProcedureStepMgmt implements ProcedureStepMgmtOperations {
  /**
   * Localized text for the ServException thrown by most read operations, where the real cause is
   * only logged; the permission and print-index reads pass the SQL exception message instead.
   */
  private static final String SERVER_ERROR = Messages.getString("ServerError");

	private static final Logger LOGGER = Logger.getLogger(ImpProcedureStepMgmt.class);

	/**
	 * Message for the case where the last-insert-ID query returns no row at all.
	 */
	private static final String GET_LAST_INSERT_PROCEDURESTEP_ID_ERROR = "Get last insert procedureStep ID error.";

	/**
	 * Lists the steps matching the filled fields of the example object, which ValueObjParser in
	 * selAllColumns mode turns into a query; each row is mapped to a ProcedureStepInfoOB and then
	 * given its body-part IDs, read on the same connection. No match yields an empty array, never
	 * null, and any failure is logged and rethrown as ServException with the generic message.
	 */
	@Override
	public ProcedureStepInfoOB[] disProcedureStepAllInfoc(ProcedureStepInfoOB proStepOb) throws ServException {
		ValueObjParser vop = new ValueObjParser("selAllColumns");
		String disSql = vop.parse(proStepOb);
		LOGGER.debug("disProcedureStepAllInfo sql ==" + disSql);
		Connection conn = ConnectionPool.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ProcedureStepInfoOB> itemList = new ArrayList<ProcedureStepInfoOB>();
		try {
			stmt = conn.prepareStatement(disSql);
			rs = stmt.executeQuery();
			AttriToValProcedureStep atv = new AttriToValProcedureStep();
			Object[] itemObjTem = TypeConvert.resultToOBArr(rs, proStepOb, atv);
			for (Object item : itemObjTem) {
				ProcedureStepInfoOB psInfo = (ProcedureStepInfoOB)item;
				// One body-part query is issued per returned step, all on the connection that ran
				// the main query, so the connection must stay open until the loop ends.
				ProBodyPartTM pbPTM = ProBodyPartTM.instance();
				psInfo.bodyPartIDArray = pbPTM.getProcBodyPart(conn, psInfo.procedureStepId);
				itemList.add(psInfo);
			}
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
		return itemList.toArray(new ProcedureStepInfoOB[itemList.size()]);
	}

	/**
	 * Paging is left entirely to ProcedureStepAgent; pageNum and counterPerPage are passed through
	 * unchecked.
	 */
	public MultiPageProcedureStepInfoOBResultSet disMultiPageProcedureStepAllInfo(ProcedureStepInfoOB proStepOb,
			int pageNum, int counterPerPage) throws ServException {
		ProcedureStepAgent procedureAgent = new ProcedureStepAgent();
		try {
			return procedureAgent.getMultiPageProcedureStepRs(proStepOb, pageNum, counterPerPage);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		}
	}

	/**
	 * Returns 1 when checkRedundance returns 1, 2 when a given step code already exists, 0 after a
	 * successful commit and -1 when any exception occurs. The 1 and 2 results return from inside
	 * the try, so finally still closes the connection, but neither the audit entry nor the change
	 * message is produced for them.
	 */
	@Override
	public int addProcedureStepInfoc(ProcedureStepInfoOB proStepOb, AuditCommon auditCom) {
		Connection con = ConnectionPool.getConnection();
		PreparedStatement stmt = null;
		int num = -1;
		try {
			// This check runs before auto-commit is turned off and before any write, so a clash
			// leaves the database untouched; only the value 1 stops the add, and any other value
			// lets it continue.
			int number = ProcedureStepProcess.checkRedundance(con, proStepOb.procedureStepName, proStepOb.procedureStepId,
					proStepOb.w_21procedureId, proStepOb.status);
			if (number == 1) {
				return number;
			}
			// A tree index is assigned only when the status is active or blank and no index was
			// supplied. SequenceUtil picks the next TreeIndex among active steps of the same
			// procedure. The procedure ID is escaped because it is concatenated into the where
			// clause.
			if (("active".equals(proStepOb.status) || StringTools.isEmpty(proStepOb.status))
					&& StringTools.isEmpty(proStepOb.index)) {
				String where = " Status='active' and  ProcedureID='" + L10NBean.escapeForSql(proStepOb.w_21procedureId) + "'";
				proStepOb.index = SequenceUtil.getSequence("ProcedureStepInfo", "TreeIndex", proStepOb.index, where, con);
			}

			// A blank step code is generated from the modality ID of the step's procedure
			// (converted to a string by appending ""). A code supplied by the caller is instead
			// checked against the existing codes for this step and procedure.
			if (StringTools.isEmpty(proStepOb.procedureStepContrastAgent)) {
                ProcedureStepAgent psAgent = new ProcedureStepAgent();
                int modalityID = psAgent.getModalityIDByProcedureID(proStepOb.w_21procedureId);
                proStepOb.procedureStepContrastAgent = CodeGenerator.generateProcedureStepCode(modalityID + "");
            } else { // check if this code exist
				if (ProcedureStepProcess.existProcedureStepCode(con, proStepOb.procedureStepId, proStepOb.w_21procedureId,
                        proStepOb.procedureStepContrastAgent)) {
                    LOGGER.warn("The procedureStepContrastAgent[" + proStepOb.procedureStepContrastAgent + "] is duplicate!");
                    return 2; // exist the code
                }
            }

			ValueObjParser vop = new ValueObjParser("add");
			String disSql = vop.parse(proStepOb);
			// Auto-commit is turned off before prepareSequence, so whatever it changes is
			// committed or rolled back together with the insert.
			DatabaseUtil.safeSetAutoCommit(con, false);
			new ProcedureStepDao().prepareSequence(proStepOb.index, proStepOb.procedureStepId, proStepOb.w_21procedureId, con);
			stmt = con.prepareStatement(disSql);
			// The row count stored here is only provisional; num is reset to 0 after the commit.
			num = stmt.executeUpdate();

			// When no ID was supplied, the database assigned one. It is read back on this same
			// connection before the body-part rows are written, because those rows need the new
			// step ID.
			if (proStepOb.procedureStepId == null || proStepOb.procedureStepId.equals("")) {
				proStepOb.procedureStepId = getProcedureStepID(con);
			}

			// A null body-part list is turned into an empty array before it is passed on, so later
			// calls and the audit entry always receive an array.
			if (proStepOb.bodyPartIDArray == null) {
				proStepOb.bodyPartIDArray = new String[0];
			}
			ProBodyPartTM pbpTM = ProBodyPartTM.instance();
			pbpTM.createProcBodyPart(con, proStepOb.bodyPartIDArray, proStepOb.procedureStepId);

			// The PACS configuration is updated inside the open transaction, so if it throws, the
			// step row and its body parts are rolled back as well.
			RXServerFactory rxServFactory = RXServerFactory.instance();
			IConfigProcedureStep configProcedureStep = rxServFactory.createConfigProcedureStep();
			configProcedureStep.toUpdateProcedureStep(proStepOb, con);

			con.commit();
			num = 0;
			LOGGER.info("user " + auditCom.username + " add a piece of procedurestep info");
		} catch (Exception e) {
			num = -1;
			DatabaseUtil.safeRollback(con);
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
			// Auto-commit is switched back on before the connection is closed, so the connection
			// is not closed while manual commit is still on.
			DatabaseUtil.safeSetAutoCommit(con, true);
			DatabaseUtil.safeCloseConnection(con);
		}
		if (num == 1) {
			num = 0;

		}
		// Audit event 60 records the step's properties and whether num is 0; it runs for both
		// success and -1.
		AuditUtil.auditSecurityEvent(60, auditCom, 0, null,
				AuditUtil.OBtoPropArray(proStepOb), num == 0, null);

		// The change message is sent only after the commit and after the connection is closed, so
		// receivers can only see committed data.
		if (0 == num) {
			RISProcedureUnSynchroMess.sendProcedureStepChangeMess("addProcedureStep",proStepOb);
		}

		return num;
	}

	/**
	 * Follows the same checks and result codes as the add path. It also captures the step's old
	 * name and modality type before the update and the new modality type after it, so that
	 * updatePPSD and RelativeChangeHandler can carry a rename into dependent data inside the same
	 * transaction. The connection is obtained inside the try, so a failure there also yields -1.
	 */
	public int upProcedureInfoc(ProcedureStepInfoOB proStepOb, AuditCommon auditCom) {
		Connection con = null;
		PreparedStatement stmt = null;
		int num = -1;
		try {
			con = ConnectionPool.getConnection();
			// As in the add path, only a result of 1 stops the update, and it does so before any
			// write.
			int number = ProcedureStepProcess.checkRedundance(con, proStepOb.procedureStepName, proStepOb.procedureStepId,
					proStepOb.w_21procedureId, proStepOb.status);

			if (number == 1) {
				return number;
			}

			if (("active".equals(proStepOb.status) || StringTools.isEmpty(proStepOb.status))
					&& StringTools.isEmpty(proStepOb.index)) {
				String where = " Status='active' and  ProcedureID='" + L10NBean.escapeForSql(proStepOb.w_21procedureId) + "'";
				proStepOb.index = SequenceUtil.getSequence("ProcedureStepInfo", "TreeIndex", proStepOb.index, where, con);
			}

			if (StringTools.isEmpty(proStepOb.procedureStepContrastAgent)) {
              ProcedureStepAgent psAgent = new ProcedureStepAgent();
              int modalityID = psAgent.getModalityIDByProcedureID(proStepOb.w_21procedureId);
              proStepOb.procedureStepContrastAgent = CodeGenerator.generateProcedureStepCode(modalityID + "");
          } else { // check if this code exist
              if (ProcedureStepProcess.existProcedureStepCode(con, proStepOb.procedureStepId, proStepOb.w_21procedureId,
                      proStepOb.procedureStepContrastAgent)) {
                    LOGGER.warn("The procedureStepContrastAgent[" + proStepOb.procedureStepContrastAgent + "] is duplicate!");
                    number = 2; // exist the code
                    return number;
              }
          }

			// From here on every change, including the sequence preparation and the cascading
			// rename, shares one transaction.
			DatabaseUtil.safeSetAutoCommit(con, false);
			new ProcedureStepDao().prepareSequence(proStepOb.index, proStepOb.procedureStepId, proStepOb.w_21procedureId, con);

			// The old name and old modality type must be read before the UPDATE runs; read
			// afterwards, they would return the new values. Both helpers return null when no row
			// is found or when an SQLException occurs.
			String oldProcedureStepName = getProcedureStepNameByID(proStepOb.procedureStepId, con);
			String oldModalityTypeName = getModalityTypeNameByProcStepID(proStepOb.procedureStepId, con);
			LOGGER.info("oldModalityTypeName:" + oldModalityTypeName);

			ValueObjParser vop = new ValueObjParser("up");
			String disSql = vop.parse(proStepOb);
			stmt = con.prepareStatement(disSql);
			num = stmt.executeUpdate();

			if (proStepOb.bodyPartIDArray == null) {
				proStepOb.bodyPartIDArray = new String[0];
			}
			ProBodyPartTM pbpTM = ProBodyPartTM.instance();
			// Body parts are replaced through updateProcBodyPart rather than created, using the
			// normalized array from above.
			pbpTM.updateProcBodyPart(con, proStepOb.bodyPartIDArray, proStepOb.procedureStepId);

			RXServerFactory rxServFactory = RXServerFactory.instance();
			IConfigProcedureStep configProcedureStep = rxServFactory.createConfigProcedureStep();
			configProcedureStep.toUpdateProcedureStep(proStepOb, con);

			// The modality type is read again after the update because the update may have moved
			// the step to another procedure, and the modality type comes from that procedure.
			String modalityTypeName = getModalityTypeNameByProcStepID(proStepOb.procedureStepId, con);
			LOGGER.info("newModalityTypeName:" + modalityTypeName);

			// Both the PPSD update and the name-change handler receive old and new values on the
			// open connection, so they commit or roll back with the step update.
			ProcedureStepProcess.updatePPSD(con, proStepOb.procedureStepName, oldProcedureStepName, modalityTypeName,
					oldModalityTypeName);
			RelativeChangeHandler.procedureStepNameChanged(proStepOb.procedureStepId, proStepOb.procedureStepName, oldProcedureStepName, con);

			con.commit();
			num = 0;
			LOGGER.info("user " + auditCom.username + " modify a piece of procedurestep info");
		} catch (Exception e) {
			num = -1;
			LOGGER.error(e.getMessage(), e);
			DatabaseUtil.safeRollback(con);
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeSetAutoCommit(con, true);
			DatabaseUtil.safeCloseConnection(con);
		}
		if (num == 1) {
			num = 0;
		}
		// Audit event 61 records the update result the same way the add path records event 60.
		AuditUtil.auditSecurityEvent(61, auditCom, 0, null,
				AuditUtil.OBtoPropArray(proStepOb), num == 0, null);
		if (0 == num) {
			RISProcedureUnSynchroMess.sendProcedureStepChangeMess("modifyProcedureStep",proStepOb);
		}
		return num;
	}

	/**
	 * Finds the modality type by joining the step to its procedure, the procedure's
	 * ProcedureIDType to ModalityInfo, and ModalityInfo to ModalityTypeInfo. Because the query
	 * also joins DefaultPriorityInfo, a procedure without a matching default priority yields null.
	 * An SQLException is logged and also yields null. A non-numeric ID makes Integer.valueOf throw
	 * NumberFormatException, which is not caught here, so it reaches the caller's catch and causes
	 * a rollback.
	 */
	private String getModalityTypeNameByProcStepID(String procStepId, Connection con) throws CEException {

		String sql = "select mt.modalityTypeName from ProcedureInfo a,ModalityInfo b,"
				+ "DefaultPriorityInfo c,ProcedureStepInfo d ,ModalityTypeInfo mt" + " where a.ProcedureIDType=b.ModalityID and a.DefaultPriorityID=c.DefaultPriorityID  "
				+ "and b.ModalityTypeID=mt.ModalityTypeID and d.ProcedureID=a.ProcedureID and d.ProcedureStepID=?";
		LOGGER.debug(sql);
		PreparedStatement statement = null;
		ResultSet re = null;
		String modalityTypeName = null;
		try {
			statement = con.prepareStatement(sql);
			statement.setInt(1, Integer.valueOf(procStepId));
			re = statement.executeQuery();
			if (re.next()) {
				modalityTypeName = re.getString("modalityTypeName");
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseResultSet(re);
			DatabaseUtil.safeCloseStatement(statement);
		}

		return modalityTypeName;
    }

	/**
	 * Returns the stored step name, or null when no row matches or an SQLException is logged. As
	 * in the modality lookup, a non-numeric ID throws NumberFormatException to the caller.
	 */
	private String getProcedureStepNameByID(String procedureStepId, Connection con) {
    	String sql = "select ProcedureStepName from ProcedureStepInfo where ProcedureStepID=?";
    	PreparedStatement statement = null;
    	ResultSet re = null;
    	String procedureStepName = null;
    	try {
    		statement = con.prepareStatement(sql);
            statement.setInt(1, Integer.valueOf(procedureStepId));
            re = statement.executeQuery();
            if (re.next()) {
                procedureStepName = re.getString("ProcedureStepName");
            }
        } catch (SQLException e) {
        	LOGGER.error(e.getMessage(), e);
        } finally {
        	DatabaseUtil.safeCloseResultSet(re);
        	DatabaseUtil.safeCloseStatement(statement);
        }
        return procedureStepName;
	}

    /**
     * Builds the delete SQL from the caller's object before anything else. It then replaces
     * proStepOb with the stored record, so the PACS removal, the audit entry and the change
     * message use the stored step code and fields. Returns 0 after commit and -1 on any failure.
     */
    @Override
    public int delProcedureStepInfoc(ProcedureStepInfoOB proStepOb, AuditCommon auditCom) {
		ValueObjParser vop = new ValueObjParser("del");
		String disSql = vop.parse(proStepOb);
		Connection con = ConnectionPool.getConnection();
		PreparedStatement stmt = null;
		int num = -1;
		try {
          
            LOGGER.info("Get procedure step information, procedure id is " + proStepOb.procedureStepId);
            ProcedureStepAgent procStepAgent = new ProcedureStepAgent();
            // An empty or missing result makes this index access throw; the general catch turns
            // that into -1 before anything is deleted.
            proStepOb = procStepAgent.getProcedureStepArray(proStepOb)[0];
            
			DatabaseUtil.safeSetAutoCommit(con, false);
			stmt = con.prepareStatement(disSql);
			num = stmt.executeUpdate();
			ProBodyPartTM pbpTM = ProBodyPartTM.instance();
			// Body-part rows are removed in the same transaction as the step row, and the array is
			// emptied so the audit entry and the message show no body parts.
			pbpTM.deleteProcBodyPart(con, proStepOb.procedureStepId);
            proStepOb.bodyPartIDArray = new String[0];
            
            LOGGER.info("Delete the procedure step code " + proStepOb.procedureStepContrastAgent + " from CPACS...");
            RXServerFactory rxServFactory = RXServerFactory.instance();
            IConfigProcedureStep configProcedureStep = rxServFactory.createConfigProcedureStep();
            // The PACS removal uses the code from the reloaded record; if it throws PacsException,
            // the step and body-part deletes are rolled back.
            configProcedureStep.toDeleteProcedureStep(proStepOb, con);
            
            con.commit();
            num = 0;
			LOGGER.info("user " + auditCom.username + " delete a piece of procedure info");
		} catch (PacsException e) {
              num = -1;
              LOGGER.error(e.getMessage(), e);
              DatabaseUtil.safeRollback(con);
        } catch (SQLException e) {
              num = -1;
              LOGGER.error(e.getMessage(), e);
              DatabaseUtil.safeRollback(con);
        } catch (Exception e) {
              num = -1;
              LOGGER.error(e.getMessage(), e);
              DatabaseUtil.safeRollback(con);
        } finally {
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeSetAutoCommit(con, true);
			DatabaseUtil.safeCloseConnection(con);
		}
		if (num == 1) {
			num = 0;
		}
		// Audit event 62 uses the reloaded record when the reload succeeded; otherwise it uses the
		// object the caller passed in.
		AuditUtil.auditSecurityEvent(62, auditCom, 0, null,
				AuditUtil.OBtoPropArray(proStepOb), num == 0, null);
		if (0 == num) {
           RISProcedureUnSynchroMess.sendProcedureStepChangeMess("removeProcedureStep",proStepOb);
        }
		return num;
	}

	/**
	 * Looks up one step by ID through the selAllColumns query and keeps only the first matching
	 * row. When nothing matches, the probe object holding just the ID is returned instead, still
	 * with body parts loaded for that ID, so the result is never null.
	 */
	public ProcedureStepInfoOB disProcedureStepInfocByID(String proSteID) throws ServException {
		ProcedureStepInfoOB psob = new ProcedureStepInfoOB();
		psob.procedureStepId = proSteID;
		ValueObjParser vop = new ValueObjParser("selAllColumns");
		String disSql = vop.parse(psob);
		LOGGER.debug("procedurestepID==" + disSql);
		Connection con = ConnectionPool.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(disSql);
			rs = stmt.executeQuery();
			AttriToValProcedureStep atv = new AttriToValProcedureStep();
			Object[] itemObjTem = TypeConvert.resultToOBArr(rs, psob, atv);
			int len = itemObjTem.length;
			if (len > 0) {
				ProcedureStepInfoOB[] stepOb = new ProcedureStepInfoOB[len];
				for (int i = 0; i < len; i++) {
					stepOb[i] = (ProcedureStepInfoOB) itemObjTem[i];
				}
				// Only the first mapped row is kept, even if several rows were copied.
				psob = stepOb[0];
			}
			ProBodyPartTM pbPTM = ProBodyPartTM.instance();
			psob.bodyPartIDArray = pbPTM.getProcBodyPart(con, psob.procedureStepId);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeCloseAll(con, stmt, rs);
		}
		return psob;
	}

	/**
	 * The step ID is placed in the priceInfoID field of a DrugInfoOB probe, and ValueObjParser in
	 * selP mode builds the price query from it. The rows are mapped by AttriToValDrug, and an
	 * empty result gives an empty array.
	 */
	public DrugInfoOB[] disProcedureStepPriceInfo(String pricedureStepID) throws ServException {
		ValueObjParser vop = new ValueObjParser("selP");
		DrugInfoOB drugInfoOB = new DrugInfoOB();
		drugInfoOB.priceInfoID = pricedureStepID;
		String disSql = vop.parse(drugInfoOB);
		Connection con = ConnectionPool.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DrugInfoOB[] drugOb = null;
		try {
			stmt = con.prepareStatement(disSql);
			rs = stmt.executeQuery();
			AttriToValDrug atv = new AttriToValDrug();
			Object[] obTem = TypeConvert.resultToOBArr(rs, drugInfoOB, atv);
			int len = obTem.length;
			drugOb = new DrugInfoOB[len];
			for (int i = 0; i < len; i++) {
				drugOb[i] = (DrugInfoOB) obTem[i];
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeCloseAll(con, stmt, rs);
		}
		return drugOb;
	}

	/**
	 * Links a price item to a step by deleting any existing link and inserting a new one in one
	 * transaction, so calling it again replaces the stored quantity instead of adding a duplicate
	 * row. Only empty-string IDs are rejected; null does not equal "" and passes these checks.
	 * Returns 0 only if the insert affected at least one row and the commit succeeded, otherwise
	 * -1.
	 */
	public int addPricedureStepPrice(String pricedureStepID, DrugInfoOB drugOb, AuditCommon auditCom) {
		if ("".equals(pricedureStepID)) {
			return -1;
		}
		if ("".equals(drugOb.priceInfoID)) {
			return -1;
		}

		String sqlDel = "delete from ProcedureStepPriceInfo where ProcedureStepID='"
				+ L10NBean.escapeForSql(pricedureStepID) + "' and " + "PriceInfoID='" + L10NBean.escapeForSql(drugOb.priceInfoID)
				+ "'";
		String sql = "insert    into ProcedureStepPriceInfo(ProcedureStepID,PriceInfoID,DefaultQuantity) values('"
				+ L10NBean.escapeForSql(pricedureStepID) + "','" + L10NBean.escapeForSql(drugOb.priceInfoID) + "','"
				+ L10NBean.escapeForSql(drugOb.quantity) + "')";
		LOGGER.debug("up quantity==" + sql);
		boolean success = false;
		Statement stmt = null;
		Connection con = null;
		try {
			con = ConnectionPool.getConnection();
			con.setAutoCommit(false);
			stmt = con.createStatement();
			// The delete's row count is ignored, because a link that does not exist yet is a
			// normal case.
			stmt.executeUpdate(sqlDel);
			int num = stmt.executeUpdate(sql);
			if (num > 0) {
				success = true;
			}
			con.commit();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			DatabaseUtil.safeRollback(con);
			success = false;
		} finally {
			DatabaseUtil.safeSetAutoCommit(con, true);
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(con);
		}
		if (success) {
			return 0;
		} else {
			return -1;
		}
	}

	/**
	 * Removes one price link through QueryStatement and returns 0 when its executeUpdate reports
	 * success, otherwise -1. Exceptions are logged and turned into -1 rather than thrown.
	 */
	public int deletePricedureStepPrice(String pricedureStepID, DrugInfoOB drugOb, AuditCommon auditCom) {
		if ("".equals(pricedureStepID)) {
			return -1;
		}
		if ("".equals(drugOb.priceInfoID)) {
			return -1;
		}

		Connection connection = ConnectionPool.getConnection();
		QueryStatement qs = new QueryStatement(connection);

		String sql = "delete from ProcedureStepPriceInfo  where ProcedureStepID='"
				+ L10NBean.escapeForSql(pricedureStepID) + "' and " + "PriceInfoID='" + L10NBean.escapeForSql(drugOb.priceInfoID)
				+ "'";
		LOGGER.debug("up quantity==" + sql);
		boolean success = false;
		try {
			success = qs.executeUpdate(sql);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			// Only the connection is closed here; the QueryStatement was built on top of it.
			DatabaseUtil.safeCloseConnection(connection);
		}
		if (success) {
			return 0;
		} else {
			return -1;
		}
	}

	/**
	 * Gets last insert procedureStep ID
	 * @param con DB connection
	 * @return procedureStep ID
	 * @throws CEException
	 */
	private String getProcedureStepID(Connection con) throws CEException {
		// Last_insert_ID() reports the auto-increment value generated on this connection, so it
		// must run on the connection that did the insert. An SQLException is logged and rethrown
		// as CEException with its message.
		Statement stat = null;
		ResultSet re = null;
		try {
			stat = con.createStatement();
			re = stat.executeQuery("select Last_insert_ID()");
			if (re.next()) {
				return re.getString(1);
			} else {
				throw new CEException(GET_LAST_INSERT_PROCEDURESTEP_ID_ERROR);
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new CEException(e.getMessage());
		} finally {
			DatabaseUtil.safeCloseResultSet(re);
			DatabaseUtil.safeCloseStatement(stat);
		}
	}

	/**
	 * A non-empty ID takes the by-ID lookup, which never returns null. Otherwise the first match
	 * of the field search is returned, or null when nothing matches. A null argument returns null.
	 */
	public ProcedureStepInfoOB disProcedureStepInfoc(ProcedureStepInfoOB proStepOb) throws ServException {
		ProcedureStepInfoOB[] objArr = null;
		if (proStepOb != null && !StringTools.isEmpty(proStepOb.procedureStepId)) {
			return disProcedureStepInfocByID(proStepOb.procedureStepId);
		} else if (proStepOb != null && StringTools.isEmpty(proStepOb.procedureStepId)) {
			objArr = disProcedureStepAllInfoc(proStepOb);
			if (objArr != null && objArr.length > 0) {
				return objArr[0];
			}
		}
		return null;
	}

	/**
	 * @param modalityTypeName
	 * @return String[] procedureStepName  array
	 */
	public String[] getProStepNameByModType(String modalityTypeName) throws ServException {
        // Delegates to DBQueryer on a fresh connection; only an SQLException is turned into a
        // ServException, and other exceptions propagate unchanged.
        String[] proStepNames = null;
        Connection conn = null;
        try {
            conn = ConnectionPool.getConnection();
            proStepNames = DBQueryer.getProcedureStepList(modalityTypeName, conn);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
        return proStepNames;
    }

    /**
     * Delegates the name, procedure and modality search to ProcedureStepAgent; any exception
     * becomes a ServException with the generic message.
     */
    public ProcedureStepInfoOB[] getProcedureStepsByNameAndModality(String procedureStepName,
            String procedureName, String modalityName) throws ServException {

        ProcedureStepAgent procedureAgent = new ProcedureStepAgent();
        try {
            return procedureAgent.getProcedureStepArray(procedureStepName, procedureName, modalityName);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }
    }

    /**
     * Uses ProcedureStepAgent.getNuclearPSInfoOBAll, while getNuclearPSInfo below calls
     * getNuclearPSInfoOB; both convert any exception into a ServException.
     */
    public NuclearPSInfoOB[] disNuclearPSInfo(NuclearPSInfoOB ob) throws ServException {
        ProcedureStepAgent procedureAgent = new ProcedureStepAgent();
        try {
            return procedureAgent.getNuclearPSInfoOBAll(ob);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }
    }

    /**
     * Same delegation and error handling as disNuclearPSInfo, but through getNuclearPSInfoOB.
     */
    public NuclearPSInfoOB[] getNuclearPSInfo(NuclearPSInfoOB ob) throws ServException {
        ProcedureStepAgent procedureAgent = new ProcedureStepAgent();
        try {
            return procedureAgent.getNuclearPSInfoOB(ob);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }
    }

    /**
     * An empty ID returns -1 without querying the database. Otherwise this returns 0 even when no
     * row was deleted, and a database failure throws ServException instead of returning -1.
     */
    public int delNuclearPSInfo(String psId) throws ServException {
        if ("".equals(psId)) {
            LOGGER.error("The procedure step id is null");
            return -1;
        }
        Connection connection = ConnectionPool.getConnection();

        String sql = "delete from nuclear_procedurestep_info  where ProcedureStepID=?";
        PreparedStatement pstmt = null;
        try {
            pstmt = connection.prepareStatement(sql);
            pstmt.setString(1, psId);
            pstmt.executeUpdate();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        } finally {
            DatabaseUtil.safeCloseStatement(pstmt);
            DatabaseUtil.safeCloseConnection(connection);
        }
        return 0;
    }

    /**
     * Returns -1 for a null object or an empty psId; psId must not be null, since equals is called
     * on it. The eleven value columns are bound to placeholders 1 to 11 and the ID to 12, and 0 is
     * returned even when no row matches.
     */
    public int updateNuclearPSInfo(NuclearPSInfoOB ob) throws ServException {

        if (ob == null || ob.psId.equals("")) {
            LOGGER.error("The procedure step id is null");
            return -1;
        }
        StringBuffer s = new StringBuffer();
        s.append("update nuclear_procedurestep_info set ");
        s.append("nuclear_collectionmode=?, nuclear_injection=?, ");
        s.append("nuclear_collimator=?, nuclear_isotope=?, ");
        s.append("nuclear_dosage=?, nuclear_medicine=?, ");
        s.append("nuclear_backup1=?, nuclear_backup2=?, nuclear_backup3=?, ");
        s.append("nuclear_backup4=?, nuclear_backup5=? ");
        s.append("where ProcedureStepID=?");

        String sql = s.toString();
        PreparedStatement pstmt = null;

        Connection connection = ConnectionPool.getConnection();
        try {
            pstmt = connection.prepareStatement(sql);

            pstmt.setString(1, ob.psCollectionMode);
            pstmt.setString(2, ob.psInjection);
            pstmt.setString(3, ob.psCollimator);
            pstmt.setString(4, ob.psIsotope);
            pstmt.setString(5, ob.psDosage);
            pstmt.setString(6, ob.psMedecine);
            pstmt.setString(7, ob.psBackup1);
            pstmt.setString(8, ob.psBackup2);
            pstmt.setString(9, ob.psBackup3);
            pstmt.setString(10, ob.psBackup4);
            pstmt.setString(11, ob.psBackup5);
            pstmt.setString(12, ob.psId);
            pstmt.executeUpdate();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        } finally {
            DatabaseUtil.safeCloseStatement(pstmt);
            DatabaseUtil.safeCloseConnection(connection);
        }
        return 0;
    }

    /**
     * Same preconditions as the update, but here the ID is bound to the first placeholder,
     * matching the column list's order. A database failure, such as a rejected insert, throws
     * ServException.
     */
    public int addNuclearPSInfo(NuclearPSInfoOB ob) throws ServException {

        if (ob == null || ob.psId.equals("")) {
            LOGGER.error("The procedure step id is null");
            return -1;
        }
        StringBuffer s = new StringBuffer();
        s.append("insert into nuclear_procedurestep_info(");
        s.append("ProcedureStepID, nuclear_collectionmode, nuclear_injection, ");
        s.append("nuclear_collimator, nuclear_isotope, nuclear_dosage, ");
        s.append("nuclear_medicine, nuclear_backup1, nuclear_backup2, ");
        s.append("nuclear_backup3, nuclear_backup4, nuclear_backup5) ");
        s.append("values( ?,?,?,?,?,?,?,?,?,?,?,?)");

        String sql = s.toString();
        PreparedStatement pstmt = null;
        Connection connection = ConnectionPool.getConnection();
        try {
            pstmt = connection.prepareStatement(sql);

            pstmt.setString(1, ob.psId);
            pstmt.setString(2, ob.psCollectionMode);
            pstmt.setString(3, ob.psInjection);
            pstmt.setString(4, ob.psCollimator);
            pstmt.setString(5, ob.psIsotope);
            pstmt.setString(6, ob.psDosage);
            pstmt.setString(7, ob.psMedecine);
            pstmt.setString(8, ob.psBackup1);
            pstmt.setString(9, ob.psBackup2);
            pstmt.setString(10, ob.psBackup3);
            pstmt.setString(11, ob.psBackup4);
            pstmt.setString(12, ob.psBackup5);

            pstmt.executeUpdate();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        } finally {
            DatabaseUtil.safeCloseStatement(pstmt);
            DatabaseUtil.safeCloseConnection(connection);
        }
        return 0;
    }

    /**
     * Delegates to ProcedureStepAgent; any exception becomes a ServException with the generic
     * message.
     */
    public NuclearPSInfoOB[] getDefaultNuclearParameter() throws ServException {
        ProcedureStepAgent procedureAgent = new ProcedureStepAgent();
        try {
            return procedureAgent.getDefaultNuclearParameter();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }
    }

	/**
	 * Asks ImpPermissionGain for the user's permission condition for the given application, module
	 * and feature, converts it into a key-value map with MapConverter, and lets ProcedureStepDao
	 * filter steps by that map. An SQLException is rethrown with its own message.
	 */
	@Override
    /**
     * Get all procedure steps by user name with permission
     *
     * @param userLoginName
     * @param applcationName
     * @param moduleName
     * @param featureName
     */
	public ProcedureStepInfoOB[] getProcedureStepWithPermission(String userLoginName, String applcationName, String moduleName, String featureName) throws ServException {
        PermissionControllerOperations permissionController = new ImpPermissionGain();
        Map<String, String> conditionMap = MapConverter.tranduceToMap(permissionController.getConditionInPermission(userLoginName,
                                         applcationName, moduleName, featureName));
		try{
            return new ProcedureStepDao().getProcedureStepWithPermission(conditionMap);
        } catch (SQLException e){
              LOGGER.error(e.getMessage(), e);
              throw new ServException(e.getMessage());
        }
    }

    /**
     * Applies the same permission map as getProcedureStepWithPermission, but filterByProcedure
     * edits it first so the DAO also restricts the result to one procedure.
     */
    public ProcedureStepInfoOB[] getProcedureStepWithPermissionByProcedure(String userLoginName, String applcationName,
            String moduleName, String featureName, String procedureId) throws ServException {
        PermissionControllerOperations permissionController = new ImpPermissionGain();
        Map<String, String> conditionMap = MapConverter.tranduceToMap(permissionController.getConditionInPermission(userLoginName,
                applcationName, moduleName, featureName));
        filterByProcedure(conditionMap, procedureId);
        try{
            return new ProcedureStepDao().getProcedureStepWithPermission(conditionMap);
        } catch (SQLException e){
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

	/**
	 * Changes the caller's map in place: it drops the "pi:WAIT,0169" condition if present and sets
	 * "pi:0040,1001" to the procedure ID, replacing any value the permission condition gave that
	 * key.
	 */
	private void filterByProcedure(final Map<String, String> conditionMap, String procedureId) {
        if(conditionMap.containsKey("pi:WAIT,0169")){
            conditionMap.remove("pi:WAIT,0169");
        }
        conditionMap.put("pi:0040,1001", procedureId);
    }

    /**
     * Converts the DAO's print-index list into an array; an SQLException is rethrown as
     * ServException carrying its own message.
     */
    public ProcedureStepPrintIndexOB[] disAllProcedureStepPrintIndex() throws ServException {
        try {
            List<ProcedureStepPrintIndexOB> result = new ProcedureStepDao().getProcedureStepPrintIndexOBList();
            return result.toArray(new ProcedureStepPrintIndexOB[result.size()]);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

}
