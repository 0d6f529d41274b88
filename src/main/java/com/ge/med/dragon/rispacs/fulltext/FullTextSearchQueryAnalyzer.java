/*
 * Turns an XML search condition into a Lucene query. translateQueryCondition gets ordered
 * column/value pairs from ConditionXMLParser, skips columns the data loader does not configure and
 * skips empty values, then joins one MUST clause per remaining pair. createQuery picks each
 * clause's form. Analyzed columns go through an IKAnalyzer QueryParser. "a#b" values become
 * ranges, ";"-separated values become OR'd terms, and anything else becomes one exact term. Values
 * of the o:WAIT,0348 column are first re-formatted through ArchiveAgeFormat.
 */
package com.ge.med.dragon.rispacs.fulltext;

import com.ge.med.dragon.rispacs.model.ConditionXMLParser;
import com.ge.med.dragon.text.ArchiveAgeFormat;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.util.Version;

public class FullTextSearchQueryAnalyzer {
	private static final Logger LOGGER = Logger
			.getLogger(FullTextSearchQueryAnalyzer.class);

	private static FullTextSearchQueryAnalyzer instance;
	/**
	 * Field configuration source; column lookups scan it by position on every call.
	 */
	protected IFullTextSearchDataLoader dataLoader;

	protected FullTextSearchQueryAnalyzer() {
		// prevent instantiation
	}

	/**
	 * Creates the singleton on first use and wires it to the shared FullTextSearchDataLoader.
	 */
	public static FullTextSearchQueryAnalyzer getInstance() {
		if (instance == null)
			synchronized (FullTextSearchQueryAnalyzer.class) {
				if (instance == null) {
					instance = new FullTextSearchQueryAnalyzer();
					instance.setDataLoader( FullTextSearchDataLoader.getInstance());
				}

			}

		return instance;
	}

	private void setDataLoader( IFullTextSearchDataLoader dataLoader) {
		this.dataLoader = dataLoader;
	}

	/**
	 * Returns null when no pair yields a clause, including an empty parse result. All returned
	 * clauses are MUST, so every condition has to match.
	 */
	public Query translateQueryCondition(String xmlcond) {
		String[][] arr = ConditionXMLParser.buildOrderedProperties(xmlcond);
		BooleanQuery query = new BooleanQuery();
		if (arr.length == 0) {
			return null;
		}

		// Row 0 holds the column names and row 1 holds the values at the same positions.
		String[] cols = arr[0];
		String[] vals = arr[1];

		for (int i = 0; i < cols.length; i++) {
			String col = cols[i];
			String val = vals[i];
			// A bad column or an empty value drops only that pair, not the whole query.
			if (!isValidColumn(col) || StringUtils.isEmpty(val)) {
				continue;
			}

			Query clauseQuery = createQuery(col, val);
			if (clauseQuery == null) {
				continue;
			}
			query.add(clauseQuery, BooleanClause.Occur.MUST);
		}

		return (query.getClauses().length == 0) ? null : query;
	}

	/**
	 * Only the o:WAIT,0348 column is changed: the value is parsed and then formatted again by
	 * ArchiveAgeFormat. Other values pass through unchanged, including null.
	 */
	private String parseValue(String column, String value) {
		if (column.equals("o:WAIT,0348")) {
			ArchiveAgeFormat format = new ArchiveAgeFormat();
			value = format.format(format.parse(value));
		}

		return value;
	}

	/**
	 * Analyzed columns are tested first, so "#" and ";" in their values stay QueryParser syntax
	 * and are not read as ranges or OR lists.
	 */
	private Query createQuery(String column, String value) {
		if (isIndexedColumn(column)) {
			return createParsedQuery(column, value);
		}

		// "10#20" gives two bounds. "10#" gives ["10", null], and "#20" gives ["", "20"], each an
		// open-ended range. "1#2#3" or "#" alone gives three elements, and the clause is dropped.
		String[] values = splitValue(value, "#");
		if (values.length == 2) {
			return createRangeQuery(column, values);
		} else if (values.length > 2) {
			return null;
		}

		// A single value for this column becomes the one-unit range [v, v+1) rather than an exact
		// term.
		if (column.equals("o:WAIT,0348")) {
			return createRangeQueryForAge(column, value, value);
		}

		values = value.split(";");
		if (values.length > 1) {
			return createMultiValueQuery(column, values);
		} else {
			return createSingleQuery(column, value);
		}
	}

