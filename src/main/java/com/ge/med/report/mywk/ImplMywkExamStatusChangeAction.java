/*
 * Reassigns ownership of the exams listed with a report as the report is submitted, refused,
 * cancelled or sent to a specialist. Most callbacks turn a user ID string into the linked staff
 * person ID through PersonInfoTM, or fall back to the exam's level-2 owner. They then pass that ID
 * to setExamsOwner, which calls DistributeTM.changeOwner once per exam. A failure on one exam is
 * logged and the loop moves on, so the remaining exams are still updated. The caller supplies the
 * connection, and no method here closes it.
 */
package com.ge.med.report.mywk;

import com.ge.med.dragon.rispacs.db.tableviewman.ExamInfoTM;
import com.ge.med.dragon.rispacs.report.myworklist.MyWlConfig;
import com.ge.med.dragon.rispacs.report.myworklist.dao.DistributeTM;
import com.ge.med.dragon.rispacs.staff.PersonInfoTM;
import com.ge.med.report.IExamStatusChangeAction;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ImplMywkExamStatusChangeAction implements IExamStatusChangeAction {

	private static final Logger LOGGER = Logger.getLogger(ImplMywkExamStatusChangeAction.class);

	@Override
	public void submitReport(String examId, String refusedApproverId, List<String> examList, Connection conn)
			throws SQLException {
		int ownerID = 0;
		//被驳回报告
		if (StringUtils.isNotBlank(refusedApproverId)) {
			// A refused report goes back to the approver who refused it. Integer.parseInt throws
			// NumberFormatException for a non-numeric ID, and that exception is not caught here.
			ownerID = PersonInfoTM.getInstance().getUserLinkedStaff(conn, Integer.parseInt(refusedApproverId)).personID;
		} else if (MyWlConfig.isDistributeReporterAndApprover()) {
			ownerID = ExamInfoTM.instance().getLevel2OwnerID(examId, conn);
		}
		// ownerID stays 0 when no refusing approver is given and distribution is off;
		// setExamsOwner then only logs a warning.
		setExamsOwner(ownerID, examList, conn);
	}

	@Override
	public void refuseReport(String examId, String submitterID, List<String> examList, Connection conn)
			throws SQLException {
		if (StringUtils.isNotBlank(submitterID)) {
			int ownerID = PersonInfoTM.getInstance().getUserLinkedStaff(conn, Integer.parseInt(submitterID)).personID;
			setExamsOwner(ownerID, examList, conn);
		}
	}

	@Override
	public void cancelSubmitReport(String examId, String submitterID, List<String> examList, Connection conn)
			throws SQLException {
		if (StringUtils.isNotBlank(submitterID)) {
			int ownerID = PersonInfoTM.getInstance().getUserLinkedStaff(conn, Integer.parseInt(submitterID)).personID;
			setExamsOwner(ownerID, examList, conn);
		}
	}

	@Override
	public void cancelApproveReport(String examID, String approverID, List<String> examList, Connection conn)
			throws SQLException {
		if (StringUtils.isNotBlank(approverID)) {
			int ownerID = PersonInfoTM.getInstance().getUserLinkedStaff(conn, Integer.parseInt(approverID)).personID;
			setExamsOwner(ownerID, examList, conn);
		}
	}

	private void setExamsOwner(int ownerID, List<String> examList, Connection conn) {
		// Zero or negative means no owner was resolved, for example a linked staff record whose
		// personID is 0, so no exam is changed.
		if (ownerID <= 0) {
			LOGGER.warn("can not get report's owner!");
			return;
		}
		for (String strExamID : examList) {
			try {
				LOGGER.debug("set exam : " + strExamID + " owner as :" + ownerID);
				DistributeTM.changeOwner(conn, ownerID, strExamID);
			} catch (Exception ex) {
				LOGGER.error(ex.getMessage(), ex);
			}
		}
	}

	@Override
	public void submitToSpecialist(String examID, List<String> examList, Connection conn) throws SQLException {
        for (String strExamID : examList) {
            try {
                LOGGER.debug("set exam : " + strExamID + " owner as :" + 0);
                // Owner 0 is written directly rather than through setExamsOwner, whose guard would
                // reject 0 and skip every update.
                DistributeTM.changeOwner(conn, 0, strExamID);
            } catch (Exception ex) {
                LOGGER.error(ex.getMessage(), ex);
            }
        }
	}

	@Override
	public void cancelSubmitSpecialist(String examID, String approverId, List<String> examList, Connection conn)
			throws SQLException {
        // This follows the same rule as submitReport: an explicit approver wins, otherwise the
        // level-2 owner is used when reporter and approver distribution is enabled.
        int ownerID = 0;
        if (StringUtils.isNotBlank(approverId)) {
            ownerID = PersonInfoTM.getInstance().getUserLinkedStaff(conn, Integer.parseInt(approverId)).personID;
        } else if (MyWlConfig.isDistributeReporterAndApprover()) {
            ownerID = ExamInfoTM.instance().getLevel2OwnerID(examID, conn);
        }
        setExamsOwner(ownerID, examList, conn);
	}

}
