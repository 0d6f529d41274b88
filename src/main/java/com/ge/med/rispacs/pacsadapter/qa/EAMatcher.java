/*
 * Matches one EA study against one or more RIS exams and copies tag values between the two sides
 * according to merge rules. For each RIS item, matchAndMerge has getMergeData sort rule results
 * into a map for RIS and a map for EA. It then writes the RIS side, writes the EA side with the
 * matched status, pushes the registered EA tags to EA, and records the exam-to-study link in the
 * database through matchExam. unMatchExam removes one link in a single transaction and resets the
 * exam and study status once nothing else links them. The pending match task, keyed by study UID,
 * is deleted or updated depending on which step fails.
 */
package com.ge.med.rispacs.pacsadapter.qa;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.common.util.ValueConverterManager;
import com.ge.med.dragon.rispacs.db.tableviewman.ExamInfoTM;
import com.ge.med.dragon.rispacs.jms.ActionCode;
import com.ge.med.dragon.rispacs.jms.EAUnSynchroMess;
import com.ge.med.dragon.rispacs.jms.RISUnSynchroMess;
import com.ge.med.dragon.rispacs.jms.TagRegistrarOperations;
import com.ge.med.dragon.rispacs.model.RAStudyItem;
import com.ge.med.dragon.rispacs.model.StudyControlClient;
import com.ge.med.dragon.rispacs.model.StudyItem;
import com.ge.med.dragon.rispacs.qa.match.MatchConfig;
import com.ge.med.dragon.rispacs.qa.match.MatchException;
import com.ge.med.dragon.rispacs.qa.match.MatchInfo;
import com.ge.med.dragon.rispacs.qa.match.MatchTaskDAO;
import com.ge.med.dragon.rispacs.qa.match.MergeItem;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.rispacs.ImplExamProcess;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.SystemInfo;
import com.ge.med.util.converter.IValueConverter;
import com.ge.med.util.converter.TimeConverter;
import com.ge.med.xds.ReportSharingJobMgr;
import com.ge.med.xds.dao.ReportSharingJobDAO;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class EAMatcher extends AbstractMatcher {
	private static final String REPLACE = "replace";
	/**
	 * Strategy value that writes the converted value only when the target tag is empty; REPLACE
	 * writes it whenever it differs from the current target value.
	 */
	private static final String REPLACE_WHEN_EMPTY = "replace when emp";
	private static final Logger LOGGER = Logger.getLogger(EAMatcher.class);
	/**
	 * Value of MergeItem.isToRIS that marks a rule as PACS to RIS; any other value is treated as
	 * RIS to PACS.
	 */
	private static final String UPDATE_PACS2RIS = "1";
	
	/**
	 * Holds the pending match task per study UID: it is deleted after a successful link or a
	 * failed RIS write, and updated when the EA write fails.
	 */
	private MatchTaskDAO matchTaskDAO = new MatchTaskDAO();

	/**
	 * Returns 0 only on success; every failure surfaces as a MatchException with a negative code.
	 * Items are processed one at a time, so an exception on a later RIS item leaves the earlier
	 * items already matched and written.
	 */
	public short matchAndMerge(StudyItem[] argRISItems, StudyItem argEAItem, List mergeRules, boolean isAutoExamed) throws Exception {
		// matchStatus keeps the value read before the default is set, so a study that started with
		// an empty status still gets MATCHED added to the EA map in the loop.
		String matchStatus = argEAItem.getValue("DCM0032000A");
		if (matchStatus == null || "".equals(matchStatus)) {
			argEAItem.setValue("DCM0032000A", "UNMATCHED");
		}

		// stationName likewise keeps the original value; the default modality name set here only
		// in memory is persisted through mergeValuesEA further down.
		String stationName = argEAItem.getValue("DCM00081010");
		if (stationName == null || "".equals(stationName)) {
			argEAItem.setValue("DCM00081010", MatchConfig.getDefaultModalityName(argEAItem.getSUID()));
		}
		
		List<String> examIDs = new ArrayList<String>();
		// An exam that RISSearcher did not find (null) fails the match before EA is written.
		if (Arrays.asList(argRISItems).contains(null)) {
			throw new MatchException((short) -12);
		}
		
		for (StudyItem risItem : argRISItems) {
			// Fresh maps per RIS item, so values merged for one exam never carry over into the
			// next exam's updates.
			Map<String, String> mergeValuesRIS = new HashMap<String, String>(); // for RIS
			Map<String, String> mergeValuesEA = new HashMap<String, String>(); // for EA
			if (mergeRules != null && mergeRules.size() > 0) {
				getMergeData(risItem, argEAItem, mergeRules, mergeValuesRIS, mergeValuesEA);
				if (mergeValuesRIS.size() > 0) {
					// Update RIS
					boolean updateRet = false;
					if (mergeValuesRIS.isEmpty()) {
						LOGGER.debug("No need Update RIS");
						updateRet = true;
					} else {
						LOGGER.debug("Do Update RIS");
						String[] tags = mergeValuesRIS.keySet().toArray(new String[mergeValuesRIS.size()]);
						String[] values = mergeValuesRIS.values().toArray(new String[mergeValuesRIS.size()]);

						updateRet = risItem.update(tags, values);
					}
					// A failed RIS write drops the match task and aborts with -9 before anything
					// is written to EA for this exam.
					if (!updateRet) {
						//delete matchTask
						matchTaskDAO.deleteMatchTask(argEAItem.getSUID());
						throw new MatchException((short) -9);
					}
				}
			}
			// Added on every iteration when the starting status was not MATCHED; for example, an
			// UNMATCHED study with two exams gets MATCHED written twice.
			if (!"MATCHED".equals(matchStatus)) {
				mergeValuesEA.put("DCM0032000A", "MATCHED");
			} else {
				LOGGER.info("Study's matchStatus is MATCHED, needn't be updated!");
			}

			if (stationName == null || "".equals(stationName)) {
				mergeValuesEA.put("DCM00081010", argEAItem.getValue("DCM00081010"));
			}

			// Update PACS
			boolean updateRet = false;
			if (mergeValuesEA.isEmpty()) {
				LOGGER.debug("No need Update RA");
				updateRet = true;
			} else {
				LOGGER.debug("Do Update RA");
				Set<String> strings = mergeValuesEA.keySet();
				Collection<String> values = mergeValuesEA.values();
				updateRet = argEAItem.update(strings.toArray(new String[strings.size()]),
						values.toArray(new String[values.size()]));
			}
			// A failed EA write keeps the match task (updated instead of deleted) and throws -10;
			// the RIS values already written for this exam stay.
			if (!updateRet) {
				//update matchTask
				matchTaskDAO.updateMatchTask(argEAItem.getSUID());
				
				throw new MatchException((short) -10);
			}
			// Send the registered EA tags with their current values to EA
			TagRegistrarOperations tagReg = (TagRegistrarOperations) ServiceFactory
					.getService("TagRegistrar");
			// Each registered EA tag is sent with the value merged in this pass if there is one,
			// otherwise with the item's current value.
			String[] eaTags = tagReg.getTags("EATag");
			if (eaTags != null && eaTags.length > 0) {
				String[] eaValues = new String[eaTags.length];
				for (int i = 0; i < eaTags.length; i++) {
					eaValues[i] = (mergeValuesEA.containsKey(eaTags[i]) ? mergeValuesEA.get(eaTags[i]) : argEAItem
							.getValue(eaTags[i]));
				}
				EAUnSynchroMess.sendUpdateMessage(argEAItem.getSUID(), eaTags, eaValues);
			}

			// A failed database link throws -11; the RIS and EA updates already made for this exam
			// are not undone here.
			if (!matchExam(risItem.getSUID(), argEAItem.getSUID())) {
				throw new MatchException((short) -11);
			}
			//delete matchTask
			matchTaskDAO.deleteMatchTask(argEAItem.getSUID());
	
			examIDs.add(risItem.getSUID());
			
			// The validate flag is switched off on both items before examRISStudy runs with the
			// study date and time read from the EA item.
			if(isAutoExamed){
				// Auto arrived
				argEAItem.setValidate(false);
				risItem.setValidate(false);
				autoExamed(risItem, argEAItem.getValue("DCM00080020"), argEAItem.getValue("DCM00080030"));
			}
			
			// send message to RIS
			RISUnSynchroMess.send(risItem.getSUID());
			LOGGER.info("QA:RIS " + risItem.getSUID() + " SUID " + argEAItem.getSUID() + "Match Successfully!");
		}
		
		// One report sharing job covers all matched exam IDs; an error here is only logged, and
		// the match still returns 0.
		try{
			ReportSharingJobMgr reportSharingJobMgr = new ReportSharingJobMgr(new ReportSharingJobDAO());
			reportSharingJobMgr.addReportSharingJob(
					examIDs.toArray(new String[examIDs.size()]), SystemInfo.getSystemDateYMD(), SystemInfo.getSystemTimeInDay(), "match");
		}catch(Exception e){
			LOGGER.error(e.getMessage(), e);
		}
		
		// match suc.
		return 0;
	}

	/**
	 * Marks the RIS exam as examined with the EA study's date and time: a null or empty date
	 * becomes "", and the time goes through TimeConverter.EAToRIS unless it is empty.
	 */
	private void autoExamed(StudyItem risItem, String studyDate, String studyTime) throws Exception {
		String studyDateStr = studyDate;
		if(StringUtils.isEmpty(studyDate)){
			studyDateStr = "";
		}
		String studyTimeStr;
		if(StringUtils.isEmpty(studyTime)){
			studyTimeStr = "";
		}else{
			studyTimeStr = (new TimeConverter()).EAToRIS(studyTime);
		}
		new ImplExamProcess().examRISStudy(risItem.getSUID(), risItem.getValue("e:WAIT,0014"), 
				studyDateStr, studyTimeStr);
	}

	/**
	 * Links the exam to the study in one transaction: an MPPS row is inserted only when no link
	 * exists yet, then the exam's matched status is set and committed. Any exception, including a
	 * non-numeric examID, rolls back and returns false. Autocommit is restored before the
	 * connection is closed.
	 */
	private boolean matchExam(String examID, String studyInstanceUID) {
		LOGGER.debug("Matcher::matchExam: examID =" + examID + "\tStudyInstanceUID =" + studyInstanceUID);
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			DatabaseUtil.safeSetAutoCommit(conn, false);

			boolean alreadyMatched = isExamMatchedWithStudy(Integer.parseInt(examID), studyInstanceUID, conn);
			if (alreadyMatched) {
				LOGGER.info("The exam has matched with the study! examID =" + examID + "\tStudyInstanceUID ="
						+ studyInstanceUID);
			} else {
				mppsdao.insertMPPS(conn, 
						new MatchInfo(Integer.parseInt(examID), "", studyInstanceUID, new Date()));
			}

			ExamInfoTM.instance().updateExamMatchedStatus(Integer.parseInt(examID), studyInstanceUID, conn);
			LOGGER.info(" match a piece of exam info: examID === " + examID);
			conn.commit();
			return true;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			DatabaseUtil.safeRollback(conn);
			return false;
		} finally {
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Each rule picks its converter by source side: "RA" plus pacsTag for PACS to RIS, "RIS" plus
	 * risTag otherwise. For example, a rule with isToRIS "1", strategy "replace", a RIS value "A"
	 * and a converted EA value "B" puts risTag→"B" into mergeValuesRIS. A strategy equal to
	 * neither constant adds nothing. A later rule for the same tag overwrites the earlier map
	 * entry.
	 */
	protected void getMergeData(StudyItem risItem, StudyItem raItem, List mergeRules, Map<String, String> mergeValuesRIS,
			Map<String, String> mergeValuesEA) throws Exception {
		String newValue;
		IValueConverter converter;
		ValueConverterManager manager = ValueConverterManager.getInstance();
		for (Iterator iter = mergeRules.iterator(); iter.hasNext();) {
			MergeItem rule = (MergeItem) iter.next();

			LOGGER.debug("Merge rule isToRIS=" + rule.isToRIS);
			if (rule.isToRIS.equals(UPDATE_PACS2RIS)) {
				// PACS to RIS
				converter = manager.getConverter("RA", rule.pacsTag);
				newValue = converter.EAToRIS(raItem.getValue(rule.pacsTag));
				if ((REPLACE_WHEN_EMPTY.equals(rule.strategy) && StringUtils.isEmpty(risItem.getValue(rule.risTag)))
						|| (REPLACE.equals(rule.strategy) && !risItem.getValue(rule.risTag).equals(newValue))) {
					mergeValuesRIS.put(rule.risTag, newValue);
				} else {
					LOGGER.info("ExamInfo " + rule.risTag + "===" + newValue + " needn't be updated!");
				}
			} else {
				// RIS to PACS
				converter = manager.getConverter("RIS", rule.risTag);
				newValue = converter.RISToEA(risItem.getValue(rule.risTag));
				if ((REPLACE_WHEN_EMPTY.equals(rule.strategy) && StringUtils.isEmpty(raItem.getValue(rule.pacsTag)))
						|| (REPLACE.equals(rule.strategy) && !raItem.getValue(rule.pacsTag).equals(newValue))) {
					mergeValuesEA.put(rule.pacsTag, newValue);
				} else {
					LOGGER.info("StudyInfo " + rule.pacsTag + "===" + newValue + " needn't be updated!");
				}
			}
		}
	}

	/**
	 * Removes one exam/study link in one transaction. The exam's status is cleared and RIS
	 * notified only when the exam has no links left. The study is set UNMATCHED through
	 * StudyControlClient only when it has no links left, and a non-zero result rolls back and
	 * returns false.
	 */
	public boolean unMatchExam(String studyInstanceUID, String examID, String userID) {
		LOGGER.debug("UnMatchExam: examID =" + examID + "\tSUID =" + studyInstanceUID);

		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			DatabaseUtil.safeSetAutoCommit(conn, false);
			deleteMatchInfo(studyInstanceUID, Integer.parseInt(examID), conn);

			boolean isExamMatched = isExamMatched(Integer.parseInt(examID), conn);
			if (!isExamMatched) {
				ExamInfoTM.instance().updateExamMatchedStatus(Integer.parseInt(examID), "", conn);
				RISUnSynchroMess.send(examID);
			}

			boolean isStudyMatched = isStudyMatched(studyInstanceUID, conn);
			if (!isStudyMatched) {
				long updateRet = (new StudyControlClient()).UpdateStudy(RAStudyItem.getAeTitle(studyInstanceUID),
						studyInstanceUID, new String[] { "DCM0032000A" },
						new String[] { "UNMATCHED" });
				LOGGER.debug("Unmatch: update StudyStatus UNMATCHED");
				if (updateRet != 0) {
					LOGGER.debug("Unmatch update StudyInfo failed!");
					DatabaseUtil.safeRollback(conn);
					return false;
				}
				LOGGER.info("user " + userID + " unmatch a piece of exam info: examID === " + examID);
				// notify EA of the study update
				EAUnSynchroMess.send(studyInstanceUID, ActionCode.UPDATE);
			}
			conn.commit();
			return true;
		} catch (Exception e) {
			DatabaseUtil.safeRollback(conn);
			LOGGER.error(e.getMessage(), e);
			return false;
		} finally {
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Stores the study instance UID as the matching UID on the given MatchInfo.
	 */
	@Override
	void setMatchingUID(String studyInstanceUID, MatchInfo matchingInfo) {
		matchingInfo.setStudyInstanceUID(studyInstanceUID);
	}
}
