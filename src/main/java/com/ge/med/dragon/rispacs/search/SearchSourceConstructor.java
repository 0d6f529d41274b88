/*
 * Builds the FROM clause of a search. constructSource uses the joiner for the main table, with
 * INNER JOIN when the exam status is valid and LEFT JOIN otherwise. For a fuzzy patient-name
 * search it swaps the PatientInfo table for a filtered sub-select. While it runs, the statements
 * sit in a per-thread slot that isQueryTable and canStraightJoinReport read; outside that window
 * both return false.
 */
package com.ge.med.dragon.rispacs.search;

import com.ge.med.dragon.rispacs.search.comoposite.CompositeStatementHelper;
import com.ge.med.dragon.rispacs.search.comoposite.ICompositeStatement;
import com.ge.med.util.AllTableFieldInfo;
import com.ge.med.util.TagHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SearchSourceConstructor {
	/**
	 * Cleared in finally, so a failed build never leaves its statements visible to a later call on
	 * the same thread.
	 */
	private static ThreadLocal<SearchSqlStatements> sqlStatementLocal = new ThreadLocal<SearchSqlStatements>();

	public SearchSourceConstructor() {
	}

	public static String constructSource(SearchSqlStatements searchSqlStatements) {
		String fromSQL = "";
		try {
			sqlStatementLocal.set(searchSqlStatements);
			ITableJoiner joiner = ITableJoiner.Factory.getInstance(searchSqlStatements.getMainTable());

			if ((joiner != null)) {
				String joinType = searchSqlStatements.isExamStatusValid() ? "INNER JOIN" : "LEFT JOIN";
				fromSQL = joiner.getJoinClause(searchSqlStatements.getSigns(), joinType);
			} else {
				fromSQL = searchSqlStatements.getMainTable();
			}
			if (searchSqlStatements.isFuzzySearchByPatName()) {
				String patientInfoSubTableSQL = getPatientInfoSubSearchTableSQL(searchSqlStatements);
				// Only a bare PatientInfo between spaces is replaced; the sub-select is aliased
				// PatientInfo so qualified columns still resolve.
				fromSQL = fromSQL.replace(" PatientInfo ", patientInfoSubTableSQL);
			}
		} finally {
			sqlStatementLocal.remove();
		}

		return fromSQL;
	}

	/**
	 * Collects the p: conditions, matched case-insensitively, and renders them with fuzzy search
	 * off, since processAndGroup would otherwise turn each one into 1 = 1. The sub-select returns
	 * PatientIntraID plus the column of each order-by tag starting with p:.
	 */
	private static String getPatientInfoSubSearchTableSQL(SearchSqlStatements searchSqlStatements) {
		List<String> patTagList = new ArrayList();
		List<String> patValueList = new ArrayList();

		for (int index = 0; index < searchSqlStatements.getConditionList()[0].length; index++) {
			String tag = searchSqlStatements.getConditionList()[0][index];
			String value = searchSqlStatements.getConditionList()[1][index];
			if (tag.toLowerCase().startsWith("p:")) {
				patTagList.add(tag);
				patValueList.add(value);
			}
		}
		String[][] patientCondition = new String[2][patTagList.size()];
		patientCondition[0] = patTagList.toArray(new String[patTagList.size()]);
		patientCondition[1] = patValueList.toArray(new String[patValueList.size()]);

		SearchSqlStatements subSearch = new SearchSqlStatements(patientCondition, searchSqlStatements.getTags(),
				searchSqlStatements.getOrderBySchemas());
		subSearch.setFuzzySearchByPatName(false);
		String searchCondition = SearchConditionConstructor.constructCondition(subSearch, "RIS");

		List<String> patientTableFields = new ArrayList();
		patientTableFields.add("PatientIntraID");
		if (searchSqlStatements.getOrderBySchemas() != null)
		for (OrderBySchema orderItem : searchSqlStatements.getOrderBySchemas()) {
			if (orderItem.getTag().startsWith("p:"))
				patientTableFields.add(AllTableFieldInfo.getFieldNameByTag(orderItem.getTag()));
		}
		return " (SELECT " + StringUtils.join(patientTableFields, ", ") + " FROM PatientInfo WHERE " + searchCondition + ") AS PatientInfo ";
	}

	/**
	 * True when any condition tag has one of the given prefixes. Order-by tags count only when
	 * there are no conditions at all: with condition e:X and order by p:Y, prefix p gives false.
	 */
	static boolean isQueryTable(List<String> tablePrefixs) {
		SearchSqlStatements statements = sqlStatementLocal.get();
		if (statements == null) {
			return false;
		}

		for (String li : statements.getConditionList()[0]) {
			for (String tablePrefix : tablePrefixs) {
				if (isTableSignEqual(tablePrefix, li)) {
					return true;
				}
			}
		}

		if (statements.getConditionList()[0].length > 0) {
			return false;
		}

		OrderBySchema[] orderBySchemas = statements.getOrderBySchemas();
		if (orderBySchemas != null) {
			for (OrderBySchema orderBySchema : orderBySchemas) {
				for (String tablePrefix : tablePrefixs) {
					if (isTableSignEqual(tablePrefix, orderBySchema.tag)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * The first condition on the r table decides. A composite statement gives its own answer, and
	 * the 0150 and 0441 tags forbid a straight join. Any other tag allows it, except the 0484 tag
	 * with a value containing -99, which is passed over for the next r condition.
	 */
	static boolean canStraightJoinReport() {
		SearchSqlStatements statements = sqlStatementLocal.get();
		if (statements == null) {
			return false;
		}

		String noreport = String.valueOf(-99);
		for (int i = 0; i < statements.getConditionList()[0].length; i++) {
			String li = statements.getConditionList()[0][i];
			if (isTableSignEqual("r", li)) {
				ICompositeStatement statement = CompositeStatementHelper.getCompositeStatement(li);
				if (statement != null) {
					return statement.isStraightJoin();
				} else {
					String tag = TagHelper.getTagValueWithAbbr(li);

					if (("r:WAIT,0150".equalsIgnoreCase(tag)) || ("r:WAIT,0441".equalsIgnoreCase(tag))) {
						return false;
					}
					// a condition asking for exams without a report does not allow a straight join
					if ((!tag.equalsIgnoreCase("r:WAIT,0484"))
							|| (!statements.getConditionList()[1][i].contains(noreport))) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Special RIS tags take their sign from their composite statement and match nothing without
	 * one; group tags ending in && or || never match.
	 */
	public static boolean isTableSignEqual(String tablePrefix, String li) {
		if (TagHelper.isSpecialRISTag(li)) {
			ICompositeStatement statement = CompositeStatementHelper.getCompositeStatement(li);
			if (statement != null) {
				String tableSign = statement.getTableSign();
				if (tablePrefix.equals(tableSign)) {
					return true;
				}
			}
		} else if ((!li.endsWith("&&")) && (!li.endsWith("||"))) {
			String tableSign = TagHelper.getTagSign(li);
			if (tablePrefix.equals(tableSign))
				return true;
		}
		return false;
	}
}
