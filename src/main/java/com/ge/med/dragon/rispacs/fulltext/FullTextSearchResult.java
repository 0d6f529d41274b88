/*
 * Carries a search outcome: a record count, the matching exam IDs and an XML condition string for
 * a database query. It is held in plain fields, with no checks on the values set.
 */
package com.ge.med.dragon.rispacs.fulltext;

import java.util.List;

public class FullTextSearchResult{
	private int recordCount;
	private String dbQueryCondXML;
	private List<Integer> examIDs;
	
	public FullTextSearchResult()
	{
		
	}
	
	public List<Integer> getExamIDs()
	{
		return examIDs;
	}
	
	public void setExamIDs(List<Integer> examIDs)
	{
		this.examIDs = examIDs;
	}
	
	public String getDBQueryCondXML()
	{
		return dbQueryCondXML;
	}
	
	public void setDbQueryCondXML(String dbQueryCondXML)
	{
		this.dbQueryCondXML = dbQueryCondXML;
	}
	
	public void setRecordCount(int recordCount) {
		this.recordCount = recordCount;
	}
	
	public int getRecordCount() {
		return recordCount;
	}
}
