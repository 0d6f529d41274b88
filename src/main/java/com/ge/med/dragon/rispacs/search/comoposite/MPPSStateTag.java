/*
 * Returns the pps_status of the most recent mpps_state row for an exam, ordering by start date
 * then start time in descending order.
 */
package com.ge.med.dragon.rispacs.search.comoposite;

public class MPPSStateTag extends AbstractCompositeStatement {
    @Override
    public String getTableName() { return "ExamInfo"; }

    @Override
    public String getTableSign() { return "e"; }

    @Override
    public String getCompositeSQL() {
        // With an empty StudyInstanceUID the match uses ExamAccessionID as accession_num.
        // Otherwise the StudyInstanceUID itself is the key, and no match gives NULL.
        return "(CASE WHEN ExamInfo.`StudyInstanceUID` = '' THEN "
                + "(SELECT mpps_state.pps_status FROM mpps_state "
                + "WHERE mpps_state.accession_num = ExamInfo.ExamAccessionID order by CONCAT(mpps_state.start_date, mpps_state.start_time) DESC limit 1) "
                + "ELSE (SELECT mpps_state.pps_status FROM mpps_state "
                + "WHERE mpps_state.accession_num = ExamInfo.`StudyInstanceUID` order by CONCAT(mpps_state.start_date, mpps_state.start_time) DESC limit 1) "
                + "END)";
    }

    @Override
    public String getAlias() { return "mppsStateRRTag"; }
}
