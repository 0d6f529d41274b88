/*
 * Web service endpoint for exam control that forwards most calls to the exam integration produced
 * by RXServerFactory.instance(), so the backend chosen by that factory decides the behaviour.
 * Failures are handled per method: the query returns an empty table, the two boolean checks
 * rethrow as ServException, and the merge passes its result straight through. The study instance
 * UID lookup by accession number asks CPXMatcher first. On a server whose ServerType is BACKUP, it
 * falls back to a query through EAFindSCU.
 */
package com.ge.med.rispacs.pacsadapter;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.dragon.pacsadapter.paris.ExamControllerOperations;
import com.ge.med.rispacs.pacsadapter.ea.EAFindSCU;
import com.ge.med.rispacs.pacsadapter.ea.EAStudyInfo;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;
import com.ge.med.rispacs.pacsadapter.qa.CPXMatcher;
import com.ge.med.util.ConfigUtil;

import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * 类 <code>ImpExamController</code> 的说明：
 * 
 * 检查管理 - 检查控制
 * 
 */
@WebService(name = "ExamControllerService", endpointInterface = "com.ge.med.dragon.pacsadapter.paris.ExamControllerOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpExamController implements ExamControllerOperations {
	private static final Logger LOGGER = Logger
			.getLogger(ImpExamController.class);

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ge.med.dragon.pacsadapter.paris.ExamControllerOperations#QueryExamInfo
	 * (java.lang.String, java.lang.String[], short)
	 */
	@Override
	public String[][] QueryExamInfo(String xmlcon, String[] columns,
			short rowcount) {
		// A PacsException is logged and turned into an empty result table, so callers cannot tell
		// a failure from zero matches.
		try {
			return RXServerFactory.instance().createExamManIntegration()
					.onQueryExamFolderView(xmlcon, columns, rowcount);
		} catch (PacsException e) {
			LOGGER.error(e.getMessage(), e);
			return new String[][] {};
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ge.med.dragon.pacsadapter.paris.ExamControllerOperations#MergeUnspecifiedExam
	 * (java.lang.String, java.lang.String, boolean,
	 * com.ge.med.AuditCommon)
	 */
	@Override
	public short MergeUnspecifiedExam(String srcExamUID, String destRisExamID,
			boolean rejectedfromsrc, AuditCommon auditCom) {

		// There is no exception handling here; the integration's result is cast to short and
		// returned as is.
		return (short) RXServerFactory.instance().createExamManIntegration()
				.onMergeUnspecifiedExam(srcExamUID, destRisExamID, rejectedfromsrc,
						auditCom);
	}

	public boolean hasOtherSpecifiedExams(String pacsExamUID)
			throws ServException {
		// The PacsException message is kept but its cause is not attached to the new
		// ServException, so the stack trace survives only in the log.
		try {
			return RXServerFactory.instance().createExamManIntegration()
					.onHasOtherSpecifiedExams(pacsExamUID);
		} catch (PacsException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	public boolean hasPatientHistoricalExams(String risPatientID)
			throws ServException {
		try {
			return RXServerFactory.instance().createExamManIntegration()
					.onHasPatientHistoricalExams(risPatientID);
		} catch (PacsException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	public String[] getStudyInstanceIDByAccessionNum(String accNo) {
		// A null or empty accession number returns an empty array without touching CPXMatcher or
		// the configuration.
		if (StringUtils.isEmpty(accNo)) {
			return new String[0];
		}

		try {
			List<String> studyInstanceUIDs = new CPXMatcher()
					.getStudyInstanceUIDsByAccNum(accNo);

			String serverType = ConfigUtil.getGlobalPropertyValue("ServerType");

			// 如果未查到且是备份服务，则通过EA查询检查信息
			if (studyInstanceUIDs.isEmpty() && serverType.equals("BACKUP"))
				studyInstanceUIDs = queryStudyInstanceUIDFromEA(accNo);

			return studyInstanceUIDs.toArray(new String[studyInstanceUIDs
					.size()]);
		} catch (ServException e) {
			LOGGER.error(e.getMessage(), e);
			return new String[0];
		}
	}

	/**
	 * 通过{@link EAFindSCU}按检查号从EA查询StudyInstanceUID
	 */
	private List<String> queryStudyInstanceUIDFromEA(String examAccNum) {
		// The EA query takes a list of accession numbers and returns results keyed by accession
		// number. So a one-element list is sent and only this number's entry is read; a missing
		// entry yields an empty list.
		List<String> studyInstanceUIDs = new ArrayList<String>();

		List<String> accessionNumbers = new ArrayList<String>();
		accessionNumbers.add(examAccNum);
		EAFindSCU eaFindSCU = new EAFindSCU();
		List<EAStudyInfo> studyInfos = eaFindSCU
				.query(accessionNumbers).get(examAccNum);
		if (studyInfos != null) {
			for (EAStudyInfo eaStudyInfo : studyInfos) {
				studyInstanceUIDs.add(eaStudyInfo.getStudyInstanceUID());
			}
		}
		return studyInstanceUIDs;
	}
}
