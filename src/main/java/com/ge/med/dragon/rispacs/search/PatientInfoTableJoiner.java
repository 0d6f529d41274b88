/*
 * Builds the FROM clause for a search whose main table is PatientInfo, adding joins by requested
 * table sign and wrapping the text in parentheses after each join so they nest. The order and exam
 * joins have fixed types, while the pid and gh joins take the caller's join type; the result is
 * also left in the inherited tableName field.
 */
package com.ge.med.dragon.rispacs.search;

import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.util.SqlUtil;

import java.util.List;

public class PatientInfoTableJoiner extends AbstractTableJoiner {

    private String getJoinExamInfoAndOrderInfoClause(String joinType) {
        String joinClause = SqlUtil.getJoinSQL("ExamInfo", StringTools.concatWithDot("OrderInfo", "OrderID"),
                "ExamInfo.OrderID", joinType);
        return StringTools.concatWithSpace(joinClause);
    }

    private String getJoinOrderInfoAndPatientInfoClause(String joinType) {
        String joinClause = SqlUtil.getJoinSQL("OrderInfo", StringTools.concatWithDot("PatientInfo", "PatientIntraID"),
                " OrderInfo.PatientIntraID", joinType);
        return StringTools.concatWithSpace(joinClause);
    }

    @Override
    public String getPrivateJoinClause(List signs, String joinType) {
        tableName = "PatientInfo";

        // An e sign inner-joins OrderInfo and then ExamInfo; the else keeps an o sign from adding
        // OrderInfo a second time.
        if (signs.contains("e")) {
            tableName = StringTools.concatWithParentheses(StringTools.concatWithParentheses(tableName + getJoinOrderInfoAndPatientInfoClause("INNER JOIN"))
                    + getJoinExamInfoAndOrderInfoClause("INNER JOIN"));
        } else if (signs.contains("o")) {
            tableName = StringTools.concatWithParentheses(tableName + getJoinOrderInfoAndPatientInfoClause("LEFT JOIN"));
        }
        if (signs.contains("pid") || signs.contains("gh")) {
            tableName = StringTools.concatWithParentheses(tableName + getJoinPatientAndPatientIdentifierClause(joinType));
        }
        if (signs.contains("gh")) {
            tableName = StringTools.concatWithParentheses(tableName + getJoinPatientIdentifierAndHospitalClause(joinType));
        }
        return tableName;
    }
}
