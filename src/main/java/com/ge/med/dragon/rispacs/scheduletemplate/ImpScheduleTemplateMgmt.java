/*
 * Serves schedule templates by delegating storage to ScheduleTemplateDAO and exam lookups to
 * ImpSearchEngineer, turning each SQLException into a logged ServException. A template for an exam
 * is found by first reading the exam's procedure step, modality type and hospital, then trying the
 * procedure step binding before the modality type. The two default-setting methods run several DAO
 * calls on one pooled connection with auto-commit off, so the whole change commits once or rolls
 * back together.
 */
package com.ge.med.dragon.rispacs.scheduletemplate;

import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.search.ImpSearchEngineer;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

public class ImpScheduleTemplateMgmt implements ScheduleTemplateMgmtOperations {
	private static final Logger LOGGER                 = Logger.getLogger(ImpScheduleTemplateMgmt.class);
	private static final String SERVER_ERROR           = Messages.getString("ServerError");

	private ScheduleTemplateDAO    scheduleTemplateDAO = new ScheduleTemplateDAO();
	private ImpSearchEngineer searcher            = new ImpSearchEngineer();

	public ImpScheduleTemplateMgmt() {}

	public ScheduleTemplateInfo[] disScheduleTemplates(ScheduleTemplateInfo scheduleTemplate) throws ServException {
		try {
			List<ScheduleTemplateInfo> infos = this.scheduleTemplateDAO.getScheduleTemplates(scheduleTemplate);
			return infos.toArray(new ScheduleTemplateInfo[infos.size()]);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			// Unlike the other methods, which pass the SQL message on, this one reports the
			// generic localized server error.
			throw new ServException(SERVER_ERROR);
		}
	}

	public ScheduleTemplateInfo getScheduleTemplateInfo(ScheduleTemplateInfo scheduleTemplate) throws ServException {
		// Only the ID is copied into a fresh filter so other filled fields of the argument cannot
		// narrow the search; the first match is returned, or an empty info when none.
		ScheduleTemplateInfo byID = new ScheduleTemplateInfo();
		byID.scheduleTemplateID = scheduleTemplate.scheduleTemplateID;
		ScheduleTemplateInfo[] infos = disScheduleTemplates(byID);
		return infos.length > 0 ? infos[0] : new ScheduleTemplateInfo();
	}

