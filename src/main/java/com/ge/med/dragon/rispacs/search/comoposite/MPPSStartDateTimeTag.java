/*
 * Finds the start date and time of the newest mpps_state row for an exam and returns them as one
 * string, with the date and time joined by a space.
 */
package com.ge.med.dragon.rispacs.search.comoposite;

public class MPPSStartDateTimeTag extends AbstractCompositeStatement {
    @Override
    public String getTableName() { return "ExamInfo"; }

    @Override
    public String getTableSign() { return "e"; }

    @Override
    public String getCompositeSQL() {
        // An empty StudyInstanceUID makes the lookup match accession_num against ExamAccessionID
        // instead. Either branch sorts on the unspaced date-plus-time string in descending order
        // and keeps one row. It yields NULL when nothing matches.
        return "(CASE WHEN ExamInfo.`StudyInstanceUID` = '' THEN "
                + "(SELECT CONCAT(mpps_state.start_date,' ',mpps_state.start_time) "
                + "FROM mpps_state WHERE mpps_state.accession_num = ExamInfo.ExamAccessionID "
                + "order by CONCAT(mpps_state.start_date, mpps_state.start_time) DESC limit 1) "
                + "ELSE (SELECT CONCAT(mpps_state.start_date,' ',mpps_state.start_time) "
                + "FROM mpps_state WHERE mpps_state.accession_num = ExamInfo.`StudyInstanceUID` "
                + "order by CONCAT(mpps_state.start_date, mpps_state.start_time) DESC limit 1) "
                + "END)";
    }

    @Override
    public String getAlias() { return "mppsStartDateTimeRRTag"; }
}
