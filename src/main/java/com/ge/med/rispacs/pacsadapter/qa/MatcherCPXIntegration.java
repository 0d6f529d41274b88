/*
 * Links PACS-side studies to RIS exams, either automatically by accession number or manually for
 * one or several chosen exams, and also removes such links. autoMatch looks up the RIS exam and
 * skips blocked statuses and already-matched studies. It then matches every exam that
 * AutoMatcherCPXBuilder returns, optionally marks each one examined, audits it and sends
 * unsynchronize messages. manualMatch and manualMatchMultiExams first merge an "Unspecified" PACS
 * exam into the RIS accession number. On a -9 merge result they re-create the exam on the PACS
 * side once and call themselves again, using the recureNum field on the single shared instance as
 * the retry guard.
 */
package com.ge.med.rispacs.pacsadapter.qa;

import com.ge.med.AuditCommon;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.pacsadapter.paris.ExamControllerOperations;
import com.ge.med.dragon.rispacs.audittrail.AuditHelper;
import com.ge.med.dragon.rispacs.audittrail.AuditUtil;
import com.ge.med.dragon.rispacs.audittrail.EventProp;
import com.ge.med.dragon.rispacs.audittrail.EventPropertyConstants;
import com.ge.med.dragon.rispacs.jms.ActionCode;
import com.ge.med.dragon.rispacs.jms.CPACSUnSynchroMess;
import com.ge.med.dragon.rispacs.jms.RISUnSynchroMess;
import com.ge.med.dragon.rispacs.model.SItemDescription;
import com.ge.med.dragon.rispacs.model.StudyItem;
import com.ge.med.dragon.rispacs.qa.match.RISSearcher;
import com.ge.med.dragon.rispacs.qa.mpps.MPPSStateDAO;
import com.ge.med.dragon.rispacs.qa.mpps.MppsMgr;
import com.ge.med.dragon.rispacs.search.DBQueryer;
import com.ge.med.dragon.rispacs.search.SearchEngineerOperations;
import com.ge.med.dragon.rispacs.searcher.CPXSearcher;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.rispacs.ImplExamProcess;
import com.ge.med.rispacs.pacsadapter.RXServerFactory;
import com.ge.med.rispacs.pacsadapter.cpacs.AbstractCPXRIFCallable;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;
import com.ge.med.rispacs.registerserver.ClientInitiateInfoOperations;
import com.ge.med.rispacs.registerserver.OrderProcessOperations;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Held as one shared instance, so its fields (descriptors, cached order service, retry counter)
 * are reused across every caller.
 */
public final class MatcherCPXIntegration implements IMatcherIntegration {
	
	private static final Logger LOGGER = Logger.getLogger(MatcherCPXIntegration.class);

	/**
	 * Created on the first getInstance call and never replaced.
	 */
	private static MatcherCPXIntegration instance;
	/**
	 * Rebuilt by constructItemDesc at the start of each manual match and read by RISSearcher and
	 * CPXSearcher.
	 */
	private SItemDescription risDesc;
	private SItemDescription cpxDesc;
	private AbstractCPXRIFCallable abstractCPXRIFCallable;
	private OrderProcessOperations orderProcessOperations;

	private CPXMatcher cpxMatcher = new CPXMatcher();

	/**
	 * Retry guard for the merge step: 0 allows one re-create-and-retry after a -9 merge result,
	 * and 1 means that retry has already been spent.
	 */
	private int recureNum;

	private MatcherCPXIntegration(AbstractCPXRIFCallable abstractCPXRIFCallable) {
		this.abstractCPXRIFCallable = abstractCPXRIFCallable;
	}

	/**
	 * The callable argument is used only on the first call; later calls return the existing
	 * instance and ignore whatever they pass.
	 */
	public static synchronized MatcherCPXIntegration getInstance(
			AbstractCPXRIFCallable abstractCPXRIFCallable) {
		if (instance == null) {
			instance = new MatcherCPXIntegration(abstractCPXRIFCallable);
		}
		return instance;
	}

