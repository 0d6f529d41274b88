/*
 * Produces the FROM part of a search statement from the source that SearchSourceConstructor builds
 * for the shared statement object.
 */
package com.ge.med.dragon.rispacs.search;

import com.ge.med.dragon.ris.utils.StringTools;

public class FromSqlBuilder extends AbstractSqlBuilder {
    public FromSqlBuilder(SearchSqlStatements searchSqlStatements) {
        super(searchSqlStatements);
    }

    public String getSql() {
        String sourceCondition = "";
        sourceCondition = SearchSourceConstructor.constructSource(searchSqlStatements);
        // An empty source gives an empty string with no FROM keyword.
        if (sourceCondition.length() > 0) {
            sourceCondition = StringTools.concatWithSpace("FROM") + sourceCondition;
        }
        return sourceCondition;
    }
}
