/*
 * Exposes the exam's effective date and time, which is the performed exam time once the status is
 * above 2 and the schedule time before that. It also widens simple single-value filters with
 * conditions on the plain date columns. The condition from the base getWhereSQL is always kept, so
 * the extra date test only narrows the rows.
 */
package com.ge.med.dragon.rispacs.search.comoposite;

import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.utils.L10NBean;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ExamDateTimeTag extends AbstractCompositeStatement {

    @Override
    public String getAlias() {
        return "examdatetimeRRTag";
    }

    @Override
    public String getCompositeSQL() {
        // Before the exam is performed, an empty or NULL schedule time gives ''. Otherwise the
        // schedule time is cut to its first five characters and ':00' is added, so a time such as
        // hh:mm:ss becomes hh:mm:00.
        return "(CASE WHEN ExamInfo.ExamSatus > 2 THEN CONCAT(ExamInfo.PreExamExamDate,' ',ExamInfo.PreExamExamTime) " +
                "WHEN ExamInfo.PreExamScheduleTime IS NULL  OR ExamInfo.PreExamScheduleTime='' THEN '' " +
                " ELSE CONCAT(ExamInfo.PreExamScheduleDate,' ',SUBSTRING(ExamInfo.PreExamScheduleTime,1,5),':00' ) END)";
    }

    @Override
    public String getWhereSQL(String operator, String value) {

        String tmpValue = value;
        String tmpOperator = operator;


        // The base condition on the full CASE expression is built first and used as is when the
        // extra date test does not apply.
        String query = super.getWhereSQL(tmpOperator, tmpValue);
        List<String> values = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(tmpValue, ";");


        while (st.hasMoreTokens()) {
            values.add(st.nextToken());
        }

        // Only a single value with an operator containing neither LIKE nor "<>" gets the extra
        // date test. Lists and pattern matches keep the base query.
        if (values.size() < 2
            && !tmpOperator.contains("NOT LIKE")
            && !tmpOperator.contains("LIKE")
            && !tmpOperator.contains("<>")) {

            // Keeps only the first ten characters, the date part, of a longer value. A value
            // shorter than ten characters gets no extra test.
            if (tmpValue != null && tmpValue.length() > 10) {
                tmpValue = tmpValue.substring(0, 10);
            }
            if (tmpValue != null && tmpValue.length() == 10) {
                // The date columns hold no time, so strict bounds become inclusive. With "<" and a
                // value D hh:mm, a row on date D with an earlier time passes the full-value check,
                // and "<=" D keeps the date test from dropping it.
                if ("<".equalsIgnoreCase(tmpOperator)) {
                    tmpOperator = "<=";
                } else if (">".equals(tmpOperator)) {
                    tmpOperator = ">=";
                }

                StringBuilder sql = new StringBuilder();

                // The two date branches mirror the CASE split on ExamSatus, and the result is
                // ANDed with the base condition, which still applies the exact bound.
                sql
                    .append("(((ExamInfo.ExamSatus >2 and ExamInfo.PreExamExamDate")
                    .append(StringTools.concatWithSpace(tmpOperator))
                    .append("'").append(L10NBean.escapeForSql(tmpValue)).append("') or (" +
                        " ExamInfo.ExamSatus <=2 and ExamInfo.PreExamScheduleDate")
                    .append(StringTools.concatWithSpace(tmpOperator))
                    .append("'")
                    .append(L10NBean.escapeForSql(tmpValue))
                    .append("')) AND ")
                    .append(query)
                    .append(" )");
                query = sql.toString();
            }
        }
        return query;
    }

    @Override
    public String getTableName() {
        return "ExamInfo";
    }

    @Override
    public String getTableSign() {
        return "e";
    }
}
