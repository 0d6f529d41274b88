package com.ge.med.dragon.rispacs.common.util;

import com.ge.med.dragon.rispacs.jms.IgnoreCaseProperties;
import com.ge.med.dragon.rispacs.search.SearchEngineerOperations;
import com.ge.med.dragon.rispacs.searcher.SearchItem;
import com.ge.med.dragon.rispacs.searcher.SearchXML;
import com.ge.med.dragon.rispacs.service.ServiceFactory;

/**
 * Shortcuts for reading exams through the SearchEngineer service.
 */
public final class SearchEngineUtil {

	private static final String EXAM_ID_TAG = "e:WAIT,0004";

	private SearchEngineUtil() {
	}

	/**
	 * Search condition for one exam, or for several exam IDs joined by ";".
	 */
	public static String getSearchXMLByExamID(String examID) {
		SearchXML searchXML = new SearchXML();
		// The ID text goes in unchanged, so a ";"-joined list becomes one condition.
		searchXML.addSearchItem(new SearchItem(EXAM_ID_TAG, examID, EXAM_ID_TAG));
		return searchXML.toXML();
	}

	/**
	 * One properties object per found exam, holding the value of each requested tag (null
	 * columns as ""); no exam gives an empty array.
	 */
	public static IgnoreCaseProperties[] getExamInformation(String searchXML, String[] tags) {
		SearchEngineerOperations searcher = (SearchEngineerOperations) ServiceFactory.getService("SearchEngineer");
		String[][] rows = searcher.search(searchXML, tags);
		if (rows == null) {
			return new IgnoreCaseProperties[0];
		}
		IgnoreCaseProperties[] result = new IgnoreCaseProperties[rows.length];
		for (int i = 0; i < rows.length; i++) {
			result[i] = new IgnoreCaseProperties();
			// Columns are matched to tags by position. A short row leaves its missing tags unset,
			// and extra columns are ignored.
			for (int j = 0; j < tags.length && j < rows[i].length; j++) {
				result[i].setProperty(tags[j], rows[i][j] == null ? "" : rows[i][j]);
			}
		}
		return result;
	}
}
