/*
 * Fills each exam context's data map from a search on the exam ids, keyed by tag name. Tag names
 * and search row columns are paired by position. The column whose tag is the exam id tag is used
 * to match each row to its context. Contexts are changed in place and the input list is returned.
 */
package com.ge.med.dragon.rispacs.message.loader;

import com.ge.med.dragon.rispacs.message.MessageExchangeException;
import com.ge.med.dragon.rispacs.message.context.RISExamContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RISExamLoader<T extends RISExamContext> implements IMessageLoader<T>{
   
	private RISExamDAO risJMSDAO = new RISExamDAO();
	
	/**
	 * Matches case-insensitively, so tags [A, e:WAIT,0004] give index 1; throws when the tag is
	 * absent.
	 */
	private int getExamIDIndexInTagArray(List<String> tags){
		for ( int i=0 ;i< tags.size() ; i++) {
			if(tags.get(i).equalsIgnoreCase("e:WAIT,0004"))
				return i;
		} 
		throw new MessageExchangeException("Cannot find the exam id in tags list!");
	}
	
	public RISExamDAO getRisJMSDAO() {
		return risJMSDAO;
	}
	
   @Override
   public List<T> loadMessages(List<T> jmsObjectList) {
	   List<String> tags = getRisJMSDAO().getTagList();
	   
	   String[][] result = getRisJMSDAO().searchExamDataByExamIDs(jmsObjectList);
	   final int examIDIndex = getExamIDIndexInTagArray(tags);
	   
	   // An empty result for the whole batch is an error, but a context with no matching row
	   // simply keeps its data map unchanged.
	   if (result ==null || result.length == 0) {
		   throw new MessageExchangeException("server error : cannot query any data."); 
	   }
	   
	   for ( RISExamContext risjmsObject : jmsObjectList) {
			for (String[] queryRow : result) {
				// Only the first matching row is used for each context.
				if (risjmsObject.getExamID().equals(queryRow[examIDIndex])) {
					
					Map<String, String> dataMap = new HashMap<String, String>();
					for (int i = 0; i < queryRow.length; i++) {
						dataMap.put(tags.get(i), queryRow[i]);
					}
					risjmsObject.getExamData().putAll(dataMap);

					break;
				}
			}

		}
	   
	   return jmsObjectList;
	}
   
	@Override
	public  T loadMessages(T messageObjectList) {
		List<T> list = new ArrayList<T>();
		list.add(messageObjectList);
		return loadMessages(list).get(0);
	}

	public void setRisJMSDAO(RISExamDAO risJMSDAO) {
		this.risJMSDAO = risJMSDAO;
	}
	
}
