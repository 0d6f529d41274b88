/*
 * Classifies database column names as numeric or not, using a fixed table that is built once when
 * the class loads and read by isColumnNumerical.
 */
package com.ge.med.rispacs.pacsadapter;

import java.util.Hashtable;
import java.util.Map;

public class SybaseHelper {

    /**
     * Shared lookup from column name to a Boolean flag, where TRUE marks a numeric column; only
     * the static block below fills it.
     */
    private static Map columns = new Hashtable();
    private static final Boolean NUMERICALPHABETIC = Boolean.FALSE;
    private static final Boolean NUMERIC = Boolean.TRUE;
    
    static {   	
    	columns.put("acq_stat", NUMERIC);
    	columns.put("birth_date", NUMERICALPHABETIC);
    	columns.put("cjk_pat_name", NUMERICALPHABETIC);
    	columns.put("exam_stat", NUMERIC);
    	columns.put("exam_stat_desc", NUMERICALPHABETIC);
    	columns.put("exam_uid", NUMERICALPHABETIC);
    	columns.put("i_pat_name", NUMERICALPHABETIC);
    	columns.put("image_cnt", NUMERICALPHABETIC);
    	columns.put("modality_code", NUMERICALPHABETIC);
    	columns.put("procedure_desc", NUMERICALPHABETIC);
    	columns.put("rejected_image_cnt", NUMERIC);
    	columns.put("ris_exam_id", NUMERICALPHABETIC);
    	columns.put("ris_pat_id", NUMERICALPHABETIC);
    	columns.put("sex_code", NUMERICALPHABETIC);
    	columns.put("sts_stat", NUMERICALPHABETIC);
    	columns.put("study_dttm", NUMERICALPHABETIC);
    	columns.put("acq_dttm", NUMERICALPHABETIC);
    	columns.put("p_pat_name", NUMERICALPHABETIC);
    	columns.put("procedure_code", NUMERICALPHABETIC);
    	columns.put("pat_uid", NUMERICALPHABETIC);
    	columns.put("authority_ckey", NUMERIC);
    	columns.put("order_nbr", NUMERICALPHABETIC);
    	columns.put("address_data", NUMERICALPHABETIC);
    	columns.put("home_phone_nbr", NUMERICALPHABETIC);
    	columns.put("work_phone_nbr", NUMERICALPHABETIC);
    	columns.put("clinical_cmnt_text", NUMERICALPHABETIC);
    	columns.put("clinical_impr_text", NUMERICALPHABETIC);
    	columns.put("lta_stat", NUMERICALPHABETIC);
    	columns.put("patient_id", NUMERICALPHABETIC);
    	columns.put("station_name", NUMERICALPHABETIC);
    	
    	

    }
    
    /**
     * Looks the name up exactly as given, so case matters: "exam_stat" gives true and "birth_date"
     * gives false. Any name not in the table, such as "Exam_Stat" or an unlisted column, also
     * gives true.
     */
    public static boolean isColumnNumerical(String column) {
    	if (columns.containsKey(column)) {
    		return ((Boolean)columns.get(column)).booleanValue();
    	} else {
    		return true;
    	}
    }
}
