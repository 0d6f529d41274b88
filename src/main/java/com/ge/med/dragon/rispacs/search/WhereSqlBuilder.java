/*
 * Builds the WHERE clause by asking SearchConditionConstructor for the predicate text in "RIS"
 * mode. The keyword is added only when that text is non-empty, so a search with no conditions
 * yields "".
 */
package com.ge.med.dragon.rispacs.search;

import com.ge.med.dragon.ris.utils.StringTools;

public class WhereSqlBuilder extends AbstractSqlBuilder {

	public WhereSqlBuilder(SearchSqlStatements searchSqlStatements) {
		super(searchSqlStatements);
	}

	@Override
	public String getSql() {
		String searchCondition = SearchConditionConstructor.constructCondition(this.searchSqlStatements, "RIS");
		if (searchCondition.length() > 0) {
			searchCondition = StringTools.concatWithSpace("WHERE") + searchCondition;
		}
		return searchCondition;
	}
}
