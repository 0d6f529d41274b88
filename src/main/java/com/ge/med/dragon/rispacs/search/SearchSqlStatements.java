/*
 * Holds one search request and works out what the SQL builders need from it: the condition tags
 * with their values, the requested column tags and optional sort schemas. The constructor copies
 * the two-row condition array into an ordered map. It then calls fill, which walks the requested
 * tags, the condition keys and the sort tags and collects each distinct lower-case table sign. The
 * exam-status flag is set last because it reads flags that this walk sets. The patient-name fuzzy
 * flag is computed after fill, and the main table stays null until setMainTable is called.
 */
package com.ge.med.dragon.rispacs.search;

import com.ge.med.dragon.rispacs.model.ConditionXMLParser;
import com.ge.med.dragon.rispacs.search.comoposite.CompositeStatementHelper;
import com.ge.med.dragon.rispacs.search.comoposite.ICompositeStatement;
import com.ge.med.dragon.rispacs.utils.L10NBean;
import com.ge.med.util.TagHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class SearchSqlStatements {
	/**
	 * Condition tag to condition value, in the order of the condition list, e.g. "p:0010,0020".
	 */
	private Map<String, String> conditions = new LinkedHashMap<String, String>();
	/**
	 * Row 0 holds condition tags and row 1 their values at the same index. A repeated tag keeps
	 * its first position in the map but takes the last value.
	 */
	private String[][] conditionList;
	private String[] tags;
	private List<String> columns = new ArrayList<String>();
	private String mainTable;
	private boolean validExamStatus;
	private boolean examStatusValueExist;
	private boolean examStatusTagExist;
	private boolean reportTagExist;
	/**
	 * Distinct lower-case table signs from columns, condition keys and valid sort tags, in
	 * first-seen order.
	 */
	private List<String> signs = new ArrayList<String>();
	private OrderBySchema[] orderBySchemas;
	private boolean isFuzzySearchByPatName = false;
	
	public SearchSqlStatements(String xmlcond, String[] tags) {
		this(xmlcond, tags, null);
	}

	public SearchSqlStatements(String xmlcond, String[] tags, OrderBySchema[] orderByTags) {
		this(ConditionXMLParser.buildOrderedProperties(xmlcond), tags, orderByTags);
	}
	
	/**
	 * @param conditionList 条件列表，第一行是key，第二行是value
	 */
	public SearchSqlStatements(String[][] conditionList, String[] tags, OrderBySchema[] orderByTags){
		// Array clone is shallow, so both inner rows are still shared with the caller.
		this.conditionList = conditionList.clone();
		this.tags = tags.clone();
		this.orderBySchemas = orderByTags == null ? null : orderByTags.clone();
		// The value row must be at least as long as the tag row, or this throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < conditionList[0].length; i++) {
			this.conditions.put(conditionList[0][i], conditionList[1][i]);
		}
		fill(tags);
		// Must run after conditionList and tags are assigned, since it reads both.
		this.isFuzzySearchByPatName = fuzzySearchByPatientName();
	}
	
	/**
	 * True only when no requested column is a "p:" tag and some condition on p:0010,0010 has a
	 * value that L10NBean.isContainsAsterrisk accepts. The scan stops at the first match.
	 */
	private boolean fuzzySearchByPatientName() {
		boolean fuzzySearchByPatName = false;
		if (notContainPatientTag()){
			for (int index = 0; index < conditionList[0].length; index++){
				String tag = conditionList[0][index];
				String value = conditionList[1][index];
				if (tag.toLowerCase().startsWith("p:0010,0010".toLowerCase()) && L10NBean.isContainsAsterrisk(value)){
					fuzzySearchByPatName = true;
					break;
				}
			}
		}
		return fuzzySearchByPatName;
	}

	/**
	 * An empty tag array counts as having no patient tag.
	 */
	private boolean notContainPatientTag() {
		for (String tag : tags){
			if (tag.toLowerCase().startsWith("p:")) return false;
		}
		
		return true;
	}

	public boolean isExamStatusValid() {
		return validExamStatus;
	}

	/**
	 * Returns the live list, so changes by a caller show up in later SQL builders.
	 */
	public List<String> getColums() {
		return this.columns;
	}

	public String getMainTable() {
		return this.mainTable;
	}

	public Map<String, String> getConditions() {
		return this.conditions;
	}

	public List<String> getSigns() {
		return this.signs;
	}

	public OrderBySchema[] getOrderBySchemas() {
		return this.orderBySchemas == null ? null : this.orderBySchemas.clone();
	}

	private void fill(String[] tags) {
		for (String tag : tags) {
			setColumns(tag);
			setSigns(tag);
		}

		for (Map.Entry<String, String> entry : this.conditions.entrySet()) {
			String element = entry.getKey();
			String value = entry.getValue();
			setExamStatusExist(element, value);
			setSigns(element);
		}

		// Sort tags only add signs, never columns, and only when they are valid RIS tags.
		// Composite tags are not looked up here, unlike in setSigns.
		if (this.orderBySchemas != null && this.orderBySchemas.length > 0) {
			for (OrderBySchema schema : this.orderBySchemas) {
				if (TagHelper.isValidRISTag(schema.tag)) {
					String sign = TagHelper.getTagSign(schema.tag).toLowerCase();
					if (!this.signs.contains(sign)) {
						this.signs.add(sign);
					}
				}
			}
		}

		// Must stay last: it combines reportTagExist and the exam-status flags set in the loops
		// above.
		setValidExamStatus();
	}

	private void setColumns(String tag) {
		this.columns.add(tag);
	}

	private void setSigns(String tag) {
		if (TagHelper.isValidRISTag(tag)) {
			String sign = TagHelper.getTagSign(tag).toLowerCase();

			// sign is already lower-case, so all three checks behave the same.
			if (sign.equalsIgnoreCase("r") || sign.equalsIgnoreCase("fr") || sign.equals("fp")) {
				this.reportTagExist = true;
			}

			if (!this.signs.contains(sign)) {
				this.signs.add(sign);
			}

		} else {
			// Tags that are not valid RIS tags fall back to a composite statement, whose table
			// sign is added unless it is the "BlankTableSign" marker.
			ICompositeStatement statement = CompositeStatementHelper.getCompositeStatement(tag);
			if (statement != null) {
				String sign = statement.getTableSign();
				if (!this.signs.contains(sign) && !"BlankTableSign".equals(sign)) {
					this.signs.add(sign);
				}
			}
		}
	}

	/**
	 * Only the e:WAIT,0014 condition counts, and only its first ';'-separated token is tested. For
	 * example, "4;x" sets examStatusValueExist, while an empty value yields no token and leaves it
	 * false.
	 */
	private void setExamStatusExist(String element, String value) {
		if (element.equalsIgnoreCase("e:WAIT,0014")) {
			StringTokenizer st = new StringTokenizer(value, ";");
			this.examStatusTagExist = true;
			if (st.hasMoreTokens()) {
				String middleValue = st.nextToken();
				this.examStatusValueExist = (middleValue.equals(String.valueOf(0))
						|| middleValue.equals(String.valueOf(4)) || middleValue.equals(String.valueOf(3)));
			}
		}
	}
	
	private void setValidExamStatus() {
		// Valid only when the status condition exists, its first token is not 0, 3 or 4, and no r,
		// fr or fp sign was seen.
		this.validExamStatus = this.examStatusTagExist && !this.examStatusValueExist && !this.reportTagExist;
	}

	public void setMainTable(String mainTable){
		this.mainTable = mainTable;
	}

	/**
	 * Shallow copy: the inner rows are shared.
	 */
	public String[][] getConditionList() {
		return this.conditionList.clone();
	}

	public String[] getTags() {
		return this.tags == null ? null : this.tags.clone();
	}

	public boolean isFuzzySearchByPatName() {
		return isFuzzySearchByPatName;
	}

	/**
	 * Overrides the value computed in the constructor.
	 */
	public void setFuzzySearchByPatName(boolean isFuzzySearchByPatName) {
		this.isFuzzySearchByPatName = isFuzzySearchByPatName;
	}
}