	/**
	 * Makes the upper bound exclusive after adding one, so the end is inclusive in whole units.
	 * For example, "5#7" becomes [format(5), format(8)). A null or empty end gives an open range
	 * from start. A non-integer end returns null and drops the clause.
	 */
	private Query createRangeQueryForAge(String column, String startValue,
			String endValue) {
		try {
			if (StringUtils.isEmpty(endValue)) {
				return new TermRangeQuery(column,
						translateEndpoint(parseValue(column, startValue)),
						null, true, false);
			}
			int intEndValue = Integer.parseInt(endValue);
			++intEndValue;

			startValue = parseValue(column, startValue);
			endValue = parseValue(column, intEndValue + "");
			return new TermRangeQuery(column,
					translateEndpoint(startValue),
					translateEndpoint(endValue), true, false);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Unlike String.split, keeps a trailing empty field as null, so "a#" yields two elements. A
	 * value equal to the splitter yields three nulls, which createQuery rejects.
	 */
	private String[] splitValue(String value, String splitter) {
		if (value.equalsIgnoreCase(splitter)) {
			return new String[3];
		}

		String[] values = value.split(splitter);
		if (value.endsWith(splitter)) {
			String[] newValues = new String[values.length + 1];
			System.arraycopy(values, 0, newValues, 0, values.length);
			newValues[values.length] = null;
			values = newValues;
		}

		return values;
	}

	/**
	 * Each normalized value is an exact term added as SHOULD, so "A;B" matches A or B.
	 */
	private Query createMultiValueQuery(String column, String[] values) {
		values = parseValues(column, values);
		BooleanQuery query = new BooleanQuery();
		for (String val : values) {
			TermQuery termQuery = new TermQuery(new Term(column, val));
			query.add(termQuery, BooleanClause.Occur.SHOULD);
		}

		return query;
	}

	/**
	 * A syntax error is logged and returns null, so only this clause is dropped.
	 */
	private Query createParsedQuery(String column, String value) {
		QueryParser parser = createParser(column);
		try {
			return parser.parse(value);
		} catch (ParseException e) {
			LOGGER.error(e, e);
		}

		return null;
	}

	/**
	 * A new IKAnalyzer is built on each call. FINDING_DIAGNOSIS is not a configured field; it is
	 * searched across "r:WAIT,0138", "r:WAIT,0139" and FIRST_SENTENCE, so a plain term may match
	 * in any of the three.
	 */
	private QueryParser createParser(String column) {
		Analyzer analyzer = new IKAnalyzer();
		if (column.equals(FullTextSearchConstants.FINDING_DIAGNOSIS)) {
			return new MultiFieldQueryParser(Version.LUCENE_35, new String[] {
					"r:WAIT,0138", "r:WAIT,0139",
					FullTextSearchConstants.FIRST_SENTENCE }, analyzer);
		}

		return new QueryParser(Version.LUCENE_35, column, analyzer);
	}

	/**
	 * A column counts as analyzed when the loader reports Field.Index.ANALYZED at its
	 * configuration position. FINDING_DIAGNOSIS always counts as analyzed.
	 */
	private boolean isIndexedColumn(String column) {
		if (column.equals(FullTextSearchConstants.FINDING_DIAGNOSIS)) {
			return true;
		}

		int index = getFieldIndexbyColunName(column);
		if (index >= 0) {
			if (dataLoader.isIndex(index).equals(
					Field.Index.ANALYZED)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Linear scan over configuration positions; returns -1 when the column is not configured.
	 */
	private int getFieldIndexbyColunName(String column) {

		for (int i = 0; i < dataLoader.getConfigurations().size(); i++) {
			if (dataLoader.getFieldName(i).equals(column)) {
				return i;
			}
		}

		return -1;
	}

	private Query createSingleQuery(String column, String value) {
		value = parseValue(column, value);
		return new TermQuery(new Term(column, value));
	}

	/**
	 * Both ends are inclusive. An empty or null end becomes null, which TermRangeQuery treats as
	 * unbounded.
	 */
	private Query createRangeQuery(String column, String[] values) {
		if (column.equals("o:WAIT,0348")) {
			return createRangeQueryForAge(column, values[0], values[1]);
		}

		values = parseValues(column, values);
		return new TermRangeQuery(column, translateEndpoint(values[0]),
				translateEndpoint(values[1]), true, true);
	}

	private String[] parseValues(String column, String[] values) {
		String[] parsedValues = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			String value = values[i];
			parsedValues[i] = parseValue(column, value);
		}

		return parsedValues;
	}

	private String translateEndpoint(String value) {
		return StringUtils.isEmpty(value) ? null : value;
	}

	/**
	 * Accepts the same columns that getFieldIndexbyColunName finds, plus FINDING_DIAGNOSIS.
	 */
	private boolean isValidColumn(String column) {
		if (column.equals(FullTextSearchConstants.FINDING_DIAGNOSIS)) {
			return true;
		}

		for (int i = 0; i < dataLoader.getConfigurations().size(); i++) {
			if (dataLoader.getFieldName(i).equals(column)) {
				return true;
			}
		}

		return false;
	}
}
