/*
 * Web service for quality-control records, whose operations mostly hand their arguments to one
 * QualityControllRecordDAO instance. Adding or updating a record also copies its issue into the
 * exam memo when the global property addQualityRecordToMemo parses as true, then sends notices
 * through QCRecordNoticeMgr. Feedback changes reload the parent record so the notice can reach its
 * evaluator. multiPageSearch queries view_qc_record, which the static block registers, together
 * with qc_record_sub_type and qc_reason, in KnownTables with this package's joiner and parser.
 */
package com.ge.med.dragon.rispacs.qc.record;

import com.ge.med.dragon.rispacs.search.DirectQueryExecutor;
import com.ge.med.dragon.rispacs.search.KnownTables;
import com.ge.med.dragon.rispacs.search.MultiPageSearchResultSet;
import com.ge.med.dragon.rispacs.search.SearchSqlStatements;
import com.ge.med.rispacs.ImpClientInitiateInfo;
import com.ge.med.rispacs.ImplExamProcess;

import java.sql.SQLException;

import javax.jws.WebParam;
import javax.jws.WebService;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@WebService(name = "QualityControlRecordMgmtService", targetNamespace = "http://med.ge.com/rispacs/", endpointInterface = "com.ge.med.dragon.rispacs.qc.record.QualityControlRecordMgmtOperations")
public class ImplQualityControlRecordMgmt implements QualityControlRecordMgmtOperations
{
	private static final Logger LOGGER = Logger.getLogger(ImplQualityControlRecordMgmt.class);

	/**
	 * One DAO per service object, shared by every call made on it.
	 */
	private QualityControllRecordDAO dao = new QualityControllRecordDAO();

	public int addQualityControlRecord(QualityControlRecord record) 
	{
		// Only a result of 0 skips the memo and notice here; any other id counts as inserted.
		int qcID = this.dao.insertQualityRecord(record);
		if (qcID != 0)
		{
			ImpClientInitiateInfo iciif = new ImpClientInitiateInfo();
			// Boolean.parseBoolean yields true only for "true" in any case, so a missing property
			// turns the memo off; an empty issue also skips it.
			if ((Boolean.parseBoolean(iciif.getGlobalProperty("addQualityRecordToMemo")))
					&& (StringUtils.isNotEmpty(record.getIssue())))
			{
				ImplExamProcess iep = new ImplExamProcess();
				iep.addMemo(record.getIssue(), Integer.valueOf(record.getEvaluatorUserID()), record.getEvaluatorUserName(), String.valueOf(record.getExamID()));
			}
			// The constructor reads the HospitalId property, and addNotice sends one notice per
			// sub-type item that names an owner.
			QCRecordNoticeMgr nmgr = new QCRecordNoticeMgr();
			nmgr.addNotice(record);
		}
		return qcID;
	}

	public int updateQualityControlRecord(QualityControlRecord record) 
	{
		int qcID = this.dao.updateQualityControlRecord(record);
		// Unlike the insert path, the update only counts as done when the DAO returns a positive
		// value.
		if (qcID > 0)
		{
			ImpClientInitiateInfo iciif = new ImpClientInitiateInfo();
			String enQC = iciif.getGlobalProperty("addQualityRecordToMemo");
			// Here the memo is written whenever the property is true, without the non-empty issue
			// check used when adding.
			if (Boolean.parseBoolean(enQC))
			{
				ImplExamProcess iep = new ImplExamProcess();
				iep.addMemo(record.getIssue(), Integer.valueOf(record.getEvaluatorUserID()), record.getEvaluatorUserName(), String.valueOf(record.getExamID()));
			}
			QCRecordNoticeMgr nmgr = new QCRecordNoticeMgr();
			nmgr.addNotice(record);
		}
		return qcID;
	}

	public QualityControlRecord getQualityControlRecord(int examID, String issueType)
	{
		return this.dao.getQualityControlRecord(examID, issueType);
	}

	public QualityControlRecord getQualityControlRecordByID(int qualityRecordID)
	{
		return this.dao.getQualityControlRecordByID(qualityRecordID);
	}

	public void deleteQualityControlRecord(@WebParam(partName = "recordID", name = "RecordID", targetNamespace = "http://med.ge.com/rispacs/") int qualityRecordID)
			throws QCException
	{
		try
		{
			// A SQLException is turned into a QCException carrying a fixed message, the only
			// checked error this method declares.
			this.dao.deleteQualityControlRecord(qualityRecordID);
		}
		catch (SQLException e)
		{
			throw new QCException("删除质控记录时,发生数据库错误!");
		}
	}

	public int addFeedback(QualityControlRecordFeedback feedback)
	{
		// A returned 0 means nothing was stored and no notice is sent.
		int id = this.dao.insertFeedback(feedback);
		if (id != 0)
		{
			QCRecordNoticeMgr nm = new QCRecordNoticeMgr();
			// The record is loaded by the feedback's record id because the notice is addressed to
			// that record's evaluator.
			QualityControlRecord qcr = getQualityControlRecordByID(feedback.getRecordID());
			nm.addNotice(feedback, qcr);
		}
		return id;
	}

