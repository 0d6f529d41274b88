/*
 * Rewrites an "mt:WAIT,0275" condition to "e:WAIT,0018", returning the ModalityID of each
 * ModalityInfo row whose joined ModalityTypeInfo row matches the value.
 */
package com.ge.med.dragon.rispacs.search.converter;

public class ModalityTypeConverter extends AbstractDictionaryConverter{

    public static final String NAME_TAG = "mt:WAIT,0275";
    private static final String QUERY_SQL = 
            "select ModalityInfo.ModalityID from ModalityInfo join ModalityTypeInfo on ModalityTypeInfo.ModalityTypeID=ModalityInfo.ModalityTypeID  where ";
    
    public ModalityTypeConverter() {
        super(NAME_TAG, "e:WAIT,0018",QUERY_SQL );
    }

}
