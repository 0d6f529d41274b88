/*
 * Keeps a report template in static fields. The template is loaded once from
 * ./config/XInputTemplate when the class initializes, together with the list of field tags found
 * in it. A tag is lowercase letters, a colon, four word characters, a comma and four more, such as
 * e:WAIT,0004. getPlainReportContent asks the SearchEngineer service for one exam's values of
 * those tags and puts each value in place of its ${tag} placeholder, in template order.
 * updateXInputTemplate overwrites the file and then refreshes both the text and the tag list, so
 * the two stay paired.
 */
package com.ge.med.dragon.rispacs.followup;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.search.SearchEngineerOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.message.Messages;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class FRTemplateManager {
	private static final String UPDATE_TEMPLATE_FILE_FAILED = Messages
			.getString("FRTemplateManager.UpdateTemplateFileFailed");
	private static final String TEMPLATE_FILE_NOT_FOUND = Messages
			.getString("FRTemplateManager.TemplateFileNotFound");
	private static final String QUERY_DB_ERROR = Messages
			.getString("FRTemplateManager.QueryDBError");
	private static final Logger logger = Logger
			.getLogger(FRTemplateManager.class);
	private static final String FILEPATH = "./config/XInputTemplate";
	/**
	 * Template text with a newline appended after every line read; it stays empty if the file
	 * cannot be opened.
	 */
	private static String text = "";
	/**
	 * Tags in the order they occur in text. This order sets the order of the columns requested
	 * from the search and the order used during substitution.
	 */
	private static List<String> tags;
	
	static {
		// readFile must run before getTags, because getTags scans text. A missing or unreadable
		// file is only logged and leaves both text and tags empty.
		readFile();
		getTags();
	}

	/**
	 * Read Template from the File (./config/XInputTemplate)
	 */
	private static void readFile() {
		FileReader fread = null;
		BufferedReader br = null;
		try {
			fread = new FileReader(FILEPATH);
			br = new BufferedReader(fread);
			String str;
			while ((str = br.readLine()) != null) {
				text += str + "\n";
			}
		} catch (FileNotFoundException e) {
			logger.error(e.getMessage(), e);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		} finally {
			IOUtils.closeQuietly(br);
			IOUtils.closeQuietly(fread);
		}
	}
	
	private static List<String> getTags() {
		// A tag that appears twice in the template is added twice, one entry per match, which
		// keeps the list aligned with the matches walked in getPlainReportContent.
		tags = new ArrayList<String>();
		Matcher matcher = Pattern.compile("[a-z]+:\\w{4},\\w{4}").matcher(
				text);
		while (matcher.find()) {
			tags.add(matcher.group());
		}
		return tags;
	}

	/**
	 * Replace xmlTag with plain text from template
	 * @param examID 
	 * @return the plain text
	 * @throws ServException 
	 */ 
	public static String getPlainReportContent(String examID) throws ServException {
		// The exam ID is escaped into the value attribute of a single search condition on column
		// e:WAIT,0004.
		String searchXML="<?xml version='1.0' encoding='utf-8' ?><fields><column name='e:WAIT,0004' value='"+escapeXmlAttribute(examID)+"'/>"+"</fields>";
		SearchEngineerOperations searchEngineer = (SearchEngineerOperations)ServiceFactory.getService("SearchEngineer");
		// One result column is requested per tag, in tag order.
		String[][] raw_data = searchEngineer.search(searchXML, tags.toArray(new String[tags.size()]));
		if (raw_data == null || raw_data.length==0) {
			logger.error("Cannot query Exam Info by ExamID."
					);
			throw new ServException(QUERY_DB_ERROR);
		}
		// Only the first row is used, and its width must equal the tag count so that column i
		// belongs to tag i.
		if(raw_data[0].length!=tags.size()){
			logger.error("Query wrong Exam Info by ExamID. Data's length = "+raw_data[0].length);
			throw new ServException(QUERY_DB_ERROR);
		}
		logger.debug("tags:" + tags + ",raw_data.length: " + raw_data.length);
		String outputStr = text;
		// The matcher walks the template copy taken above; reassigning outputStr later does not
		// change the string being matched. The same pattern over the same text gives the matches
		// in the same order as tags, so the i-th match pairs with raw_data[0][i].
		Matcher matcher = Pattern.compile("[a-z]+:\\w{4},\\w{4}").matcher(
				outputStr);
		int i =0;
		while (matcher.find()) {
			// Replaces the first remaining ${tag} placeholder. quoteReplacement keeps any $ or
			// backslash in the data literal. Example: the template line ID ${e:WAIT,0004} with
			// value 42 becomes ID 42.
			outputStr = outputStr.replaceFirst("\\$\\{" + matcher.group() + "\\}",
					Matcher.quoteReplacement(raw_data[0][i]));
			i++;
		}
		return outputStr;
	}
	
	private static String escapeXmlAttribute(String value) {
		// String.valueOf turns null into the text null. Ampersands are escaped first so the
		// entities added afterwards are not escaped again. Example: a<b becomes a&lt;b.
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Get Template (XML format)
	 * @return the template(The format is xml)
	 */
	public static String getXInputTemplate() {
		return text;
	}

	/**
	 * Update the Template
	 * @param template that Updated
	 * @throws ServException
	 */
	public static void updateXInputTemplate(String template)
			throws ServException {
		FileWriter fw = null;
		BufferedWriter bw = null;
		try {
			// FileWriter truncates the existing file before the new template is written.
			fw = new FileWriter(new File(FILEPATH));
			bw = new BufferedWriter(fw);
			bw.write(template);
			bw.flush();
			// The in-memory text and tags change only after write and flush return, so a failed
			// write keeps the old template in memory.
			text = template;
			getTags();
		} catch (FileNotFoundException e) {
			logger.error(e.getMessage(), e);
			throw new ServException(TEMPLATE_FILE_NOT_FOUND);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			throw new ServException(UPDATE_TEMPLATE_FILE_FAILED);
		} finally {
			IOUtils.closeQuietly(bw);
			IOUtils.closeQuietly(fw);
		}
	}
}
