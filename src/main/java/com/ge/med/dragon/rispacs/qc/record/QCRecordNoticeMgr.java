/*
 * Builds "QualityEvent" notices for quality-control records and their feedback and stores them
 * through ImpNoticeServiceMgmt. For a record, each sub-type item that names an owner gets its own
 * notice, whose text starts with a field found by searching on the exam id. For feedback, one
 * notice carries the feedback text back to the record's evaluator. The hospital id comes from the
 * HospitalId global property.
 */
package com.ge.med.dragon.rispacs.qc.record;

import com.ge.med.ServException;
import com.ge.med.catcorb.privilege.user.ImpUserMgmt;
import com.ge.med.dragon.rispacs.adminNotice.Notice;
import com.ge.med.dragon.rispacs.adminnotice.ImpNoticeServiceMgmt;
import com.ge.med.dragon.rispacs.search.SearchEngineerOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.rispacs.ImpClientInitiateInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class QCRecordNoticeMgr
{
	/**
	 * The logger uses ImplQualityControlRecordMgmt's category, so messages from here appear under
	 * that name.
	 */
	static final Logger LOGGER = Logger.getLogger(ImplQualityControlRecordMgmt.class);
  
	private int hospitalID;

	public QCRecordNoticeMgr()
	{
		ImpClientInitiateInfo iciif = new ImpClientInitiateInfo();
		// Integer.valueOf throws NumberFormatException when HospitalId is missing or not numeric,
		// so construction fails before any notice is built.
		this.hospitalID = Integer.valueOf(iciif.getGlobalProperty("HospitalId")).intValue();
	}

	public void addNotice(QualityControlRecord record)
	{
		ImpNoticeServiceMgmt nm = new ImpNoticeServiceMgmt();
		QualityControlSubTypeItem[] items = record.getSubTypeItems();
		ImpUserMgmt userMgmt = new ImpUserMgmt();
    
		// getSubTypeItems must not return null here; items with an empty owner name are skipped.
		for (int i = 0; i < items.length; i++) 
		{
			if (StringUtils.isEmpty(items[i].getOwnerName())) 
			{
				continue;
			}
        
			Notice notice = new Notice();
			// Content is rebuilt for every item, so each notified owner costs one search call.
			notice.setContent(buildContent(record));
      
			notice.setCreateUserID(record.getEvaluatorUserID());
			notice.setCreateUserName(record.getEvaluatorUserName());
			notice.setExamID(record.getExamID());
			notice.setNoticeType("QualityEvent");
			notice.setHospitalID(this.hospitalID);
			try 
			{
				// The recipient is the owner's user id, looked up by name; a ServException from
				// the lookup or the add is logged and the loop moves to the next item.
				notice.setReferenceID(userMgmt.getUserIDByUserName(items[i].getOwnerName()));
				nm.addNotice(notice);
			} 
			catch (ServException e) 
			{
				LOGGER.error(e.getMessage(), e);
			}
		}
	}

	private String buildContent(QualityControlRecord record) 
	{
		SearchEngineerOperations seService = (SearchEngineerOperations) ServiceFactory.getService("SearchEngineer");
      
		String[] fields = { "p:0010,0010" };
    
		// The search is keyed on the exam id and asks for a single field.
		String[][] result = seService.search(getSearchXml(record.getExamID()), fields);
    
		StringBuilder content = new StringBuilder();
		// Assumes at least one hit; the content is that field, fixed text, the issue type, then
		// more fixed text.
		content.append(result[0][0]);
		content.append("的检查有");
		content.append(record.getIssueType());
		content.append("的质控事件更新");
    
		return content.toString();
	}

	private String getSearchXml(int examId) 
	{
		// examId is an int, so it cannot break the attribute quoting and needs no escaping.
		String xmlStr = 
		    "<?xml version='1.0' encoding='UTF-8' ?>"
		    + "<fields>"
		    + "<column name=\"e:WAIT,0004\" value=\"" + examId + "\"/>"
		    + "</fields>";
		    
		return xmlStr;
	}

	public void addNotice(QualityControlRecordFeedback feedback, QualityControlRecord qualityControlRecord)
	{
		ImpClientInitiateInfo iciif = new ImpClientInitiateInfo();
		// Reads HospitalId afresh instead of using the field the constructor set, with the same
		// NumberFormatException risk.
		int hid = Integer.valueOf(iciif.getGlobalProperty("HospitalId")).intValue();
    
		ImpNoticeServiceMgmt nm = new ImpNoticeServiceMgmt();
		Notice notice = new Notice();
		notice.setContent(feedback.getFeedback());
		notice.setCreateUserID(feedback.getFeedbackUserID());
		notice.setCreateUserName(feedback.getFeedbackUserName());
		notice.setExamID(qualityControlRecord.getExamID());
		notice.setNoticeType("QualityEvent");
		notice.setHospitalID(hid);
    
		// The record's evaluator is the recipient, much as the item owner is in the record method.
		notice.setReferenceID(qualityControlRecord.getEvaluatorUserID());
		try {
			nm.addNotice(notice);
		} catch (ServException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}
}
