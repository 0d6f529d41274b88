/*
 * Maps a hospital-name condition tagged "gh:WAIT,0520" to "e:WAIT,0581", using the inherited
 * dictionary lookup to fetch grouphospital_id values from the grouphospital table.
 */
package com.ge.med.dragon.rispacs.search.converter;

import org.apache.log4j.Logger;

/**
 * Hospital Name converter
 */
public class GroupHospitalConverter extends AbstractDictionaryConverter{

    private static final Logger logger = Logger.getLogger(GroupHospitalConverter.class);
    public static final String HOSPITAL_NAME_TAG = "gh:WAIT,0520";
    private static final String QUERY_ID_SQL =  "select grouphospital_id from grouphospital where ";
    public GroupHospitalConverter() {
        super(HOSPITAL_NAME_TAG, "e:WAIT,0581", QUERY_ID_SQL );
    }
    
    /**
     * Rejects only null or empty input; unlike the base check, values containing "-1" are passed
     * on to the query.
     */
    @Override
    protected void checkOldValues(String oldValues) throws Exception {
        if(oldValues == null || "".equals(oldValues)){
            logger.error("Unsupported empty value");
            throw new Exception("Unsupported empty value");
        }
    }
    
}
