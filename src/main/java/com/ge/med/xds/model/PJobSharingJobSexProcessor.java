/*
 * Rewrites the patient sex value (p:0010,0040) from the RIS coding to the DICOM coding through
 * DicomServiceUtil, and returns a copy of the values array.
 */
package com.ge.med.xds.model;

import com.ge.med.xds.loader.integration.IXDSValueProcessor;
import com.ge.med.xds.util.DicomServiceUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * PJob分享任务处理的患者性别标签（p:0010,0040）映射器，主要用于RIS中将对应值映射
 * 到DICOM规定的值
 * 
 *
 */

public class PJobSharingJobSexProcessor implements IXDSValueProcessor {

    @Override
    public String[] processValues(String[] tags, String[] values) {
        String[] newValues = values.clone();
        int sexIndex = getTagIndex("p:0010,0040", tags);
        // Left unchanged when the tag is absent or the value is blank, so the converter never
        // receives empty input.
        if (sexIndex >= 0 && StringUtils.isNotBlank(values[sexIndex])) {
            newValues[sexIndex] =
                    DicomServiceUtil.convertGenderRisToDcm(values[sexIndex]);
        }
        return newValues;
    }
    private int getTagIndex(String tag, String[] tags) {
        for (int i = 0; i < tags.length; i++) {
            if (tags[i].equalsIgnoreCase(tag)) {
                return i;
            }
        }
        return -1;
    }
}
