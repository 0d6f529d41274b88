/*
 * Blocks selected SOAP operations when an exam they target is braked and the calling user lacks
 * permission, as ExamBrakeHelper decides. The constructor fills a static table keyed by SOAP
 * action. For each operation it records the argument positions of the exam ID and of the
 * AuditCommon object. At the PRE_INVOKE phase, handleMessage looks up the incoming action, and
 * actions not in the table pass untouched. For listed actions, the exam IDs are checked against
 * the user name from AuditCommon, and any hit aborts the interceptor chain with a Fault.
 */
package com.ge.med.dragon.rispacs.service;

import com.ge.med.AuditCommon;
import com.ge.med.dragon.rispacs.common.ExamBrakeHelper;
import com.ge.med.message.Messages;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;
import org.apache.cxf.binding.soap.interceptor.SoapActionInInterceptor;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.Phase;
import org.apache.log4j.Logger;

/**
 * examId in method arguments are braked exam and apply patient privacy then throw a exception to stop the
 * request.
 * Config integer index of the arguments to support new method.
 */
public class CXFBrakeInterceptor extends AbstractSoapInterceptor {
	private static final Logger LOGGER = Logger.getLogger(CXFBrakeInterceptor.class);
	/**
	 * Shared by all instances, this table maps an action URI to a two-entry map of argument
	 * indexes stored under the EXAM_ID and AUDIT_COMMON keys.
	 */
	private static final Map<String, Map<String, Integer>> METHODS = new HashMap<String, Map<String, Integer>>();
	private static final String AUDIT_COMMON = "AuditCommon";
	private static final String EXAM_ID = "ExamID";
	private static final String EXAM_IS_BRAKED = Messages.getString("CXFBrakeInterceptor.examIsBraked"); //$NON-NLS-1$
	
	public CXFBrakeInterceptor(){
		// PRE_INVOKE runs after the arguments have been unmarshalled, so they can be read by
		// position.
		super(Phase.PRE_INVOKE);
		
		METHODS.put("http://med.ge.com/rispacs/ExamProcessService/Arrival",buildMethodParameterMap(0, 1));
		METHODS.put("http://med.ge.com/rispacs/ExamProcessService/CancelArrival",buildMethodParameterMap(0, 2));
		METHODS.put("http://med.ge.com/rispacs/ExamProcessService/Examed",buildMethodParameterMap(0, 1));
		METHODS.put("http://med.ge.com/rispacs/ExamProcessService/CancelExam",buildMethodParameterMap(0, 1));
		METHODS.put("http://med.ge.com/rispacs/ExamProcessService/CancelExamed",buildMethodParameterMap(0, 1));
		METHODS.put("http://med.ge.com/rispacs/ExamProcessService/DeleteExam",buildMethodParameterMap(0, 1));
		METHODS.put("http://med.ge.com/rispacs/ExamProcessService/CancelSchedule",buildMethodParameterMap(0, 1));
		METHODS.put("http://med.ge.com/rispacs/ExamProcessService/CancelDistributeReport",buildMethodParameterMap(0, 2));
		METHODS.put("http://med.ge.com/rispacs/ExamProcessService/RedoExam",buildMethodParameterMap(0, 1));
		
		// For example, ModifyPatientOrderScheduleInfo expects the exam ID at argument 5 and
		// AuditCommon at argument 7.
		METHODS.put("http://med.ge.com/rispacs/RegistInfoService/ModifyPatientOrderScheduleInfo",buildMethodParameterMap(5,7));
		METHODS.put("http://med.ge.com/rispacs/RegistInfoService/ChangeModality",buildMethodParameterMap(0,2));
		
		METHODS.put("http://med.ge.com/rispacs/ExamInfoExtendMgmtService/BreakExam",buildMethodParameterMap(0,1));
		METHODS.put("http://med.ge.com/rispacs/ExamInfoExtendMgmtService/CancelBreakExam",buildMethodParameterMap(0,1));
	
		// The match operations place the exam ID further in: UnMatch, for example, has it at index
		// 1 and AuditCommon at index 4.
		METHODS.put("http://med.ge.com/rispacs/IMatchService/UnMatch",buildMethodParameterMap(1,4));
		METHODS.put("http://med.ge.com/rispacs/IMatchService/ManualMatchMultiExams",buildMethodParameterMap(2,6));
		METHODS.put("http://med.ge.com/rispacs/IMatchService/ManualMatch",buildMethodParameterMap(2,6));

		METHODS.put("http://med.ge.com/rispacs/ReportProcessService/SubmitReport",buildMethodParameterMap(0,1));
		METHODS.put("http://med.ge.com/rispacs/ReportProcessService/CancelSubmitReport",buildMethodParameterMap(0,1));
		METHODS.put("http://med.ge.com/rispacs/ReportProcessService/ApproveReport",buildMethodParameterMap(0,1));
		METHODS.put("http://med.ge.com/rispacs/ReportProcessService/CancelApproveReport",buildMethodParameterMap(0,1));
		METHODS.put("http://med.ge.com/rispacs/ReportProcessService/RefuseReport",buildMethodParameterMap(0,1));
		METHODS.put("http://med.ge.com/rispacs/ReportProcessService/CancelSubmitToSpecialist",buildMethodParameterMap(0,1));
		METHODS.put("http://med.ge.com/rispacs/ReportProcessService/CancelRefuseToSubmit",buildMethodParameterMap(0,1));
		METHODS.put("http://med.ge.com/rispacs/ReportProcessService/RecallReport",buildMethodParameterMap(0,3));
	}
	
