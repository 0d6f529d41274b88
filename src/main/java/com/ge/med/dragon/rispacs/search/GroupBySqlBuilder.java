package com.ge.med.dragon.rispacs.search;

import com.ge.med.dragon.ris.utils.StringTools;

public class GroupBySqlBuilder extends AbstractSqlBuilder {
    public GroupBySqlBuilder(SearchSqlStatements searchSqlStatements) {
        super(searchSqlStatements);
    }

    /**
     * Returns a single space instead of an empty string when no grouping applies.
     */
    public String getSql() {
        // if the sign list contains pt but not psi, group by Exam ID
        if (searchSqlStatements.getSigns().contains("pt") && !searchSqlStatements.getSigns().contains("psi")) {
            return StringTools.concatWithSpace("GROUP BY")
                    + StringTools.concatWithDot("ExamInfo", "ExamID");
        }

        return " ";
    }
}
