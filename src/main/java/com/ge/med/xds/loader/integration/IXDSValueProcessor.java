/*
 * Contract for plug-in value rewriters: an implementation takes parallel tag and value arrays and
 * returns the adjusted values, and the constants name the processor types read from configuration.
 */
package com.ge.med.xds.loader.integration;

public interface IXDSValueProcessor {
    public static final String DOCUMENT_ENTRY = "DocumentEntry";
    public static final String ORDER_FOLDER = "OrderFolder";
    public static final String ENCOUNTER_FOLDER = "EncounterFolder";
    public static final String PJOB_ENTRY = "PJobEntry";
    
    /**
     * 处理指定值数组中的原始值
     * 
     * @param tags 原始DICOM标签数组,包含标签格式(如：e:0008,0020)
     * @param values 与对应标签顺序的值数组
     * @return 返回经过处理后的值数组
     */
    String[] processValues(String[] tags, String[] values);
}
