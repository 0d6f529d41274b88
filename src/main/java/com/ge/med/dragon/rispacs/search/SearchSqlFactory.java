/*
 * Lazily creates one shared factory that maps a SQL clause keyword, matched case-insensitively, to
 * a builder.
 */
package com.ge.med.dragon.rispacs.search;

public class SearchSqlFactory {
	private static SearchSqlFactory searchSqlFactory;

	public static SearchSqlFactory getInstance() {
		if (searchSqlFactory == null) {
			searchSqlFactory = new SearchSqlFactory();
		}

		return searchSqlFactory;
	}

	/**
	 * Each call builds a fresh builder over the given statements; an unrecognised keyword returns
	 * null.
	 */
	public ISqlBuilder getSqlBuilder(String keyWord, SearchSqlStatements sqlStatements) {
		if (keyWord.equalsIgnoreCase("SELECT")) {
			return new SelectSqlBuilder(sqlStatements);
		}

		if (keyWord.equalsIgnoreCase("FROM")) {
			return new FromSqlBuilder(sqlStatements);
		}

		if (keyWord.equalsIgnoreCase("WHERE")) {
			return new WhereSqlBuilder(sqlStatements);
		}

		if (keyWord.equalsIgnoreCase("GROUP BY")) {
			return new GroupBySqlBuilder(sqlStatements);
		}

		if (keyWord.equalsIgnoreCase("ORDER BY")) {
			return new OrderBySqlBuilder(sqlStatements);
		}

		return null;
	}
}
