/*
 * Reacts to exam messages whose action type marks a cancelled report submission by deleting the
 * qc_report row for that exam's report. handleMessage filters the batch and
 * removeDiagnosisAndResultForExam parses the exam id, then runs one delete that finds the report
 * id through ExamInfo.ReportID.
 */
package com.ge.med.dragon.rispacs.qc.record;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.message.context.RISExamContext;
import com.ge.med.dragon.rispacs.message.handler.IMessageHandler;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public class CancelSubmitReportMessageHandler implements IMessageHandler<RISExamContext>
{
	private final static Logger LOGGER = Logger.getLogger(CancelSubmitReportMessageHandler.class);

	@Override
	public void handleMessage(List<RISExamContext> messageEntityList)
	{
		for(RISExamContext message : messageEntityList)
		{
			// The action type is compared without regard to case; messages with any other action
			// type are skipped.
			if(StringUtils.equalsIgnoreCase(message.getActionType(),"cancelReportSubmittd"))
			{
				this.removeDiagnosisAndResultForExam(message.getExamID());
			}
		}
	}
	
	private void removeDiagnosisAndResultForExam(String examID)
	{
		// A missing or non-numeric id becomes 0, as does "abc", and the check below then skips the
		// delete entirely.
		int iExamID = NumberUtils.toInt(examID,0);
		if(iExamID > 0)
		{
			Connection conn = null;
			PreparedStatement pstmt = null;
			try
			{
				conn = ConnectionPool.getConnection();
				// If the exam has no report, the subquery yields NULL and the delete removes
				// nothing.
				pstmt = conn.prepareStatement("delete from qc_report where report_id=(select ReportID from ExamInfo where ExamID=?)");
				pstmt.setInt(1, iExamID);
				pstmt.executeUpdate();
			}
			catch (SQLException e)
			{
				// SQL errors are only logged, so the loop in handleMessage goes on with the next
				// message.
				LOGGER.error(e.getMessage(),e);
			}
			finally
			{
				DatabaseUtil.safeCloseStatement(pstmt);
				DatabaseUtil.safeCloseConnection(conn);
			}
		}
	}
}
