package com.ge.med.rispacs.tech;

import com.ge.med.Pair;
import com.ge.med.dragon.rispacs.search.SearchEngineerOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.dragon.rispacs.tech.StatisticInfoTranslator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class is a helper of getting technician's information.
 * 
 */
public class InformationHelper {

	private static final Logger LOGGER = Logger
			.getLogger(InformationHelper.class);

	/**
	 * Get all the information by a condition of examID.
	 * 
	 * @param examID
	 *            examID of an exam.
	 * @param tags
	 *            user-selected statistic tags.
	 * @param defaultInformation
	 *            whether need to get default an exam information.
	 * @return a list of information.
	 */
	public List<Pair> getInformation(String examID, String[] tags,
			boolean defaultInformation) {
		// In default mode the statistic tags are translated to search tags, and tags with no
		// translation are dropped, so the result can be shorter than the input.
		if (defaultInformation) {
			tags = getDefaultSearchTags(tags);
		}

		List<Pair> returnValue = new ArrayList<Pair>();
		String[][] rawData = null;

		if (StringUtils.isNotEmpty(examID)) {
			rawData = getSearchData(examID, tags);
		}

		for (int i = 0; i < tags.length; i++) {
			String value;

			// Values are used only when exactly one row matches; no match, several matches or an
			// empty exam ID give empty strings.
			if (rawData != null && rawData.length == 1) {
				value = rawData[0][i];
			} else {
				value = "";
			}

			String tag;
			if (defaultInformation) {
				// In default mode each search tag is translated back to an exam tag for the
				// returned pairs.
				tag = StatisticInfoTranslator.getExamTag(tags[i]);
			} else {
				tag = tags[i];
			}

			returnValue.add(new Pair(tag, value));
		}

		return returnValue;
	}

	/**
	 * Search technician's information by a condition of examID
	 * 
	 * @param examID
	 *            examID of an exam.
	 * @param tags
	 *            user-selected statistic tags.
	 * @return Returns the search result
	 */
	public String[][] getSearchData(String examID, String[] tags) {
		if (StringUtils.isNotEmpty(examID)) {
			String searchXML = getSearchXML(examID);
			SearchEngineerOperations searchEngineer = (SearchEngineerOperations) ServiceFactory
					.getService("SearchEngineer");

			// The search result is logged by its length, so a null result from the search service
			// would fail here.
			String[][] rawData = searchEngineer.search(searchXML, tags);
			LOGGER.debug("examID:" + examID + ",raw_data length:"
					+ rawData.length);
			return rawData;
		}
		// Null means no exam ID was given; the caller treats it as no data.
		return null;
	}

	/**
	 * In the default condition of an exam, in order to match the naming of the
	 * fields in <b>ExamInfo</b> table, get a list of tags that should be
	 * searched.<br>
	 * 
	 * @param rawTags
	 *            user-selected statistic tags.
	 * @return an array of tags both refer to DataBase and User.
	 */
	private String[] getDefaultSearchTags(String[] rawTags) {
		List<String> list = new ArrayList<String>();
		for (String rawTag : rawTags) {
			String tag = StatisticInfoTranslator.getStatisticTag(rawTag);
			if (StringUtils.isNotEmpty(tag)) {
				list.add(tag);
			}
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * combine the searchXML
	 * 
	 * @param examID
	 *            examID of an exam.
	 * @return Returns the assembled XML string
	 */
	private String getSearchXML(String examID) {
		String searchXML = "<?xml version='1.0' encoding='utf-8' ?><fields>";
		searchXML += "<column name='e:WAIT,0004' value='"
				+ escapeXmlAttribute(examID) + "'/>";
		searchXML += "</fields>";

		return searchXML;
	}

	/**
	 * Escapes a value for use inside a single-quoted XML attribute.
	 * 
	 * @param value
	 *            the attribute value.
	 * @return the escaped value.
	 */
	private static String escapeXmlAttribute(String value) {
		// The ampersand is replaced first so the entities added afterwards are not escaped twice.
		return String.valueOf(value).replace("&", "&amp;")
				.replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&apos;").replace("\"", "&quot;");
	}

}
