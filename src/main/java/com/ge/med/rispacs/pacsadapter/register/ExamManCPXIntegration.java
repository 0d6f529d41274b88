/*
 * Carries RIS exam events to C-PACS through the AbstractCPXRIFCallable held by a single shared
 * instance. New and changed orders go through prepareXParam. It fetches any missing RIS tags from
 * the database, turns each C-PACS parameter's RIS value into the parameter's value through its
 * converter, and fills staff defaults before the callable receives the map. Both cancel events
 * unmatch through CPXMatcher. Merging an unspecified exam checks the two exam statuses, merges
 * patients if needed, copies the study time, merges the exams and then audits the outcome.
 */
package com.ge.med.rispacs.pacsadapter.register;

import com.ge.med.AuditCommon;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.audittrail.AuditUtil;
import com.ge.med.dragon.rispacs.audittrail.EventProp;
import com.ge.med.dragon.rispacs.audittrail.EventPropertyConstants;
import com.ge.med.dragon.rispacs.model.CPX21Params;
import com.ge.med.dragon.rispacs.search.DBQueryer;
import com.ge.med.dragon.rispacs.search.ImpSearchEngineer;
import com.ge.med.rispacs.pacsadapter.cpacs.AbstractCPXRIFCallable;
import com.ge.med.rispacs.pacsadapter.database.CPXExamStatusDBConstants;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;
import com.ge.med.rispacs.pacsadapter.qa.CPXMatcher;
import com.ge.med.rispacs.pacsadapter.register.converter.ConverterManager;
import com.ge.med.rispacs.pacsadapter.register.converter.IConverter;
import com.ge.med.rispacs.pacsadapter.utils.ServerSettings;
import com.ge.med.util.TagHelper;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Class for C-PACS specific behavior.
 */
public final class ExamManCPXIntegration implements IExamManIntegration
{
	private static final Logger LOGGER = Logger.getLogger(ExamManCPXIntegration.class);

	/**
	 * Created by the first getInstance call; later calls return it and ignore their argument.
	 */
	private static ExamManCPXIntegration examManCPXIntegration = null;

	/**
	 * Receives every C-PACS operation this class performs.
	 */
	private AbstractCPXRIFCallable abstractCPXRIFCallable;
	
	private CPXMatcher cpxMatcher = new CPXMatcher();

	private ExamManCPXIntegration(AbstractCPXRIFCallable abstractCPXRIFCallable)
	{
		this.abstractCPXRIFCallable = abstractCPXRIFCallable;
	}

	public static ExamManCPXIntegration getInstance(AbstractCPXRIFCallable abstractCPXRIFCallable)
	{
		if(examManCPXIntegration == null)
		{
			examManCPXIntegration = new ExamManCPXIntegration(abstractCPXRIFCallable);
		}
		return examManCPXIntegration;
	}

	@Override
	public void onNewOrderSchedule(Map<String, String> integParams, Connection conn) throws PacsException
	{
		LOGGER.debug("CPACS Interface \"onNewOrderSchedule\" is invoked!");
		// prepareXParam adds the searched tags to integParams itself, so the caller's map is
		// changed as well.
		Map<String, String> paramHT = prepareXParam(integParams, conn);
		abstractCPXRIFCallable.newOrder(paramHT);
	}

	@Override
	public void onModifyExamInfo(Map<String, String> integParams, Connection conn) throws PacsException
	{
		LOGGER.debug("CPACS Interface \"onModifyExamInfo\" is invoked!");
		Map<String, String> paramHT = prepareXParam(integParams, conn);
		abstractCPXRIFCallable.updateOrder(paramHT);
	}

	@Override
	public void onDeleteExam(String examID) throws PacsException
	{
	    LOGGER.debug("CAPCS onDeleteExam is invoked!");
	    // deleteExam is keyed by accession number, so the exam ID is first turned into one.
	    String accessionNum = com.ge.med.dragon.rispacs.search.DBQueryer.getAccessionNumByExamID(examID);
	    abstractCPXRIFCallable.deleteExam(accessionNum);
	}

	public List<String> initParams()
	{
		// Both loops in prepareXParam run over this list, once to find tags to search and once to
		// build the output.
		return CPX21Params.getParams();
	}

