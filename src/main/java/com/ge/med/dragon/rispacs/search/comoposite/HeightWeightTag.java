/*
 * Formats height and weight into one display string such as '171 (cm) / 62.5 (kg)', rounding
 * height to a whole number and weight to one decimal place.
 */
package com.ge.med.dragon.rispacs.search.comoposite;

public class HeightWeightTag extends AbstractCompositeStatement {
    @Override
    public String getTableName() { return "ExamInfo"; }

    @Override
    public String getTableSign() { return "e"; }

    @Override
    public String getCompositeSQL() {
        // A zero height drops both the height part and the slash, leaving only the weight part.
        return "CONCAT("
                + "if(ExamInfo.patient_height=0,'',CONCAT(ROUND(ExamInfo.patient_height),' (cm)')) ,"
                + "if(ExamInfo.patient_height=0,'',' / '), "
                + "if(ExamInfo.PreExamWeight=0,'',CONCAT(ROUND(ExamInfo.PreExamWeight,1),' (kg)'))"
                + ")";
    }

    @Override
    public String getAlias() { return "heightweightRRTag"; }
}
