/*
 * Rewrites a "psi:WAIT,0181" condition to "e:WAIT,0072", resolving its value directly against
 * ProcedureStepInfo to ProcedureStepID values.
 */
package com.ge.med.dragon.rispacs.search.converter;

/**
 * Procedure step converter
 */
public class ProcedureStepConverter extends AbstractDictionaryConverter{
    public static final String NAME_TAG = "psi:WAIT,0181";
    private static final String QUERY_SQL = 
            "select ProcedureStepInfo.ProcedureStepID from ProcedureStepInfo where ";

    public ProcedureStepConverter() {
        super(NAME_TAG, "e:WAIT,0072", QUERY_SQL);
    }

}