	@Override
	public void onCancelSchedule(String examID) throws PacsException
	{
		LOGGER.debug("CAPCS onCancelSchedule is invoked!");
        // Only the exam ID is passed; the other two arguments are empty strings. onCancelExam does
        // exactly the same.
        cpxMatcher.unMatchExam("", examID, "");
	}
	
	@Override
    public void onCancelExam(String examID) throws PacsException 
    {
        LOGGER.debug("CAPCS onCancelExam is invoked!");
        cpxMatcher.unMatchExam("", examID, "");
    }

	protected Map<String, String> prepareXParam(Map<String, String> integParams, Connection conn) throws PacsException
	{
		List<String> params = initParams();
		List<String> risSearchTags = new ArrayList<String>();
		StringBuilder logStr = new StringBuilder();
		for(String pacsParam : params)
		{
			String risTag = RISTranslator.getRISTag(pacsParam);
			logStr.append("pacsParam:").append(pacsParam).append(" RISTag:").append(risTag).append("\n");
			// A tag is searched only if it is non-empty, valid per TagHelper and not already
			// supplied by the caller, so putAll below never overwrites a caller value.
			if (StringUtils.isNotEmpty(risTag) && !integParams.containsKey(risTag) && TagHelper.isValidRISTag(risTag))
			{
				risSearchTags.add(risTag);
			}
		}
		LOGGER.debug("get RISTags from CPXParams:\n" + logStr.toString());
		// The exam ID comes from integParams under "e:WAIT,0004"; searchDB throws if no row is
		// found, which aborts the new-order or update call.
		Map<String, String> searchHT = searchDB(integParams.get("e:WAIT,0004"), risSearchTags, conn);
		integParams.putAll(searchHT);
		StringBuilder logmsg = new StringBuilder("########RIS parameters######\r\n");
		logHashtable(integParams);

		Map<String, String> paramHT = new HashMap<String, String>();
		for(String pacsParam : params)
		{
			IConverter converter = ConverterManager.getInstance().getConverter(pacsParam);
			String risTag = RISTranslator.getRISTag(pacsParam);
			String risValue = "";
			if (risTag != null && !risTag.equals(""))
			{
				// This combined tag joins the values of its two parts with no separator: "A" and
				// "B" give "AB". If either part is missing, the value stays "".
				if (risTag.equalsIgnoreCase("s:WAIT,0165;s:WAIT,0164"))
				{
					String[] risTags = risTag.split(";");
					if (integParams.get(risTags[0]) != null 
							&& integParams.get(risTags[1]) != null)
					{
						risValue = integParams.get(risTags[0]) + integParams.get(risTags[1]);
					}
					logmsg.append("datetimetag:").append(risTag).append("\tvalue:").append(risValue);
				} else {
					// A tag with no value in integParams yields "".
					if(integParams.get(risTag) != null)
					{
						risValue = integParams.get(risTag);
					}
					logmsg.append("risTag").append(risTag).append("\tvalue:").append(risValue);
				}
			}else
			{
				risValue = "";
			}
			// The converter is applied to every parameter, including those with an empty RIS
			// value.
			String value = converter.convert(risValue);
			logmsg.append("\tpacsParam:");
			logmsg.append(pacsParam);
			logmsg.append("; pacsValue:");
			logmsg.append(value);
			logmsg.append("\r\n");
			
			paramHT.put(pacsParam, value);
		}
		LOGGER.debug(logmsg);
		// When the converted STAFF_ID is empty, the staff ID and all three requesting physician
		// names are replaced with the server defaults, overriding any converted values.
		if(StringTools.isEmpty(paramHT.get("STAFF_ID")))
		{
			paramHT.put("STAFF_ID", ServerSettings.REG_STAFF_ID_DFTS);
			paramHT.put("RQST_PHYN_NAME", ServerSettings.REG_RQST_PHYN_NAME_DFTS);
			
			/*Workaround for CPACS. We just fill default RQST_PHYN_P_NAME and RQST_PHYN_I_NAME when no staff is known.*/
			paramHT.put("RQST_PHYN_P_NAME", ServerSettings.REG_RQST_PHYN_NAME_DFTS);
			paramHT.put("RQST_PHYN_I_NAME", ServerSettings.REG_RQST_PHYN_NAME_DFTS);
		}

		LOGGER.debug("########CPACS parameters######");
		logHashtable(paramHT);
		return paramHT;
	}
	
