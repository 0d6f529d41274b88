/*
 * Normalises exam date and time values to DICOM style by stripping separators, and returns a
 * modified copy while leaving the input array untouched.
 */
package com.ge.med.xds.model;

import com.ge.med.xds.loader.integration.IXDSValueProcessor;

import org.apache.commons.lang3.StringUtils;

/**
 * 将ImpPJobSharingJob表中的ExamDate,ExamTime字段的值转换为DICOM中所支持的值。
 * 
 *
 */

public class PJobSharingJobExamTimeProcessor implements IXDSValueProcessor {

    @Override
    public String[] processValues(String[] tags, String[] values) {
        String[] newValues = values.clone();
        // Both tags are optional; an absent tag gives -1 and its conversion is skipped, as is a
        // blank value.
        int examDateIndex = getTagIndex("e:0008,0020", tags);
        int examTimeIndex = getTagIndex("e:0008,0030", tags);
        if (examDateIndex >= 0 && StringUtils.isNotBlank(values[examDateIndex])) {
            // YYYYMMDD
            newValues[examDateIndex] = StringUtils.replace(values[examDateIndex], "-", "");
        }
        // A value in HH:MM:SS form becomes HHMMSS.000; the fraction is always appended as three
        // zeros.
        if (examTimeIndex >= 0 && StringUtils.isNotBlank(values[examTimeIndex])) {
            // HHMMSS.FFF
            newValues[examTimeIndex] =
                    StringUtils.replace(values[examTimeIndex], ":", "") + ".000";
        }
        return newValues;
    }

    /**
     * Returns the index of the first case-insensitive match, or -1 when there is none.
     */
    private int getTagIndex(String tag, String[] tags) {
        for (int i = 0; i < tags.length; i++) {
            if (tags[i].equalsIgnoreCase(tag)) {
                return i;
            }
        }
        return -1;
    }
}
