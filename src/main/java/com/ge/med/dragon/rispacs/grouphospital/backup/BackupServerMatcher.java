/*
 * Links this hospital's unmatched exams to studies on the EA by accession number. autoMatch loads
 * unmatched exams for yesterday and today, then sends one EA query for all their accession
 * numbers. An exam is matched only when a study exists for its accession and the study's patient
 * ID equals the exam's patient intra ID. When order match is enabled for the study's station, the
 * order's other matchable exams are matched too. Each group is updated in one transaction and is
 * also marked as examed when ExamedAfterAutoMatch is "true". Any exception ends the run and is
 * logged. The protected steps can be overridden.
 */
package com.ge.med.dragon.rispacs.grouphospital.backup;

import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.audittrail.AuditHelper;
import com.ge.med.dragon.rispacs.db.tableviewman.ExamInfoTM;
import com.ge.med.dragon.rispacs.domain.Exam;
import com.ge.med.dragon.rispacs.qa.match.MatchConfig;
import com.ge.med.dragon.rispacs.utils.DateUtil;
import com.ge.med.rispacs.ImpOrderProcess;
import com.ge.med.rispacs.ImplExamProcess;
import com.ge.med.rispacs.pacsadapter.ea.EAFindSCU;
import com.ge.med.rispacs.pacsadapter.ea.EAStudyInfo;
import com.ge.med.util.ConfigUtil;
import com.ge.med.util.DatabaseUtil;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class BackupServerMatcher
{
	private final static Logger LOGGER = Logger.getLogger(BackupServerMatcher.class);
	
	private EAFindSCU eaFindSCU = new EAFindSCU();
	private ImplExamProcess examProcess = new ImplExamProcess();
	private ExamInfoTM examInfoTM = ExamInfoTM.instance();
	
	public void autoMatch()
	{
		try
		{
			// The flag is read once per run, before any exams are queried.
			boolean isAutoExamed = isAutoExamed();
			
			List<Exam> exams = queryUnmatchedExams();
			// Returning early when there are no exams avoids an EA query with an empty accession
			// list.
			if (exams==null|| exams.isEmpty())
			{
				return;
			}
			
			// get all accessionNumber from unMatched exams
			List<String> accNums = getAccNums(exams);
			Map<String, List<EAStudyInfo>> studyInfos = findExamsOnEAByAccNum(accNums);
			if (studyInfos == null || studyInfos.isEmpty())
			{
				return;
			}

			for (Exam exam : exams)
			{
				String examID = String.valueOf(exam.getExamID());
				String accNum = exam.getAccessionID();
				if (!studyInfos.containsKey(accNum))
				{
					continue;
				}
				
				// Only the first study found for an accession number is used.
				EAStudyInfo study = studyInfos.get(accNum).get(0);
				// pid not matched, do not match
				if (!String.valueOf(exam.getPatientIntraID()).equals(study.getPatientID()))
				{
					continue;
				}
				
				List<String> matchExamIDs = new ArrayList<String>();
				matchExamIDs.add(examID);
				
				// A blank station name never enables order matching.
				if (isOrderMatch(study.getStationName()))
				{
					String[] examIDsSameOrder = getOtherExamsInSameOrder(examID);
					if (examIDsSameOrder != null && examIDsSameOrder.length != 0)
					{
						matchExamIDs.addAll(Arrays.asList(examIDsSameOrder));
					}
				}

				// An exception here leaves the loop, so the remaining exams wait for a later run.
				// Groups already committed stay matched.
				updateMatchedExamInfo(isAutoExamed, matchExamIDs, accNum, study.getStudyDate(), study.getStudyTime());
			}
		}
		catch (Exception e)
		{
			LOGGER.error(e.getMessage(), e);
		}
	}
	
	private List<String> getAccNums(List<Exam> exams)
	{
		List<String> accNums = new ArrayList<String>();
		for (Exam exam : exams)
		{
			accNums.add(exam.getAccessionID());
		}
		return accNums;
	}
	
	protected String[] getOtherExamsInSameOrder(String examID)
	{
		return new ImpOrderProcess().getOtherAllowMatchedExamsSameOrderMod(examID);
	}
	
	protected boolean isOrderMatch(String stationName)
	{
		if (StringUtils.isEmpty(stationName))
		{
			return false;
		}
		return MatchConfig.isOrderMatchEnabled(stationName);
	}
	
	protected void updateMatchedExamInfo(boolean isAutoExamed, List<String> examIDs, String accNum, String studyDate, String studyTime) throws ServException
	{
		Connection conn = null;
		try
		{
			conn = ConnectionPool.getConnection();
			// With autocommit off, every exam in the group is either matched together or rolled
			// back together.
			conn.setAutoCommit(false);
			for (String examID : examIDs)
			{
				examInfoTM.updateExamMatchedStatus(Integer.parseInt(examID), accNum, conn);
				if (isAutoExamed)
				{
					// Runs on the same connection, so the examed update belongs to the same
					// transaction as the matched status.
					examProcess.examedOnStudyDateTime(examID, studyDate, studyTime, AuditHelper.getAuditCommon(8), conn);
				}
			}
			conn.commit();
		}
		catch (SQLException e)
		{
			// A SQLException is rolled back and rethrown as a ServException with the same message.
			// The connection is closed in finally in every case.
			DatabaseUtil.safeRollback(conn);
			throw new ServException(e.getMessage());
		}
		catch (ServException e)
		{
			DatabaseUtil.safeRollback(conn);
			throw e;
		}
		finally
		{
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
	
	protected boolean isAutoExamed()
	{
		// Only the exact lowercase "true" turns this on; "TRUE", other text or a missing property
		// leave it off.
		return "true".equals(ConfigUtil.getGlobalPropertyValue("ExamedAfterAutoMatch"));
	}
	
	protected Map<String, List<EAStudyInfo>> findExamsOnEAByAccNum(List<String> accNums)
	{
		return eaFindSCU.query(accNums);
	}
	
	protected List<Exam> queryUnmatchedExams() throws SQLException, ParseException
	{
		String currentDate = DateUtil.getCurrentDate();
		String hospitalID = ConfigUtil.getGlobalPropertyValue("HospitalId");
		
		// The date window runs from one day before the current date up to the current date. It is
		// limited to the HospitalId of this installation.
		return examInfoTM.getUnmatchedExams(DateUtil.getDate(currentDate, -1), currentDate, 2, hospitalID);
	}
}
