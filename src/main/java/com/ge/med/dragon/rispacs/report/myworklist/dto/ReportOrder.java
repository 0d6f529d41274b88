/*
 * Wraps a string map whose keys are lowercased both when values are stored and when they are
 * looked up, so lookups ignore case. A null map passed to the constructor leaves the order empty.
 */
package com.ge.med.dragon.rispacs.report.myworklist.dto;

import java.util.HashMap;
import java.util.Map;

public class ReportOrder {
    private Map<String, String> valueMap;

    public ReportOrder(Map<String, String> vlMap){
        if (vlMap!=null){
            for (Map.Entry<String, String> entry : vlMap.entrySet()) {
                getValueMap().put(entry.getKey().toLowerCase(), entry.getValue());
            }
        }else{
            getValueMap().clear();
        }
    }    

    public String getValueByKey(String key){
        if(key==null) return "";
        // Returns "" for a null key, but null for a key that is absent.
        return getValueMap().get(key.toLowerCase());
    }

    public void setValueByKey(String key,String value){
        getValueMap().put(key.toLowerCase(),value);
    }

    @Override
    public String toString() {
        // getValueMap creates valueMap when it is still null.
        return getValueMap().toString();
    }

    /**
     * Creates the map lazily. The map is returned live, so putting entries into it directly skips
     * the lowercasing.
     */
    public Map<String, String> getValueMap() {
        if(valueMap==null){
            valueMap = new HashMap<String, String>();
        }
        return valueMap;
    }

}
