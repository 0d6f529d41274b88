/*
 * Turns one PACS search column and value into a field name plus a relation expression for the
 * shared search parser, and quotes values by column type.
 */
package com.ge.med.rispacs.pacsadapter;

import com.ge.med.dragon.rispacs.search.AbstractFieldParser;
import com.ge.med.dragon.rispacs.utils.L10NBean;
import com.ge.med.util.TagHelper;

import org.apache.log4j.Logger;

public class PACSFieldParser extends AbstractFieldParser {
	private static final Logger logger = Logger
			.getLogger(PACSFieldParser.class);

	@Override
	public String[] getFieldAndRelation(String column, String value) {
		column = L10NBean.unEscapeForXml(column);
		value = L10NBean.unEscapeForXml(value);

		String fieldName = "";
		String relationSymbol = "";

		if (TagHelper.isValidPACSTag(column)) {
			fieldName = TagHelper.getCPACTag(column);
			// The relation symbol is whatever follows the tag in the column text; for example, a
			// column made of the tag plus ">=" gives ">=".
			relationSymbol = column.substring(fieldName.length(),
					column.length());
		} else {
			// An unknown column leaves both the field and the relation symbol empty.
			logger.error("Unknown pacs column. column === " + column);
		}

		return new String[] { fieldName, translateRelation(relationSymbol, value) };
	}

	@Override
	protected String getQuotation(String field) {
		// Numerical columns get no quotes; all others are wrapped in single quotes.
		return SybaseHelper.isColumnNumerical(field) ? "" : "'";
	}
}
