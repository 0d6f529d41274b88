/*
 * Picks the exams to auto-match for one exam ID. It runs a SearchEngineer query keyed on that
 * exam, and if exactly one row returns, checks whether order matching is enabled for the row's
 * first value. When enabled, the result is the other exams OrderProcess allows for the same order
 * and modality, plus the exam itself; otherwise it is just the exam.
 */
package com.ge.med.rispacs.pacsadapter.qa;

import com.ge.med.dragon.rispacs.qa.match.MatchConfig;
import com.ge.med.dragon.rispacs.search.SearchEngineerOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.rispacs.registerserver.OrderProcessOperations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class AutoMatchWithOrder implements ICPXAutoMatchExtend {

	private static final Logger LOGGER = Logger.getLogger(AutoMatchWithOrder.class);

	@Override
	public List<String> getMatchExams(String examID) {

		List<String> result = new ArrayList<String>();

		SearchEngineerOperations searcher = (SearchEngineerOperations) ServiceFactory
				.getService("SearchEngineer");

		LOGGER.debug(getSearchXML(examID));
		// The exam ID is the only search criterion, and a single column is requested, so the value
		// checked below is rawData[0][0].
		String[][] rawData = searcher.search(getSearchXML(examID), new String[] { "m:WAIT,0270" });

		// Zero or several rows skip everything and return an empty list, so nothing is matched.
		if (rawData.length == 1) {
			String modalityNameStr = rawData[0][0];
			if (MatchConfig.isOrderMatchEnabled(modalityNameStr)) {
				String[] allowMatchedExamIds = getOrderProcessOperations().getOtherAllowMatchedExamsSameOrderMod(
						examID);
				List<String> allowMatchedExamList = Arrays.asList(allowMatchedExamIds);
				// append examID only if it is not already in the list
				
				result.addAll(allowMatchedExamList);
				// Example: allowed ids {"7","9"} for exam "5" give ["7","9","5"], while {"5","7"}
				// give ["5","7"] with no duplicate.
				if (!allowMatchedExamList.contains(examID)) {
					result.add(examID);
				}
				
			} else {
				result.add(examID);
			}
		}
		return result;
	}

	private OrderProcessOperations getOrderProcessOperations() {
		return (OrderProcessOperations) ServiceFactory
				.getService("OrderProcess");
	}

	private String getSearchXML(String examID) {
		String searchXML = "<?xml version='1.0' encoding='utf-8' ?><fields>";
		searchXML += "<column name='e:WAIT,0004' value='" + examID + "'/>";
		searchXML += "</fields>";
		return searchXML;
	}

}
