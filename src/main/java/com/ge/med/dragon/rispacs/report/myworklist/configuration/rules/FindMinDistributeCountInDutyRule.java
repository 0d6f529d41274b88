package com.ge.med.dragon.rispacs.report.myworklist.configuration.rules;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.report.myworklist.AbstractDecisionRule;
import com.ge.med.dragon.rispacs.report.myworklist.dto.Doctor;
import com.ge.med.dragon.rispacs.report.myworklist.dto.ReportOrder;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Find the doctor who is distributed reports least
 *
 */
public class FindMinDistributeCountInDutyRule extends AbstractDecisionRule {
    private static final Logger LOGGER = Logger.getLogger(FindMinDistributeCountInDutyRule.class);

    /**
     * Any SQL error clears the list so no doctor is chosen; unlike the factor rule, the connection
     * is taken outside the try.
     */
    @Override
    public void process(ReportOrder reportOrder, List<Doctor> doctors) {

        Connection conn = ConnectionPool.getConnection();   //新建数据库连接

        try {
            int min = 0;
            List<Doctor> minDoctors = new ArrayList<>();

            for (int i = 0; i < doctors.size(); i++) {
                // 查询当天班次下已分配报告数
                Doctor doc = doctors.get(i);
                int thisCount = this.getDistributedReportCount(doc.getPersonId(), doc.getDutyType(),
                        doc.getOnDutyDate(), doc.getDutyId(), conn);

                // Seeds the minimum with the first doctor's count; the equality branch then adds
                // that first doctor.
                if (i == 0)
                    min = thisCount;

                if (thisCount < min) {
                    minDoctors.clear();
                    minDoctors.add(doc);
                    min = thisCount;
                } else if (thisCount == min) {
                    minDoctors.add(doc);
                }
            }

            doctors.retainAll(minDoctors);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            doctors.clear();
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }

        return;
    }


    /**
     * Gets the number of reports distributed to a specified doctor on a specified duty date with specified duty ID and
     * distribute type.
     *
     * @param ownerId        - The id of the owner.
     * @param distributeType - The distribute type.
     * @param distributeDate - The scheduled duty date.
     * @param dutyId         - The duty ID
     * @param conn           - The database connection.
     * @return The number of distributed reports.
     * @throws SQLException if the query fails.
     */
    private int getDistributedReportCount(int ownerId, String distributeType, String distributeDate, int dutyId, Connection conn) throws SQLException {
        // Counts distinct exams, so an exam distributed more than once to the same doctor counts
        // once.
        String sql = "SELECT count(distinct exam_id) as distributed_report_count "
                + "FROM mywk_distribute_history where distribute_type=? "
                + "and owner_id=? "
                + "and distribute_scheduledate=? "
                + "and duty_id=?";

        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            st = conn.prepareStatement(sql);
            st.setString(1, distributeType);
            st.setInt(2, ownerId);
            st.setString(3, distributeDate);
            st.setInt(4, dutyId);
            rs = st.executeQuery();

            // An aggregate query always returns a row, and the 0 fallback covers an empty result
            // anyway.
            return (rs.next()) ? rs.getInt("distributed_report_count") : 0;
        } finally {
            DatabaseUtil.safeCloseAll(null, st, rs);
        }
    }


}
