package com.ge.med.dragon.rispacs.search.converter;

import java.util.HashMap;
import java.util.Map;

/**
 * Register and manage all the code converter.
 */
public final class CodeConverterHelper {

    private CodeConverterHelper(){
        
    }
    
    /**
     * Keys are stored upper-cased. HashMap iteration order is unspecified, so if one tag is a
     * prefix of another, which converter wins is not defined.
     */
    private static Map<String,ICodeConverter> codeConverters = new HashMap<String,ICodeConverter>();

    static{
        registerConverter(ModalityTypeConverter.NAME_TAG, 
                new ModalityTypeConverter());
        registerConverter(ModalityNameConverter.NAME_TAG, 
                new ModalityNameConverter());
        registerConverter(GroupHospitalConverter.HOSPITAL_NAME_TAG, 
                new GroupHospitalConverter());
        registerConverter(ProcedureNameConverter.NAME_TAG,
                new ProcedureNameConverter());
        registerConverter(ProcedureStepConverter.NAME_TAG,
                new ProcedureStepConverter());
    }
    
    /**
     * get registered converters by old code tag
     * @param tag old code tag
     * @return underlying code converter
     */
    public static ICodeConverter getConverterByTag(String tag){
        if(tag == null) {
            return null;
        }
        // Upper-cased to match the keys stored by registerConverter.
        tag =  tag.toUpperCase();
        for (Map.Entry<String,ICodeConverter> entry : codeConverters.entrySet()) {
            // Prefix match, so a tag such as "GH:WAIT,0520XYZ" still finds the hospital converter.
            if(tag.startsWith(entry.getKey()))
                return entry.getValue();
        }
        return null;
    }
    
    /**
     * register a code converter 
     * @param nameTag old code tag
     * @param converter underlying code converter
     */
    public static void registerConverter(String nameTag,ICodeConverter converter) {
        // Registering the same tag again replaces the earlier converter.
        codeConverters.put(nameTag.toUpperCase(), converter);
    }

}