	/**
	 * Returns 0 on every normal path, including the skipped cases; it throws PacsException when
	 * the lookup does not give exactly one row or when a match fails.
	 */
	@Override
	public short autoMatch(String suid, String modalityName,
			String archiveID) throws PacsException {
		LOGGER.debug("CPACS autoMatch interface is invoked!");
		SearchEngineerOperations searcher = (SearchEngineerOperations) ServiceFactory
				.getService("SearchEngineer");
		// get RIS exam info by AccessionNum
		String[][] rawData = searcher.search(getSearchXML(suid),
				new String[] { "e:WAIT,0004", "m:WAIT,0270", "e:WAIT,0014" });
		// Exactly one row is required, so zero rows and several rows both throw below.
		if (rawData.length == 1) {
			// Columns come back in the order of the requested tag array: exam ID, modality name,
			// status.
			String examID = rawData[0][0];
			String modalityNameStr = rawData[0][1];
			int examStatus = Integer.parseInt(rawData[0][2]);
			LOGGER.debug("ExamID === " + examID + ", " + "ModalityName === "
					+ modalityNameStr + ", " + "examStatus == " + examStatus);

			// exam status 0 and 4 do not allow auto-match
			if (examStatus == 0 || examStatus == 4) {
				LOGGER.debug("exam's status is " + examStatus
						+ ", does not allow to do auto-match action!");
				return 0;
			}
			// do auto-match action
			//1. 判断该检查是否已经进行了匹配
            boolean isMatchedStudy = isMatchedStudy(suid);
            // Already-matched studies are left untouched, so calling autoMatch a second time for
            // the same accession number does nothing.
            if(isMatchedStudy){
                LOGGER.debug("does not do auto-match action with matched study(SUID == " + suid +")!");
                return 0;
            }
            
			// Every exam ID returned here is matched to the same suid in the loop below.
			List<String> exams = AutoMatcherCPXBuilder.instance()
					.getMatcherExams(examID);
			LOGGER.debug("exams Length: " + exams.size());

			boolean isAutoExamed;
			try {
				// Any failure reading the global property falls back to true rather than aborting
				// the match.
				ClientInitiateInfoOperations clientInfo = (ClientInitiateInfoOperations) ServiceFactory
						.getService("ClientInitiateInfo");
				isAutoExamed = "true".equalsIgnoreCase(clientInfo.getGlobalProperty("ExamedAfterAutoMatch"));
			} catch (Exception ex) {
				LOGGER.error(" Error happened when get isAutoExamed Flag! Exception is : " + ex.getMessage(), ex);
				LOGGER.warn(" System set default isAutoExamed Flag as true!");
				isAutoExamed = true;
			}
			// For modalities that support MPPS, the true flag survives only if the MPPS status for
			// this accession number is COMPLETED; a false flag is never turned true.
			if (isAutoExamed && MppsMgr.isSupportedMPPS(modalityNameStr)) {
				isAutoExamed = isMPPSCompleted(suid);
			}
			//audit
			EventProp[] propArray = new EventProp[2];
	        // Built after the MPPS check, so the audit records the adjusted flag, and the same
	        // array is reused for every exam.
	        propArray[0] = new EventProp(EventPropertyConstants.STUDYUID, suid, null);
	        propArray[1] = new EventProp(EventPropertyConstants.ISAUTOEXAMED, String.valueOf(isAutoExamed), null);
			// doAutoMatch throws on the first failed match, which leaves later exams unmatched and
			// skips the audit for the failing exam.
			for (String exam : exams) {
				doAutoMatch(suid, exam, isAutoExamed);
		        AuditUtil.auditOperationEventByExamID(12, exam, AuditHelper.getAuditCommon(8), propArray, true, null);
			}
			
			// A single update message is sent for the whole study, after all exams have been
			// matched.
			CPACSUnSynchroMess.send(
					abstractCPXRIFCallable.getExamUIDByRisExamID(suid),
					com.ge.med.dragon.rispacs.jms.ActionCode.UPDATE);
		} else {
			throw new PacsException(
					"Query ExamInfo by Accession Number Error! AccessionNum = "
							+ suid);
		}
		return 0;
	}
	

