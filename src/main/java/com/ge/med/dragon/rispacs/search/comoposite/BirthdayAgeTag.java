/*
 * Exposes the patient's birthday followed by the age recorded on the order, read through
 * OrderInfo.PatientIntraID into PatientInfo.
 */
package com.ge.med.dragon.rispacs.search.comoposite;

public class BirthdayAgeTag extends AbstractCompositeStatement {

    @Override
    public String getTableName() {
        return "OrderInfo";
    }

    @Override
    public String getTableSign() {
        return "o";
    }

    @Override
    public String getCompositeSQL() {
        // For birthday B and exam age A this gives 'B (A)'. CONCAT makes the whole value NULL if
        // either part is NULL.
        return "CONCAT((select PatientInfo.PatientBirtday from PatientInfo " +
                " where PatientInfo.PatientIntraID = OrderInfo.PatientIntraID ),' (',OrderInfo.PatientExamAge,')')";
    }

    @Override
    public String getAlias() {
        return "birthdayageRRTag";
    }
}
