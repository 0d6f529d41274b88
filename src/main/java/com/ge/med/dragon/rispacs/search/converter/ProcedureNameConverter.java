/*
 * Rewrites a "pi:WAIT,0169" condition to "e:WAIT,0072", turning a match in ProcedureInfo into the
 * ProcedureStepID values of its joined ProcedureStepInfo rows.
 */
package com.ge.med.dragon.rispacs.search.converter;

public class ProcedureNameConverter extends AbstractDictionaryConverter {

    public static final String NAME_TAG = "pi:WAIT,0169";
    private static final String QUERY_SQL = 
            "select ProcedureStepInfo.ProcedureStepID from ProcedureStepInfo join ProcedureInfo on  ProcedureStepInfo.ProcedureID=ProcedureInfo.ProcedureID  where ";

    public ProcedureNameConverter() {
        super(NAME_TAG, "e:WAIT,0072", QUERY_SQL);
    }
}