	private Map<String, Integer> buildMethodParameterMap(int indexOfExamID,int indexOfAuditCommon){
		Map<String, Integer> parameter = new HashMap<String, Integer>();
		parameter.put(EXAM_ID, indexOfExamID);
		parameter.put(AUDIT_COMMON, indexOfAuditCommon);
		return parameter;
	}
	
	@Override
	public void handleMessage(SoapMessage soapMessage) throws Fault {
		// The parameters are read from the exchange's inbound message, which holds the
		// unmarshalled argument list.
		Message message = soapMessage.getExchange().getInMessage();
		String actionName = SoapActionInInterceptor.getSoapAction(soapMessage);
		boolean isShouldAbort = false;
		
		Map<String, Integer> parameterIndex = METHODS.get(actionName);
		if(parameterIndex != null){
			List params = message.getContent(List.class);
			// The table's indexes must match the operation's signature, because the AuditCommon
			// cast fails if that slot holds another type.
			Object examID = params.get(parameterIndex.get(EXAM_ID));
			AuditCommon auditCommon = (AuditCommon) params.get(parameterIndex.get(AUDIT_COMMON));
			String userName = auditCommon.getUsername();
			// With an array of IDs, the request is aborted as soon as any one ID is braked for
			// this user. A single String is checked on its own, and any other type, including
			// null, is let through.
			if(examID instanceof String[]){			
				String[] examIds = (String[]) examID;
				for (String id : examIds) {
					if(ExamBrakeHelper.isBrakedExamAndNoPermission(id,userName)){
						isShouldAbort = true;
						break;
					}
				}
			}else if(examID instanceof String){			
				String id = (String) examID;
				isShouldAbort = ExamBrakeHelper.isBrakedExamAndNoPermission(id,userName);
			}		
		}
		
		// Aborting the chain stops later interceptors and the service call, and the Fault carries
		// the localized braked-exam message to the client.
		if (isShouldAbort){
			LOGGER.error(actionName+" will been aborted, because the exam is braked."); //$NON-NLS-1$
			soapMessage.getInterceptorChain().abort();
			throw new Fault(new Throwable(EXAM_IS_BRAKED));
		}
	
		
	}
}