	/**
	 * Returns true when any MPPS row joined to ExamInfo has this accession number, a non-empty
	 * StudyInstanceUID and one of the listed statuses; any exception is logged and counts as not
	 * matched, so autoMatch then goes ahead.
	 */
	private boolean isMatchedStudy(String suid) {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            conn = ConnectionPool.getConnection();
            String sqlExamInfo = " SELECT *" +
                                "    FROM MPPS INNER JOIN ExamInfo ON MPPS.ExamID = ExamInfo.ExamID" +
                                "   WHERE AccNum=?" +
                                "    AND LENGTH(ExamInfo.StudyInstanceUID) > 0" +
                                "     AND ExamSatus IN('3', '5', '6', '7', '8', '9') ";

            stmt = conn.prepareStatement(sqlExamInfo);
            stmt.setString(1, suid);

            LOGGER.debug(DatabaseUtil.getFormattedSQL(stmt));

            rs = stmt.executeQuery();
            if (rs.next()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return false;
        } finally {
            // Runs on both the early return paths and the exception path, closing whichever
            // resources were opened.
            DatabaseUtil.safeCloseAll(conn, stmt, rs);
        }
    }

    /**
     * cpxID carries the accession number that autoMatch received as suid; a failed matchExam
     * throws before any status change or message.
     */
    private void doAutoMatch(String cpxID, String examID, boolean isAutoExamed) throws PacsException {
		LOGGER.debug("Match SUID " + cpxID + "	" + "examID " + examID);
		boolean result = cpxMatcher.matchExam(examID, cpxID);
		if (!result)
			throw new PacsException("Update MPPS table fail.");

		if (isAutoExamed) {
			// A null status only logs, skipping the examination step, and the RIS unsynchronize
			// message below is still sent.
			String examStatus = DBQueryer.getExamStatusByExamID(examID);
			if (examStatus != null) {
				ImplExamProcess implExamProcess = new ImplExamProcess();
                String[] studyDateTime = abstractCPXRIFCallable.getStudyDateTimeByRisExamID(cpxID);

                // Study date and time are used only when exactly two values come back; any other
                // length passes empty strings.
                if (studyDateTime.length == 2) {
                    implExamProcess.examRISStudy(examID, examStatus, studyDateTime[0], studyDateTime[1]);
                } else {
                    implExamProcess.examRISStudy(examID, examStatus, "", "");
                }
            } else {
                LOGGER.error("Query NULL ExamStatus from ExamInfo. ExamID: "
                        + examID);
            }
        }
        RISUnSynchroMess.send(examID);
        LOGGER.debug("Match SUID " + cpxID + "	" + "examID " + examID
                + " success.");
    }

