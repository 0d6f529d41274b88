/*
 * Exposes ExamInfo's exam arrival date and time as a single searchable and sortable column aliased
 * arrivedatetimeRRTag.
 */
package com.ge.med.dragon.rispacs.search.comoposite;

public class ArriveDateTimeTag extends AbstractCompositeStatement {
    @Override
    public String getTableName() {
        return "ExamInfo";
    }
    
    @Override
    public String getTableSign() {
        return "e";
    }
    
    @Override
    public String getCompositeSQL() {
        // The date and time are joined by one space. The result is NULL if either column is NULL.
        return "CONCAT(ExamInfo.ExamArrivalDate,' ',ExamInfo.ExamArrivalTime)";
    }
    
    @Override
    public String getAlias() {
        return "arrivedatetimeRRTag";
    }
}