	public ScheduleTemplateInfo getScheduleTemplateInfoByExamID(String examID) throws ServException {
		String[][] rs = getScheduleData(examID);

		// Only the first search row is used, and it must carry the three requested columns:
		// procedure step, modality type and hospital, in fieldTags order.
		if ((rs.length == 0) || (rs[0].length != 3)) {
			throw new ServException("The exam : " + examID + " has no procedure step and modality type");
		}
		try {
			// A procedure-step binding wins; the modality type in the exam's hospital is the
			// fallback, and a miss on both throws instead of returning an empty info.
			ScheduleTemplateInfo result = this.scheduleTemplateDAO.getScheduleTemplateByProcedureStepID(rs[0][0]);
			if (result == null) {
				result = this.scheduleTemplateDAO.getScheduleTemplateByModalityType(rs[0][1], rs[0][2]);
			}
			if (result == null) {
				throw new ServException("No schedule template for examID:" + examID);
			}
			return result;
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	private String[][] getScheduleData(String examID) {
		// escape the ID so it cannot break out of the attribute value
		String safeExamID = examID == null ? null : examID.replace("&", "&amp;").replace("<", "&lt;")
				.replace("'", "&apos;").replace("\"", "&quot;");
		// A null examID is concatenated as the text null, so the search then looks for that
		// literal value.
		String condition = "<?xml version='1.0' encoding='utf-8' ?>" + "<fields>" + "<column name='e:WAIT,0004' value='" + safeExamID
				+ "'/>" + "</fields>";

		// The order of these tags fixes the column indexes read in
		// getScheduleTemplateInfoByExamID.
		String[] fieldTags = { "e:WAIT,0072", "mt:WAIT,0271", "e:WAIT,0581" };
		return this.searcher.search(condition, fieldTags);
	}

	public void updateScheduleTemplateInfo(ScheduleTemplateInfo scheduleTemplate) throws ServException {
		try {
			this.scheduleTemplateDAO.updateScheduleTemplate(scheduleTemplate);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	public ScheduleTemplateInfo getScheduleTemplateByModalityType(String modalityTypeID, String hospitalID) throws ServException {
		try {
			ScheduleTemplateInfo template = this.scheduleTemplateDAO.getScheduleTemplateByModalityType(modalityTypeID, hospitalID);
			// A missing template comes back as an empty info rather than null, so callers test its
			// fields, not the reference.
			if (template == null) {
				return new ScheduleTemplateInfo();
			}
			return template;
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	public ScheduleTemplateInfo getScheduleTemplateByProcedureStepID(String procedureStepID) throws ServException {
		try {
			ScheduleTemplateInfo template = this.scheduleTemplateDAO.getScheduleTemplateByProcedureStepID(procedureStepID);
			if (template == null) {
				return new ScheduleTemplateInfo();
			}
			return template;
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	public int addScheduleTemplateInfo(ScheduleTemplateInfo scheduleTemplate) throws ServException {
		try {
			return this.scheduleTemplateDAO.addScheduleTemplate(scheduleTemplate);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	public void setDefaultTemplateForModalityTypes(String defaultScheduleTemplateID, String[] modalityTypeID) throws ServException {
		Connection connection = null;
		try {
			// Steps run in order: drop this template's own relations, drop any relation of the
			// given modality types in the template's hospital, then add the new ones, so each
			// listed type ends bound to this template there.
			connection = ConnectionPool.getConnection();
			DatabaseUtil.safeSetAutoCommit(connection, false);
			this.scheduleTemplateDAO.deleteRelationsByTemplateID(defaultScheduleTemplateID, connection);

			deleteRelationsByModalityTypesAndHospital(modalityTypeID, defaultScheduleTemplateID, connection);

			this.scheduleTemplateDAO.addRelations(defaultScheduleTemplateID, modalityTypeID, connection);
			connection.commit();
		} catch (SQLException e) {
			// Rollback undoes every step taken so far, so a failure leaves the earlier bindings in
			// place.
			DatabaseUtil.safeRollback(connection);
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		} finally {
			// Auto-commit is restored on success and failure alike before the connection is
			// closed.
			DatabaseUtil.safeSetAutoCommit(connection, true);
			DatabaseUtil.safeCloseConnection(connection);
		}
	}

	private void deleteRelationsByModalityTypesAndHospital(String[] modalityTypeID, String scheduleTemplateID, Connection connection) throws SQLException {
		// Scoping by the template's hospital keeps other hospitals' relations for the same
		// modality types.
		String hospitalID = this.scheduleTemplateDAO.getHospitalIDByTemplateID(scheduleTemplateID);

		List<String> relationIDs = this.scheduleTemplateDAO.getRelationsByModalityTypesAndHospital(modalityTypeID, hospitalID, connection);
		this.scheduleTemplateDAO.deleteRelationsByRelationIDs(relationIDs, connection);
	}

	public void setDefaultTemplateForProcedureSteps(String defaultScheduleTemplateID, String[] procedureStepID) throws ServException {
		Connection connection = null;
		try {
			connection = ConnectionPool.getConnection();
			DatabaseUtil.safeSetAutoCommit(connection, false);
			// Binding comes before unbinding because the unbind list is read afterwards on the
			// same connection. Example: bound to A, B, C and given B, D, binding covers B and D,
			// the reread gives A, B, C, D, and removing B and D leaves A and C to unbind.
			this.scheduleTemplateDAO.bindTemplateForProcedureSteps(defaultScheduleTemplateID, procedureStepID, connection);

			unbindTemplateForProcedureSteps(defaultScheduleTemplateID, procedureStepID, connection);

			connection.commit();
		} catch (SQLException e) {
			DatabaseUtil.safeRollback(connection);
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		} finally {
			DatabaseUtil.safeSetAutoCommit(connection, true);
			DatabaseUtil.safeCloseConnection(connection);
		}
	}

	private void unbindTemplateForProcedureSteps(String defaultScheduleTemplateID, String[] procedureStepID, Connection connection)
			throws SQLException {
		List<String> oldProcedureStepIDs = getUnbindProcedureStepIDs(defaultScheduleTemplateID, procedureStepID, connection);
		this.scheduleTemplateDAO.unbindTemplateForProcedureSteps(oldProcedureStepIDs, connection);
	}

	private List<String> getUnbindProcedureStepIDs(String defaultScheduleTemplateID, String[] procedureStepID, Connection connection)
			throws SQLException {
		List<String> oldProcedureStepIDs = this.scheduleTemplateDAO.getProcedureStepIDsByTemplateID(defaultScheduleTemplateID,
				connection);
		String[] reservedIDs = procedureStepID;
		int len = reservedIDs.length;
		// Each given ID removes one matching entry from the bound list; IDs not currently bound
		// are simply ignored.
		for (int i = 0; i < len; i++) {
			String reservedID = reservedIDs[i];
			oldProcedureStepIDs.remove(reservedID);
		}
		return oldProcedureStepIDs;
	}
}