	/**
	 * Builds an XML condition matching the single column "e:WAIT,0004" to the exam ID, then maps
	 * the first result row to the requested tags by position: tags[i] gets searchRet[0][i]. Later
	 * rows are ignored.
	 */
	private Map<String, String> searchDB(String examID, List<String> searchTags, Connection conn) throws PacsException
	{
		Map<String, String> searchHT = new HashMap<String, String>();
		ImpSearchEngineer searcher = new ImpSearchEngineer();
		StringBuilder searchXML = new StringBuilder();
		searchXML.append("<?xml version='1.0' encoding='utf-8' ?>");
		searchXML.append("<fields>");
		searchXML.append("<column name=");
		searchXML.append(StringTools.concatWithSingleQuotation("e:WAIT,0004"));
		searchXML.append(" ");
		searchXML.append("value=");
		searchXML.append(StringTools.concatWithSingleQuotation(examID));
		searchXML.append("/>");
		searchXML.append("</fields>");
		
		String tags[] = searchTags.toArray(new String[searchTags.size()]);
		String[][] searchRet = searcher.search(searchXML.toString(), tags, conn);
		
		if (searchRet == null || searchRet.length == 0)
		{
			LOGGER.error("ERROR: Query EMPTY new OrderInfo from RISDataBase.");
			throw new PacsException("Query EMPTY new OrderInfo.");
		}
		
		for (int i = 0; i < searchRet[0].length; ++i)
		{
			searchHT.put(tags[i], searchRet[0][i]);
		}
		
		return searchHT;
	}

	private void logHashtable(Map<String, String> integParams)
	{
		StringBuilder logStr = new StringBuilder();
		for(Map.Entry value : integParams.entrySet() )
		{
			logStr.append("\n Parameter: ").append(value.getKey()).append("; Value: ").append(value.getValue());
		}
		LOGGER.debug("HashTable:" + logStr);
	}

	@Override
	public String[][] onQueryExamFolderView(String xmlcon, String[] columns, short rowcount) throws PacsException
	{
		// Passed through unchanged to the callable.
		return abstractCPXRIFCallable.queryExamFolderView(xmlcon, columns, rowcount);
	}
	
