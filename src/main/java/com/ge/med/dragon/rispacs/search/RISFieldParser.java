/*
 * Translates RIS search criteria into SQL. getFieldAndRelation maps a column tag to a field
 * expression and its relation, and parseValue rewrites age and date values before they are quoted.
 * Age values pass through DICOM or archive age formats, and recalculateAge fills in the missing
 * parts of an age used as an upper bound. Every field is quoted with a single quote.
 */
package com.ge.med.dragon.rispacs.search;

import com.ge.med.dragon.date.Age;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.common.util.DateTimeMappings;
import com.ge.med.dragon.rispacs.utils.DateUtil;
import com.ge.med.dragon.text.ArchiveAgeFormat;
import com.ge.med.dragon.text.DICOMAgeFormat;
import com.ge.med.util.AllTableFieldInfo;
import com.ge.med.util.TagHelper;

public class RISFieldParser extends AbstractFieldParser {

    @Override
    public String[] getFieldAndRelation(String column, String value) {
        // Example: "o:WAIT,0189:LIKE"
        int offset = column.indexOf(":") + 1;
        String fieldName = AllTableFieldInfo.getFieldNameByTag(column);
        String studyDateTag = TagHelper.getTagValueWithAbbr(column);

        if (("m:WAIT,0189".equals(column) || "mt:WAIT,0275".equals(column) || "psi:WAIT,0181".equals(column) || "pi:WAIT,0169".equals(column) || "gh:WAIT,0519".equals(column))
                && value.contains("-1")) {

            // 当DB值空或0时，搜索参数又包含-1时，DB中字段为空时无法查询到。 要使之查询到-1,则应将DB中字段为空的值设成-1，例如查询年龄包含-1的记录：SELECT * FROM PatientInfo WHERE
            // COALESCE(PatientIntraAge,-1) IN(-1)
            fieldName = " COALESCE(" + fieldName + "," + "-1" + ") ";
        }

        // 只显示日期时，时间会与检查日期相关联
        if (DateTimeMappings.isDateTag(studyDateTag)
                && DateUtil.isValidDateTime(value)){
            // For a date tag with a valid date-time value, the field becomes TIMESTAMP over the
            // date field and the time field mapped by DateTimeMappings, so both parts are compared
            // together.
            fieldName = fieldName + ",";
            fieldName = fieldName + AllTableFieldInfo.getFieldNameByTag(DateTimeMappings.translateTimeTag(studyDateTag));
            fieldName = "TIMESTAMP" + StringTools.concatWithParentheses(fieldName);
        }

        // The relation starts nine characters past the first colon: for o:WAIT,0189:LIKE the
        // offset is 2, so substring(11) is :LIKE, colon included, which goes to translateRelation.
        String relationSymbol = column.substring(offset + 9, column.length());
        return new String[] { fieldName, translateRelation(relationSymbol, value) };
    }

    @Override
    protected String parseValue(String name, String value, String relationSymbol) {

        // Expects Table.Field; any other shape, or a field with no known tag, leaves the value
        // unchanged.
        String[] strings = name.split("\\.");
        if (strings.length < 2)
            return value;
        // 取得tag标签
        String tagValue = AllTableFieldInfo.getTagByTableAndFieldName(strings[0], strings[1]);
        if (tagValue == null)
            return value;
        if (tagValue.contains("o:WAIT,0348")) {
            if (relationSymbol != null && relationSymbol.contains("<=")) {
                value = recalculateAge(value);
            } else if (relationSymbol != null && relationSymbol.contains("LIKE")) {
                // A LIKE age must contain *: the text before it is normalised by DICOMAgeFormat
                // and * is added back; with no * the substring call throws.
                value = value.substring(0, value.indexOf("*"));
                DICOMAgeFormat format = new DICOMAgeFormat();
                value = format.format(format.parse(value)) + "*";
            } else {
                ArchiveAgeFormat format = new ArchiveAgeFormat();
                value = format.format(format.parse(value));
            }
        } else if (DateUtil.isSpecialValidDateTime(value) && DateTimeMappings.isDateTag(tagValue)) {
            value = DateUtil.ignoreTime(value);
        }
        return value;
    }

    /**
     * Parses text such as 5Y or 3Y2M part by part and ignores parts that fail to parse; plain
     * digits count as years. Missing parts are filled upward, so 5Y becomes 5 years 12 months 31
     * days and 3Y2M becomes 3 years 2 months 31 days, which makes a <= bound reach the end of the
     * stated period.
     */
    private String recalculateAge(String source) {
        String YEAR = "Y";
        String MONTH = "M";
        String DAY = "D";
        source = source.toUpperCase();
        Age age = new Age();
        if (source.matches("(\\d)+")) {
            age.setAgeYear(Integer.parseInt(source));
        }
        try {
            age.setAgeYear(Integer.parseInt(source.substring(0, source.indexOf(YEAR))));
        } catch (Exception e1) {
        }
        try {
            age.setAgeMonth(Integer.parseInt(source.substring(source.indexOf(YEAR) + 1, source.indexOf(MONTH))));
        } catch (Exception e1) {
        }
        try {
            age.setAgeDay(Integer.parseInt(source.substring(source.indexOf(MONTH) + 1, source.indexOf(DAY))));
        } catch (Exception e1) {
        }
        if (!source.contains(DAY)) {
            if (age.getAgeDay() == 0)
                age.setAgeDay(31);
            if (!source.contains(MONTH)) {
                age.setAgeMonth(12);
            }
        }
        ArchiveAgeFormat format = new ArchiveAgeFormat();
        source = format.format(age);
        return source;
    }

    @Override
    protected String getQuotation(String field) {
        return "'";
    }
}
