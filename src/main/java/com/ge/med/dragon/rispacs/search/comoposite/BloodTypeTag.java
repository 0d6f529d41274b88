/*
 * Exposes the patient's ABO and Rh blood types joined into a single column aliased bloodtypeRRTag.
 */
package com.ge.med.dragon.rispacs.search.comoposite;

public class BloodTypeTag extends AbstractCompositeStatement {

    @Override
    public String getTableName() {
        return "PatientInfo";
    }

    @Override
    public String getTableSign() {
        return "p";
    }

    @Override
    public String getCompositeSQL() {
        // IFNULL turns a missing part into '', so ABO 'A' with no Rh gives 'A' rather than NULL.
        return "CONCAT(IFNULL(PatientInfo.abo_type,''),IFNULL(PatientInfo.rh_type,''))";
    }

    @Override
    public String getAlias() {
        return "bloodtypeRRTag";
    }
}
