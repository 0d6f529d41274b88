/*
 * Builds the SELECT column list from the requested column tags in order, one expression per tag,
 * joined by commas. Each tag is tried in turn: as a "pt" placeholder, a composite statement, a
 * special RIS tag, a plain RIS tag (with two auditor/auditee subqueries), and finally a known
 * table expression. Anything left unresolved becomes an empty-string column aliased with the
 * escaped tag, and is logged.
 */
package com.ge.med.dragon.rispacs.search;

import com.ge.med.dragon.rispacs.search.comoposite.CompositeStatementHelper;
import com.ge.med.dragon.rispacs.search.comoposite.ICompositeStatement;
import com.ge.med.dragon.rispacs.utils.L10NBean;
import com.ge.med.util.AllTableFieldInfo;
import com.ge.med.util.TagHelper;

import java.util.List;

import org.apache.log4j.Logger;

public class SelectSqlBuilder extends AbstractSqlBuilder {
	private static final Logger LOGGER = Logger.getLogger(SelectSqlBuilder.class);

	public SelectSqlBuilder(SearchSqlStatements searchSqlStatements) {
		super(searchSqlStatements);
	}

	@Override
	public String getSql() {
		StringBuilder builder = new StringBuilder("SELECT ");
		List<String> list = this.searchSqlStatements.getColums();

		for (String element : list) {
			if (element.startsWith("pt") && !TagHelper.isSpecialRISTag(element)) { // "pt" tags that are not special RIS tags get an empty column
				builder.append(" '' ");
				builder.append(",");
				continue;
			}
			
			ICompositeStatement statement = CompositeStatementHelper.getCompositeStatement(element);
			if (statement != null) {
				builder.append(statement.getSelectSQL());
				builder.append(",");
			} else if (CompositeStatementHelper.isSpecialRISTag(element)) {
				// Adds the correlated subquery from SpecialRISTranslator, which refers to outer
				// tables such as ExamInfo or ReportAction.
				builder.append(SpecialRISTranslator.getFieldNameByTag(element));
				builder.append(",");
			} else if (TagHelper.isValidRISTag(element)) {
				// Both tags resolve a user name from the AuditorID or AuditeeID column of the
				// outer row.
				if (element.equalsIgnoreCase("sqc:WAIT,0421")) {
					builder.append(
							"(select UserManagement.UserName from UserManagement where UserManagement.UserID=AuditorID) AS Auditor");
					builder.append(",");
				} else if (element.equalsIgnoreCase("sqc:WAIT,0422")) {
					builder.append(
							"(select UserManagement.UserName from UserManagement where UserManagement.UserID=AuditeeID) AS Auditee");
					builder.append(",");
				} else {
					String column = AllTableFieldInfo.getFieldNameByTag(element);
					if (column == null || column.length() == 0) {
						builder.append(" '' AS '").append(L10NBean.escapeForSql(element)).append("'");
						builder.append(",");
						LOGGER.error("Can't parse invalid RISTag:" + element);
					} else {
						builder.append(AllTableFieldInfo.getFieldNameByTag(element));
						builder.append(",");
					}
				}
			} else {
				// Strings that KnownTables accepts are copied into the list verbatim.
				if (KnownTables.INSTANCE.isKnownTable(element)) {
					builder.append(" " + element);
					builder.append(",");
				} else {
					builder.append(" '' AS '").append(L10NBean.escapeForSql(element)).append("'");
					builder.append(",");
					LOGGER.error("Can't parse invalid RISTag:" + element);
				}
			}
		}

		String columnNames = builder.toString();
		// Drops the trailing comma, e.g. tags {a,b} give "SELECT a,b". An empty list loses only
		// the space, leaving "SELECT".
		return columnNames.substring(0, columnNames.length() - 1);
	}
}
