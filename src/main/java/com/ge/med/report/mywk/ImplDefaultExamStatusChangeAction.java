/*
 * Supplies an IExamStatusChangeAction in which every callback ignores its arguments and returns at
 * once. Report workflow steps therefore change no exam ownership and touch no database through the
 * given connection.
 */
package com.ge.med.report.mywk;

import com.ge.med.report.IExamStatusChangeAction;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class ImplDefaultExamStatusChangeAction implements IExamStatusChangeAction {

	@Override
	public void submitReport(String reportId, String reportRefusedApproverId, List<String> examList, Connection conn)
			throws SQLException {
		//just empty impl
	}

	@Override
	public void refuseReport(String examId, String submitterUserId, List<String> examList, Connection conn)
			throws SQLException {
		//just empty impl
	}

	@Override
	public void cancelSubmitReport(String examId, String submitterID, List<String> examList, Connection conn)
			throws SQLException {
		//just empty impl
	}

	/**
	 * Unlike the other callbacks, this one declares no SQLException. An override may drop a
	 * checked exception that the interface method declares.
	 */
	@Override
	public void cancelApproveReport(String examID, String approverID, List<String> examList, Connection conn) {
		//just empty impl
	}

    @Override
    public void submitToSpecialist(String examID, List<String> examList, Connection conn) throws SQLException {
        //just empty impl
    }

    @Override
    public void cancelSubmitSpecialist(String examID, String approverId, List<String> examList, Connection conn)
        throws SQLException {
        //just empty impl
    }
}
