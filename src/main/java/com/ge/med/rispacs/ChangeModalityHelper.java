/*
 * Finds other modalities able to perform the same procedure step as a given exam, keeping only
 * those the user has permission for. The public method reads the exam's procedure step name and
 * runs a query chosen by the global QAWorkstation.ChangeModalityScope property. It then keeps the
 * names that appear in the ModalityMgmt service's permitted list for the given application, module
 * and feature. SameHospital widens the search to departments in the same hospital group, and any
 * other value limits it to the exam modality's department. Failures while querying come back as
 * ServException.
 */
package com.ge.med.rispacs;

import com.ge.med.ServException;
import com.ge.med.catcorb.ModalityInfoOB;
import com.ge.med.catcorb.modality.ModalityMgmtOperations;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.message.Messages;
import com.ge.med.rispacs.registerserver.ClientInitiateInfoOperations;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ChangeModalityHelper {

	public static final String CHANGE_MODALITY_SCOPE_SAME_DEPT = "SameDepartment";
	public static final String CHANGE_MODALITY_SCOPE_SAME_HOSPITAL = "SameHospital";

	private static final Logger LOGGER = Logger.getLogger(ChangeModalityHelper.class);
	private static final String DB_ACCESS_ERROR = Messages.getString("ImpRegistInfo.DB_ACCESS_ERROR");

	/**
	 * The result keeps the query's order. An empty array means there was no step name, no
	 * candidate modality or no permitted match.
	 */
	public static String[] getOtherModalitiesWithSameProcedureStepName(String examID, String modalityName,
			String userLoginName, String applicationName, String moduleName, String featureName) throws ServException {
		List<String> modalities = getOtherModalitiesWithSameProcedureStepName(examID, modalityName);
		return filterByPermission(modalities, userLoginName, applicationName, moduleName, featureName);
	}

	private static List<String> getOtherModalitiesWithSameProcedureStepName(String examID, String modalityName)
			throws ServException {
		List<String> modalities = new ArrayList<String>();

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = ConnectionPool.getConnection();

			String proStepName = RegisterHelper.queryProcedureStepName(examID, conn);
			// An exam with no procedure step name yields an empty list without querying
			// modalities, and the finally block still closes the connection.
			if (StringUtils.isEmpty(proStepName)) {
				return modalities;
			}

			// Parameter 1 is the current modality name, matched as A, and parameter 2 is the step
			// name; both SQL variants use this order.
			ps = conn.prepareStatement(getQueryModalitySql());
			ps.setString(1, modalityName);
			ps.setString(2, proStepName);
			LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
			rs = ps.executeQuery();
			while (rs.next()) {
				modalities.add(rs.getString(1));
			}
		} catch (Exception ex) {
			// Any failure, including one from the step-name lookup, is logged and rethrown as
			// ServException carrying the localized DB_ACCESS_ERROR text.
			LOGGER.error(ex.getMessage(), ex);
			throw new ServException(DB_ACCESS_ERROR);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(conn);
		}

		return modalities;
	}

	private static String[] filterByPermission(List<String> modalities, String userLoginName, String applcationName,
			String moduleName, String featureName) throws ServException {
		List<String> validModalities = new ArrayList<String>();

		// The permission service is called only when at least one candidate exists.
		if (modalities.size() > 0) {
			ModalityMgmtOperations service = (ModalityMgmtOperations) ServiceFactory.getService("ModalityMgmt");
			ModalityInfoOB[] modalitiesWithPermission = service.getModalityWithPermission(userLoginName, applcationName,
					moduleName, featureName);

			for (String modality : modalities) {
				if (isContained(modality, modalitiesWithPermission)) {
					validModalities.add(modality);
				}
			}
		}

		return validModalities.toArray(new String[validModalities.size()]);
	}

	/**
	 * Uses an exact, case-sensitive match on modalityName.
	 */
	private static boolean isContained(String modality, ModalityInfoOB[] modalitiesWithPermission) {
		for (ModalityInfoOB modalityInfoOB : modalitiesWithPermission) {
			if (modalityInfoOB.modalityName.equals(modality)) {
				return true;
			}
		}
		return false;
	}

    private static String getQueryModalitySql() throws ServException {
        String type = getChangeModalityType();
        // The ORDER BY lists modalities from the exam modality's own department first, because the
        // CASE yields 0 for them, and then the others by department ID.
        if (CHANGE_MODALITY_SCOPE_SAME_HOSPITAL.equals(type)) {
            return "select distinct B.ModalityName "
                    + " from ModalityInfo as A, ModalityInfo as B,ProcedureInfo as C,ProcedureStepInfo as D, modalitydept AD, modalitydept BD "
                    + "where A.ModalityName=?   "
                    + " and B.is_valid=1   "
                    + " and B.ModalityID=C.ProcedureIDType   "
                    + " and C.ProcedureID=D.ProcedureID  "
                    + " and D.ProcedureStepName=?   "
                    + " and D.Status = 'active' "
                    + "   and A.deptid = AD.deptid  "
                    + " and B.deptid = BD.deptid  "
                    + " and AD.grouphospital_id = BD.grouphospital_id  "
                    + " and B.ModalityName!=A.ModalityName  ORDER BY (CASE WHEN A.deptid = B.deptid THEN 0 ELSE B.deptid END)";
        } else {
            //default is same department
            return "select distinct B.ModalityName "
                    + " from ModalityInfo as A, ModalityInfo as B,ProcedureInfo as C,ProcedureStepInfo as D "
                    + " where A.ModalityName=?   "
                    + " and B.is_valid=1   "
                    + " and A.deptid=B.deptid   "
                    + " and B.ModalityID=C.ProcedureIDType   "
                    + " and C.ProcedureID=D.ProcedureID  "
                    + " and D.ProcedureStepName=?   "
                    + " and D.Status = 'active'   "
                    + " and B.ModalityName!=A.ModalityName ";
        }
    }

    private static String getChangeModalityType() throws ServException {
        ClientInitiateInfoOperations service = (ClientInitiateInfoOperations) ServiceFactory
                .getService("ClientInitiateInfo");
        // The scope property is requested from the service each time a query is built.
        return service.getGlobalProperty("QAWorkstation.ChangeModalityScope");
    }

}
