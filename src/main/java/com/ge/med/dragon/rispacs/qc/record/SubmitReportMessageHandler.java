/*
 * On report-submitted exam messages, copies the report's diagnosis and result into qc_report under
 * its report id. handleMessage filters by action type, saveDiagnosisAndResultIfNeeded checks the
 * id, and tryToSaveDiagnosisAndResult runs one INSERT ... SELECT. Its ON DUPLICATE KEY UPDATE lets
 * a second submission overwrite the earlier row. CancelSubmitReportMessageHandler deletes the same
 * row.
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

public class SubmitReportMessageHandler implements IMessageHandler<RISExamContext>
{
	private final static Logger LOGGER = Logger.getLogger(SubmitReportMessageHandler.class);

	@Override
	public void handleMessage(List<RISExamContext> messageEntityList)
	{
		for(RISExamContext message : messageEntityList)
		{
			// The match ignores case; other action types are skipped.
			if(StringUtils.equalsIgnoreCase(message.getActionType(),"reportSubmittd"))
			{
				this.saveDiagnosisAndResultIfNeeded(message.getExamID());
			}
		}
	}
	
	private void saveDiagnosisAndResultIfNeeded(String examID)
	{
		// A missing or non-numeric id becomes 0 and nothing is saved.
		int iExamID = NumberUtils.toInt(examID,0);
		if(iExamID > 0)
		{
			this.tryToSaveDiagnosisAndResult(iExamID);
		}
	}

	private void tryToSaveDiagnosisAndResult(int examID)
	{
		Connection conn = null;
		PreparedStatement pstmt = null;
		try
		{
			conn = ConnectionPool.getConnection();
			// An exam with no linked report gives no rows to the SELECT, so nothing is inserted; a
			// row whose key already exists updates diagnosis and result instead.
			pstmt = conn.prepareStatement(
					  "insert into qc_report "
					+ "(report_id,diagnosis,result) "
				    + "select Report.ReportID,Report.ReportDiagnose,Report.ReportResult from ExamInfo,Report where ExamInfo.ReportID=Report.ReportID and ExamInfo.ExamID=? "
				    + "on duplicate key update diagnosis=values(diagnosis),result=values(result)");
			pstmt.setInt(1, examID);
			pstmt.executeUpdate();
		}
		catch(SQLException ex)
		{
			// Failures are only logged, so the loop goes on with later messages.
			LOGGER.error(ex.getMessage(),ex);
		}
		finally
		{
			// No result set is used, so null is passed for it.
			DatabaseUtil.safeCloseAll(conn, pstmt, null);
		}
	}
}