	public QualityControlRecordFeedback[] getFeedbacks(int qualityControlRecordID)
	{
		return this.dao.getFeedbacks(qualityControlRecordID);
	}

	public int updateFeedback(QualityControlRecordFeedback feedback)
	{
		int id = this.dao.updateFeedback(feedback);
		if (id > 0)
		{
			QCRecordNoticeMgr nm = new QCRecordNoticeMgr();
			QualityControlRecord qcr = getQualityControlRecordByID(feedback.getRecordID());
			nm.addNotice(feedback, qcr);
		}
		return id;
	}

	public MultiPageSearchResultSet multiPageSearch(String queryXML, String[] keys, int currentPageIndex, int countPerPage)
	{
		LOGGER.debug("xmlCondition = " + queryXML);
  
		// A blank query returns an empty page with count 0 without touching the database.
		if (StringUtils.isBlank(queryXML)) 
		{
			return new MultiPageSearchResultSet(0, new String[0][0]);
		}
		SearchSqlStatements ststat = new SearchSqlStatements(queryXML, keys);
		// Naming view_qc_record as the main table makes the search use the joiner and parser
		// registered for it in the static block.
		ststat.setMainTable("view_qc_record");
		try { 
			// execute takes the page size before the page index, the reverse of this method's own
			// parameter order.
			return new DirectQueryExecutor().execute(ststat, countPerPage, currentPageIndex);
		} 
		catch (SQLException e)
		{
		  // On a SQL failure the error is logged and the same empty page as for a blank query is
		  // returned, so callers cannot tell failure from no matches.
		  LOGGER.error(e.getMessage(), e);
		} 
		
		return new MultiPageSearchResultSet(0, new String[0][0]);
	}

	public String[] getDiagnosisAndResult(int examID)
	{
		return this.dao.getDiagnosisAndResult(examID);
	}

	public PartyGroup[] getPartyGroups()
	{
		return this.dao.getPartyGroups();
	}

	public int addPartyGroup(String groupName)
			throws QCException
	{
		return this.dao.addPartyGroup(groupName);
	}

	public boolean removePartyGroup(int groupID)
	{
		return this.dao.removePartyGroup(groupID);
	}

	public void renamePartyGroup(int groupID, String newName) 
			throws QCException
	{
		this.dao.renamePartyGroup(groupID, newName);
	}

	public Doctor[] getDoctorsInGroup(int groupID)
	{
		return this.dao.getDoctorsInGroup(groupID);
	}

	public Doctor[] getDoctorsInGroupNamed(String name)
	{
		return this.dao.getDoctorsInGroupNamed(name);
	}

	public boolean addDoctorToGroup(int doctorID, int groupID)
	{
		return this.dao.addDoctorToGroup(doctorID, groupID);
	}

	public boolean removeDoctorFromGroup(int doctorID, int groupID)
	{
		return this.dao.removeDoctorFromGroup(doctorID, groupID);
	}

	public Reason[] getKnownReasonsOfType(String issueType)
	{
		return this.dao.getKnownReasonsOfType(issueType);
	}

	public boolean updateKnownReason(int reasonID, String newReason)
	{
		return this.dao.updateKnownReason(reasonID, newReason);
	}

	public boolean removeKnownReason(int reasonID)
	{
		return this.dao.removeKnownReason(reasonID);
	}

	public int addKnownReasonForType(String reason, String issueType)
	{
		return this.dao.addKnownReasonForType(reason, issueType);
	}

	public Reason[] getReasons(int qualityControlRecordID)
	{
		return this.dao.getReasons(qualityControlRecordID);
	}

	public boolean setReasonsForRecord(int[] reasonIDs, int qualityControlRecordID)
	{
		return this.dao.setReasonsForRecord(reasonIDs, qualityControlRecordID);
	}
	
	public int addQualityControlRecordAndSubTypeItems(QualityControlRecord record, QualityControlSubTypeItem[] items)
	{
		// The items travel on the record, so the notice manager, which addresses one notice per
		// item owner, sees them.
		record.setSubTypeItems(items);
		return this.addQualityControlRecord(record);
	}
	
	public int updateQualityControlRecordAndSubTypeItems(QualityControlRecord record, QualityControlSubTypeItem[] items)
	{
		// Same as the add variant, but goes through the update path and its positive-result check.
		record.setSubTypeItems(items);
		return this.updateQualityControlRecord(record);
	}
	
	/**
	 * Runs once when the class loads, so the three table names are known before any search from
	 * this service. All three share the same joiner and parser, whose join always starts from
	 * view_qc_record.
	 */
	static
	{
		KnownTables.INSTANCE.addKnownTable(
			KnownTables.builder()
				.name("view_qc_record")
				.joiner(new QcRecordTableJoiner())
				.parser(new QcRecordTableParser())
				.build());
		
		KnownTables.INSTANCE.addKnownTable(
			KnownTables.builder()
				.name("qc_record_sub_type")
				.joiner(new QcRecordTableJoiner())
				.parser(new QcRecordTableParser())
				.build());
		
		KnownTables.INSTANCE.addKnownTable(
		    KnownTables.builder()
		        .name("qc_reason")
		        .joiner(new QcRecordTableJoiner())
		        .parser(new QcRecordTableParser())
		        .build());
	}
}
