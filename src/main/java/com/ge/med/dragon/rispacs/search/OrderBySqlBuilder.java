/*
 * Builds the ORDER BY clause of a search query from the order-by schemas held in the shared
 * SearchSqlStatements. getOrderBySQL turns each schema's tag into a column expression, DESC
 * follows when the schema is flagged, and commas join the entries. For an ExamInfo search,
 * needAppendExamID decides whether the ExamInfo ExamID column is added as a last sort key. With no
 * schemas, four known main tables get a descending sort on their key column, and any other table
 * yields a single space.
 */
package com.ge.med.dragon.rispacs.search;

import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.search.comoposite.CompositeStatementHelper;
import com.ge.med.dragon.rispacs.search.comoposite.ICompositeStatement;
import com.ge.med.util.AllTableFieldInfo;

public class OrderBySqlBuilder extends AbstractSqlBuilder {

    public OrderBySqlBuilder(SearchSqlStatements searchSqlStatements) {
        super(searchSqlStatements);
    }

    @Override
    public String getSql() {
        OrderBySchema[] orderByTags = searchSqlStatements.getOrderBySchemas();
        String mainTable = searchSqlStatements.getMainTable();
        if (orderByTags != null && orderByTags.length > 0) {
            StringBuilder stringBuilder = new StringBuilder(StringTools.concatWithSpace("ORDER BY"));

            for (OrderBySchema orderByTag : orderByTags) {

                stringBuilder.append(getOrderBySQL(orderByTag));
                if (orderByTag.isDesc)
                    stringBuilder.append(StringTools.concatWithSpace("DESC"));

                // Every entry, the last one included, gets a trailing comma; the steps below
                // either reuse it as the separator before ExamID or cut it off.
                stringBuilder.append(", ");
            }
            String orderBySql = stringBuilder.toString();
            if (needAppendExamID())
                return orderBySql + StringTools.concatWithDot("ExamInfo", "ExamID");
            // Cuts from the last comma on, so with two schemas, the second one descending, the
            // clause ends with that column and DESC rather than a comma.
            return orderBySql.substring(0, orderBySql.lastIndexOf(","));
        } else if (mainTable.equalsIgnoreCase("ExamInfo")) {
            return StringTools.concatWithSpace("ORDER BY") + StringTools.concatWithDot("ExamInfo", "ExamID") + StringTools.concatWithSpace("DESC");
        } else if (mainTable.equalsIgnoreCase("ReportAction")) {
            return StringTools.concatWithSpace("ORDER BY") + StringTools.concatWithDot("ReportAction", "ReportActionID") + StringTools.concatWithSpace("DESC");
        } else if (mainTable.equalsIgnoreCase("PatientInfo")) {
            return StringTools.concatWithSpace("ORDER BY") + StringTools.concatWithDot("PatientInfo", "PatientIntraID")
                    + StringTools.concatWithSpace("DESC");
        } else if (mainTable.equalsIgnoreCase("OrderInfo")) {
            return StringTools.concatWithSpace("ORDER BY") + StringTools.concatWithDot("OrderInfo", "OrderID")
                    + StringTools.concatWithSpace("DESC");
        }
        return " ";
    }

    protected String getOrderBySQL(OrderBySchema orderByTag) {
        // Special RIS tags use their composite statement's own ORDER BY expression, or
        // SpecialRISTranslator when no statement exists; every other tag maps straight to a table
        // field.
        if (CompositeStatementHelper.isSpecialRISTag(orderByTag.tag)) {
            ICompositeStatement statement = CompositeStatementHelper.getCompositeStatement(orderByTag.tag);
            if (statement == null) {
                return SpecialRISTranslator.getFieldNameByTag(orderByTag.tag);
            } else {
                return statement.getOrderBy(searchSqlStatements);
            }
        } else {
            return AllTableFieldInfo.getFieldNameByTag(orderByTag.tag);
        }
    }

    /**
     * True only when the main table is ExamInfo, the first condition list holds a condition not
     * signed r, and no sort tag is signed e. The first such condition decides, so a list with only
     * r conditions, or an empty list, gives false.
     */
    protected boolean needAppendExamID() {
        String mainTable = searchSqlStatements.getMainTable();
        if (mainTable.equalsIgnoreCase("ExamInfo")) {
            for (String condition : searchSqlStatements.getConditionList()[0]) {
                if (!SearchSourceConstructor.isTableSignEqual("r", condition)) {
                    for (OrderBySchema orderBySchema : searchSqlStatements.getOrderBySchemas()) {
                        if (SearchSourceConstructor.isTableSignEqual("e", orderBySchema.tag))
                            return false;
                    }
                    return true;
                }
            }
        }
        return false;
    }

}
