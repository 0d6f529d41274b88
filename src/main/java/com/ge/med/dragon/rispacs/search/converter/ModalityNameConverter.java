/*
 * Rewrites an "m:WAIT,0189" condition to "e:WAIT,0018", resolving its value to ModalityID rows of
 * ModalityInfo.
 */
package com.ge.med.dragon.rispacs.search.converter;

public class ModalityNameConverter extends AbstractDictionaryConverter{

    public static final String NAME_TAG = "m:WAIT,0189";
    private static final String QUERY_SQL = "select ModalityID from ModalityInfo where ";
    
    public ModalityNameConverter() {
        super(NAME_TAG, "e:WAIT,0018", QUERY_SQL);
    }
    
    
}
