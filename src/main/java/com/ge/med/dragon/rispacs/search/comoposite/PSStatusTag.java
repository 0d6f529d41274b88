/*
 * Summarises an exam's film printing as four comma-separated counts of FilmPrint rows linked
 * through ExamFilmPrint: status 0, statuses 2, 1 or 9 together, status 8, and status 4.
 * getCompositeSQL chains these counts in that order, building each with one of the two
 * buildPrintStatusSQL overloads.
 */
package com.ge.med.dragon.rispacs.search.comoposite;

import org.apache.commons.lang3.StringUtils;

public class PSStatusTag extends AbstractCompositeStatement {

    /**
     * Opens the count subquery and stops at the PrintStat column, so each builder appends its own
     * comparison and the closing parenthesis.
     */
    private static final String SELECT_SQL_PREFIX = "(SELECT COUNT(FilmPrint.FilmPrintID) "
            + " FROM FilmPrint, ExamFilmPrint "
            + " WHERE FilmPrint.FilmPrintID = ExamFilmPrint.FilmPrintID "
            + " AND ExamFilmPrint.ExamID = ExamInfo.ExamID "
            + " AND FilmPrint.PrintStat";
    /**
     * Adds a quoted comma as its own CONCAT argument between two counts, so counts 3, 1, 0 and 2
     * read '3,1,0,2'.
     */
    private static final String SEPARATOR = ",',',";

    @Override
    public String getCompositeSQL() {
        StringBuilder sb = new StringBuilder();
        sb.append("(SELECT CONCAT(");
        // PrintStatus = 0
        sb.append(this.buildPrintStatusSQL(0)).append(SEPARATOR);
        // PrintStatus = 2 || 1 || 9
        sb.append(this.buildPrintStatusSQL(new String[] { String.valueOf(2), String.valueOf(1), String.valueOf(9) })).append(SEPARATOR);
        // PrintStatus = 8
        sb.append(this.buildPrintStatusSQL(8)).append(SEPARATOR);
        // PrintStatus = 4
        sb.append(this.buildPrintStatusSQL(4));
        sb.append(")");
        sb.append(")");
        return sb.toString();
    }

    @Override
    public String getAlias() { return "psStatusRRTag"; }

    @Override
    public String getTableName() { return "ExamInfo"; }

    @Override
    public String getTableSign() { return "e"; }

    private String buildPrintStatusSQL(int printStatus) {
        return SELECT_SQL_PREFIX + " = " + printStatus + ")";
    }

    private String buildPrintStatusSQL(String[] printStatus) {
        // Joining {"2","1","9"} gives "2,1,9", so the condition becomes IN (2,1,9).
        String inValues = StringUtils.join(printStatus, ",");
        return SELECT_SQL_PREFIX + " IN (" + inValues + ")" + ")";
    }
}