	/*
	 * Merges an unspecified source exam into the destination exam found by its RIS exam ID.
	 * Returns 0 on success or a negative error code.
	 */
	@Override
	public int onMergeUnspecifiedExam(String src_examUID, String dest_risExamID, boolean rejectedfromsrc, AuditCommon auditCom) 
	{
	    int ret;
		try
		{
			String srcPatuid = abstractCPXRIFCallable.getPatientUIDByExamUID(src_examUID);
			// Only the first destination row is used: column 1 holds the patient UID, 2 the exam
			// UID and 3 the status.
			String[][] dest = abstractCPXRIFCallable.getPatientExamByRisExamID(dest_risExamID, 1);
			// The study time is copied later only when this array holds exactly two parts, which
			// are joined with a space.
			String[] studyTime = this.abstractCPXRIFCallable.getStudyDateTimeByExamUID(src_examUID);

			// A missing destination row or an empty source patient UID gives -9 without changing
			// anything.
			if (dest.length != 0 && srcPatuid.length() != 0)
			{
				int verified = Integer.valueOf(CPXExamStatusDBConstants.VERIFIED);
				int DestExamStatus = Integer.valueOf(dest[0][3]);
				// A destination at or above VERIFIED gives -11; because this returns at once, the
				// audit event at the end is not written.
				if(DestExamStatus >= verified)
				{
				    ret = -11;
				    LOGGER.debug("the status of destination exam is verified or more than verifed");
				    return ret;
				}	
				
				int srcExamStatus = Integer.valueOf(
				     abstractCPXRIFCallable.getExamStatusByExamUID(src_examUID));
				// A source at exactly 50 passes; it is reset to 40 only once the patients are merged.
				if(srcExamStatus > verified) 
				{
					 ret = -10;
	            	 LOGGER.debug("the status of source exam is more than verifed");
	            	 return ret;
				}
				
				String destPatientUID = dest[0][1];
				String destExamUID = dest[0][2];

				// Do the merge only when srcuid not equals to desuid
				if (!srcPatuid.equals(destPatientUID))
				{
					// if the source patient has other specified exams, return error. 
					if(abstractCPXRIFCallable.hasOtherSpecifiedExams(srcPatuid))
					{
						// Returned before any change; like -11, -10 and -1, this path skips the
						// audit event.
						ret = -3;
						return ret;
					}	
					// merge patient(srcPatuid,destPatientUID)
					if(!(abstractCPXRIFCallable.mergePatients(srcPatuid, destPatientUID)))
					{
						// A failed patient merge returns before the study time or exam status is
						// touched.
						ret = -1;
						return ret;
					}			
				}

				if (studyTime.length == 2)
				{
					// Copy the source study date/time to the destination exam
					abstractCPXRIFCallable.updateStudyTimeByExamUID(destExamUID, studyTime[0]
								+ " " + studyTime[1]);
				}
				
				// a verified source exam is reset to status 40 before merging
				if(srcExamStatus == verified)
				{
				    // This reset happens after the patient merge and the study time update; if
				    // mergeExams then fails (-2), the source keeps the reset status.
				    abstractCPXRIFCallable.updateExamStatusByExamUID(src_examUID, CPXExamStatusDBConstants.ARRIVED);
				}                   
				// Merge the source exam into the destination exam
				if(abstractCPXRIFCallable.mergeExams(src_examUID, destExamUID, rejectedfromsrc))
				{
					ret = 0;
				}else
				{
					ret = -2;
				}
			}
			else
			{
				ret = -9;
			}
		} catch (PacsException e)
		{
			LOGGER.error(e.getMessage(), e);
			// Only PacsException is caught here; it becomes -8 and still reaches the audit event.
			ret = -8;
		}
		// The second property records the destination RIS exam ID under the destination exam UID
		// key.
		EventProp[] propArray = new EventProp[2];
	    propArray[0] = new EventProp(EventPropertyConstants.SOURCEPACSEXAMUID, src_examUID, null);
	    propArray[1] = new EventProp(EventPropertyConstants.DESTPACSEXAMUID, dest_risExamID, null);
	    
	    // The exam ID comes from treating dest_risExamID as an accession number; the operation is
	    // recorded as successful only when ret is 0.
	    AuditUtil.auditOperationEventByExamID(17, DBQueryer.getExamIDByAccessionNum(dest_risExamID), auditCom, propArray, ret == 0, null);
		return ret;
	}

	@Override
	public boolean onHasOtherSpecifiedExams(String PACSExamUID) throws PacsException
	{
		String patientUID = abstractCPXRIFCallable.getPatientUIDByExamUID(PACSExamUID);
		// Resolves the exam's patient first, then asks about that patient's other specified exams.
		return abstractCPXRIFCallable.hasOtherSpecifiedExams(patientUID);
	}
	
	@Override
	public boolean onHasPatientHistoricalExams(String RISPatientID) throws PacsException
	{
		StringBuilder xmlBuilder = new StringBuilder();
		xmlBuilder.append("<?xml version='1.0' encoding='utf-8' ?>");
		xmlBuilder.append("<fields>");
		abstractCPXRIFCallable.constuctCond(xmlBuilder, "ris_pat_id", RISPatientID);
		xmlBuilder.append("</fields>");
		// Fetches up to 100 rows of pat_uid for the RIS patient; the answer is true only when more
		// than one row returns, so a single exam gives false.
		String[][] pacsExamList = abstractCPXRIFCallable.queryExamFolderView(xmlBuilder.toString(), new String[]{"pat_uid"}, (short) 100);
		return pacsExamList.length>1? true:false;
	}
	
    @Override
    public void onReportApproved(String examID) throws PacsException {
        // Approval is sent keyed by the exam's accession number.
        abstractCPXRIFCallable.reportApproved(DBQueryer.getAccessionNumByExamID(examID));
    };
	
    /*
     * Returns the list of StudyInstanceIDs for this Accession Number
     */
    @Override
    public String[] onGetStudyInstanceIDByAccessionNum(String accNo) throws PacsException {
    	return abstractCPXRIFCallable.getStudyInstanceIDByAccessionNum(accNo);
    }
    
}