    /**
     * The comparison is exact and case-sensitive, so a null status, any other text or an
     * SQLException all give false.
     */
    private boolean isMPPSCompleted(String accNum) {
        try {
            MPPSStateDAO mppsDAO = new MPPSStateDAO();
            String status = mppsDAO.getMPPSStatus(accNum);
            if (!"COMPLETED".equals(status))
                return false;
            return true;
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Builds a one-column search document that filters on the accession number tag alone.
     */
    private String getSearchXML(String accessionNum) {
        String searchXML = "<?xml version='1.0' encoding='utf-8' ?><fields>";
        // Escaping keeps quotes and angle brackets in the accession number from breaking the
        // attribute. For example, A&B is sent as A&amp;B.
        searchXML += "<column name='e:0008,0050' value='" + StringEscapeUtils.escapeXml(accessionNum) + "'/>"; // Accession
        // Number
        searchXML += "</fields>";
        return searchXML;
    }

    /**
     * With isOrderMatch, every exam of the same order and modality type is unmatched; because &=
     * does not short-circuit, each exam is still tried after a failure, and the result is true
     * only if all succeed (also true when the list is empty).
     */
    @Override
    public boolean unMatch(String suid, String examID, boolean isOrderMatch, String userID) throws PacsException {
    	boolean ret = true;
        if (isOrderMatch) {
        	String[] exams = getOrderProcessOperations()
                    .getMatchedExamsSameOrderModType(examID, suid);
            for (String exam : exams) {
                ret &= cpxMatcher.unMatchExam(suid, exam, userID);
            }
        } else {
        	ret = cpxMatcher.unMatchExam(suid, examID, userID);
        }
        return ret;
    }

    /**
     * Returns merge codes unchanged, -10 when an accession number lookup fails, and otherwise the
     * result of the last exam processed, since ret is overwritten on each loop pass.
     */
    @Override
    public short manualMatch(String cpxID, String modality, String examID,
            boolean isOrderMatch, boolean isAutoExamed, String userID, AuditCommon auditCom) {

        // The descriptors must exist before both searches below, which read them.
        constructItemDesc();
        StudyItem cpxItem = CPXSearcher.getStudyByID("exam_uid", cpxDesc, cpxID);
        StudyItem risItem = RISSearcher.getStudyBySUID(risDesc, examID);

        String cpxAccNum = null;
        String mppsAccNum = null;
        String risAccNum = null;
        String[] studyDateTime = null;
        try {
            // A missing item or value throws inside this block, so the method returns -1 before
            // any merge or match.
            cpxAccNum = cpxItem.getValue("ris_exam_id");
            LOGGER.debug("cpxAccNum:" + cpxAccNum);
            // Defaults to the PACS exam's RIS exam ID; after a successful merge it is replaced
            // with the RIS accession number for the MPPS check and matching.
            mppsAccNum = cpxAccNum;
            risAccNum = risItem.getValue("e:0008,0050");
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return -1;
        }

        try {
            // A failure leaves studyDateTime null, and examination later falls back to empty date
            // and time strings.
            studyDateTime = abstractCPXRIFCallable.getStudyDateTimeByExamUID(cpxID);
        } catch (PacsException e) {
            LOGGER.error("can't get study date time by ExamUID=" + cpxID);
            LOGGER.error(e.getMessage(), e);
        }

        short ret = -1;

        // if cpxExamStatus=Unspecified, then do Merge operation first.
        if (cpxItem.getStatus().startsWith("Unspecified")) {
            // Only PACS exams whose status starts with "Unspecified" are merged; a merge result
            // other than 0 or a first -9 ends the method with that code.
            ExamControllerOperations exmCtrl = (ExamControllerOperations) ServiceFactory
                    .getService("ExamController");
            LOGGER.debug("cpxID===" + cpxID + "	" + "risAccNum===" + risAccNum);
            ret = exmCtrl.MergeUnspecifiedExam(cpxID, risAccNum, false, AuditHelper.getAuditCommon(8));
            if (ret != 0) {
                // Trace: the first -9 with recureNum 0 raises it to 1, re-creates the exam and
                // recurses; a second -9 in the recursive call fails this test, resets recureNum to
                // 0 and returns -9.
                if (ret == -9 && recureNum == 0) {
                    recureNum++;
                    LOGGER.warn("CPACS Merge ERROR! retValue === " + ret
                            + " Try to recreate a new exam, the ExamID=."
                            + examID);
                    // Built from the RIS item read above; if reading fails, the map is only partly
                    // filled rather than the step aborting.
                    Map<String,String> paramHT = prepareForReSynchronizeExamToCPX(examID, risItem);
                    if (!reSynchronizeExamToCPX(paramHT)) {
                        LOGGER.error("Fail to recreate a new exam.");
                        return ret;
                    }
                    //redo the match again
                    return manualMatch(cpxID,modality,examID,isOrderMatch,isAutoExamed,userID,auditCom);
                } else {
                    recureNum = 0;
                    return ret;
                }
            } else {
                recureNum = 0;
                mppsAccNum = risAccNum;
            }
        }

        String[] examIDs = null;
        // For an order match, the requested exam is put at index 0 by a swap, or prepended if
        // absent; for example ["B","A","C"] with "A" becomes ["A","B","C"], and with "D" becomes
        // ["D","B","A","C"].
        if (isOrderMatch) {
            examIDs = getOrderProcessOperations()
                    .getUnmatchedExamsSameOrderModType(examID, cpxAccNum);
            boolean isExist = false;
            for (int i = 0; i < examIDs.length; i++) {
                if (examIDs[i].equals(examID)) {
                    isExist = true;
                    if (i != 0) {
                        String tempID = examIDs[0];
                        examIDs[0] = examIDs[i];
                        examIDs[i] = tempID;
                    }
                    // Stops at the first equal entry, so a duplicate later in the array is not
                    // moved.
                    break;
                }
            }

            if (!isExist) {
                String[] tempExamIDs = new String[examIDs.length + 1];
                tempExamIDs[0] = examID;
                System.arraycopy(examIDs, 0, tempExamIDs, 1, examIDs.length);
                examIDs = tempExamIDs;
            }
        } else {
            examIDs = new String[] { examID };
        }

        //audit
        EventProp[] propArray = new EventProp[2];
        // Built before the MPPS check, so the audit records the flag the caller passed, not the
        // adjusted one.
        propArray[0] = new EventProp(EventPropertyConstants.STUDYUID, cpxID, null);
        propArray[1] = new EventProp(EventPropertyConstants.ISAUTOEXAMED, String.valueOf(isAutoExamed), null);
        
        // A true flag stays true only if MPPS is COMPLETED for mppsAccNum, which is the merged RIS
        // accession number when a merge succeeded.
        if (isAutoExamed && MppsMgr.isSupportedMPPS(modality)) {
            isAutoExamed = isMPPSCompleted(mppsAccNum);
        }
        
        for (String examID1 : examIDs) {
            // A failed match writes a failure audit and moves on to the next exam, without
            // examination or messages.
            boolean result = cpxMatcher.matchExam(examID1, mppsAccNum);
            ret = (result == true) ? (short) 0 : (short) -1;
            if (!result) {
                AuditUtil.auditOperationEventByExamID(
                        14, examID1, auditCom, propArray, false, null);
                continue;
            }
                
            try {
                // Re-read per exam because the examination step needs each exam's own status
                // value.
                StudyItem curRISItem = RISSearcher.getStudyBySUID(risDesc,examID1);
                if (isAutoExamed) {
                    ImplExamProcess implExamProcess = new ImplExamProcess();
                    if (studyDateTime != null && studyDateTime.length == 2) {
                        implExamProcess.examRISStudy(examID1, curRISItem.getValue("e:WAIT,0014"), studyDateTime[0], studyDateTime[1]);
                    } else {
                        implExamProcess.examRISStudy(examID1, curRISItem.getValue("e:WAIT,0014"), "", "");
                    }
                }
                RISUnSynchroMess.send(examID1);
                // A null accession number returns -10 at once, skipping the remaining exams and
                // this exam's audit.
                String accNum = DBQueryer.getAccessionNumByExamID(examID1);
                if (accNum == null) {
                    LOGGER.error("Can not query Accession Number by examID in RIS, examID:"+ examID1);
                    return -10;
                } else {
                    // Marks the RIS exam's PACS UID for update and the merged-away PACS study
                    // cpxID for deletion.
                    CPACSUnSynchroMess.send(abstractCPXRIFCallable.getExamUIDByRisExamID(accNum), com.ge.med.dragon.rispacs.jms.ActionCode.UPDATE);
                    CPACSUnSynchroMess.send(cpxID, com.ge.med.dragon.rispacs.jms.ActionCode.DELETE);
                    
                }
            } catch (Exception e) {
                // Any exception here marks this exam failed, but the loop continues and the audit
                // below records the failure.
                LOGGER.error(e.getMessage(), e);
                ret = -1;
            }
            AuditUtil.auditOperationEventByExamID(
                    14, examID1,auditCom,propArray, (ret == 0), null);
        }
        return ret;
    }

	/**
	 * Any exception, including failing to get a connection, gives false; the connection is closed
	 * in every case.
	 */
	private boolean reSynchronizeExamToCPX(Map<String,String> hastable) {
		boolean ret = true;
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			RXServerFactory.instance().createExamManIntegration()
					.onNewOrderSchedule(hastable, conn);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			ret = false;
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
		return ret;
	}

	/**
	 * The patient ID falls back to the internal patient ID when blank; an exception stops filling,
	 * so the map returned may hold only some keys.
	 */
	private Map<String,String> prepareForReSynchronizeExamToCPX(String examID, StudyItem item) {
		Map<String,String> paramHT = new HashMap<String,String>();
		try {
			String scheduleDate = item.getValue("e:0040,0002");
			String scheduleTime = item.getValue("e:0040,0003");
			String patientID = item.getValue("p:0010,0020");
			String patientIntraID = item.getValue("p:WAIT,0128");
			String risPatId = StringUtils.isBlank(patientID) ? patientIntraID
					: patientID;
			String risPatEnName = item.getValue("p:WAIT,0113");
			String risPatCnName = item.getValue("p:0010,0010");
			String risAccNumber = item.getValue("e:0008,0050");
			String orderID = item.getValue("e:WAIT,0110");
			// Several keys differ from the source tags (schedule date and time, order ID),
			// matching what onNewOrderSchedule reads.
			paramHT.put("e:WAIT,0004", examID);
			paramHT.put("s:WAIT,0165", scheduleDate);
			paramHT.put("s:WAIT,0164", scheduleTime);
			paramHT.put("p:0010,0020", risPatId);
			paramHT.put("o:WAIT,0266", orderID);
			paramHT.put("p:WAIT,0113", risPatEnName);
			paramHT.put("p:0010,0010", risPatCnName);
			paramHT.put("e:0008,0050", risAccNumber);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
		}
		return paramHT;
	}

	/**
	 * Replaces both descriptor fields on every call; the primary tag and status tag given here
	 * decide what getStatus and lookups by ID use.
	 */
	private void constructItemDesc() {
        String[] risTags = new String[] { "e:WAIT,0004", "e:0008,0050",
                "e:WAIT,0014", "e:WAIT,0019", "e:WAIT,0110", "p:0010,0020", "p:WAIT,0128",
                "p:WAIT,0113", "p:0010,0010", "e:0040,0002", "e:0040,0003" };
        risDesc = new SItemDescription(risTags, "e:WAIT,0004", "e:WAIT,0014");

        String[] cpxTags = new String[] { "ris_exam_id", "exam_uid",
                "procedure_desc" };
        cpxDesc = new SItemDescription(cpxTags, "ris_exam_id", "procedure_desc");
    }

    /**
     * Looked up once and cached in the shared instance for later order-based calls.
     */
    private OrderProcessOperations getOrderProcessOperations() {
        if (orderProcessOperations == null) {
            orderProcessOperations = (OrderProcessOperations) ServiceFactory
                    .getService("OrderProcess");
        }
        return orderProcessOperations;
    }

    /**
     * 进行手工匹配时，支持标记多个examID
     * @return -10: Can not query Accession Number by examID in RIS, examID
     *          0 : merge, match or audit success
     *         -9 : merge fail
     *         -1 : other error
     * */
	@Override
	public short manualMatchMultiExams(String cpxID, String modality, String[] examIDs,
			boolean isOrderMatch, boolean isAutoExamed, String userID, AuditCommon auditCom) throws PacsException {

		// Stays -1 unless a merge or match sets it, so an empty result path returns -1.
		short ret = -1;
		constructItemDesc();
		StudyItem cpxItem = CPXSearcher.getStudyByID("exam_uid", cpxDesc, cpxID);
		// examIDs must hold at least one entry; the first one supplies the RIS accession number
		// used for merging and for re-creating the exam.
		StudyItem risItem = RISSearcher.getStudyBySUID(risDesc, examIDs[0]);

		String cpxAccNum = null;
		String mppsAccNum = null;
		String risAccNum = null;
		String[] studyDateTime = null;
        try {
        	cpxAccNum = cpxItem.getValue("ris_exam_id");
            LOGGER.debug("cpxAccNum:" + cpxAccNum);
            mppsAccNum = cpxAccNum;
            risAccNum = risItem.getValue("e:0008,0050");
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return -1;
        }

        try {
            studyDateTime = abstractCPXRIFCallable.getStudyDateTimeByExamUID(cpxID);
        } catch (PacsException e) {
            LOGGER.error("can't get study date time by ExamUID=" + cpxID);
            LOGGER.error(e.getMessage(), e);
        }

        // if cpxExamStatus=Unspecified, then do Merge operation first.
        if ( cpxItem.getStatus().startsWith("Unspecified") ) {
        	ExamControllerOperations exmCtrl = (ExamControllerOperations) ServiceFactory
                    .getService("ExamController");
            LOGGER.debug("cpxID===" + cpxID + "	" + "risAccNum===" + risAccNum);
            ret = exmCtrl.MergeUnspecifiedExam(cpxID, risAccNum, false, AuditHelper.getAuditCommon(8));
            if (ret != 0) {
                LOGGER.debug("CPACS Merge ERROR! retValue === " + ret);
                // recureNum is checked before it is raised, so as in manualMatch only one
                // re-create-and-retry happens per failing call chain, and the guard is reset on
                // the way out.
                if (ret == -9) {
                	if (recureNum > 0) {
                		recureNum = 0;
                		return ret;
                	}

                	recureNum ++;
                    LOGGER.warn("CPACS Merge ERROR! retValue === " + ret
                            + " Try to recreate a new exam, the ExamID=."
                            + examIDs[0]);
                    Map<String,String> paramHT = prepareForReSynchronizeExamToCPX(examIDs[0], risItem);
                    if (!reSynchronizeExamToCPX(paramHT)) {
                        LOGGER.error("Fail to recreate a new exam.");
                        return ret;
                    }
                    //redo the match again
                    return manualMatchMultiExams(cpxID,modality,examIDs,isOrderMatch,isAutoExamed,userID,auditCom);
                } else {
                    	recureNum = 0;
                        return ret;
                }
            } else {
            	recureNum = 0;
                mppsAccNum = risAccNum;
            }
        }

        //audit
        EventProp[] propArray = new EventProp[2];
        propArray[0] = new EventProp(EventPropertyConstants.STUDYUID, cpxID, null);
        propArray[1] = new EventProp(EventPropertyConstants.ISAUTOEXAMED, String.valueOf(isAutoExamed), null);

        // A true flag stays true only if MPPS is COMPLETED for mppsAccNum, which the merge step
        // may have switched to the RIS accession number.
        if (isAutoExamed && MppsMgr.isSupportedMPPS(modality)) {
            isAutoExamed = isMPPSCompleted(mppsAccNum);
        }

        // Exams are processed in the order given; a failed match writes a failure audit and the
        // loop continues with the next exam.
        for (String examID : examIDs) {
            boolean result = cpxMatcher.matchExam(examID, mppsAccNum);
            ret = (result == true) ? (short) 0 : (short) -1;
            if (!result) {
                AuditUtil.auditOperationEventByExamID(14, examID ,auditCom, propArray, false, null);
                continue;
            }

            try {
            	StudyItem curRISItem = RISSearcher.getStudyBySUID(risDesc,examID);
                if (isAutoExamed) {
                    ImplExamProcess implExamProcess = new ImplExamProcess();
                    if (studyDateTime != null && studyDateTime.length == 2) {
                        implExamProcess.examRISStudy(examID, curRISItem.getValue("e:WAIT,0014"), studyDateTime[0], studyDateTime[1]);
                    } else {
                        implExamProcess.examRISStudy(examID, curRISItem.getValue("e:WAIT,0014"), "", "");
                    }
                }
                RISUnSynchroMess.send(examID);
                // A null accession number returns -10 at once, leaving the later exams unprocessed
                // and this exam unaudited.
                String accNum = DBQueryer.getAccessionNumByExamID(examID);
                if (accNum == null) {
                    LOGGER.error("Can not query Accession Number by examID in RIS, examID:" + examID);
                    return -10;
                } else {
                    CPACSUnSynchroMess.send(abstractCPXRIFCallable.getExamUIDByRisExamID(accNum), com.ge.med.dragon.rispacs.jms.ActionCode.UPDATE);
                    // The PACS study cpxID is marked for deletion once per matched exam, after the
                    // update message for that exam.
                    CPACSUnSynchroMess.send(cpxID, com.ge.med.dragon.rispacs.jms.ActionCode.DELETE);
                }
            } catch (Exception e) {
                // Any exception marks this exam failed, but the loop goes on and the audit below
                // records the failure.
                LOGGER.error(e.getMessage(), e);
                ret = -1;
            }
            AuditUtil.auditOperationEventByExamID(14, examID ,auditCom, propArray, (ret == 0), null);
        }
        // The returned value reflects only the last exam processed, not every exam in the array.
        return ret;
    }
}
