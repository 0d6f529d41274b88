/*
 * Turns a two-row condition list, tag names in row 0 and values in row 1, into the text of a SQL
 * WHERE condition. A tag ending in || or && names a group whose value is a semicolon-separated
 * list of indices into the same list. parseGroupCondition resolves those indices and records each
 * one in a shared groupedConditions set. constructCondition renders every group, ANDs all
 * ungrouped plain conditions in one bracketed block, then appends only the groups no other group
 * refers to. Each fragment written ends in an AND tail that the next step overwrites or the caller
 * strips.
 */
package com.ge.med.dragon.rispacs.search;

import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.search.comoposite.CompositeStatementHelper;
import com.ge.med.dragon.rispacs.search.comoposite.ICompositeStatement;
import com.ge.med.rispacs.pacsadapter.PACSFieldParser;
import com.ge.med.util.AllTableFieldInfo;
import com.ge.med.util.TagHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public final class SearchConditionConstructor {
	private static final String LOGIC_OPERATOR_OR = "||";
	private static final String LOGIC_OPERATOR_AND = "&&";

	private SearchConditionConstructor() {

	}

	public static String constructCondition(SearchSqlStatements searchSqlStatements, String type) {
		String[][] conditionList = searchSqlStatements.getConditionList();
		Set<Integer> groupedConditions = new HashSet<Integer>();
		Map<Integer, String> groupSQLs = new HashMap<Integer, String>();
		// Every group is rendered, even a nested one, because its parent may come later in the
		// list; groupSQLs keeps the text for later use with top-level groups only. Example: tags
		// e:A, x||, e:B, e:C with values v1, 2;3, v2, v3 mark 2 and 3 as grouped and store B OR C
		// under index 1.
		for (int i = 0; i < conditionList[0].length; i++) {
			String criteria = conditionList[0][i];
			if ((criteria.endsWith(LOGIC_OPERATOR_OR)) || (criteria.endsWith(LOGIC_OPERATOR_AND))) {
				List<List<String>> group = parseGroupCondition(groupedConditions, conditionList, conditionList[1][i]);
				if (criteria.endsWith(LOGIC_OPERATOR_OR)) {
					groupSQLs.put(Integer.valueOf(i), processOrGroup(type, new StringBuilder(), group, groupedConditions, conditionList,
							searchSqlStatements.isFuzzySearchByPatName()).toString());
				} else {
					groupSQLs.put(Integer.valueOf(i), processAndGroup(type, new StringBuilder(), group, groupedConditions, conditionList,
							searchSqlStatements.isFuzzySearchByPatName()).toString());
				}
			}
		}
		// In that example the root holds only e:A with v1.
		List<List<String>> root = new ArrayList(conditionList.length);
		StringBuilder searchCondition = new StringBuilder();
		for (int i = 0; i < conditionList[0].length; i++) {
			String criteria = conditionList[0][i];
			if (criteria.endsWith(LOGIC_OPERATOR_OR) || criteria.endsWith(LOGIC_OPERATOR_AND) || groupedConditions.contains(Integer.valueOf(i))) {
				continue;
			}
			List<String> row = new ArrayList();
			row.add(criteria);
			row.add(conditionList[1][i]);

			root.add(row);
		}
		searchCondition = processAndGroup(type, searchCondition, root, groupedConditions, conditionList,
				searchSqlStatements.isFuzzySearchByPatName());
		// The example yields the A block followed by the B OR C block.
		for (int i = 0; i < conditionList[0].length; i++) {
			String criteria = conditionList[0][i];
			if ((criteria.endsWith(LOGIC_OPERATOR_OR) || criteria.endsWith(LOGIC_OPERATOR_AND)) && !groupedConditions.contains(Integer.valueOf(i))) {
				searchCondition.append(groupSQLs.get(Integer.valueOf(i)));
			}
		}
		// With no conditions at all the builder is empty, and the substring below would get a
		// negative end.
		if (searchCondition.length() == 0) {
			return "";
		}
		// drop the trailing " AND"
		return searchCondition.substring(0, searchCondition.length() - 4);
	}

	/**
	 * Writes one bracketed AND block into searchCondition and returns the same builder; an empty
	 * group writes nothing. Conditions from SearchAppendedConditionHelper come first. The helper
	 * sees the group as a map, so duplicate tags collapse there only.
	 */
	public static StringBuilder processAndGroup(String type, StringBuilder searchCondition, List<List<String>> conditionGroup,
			Set<Integer> groupedConditions, String[][] conditionList, boolean fuzzySearchByPatName) {
		if (conditionGroup.size() > 0) {
			searchCondition.append("(");

			Map<String, String> grp = new HashMap<String, String>();
			for (List<String> next : conditionGroup) {
				grp.put(next.get(0), next.get(1));
			}
			SearchAppendedConditionHelper appendedHelper = new SearchAppendedConditionHelper(grp, type);
			searchCondition.append(appendedHelper.getAppendedConditions());
			String name;
			String value;
			for (List<String> next : conditionGroup) {
				name = next.get(0);
				value = next.get(1);
				if (name.endsWith(LOGIC_OPERATOR_OR) || name.endsWith(LOGIC_OPERATOR_AND)) {
					List<List<String>> group = parseGroupCondition(groupedConditions, conditionList, value);
					if (name.endsWith(LOGIC_OPERATOR_OR)) {
						processOrGroup(type, searchCondition, group, groupedConditions, conditionList, fuzzySearchByPatName);
					} else {
						processAndGroup(type, searchCondition, group, groupedConditions, conditionList, fuzzySearchByPatName);
					}
				} else if (name.startsWith("m:")) {
					// Modality tags filter through a sub-select on ModalityInfo; the literal 1 = 1
					// after the parser's clause completes that sub-select's WHERE.
					IFieldParser parser = IFieldParser.Factory.getInstance(type);

					String[] fieldAndRelation = parser.getFieldAndRelation(name, value);
					String itemCondition = parser.getConditionClause(fieldAndRelation[0], fieldAndRelation[1], value);

					itemCondition = " ExamInfo.ModalityID IN (SELECT ModalityID FROM ModalityInfo WHERE " + itemCondition + " 1 = 1) AND ";
					searchCondition.append(itemCondition);
				} else if (name.startsWith("md:")) {
					IFieldParser parser = IFieldParser.Factory.getInstance(type);

					String[] fieldAndRelation = parser.getFieldAndRelation(name, value);
					String itemCondition = parser.getConditionClause(fieldAndRelation[0], fieldAndRelation[1], value);

					itemCondition = " ExamInfo.ModalityID IN (SELECT ModalityID FROM "
							+ "ModalityInfo INNER JOIN modalitydept ON ModalityInfo.deptID = modalitydept.deptid WHERE " + itemCondition
							+ " 1 = 1) AND ";
					searchCondition.append(itemCondition);
				} else if (name.startsWith("mt:")) {
					IFieldParser parser = IFieldParser.Factory.getInstance(type);

					String[] fieldAndRelation = parser.getFieldAndRelation(name, value);
					String itemCondition = parser.getConditionClause(fieldAndRelation[0], fieldAndRelation[1], value);

					itemCondition = " ExamInfo.ModalityID IN (SELECT ModalityID FROM "
							+ "ModalityInfo INNER JOIN ModalityTypeInfo ON ModalityInfo.ModalityTypeID = "
							+ "ModalityTypeInfo.ModalityTypeID WHERE " + itemCondition + " 1 = 1) AND ";
					searchCondition.append(itemCondition);
				} else if ((fuzzySearchByPatName) && (name.toLowerCase().startsWith("p:"))) {
					// patient conditions are applied in the PatientInfo sub-select instead
					searchCondition.append(" 1 = 1 AND ");
				} else {
					processSingleCondition(type, searchCondition, name, value);
				}
			}

			// Each member's fragment ends in a four-character AND tail, as the literal 1 = 1) AND
			// above shows. That tail is swapped for the closing bracket, and a fresh AND tail
			// follows.
			searchCondition.replace(searchCondition.length() - 4, searchCondition.length(), ")").append(
					StringTools.concatWithSpace("AND"));
		}

		return searchCondition;
	}

	/**
	 * Writes a bracketed OR block. Plain members are wrapped as one-row AND groups and nested
	 * groups recurse, and each member's AND tail becomes an OR tail. Members A and B read as ( (A)
	 * OR (B) ), followed by an AND tail once the last OR tail becomes the bracket.
	 */
	public static StringBuilder processOrGroup(String type, StringBuilder searchCondition, List<List<String>> conditionGroup,
			Set<Integer> groupedConditions, String[][] conditionList, boolean fuzzySearchByPatName) {
		if (conditionGroup.size() > 0) {
			searchCondition.append(" (");
			String name;
			String value;
			for (List<String> entry : conditionGroup) {
				name = entry.get(0);
				value = entry.get(1);
				if (name.endsWith(LOGIC_OPERATOR_OR) || name.endsWith(LOGIC_OPERATOR_AND)) {
					List<List<String>> group = parseGroupCondition(groupedConditions, conditionList, value);
					if (name.endsWith(LOGIC_OPERATOR_OR)) {
						processOrGroup(type, searchCondition, group, groupedConditions, conditionList, fuzzySearchByPatName);
					} else {
						processAndGroup(type, searchCondition, group, groupedConditions, conditionList, fuzzySearchByPatName);
					}
				} else {
					List<List<String>> group = new ArrayList();
					List<String> row = new ArrayList();
					row.add(name);
					row.add(value);
					group.add(row);
					processAndGroup(type, searchCondition, group, groupedConditions, conditionList, fuzzySearchByPatName);
				}

				// turn the trailing " AND" of each member into " OR"
				searchCondition.replace(searchCondition.length() - 4, searchCondition.length(), StringTools.concatWithSpace("OR"));
			}

			searchCondition.replace(searchCondition.length() - 4, searchCondition.length(), ")").append(
					StringTools.concatWithSpace("AND"));
		}

		return searchCondition;
	}

	/**
	 * Each token must be a decimal index into conditionList: a non-number throws
	 * NumberFormatException and an index past the end throws ArrayIndexOutOfBoundsException.
	 * Recording the index keeps that member out of the root block and the top-level groups.
	 */
	protected static List<List<String>> parseGroupCondition(Set<Integer> groupedConditions, String[][] conditionList, String groupValueStr) {
		List<List<String>> group = new ArrayList();

		StringTokenizer tokenizer = new StringTokenizer(groupValueStr, ";");
		while (tokenizer.hasMoreElements()) {
			String next = tokenizer.nextToken();
			if (next.length() > 0) {
				int index = Integer.parseInt(next);

				List<String> row = new ArrayList();
				row.add(conditionList[0][index]);
				row.add(conditionList[1][index]);

				group.add(row);

				groupedConditions.add(Integer.valueOf(index));
			}
		}
		return group;
	}

	/**
	 * Special RIS tags go through a composite statement if one exists, else SpecialRISTranslator.
	 * Valid RIS tags use the RIS parser, tags of a known table use that table's own parser, and
	 * PACS tags use the PACS parser. Any other tag or parser type writes nothing.
	 */
	public static void processSingleCondition(String type, StringBuilder searchCondition, String name, String value) {
		IFieldParser parser = IFieldParser.Factory.getInstance(type);

		if ((parser instanceof RISFieldParser)) {
			if (CompositeStatementHelper.isSpecialRISTag(name)) {
				String condition = "";
				ICompositeStatement statement = CompositeStatementHelper.getCompositeStatement(name);
				if (statement == null) {
					condition = SpecialRISTranslator.getConditionFieldByTag(name, value);
				} else {
					// The relation code is the text after the five characters of RRTag.
					int index = name.indexOf("RRTag");
					String operator = AbstractFieldParser.translateRelation(name.substring(index + 5), value);
					condition = statement.getWhereSQL(operator, value);
				}
				if (condition.length() != 0)
					searchCondition.append(condition).append(StringTools.concatWithSpace("AND"));
			} else if (TagHelper.isValidRISTag(name)) {
				constructCondition(searchCondition, name, value, parser);
			} else if (KnownTables.INSTANCE.isKnownTable(name)) {
				constructCondition(searchCondition, name, value, KnownTables.INSTANCE.table(name).parser());
			}

		} else if ((parser instanceof PACSFieldParser)) {
			constructCondition(searchCondition, name, value, parser);
		}
	}

	/**
	 * For TIMESTAMP fields, an extra bound on the value's text before its first space is written
	 * first, with > widened to >= and < to <=. Single quotes in that text are doubled to keep it
	 * inside its literal. The parser's own clause is always appended.
	 */
	private static StringBuilder constructCondition(StringBuilder searchCondition, String name, String value, IFieldParser parser) {
		String[] fieldAndReleation = parser.getFieldAndRelation(name, value);

		if (fieldAndReleation[0].startsWith("TIMESTAMP")) {
			String fieldName = AllTableFieldInfo.getFieldNameByTag(name);
			String[] timeValue = value.split(" ");
			if ((timeValue.length > 0) && (!StringTools.isEmpty(timeValue[0]))) {
				String operator = fieldAndReleation[1];
				if (">".equals(operator)) {
					operator = ">=";
				} else if ("<".equals(operator)) {
					operator = "<=";
				}
				searchCondition.append(" ").append(fieldName).append(operator).append("'").append(timeValue[0].replace("'", "''"))
						.append("' AND ");
			}
		}
		searchCondition.append(parser.getConditionClause(fieldAndReleation[0], fieldAndReleation[1], value));
		return searchCondition;
	}
}
