/*
 * Removes candidate doctors who have reached their report limit for their duty day. One pooled
 * connection serves every doctor. For each doctor the limit is looked up by duty and on-duty date,
 * falling back to the doctor's own max report count when the lookup yields 0. The count of
 * distinct exams already distributed to the doctor for that date, duty and duty type is written
 * back onto the doctor. A limit of 0 or less means no limit, and any exception clears the whole
 * list.
 */
package com.ge.med.dragon.rispacs.report.myworklist.configuration.rules;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.report.myworklist.AbstractFilterRule;
import com.ge.med.dragon.rispacs.report.myworklist.dto.Doctor;
import com.ge.med.dragon.rispacs.report.myworklist.dto.ReportOrder;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 规则-检验报告张数是否已经达到了当天的设置的最大报告张数<br/>
 * 仅过滤
 * <p>
 * Class Name: RemoveDutyCountFullRule
 * </p>
 * <p>
 * Description: 规则-检验报告张数是否已经达到了当天的设置的最大报告张数
 * </p>
 */
public class RemoveDutyCountFullRule extends AbstractFilterRule {

    private static final Logger LOGGER = Logger.getLogger(RemoveDutyCountFullRule.class);

    @Override
    public void process(ReportOrder reportOrder, List<Doctor> doctors) {

        Connection conn = null;
        try {
            // Both helpers share this connection and close only their own statements and result
            // sets; the finally block below is the only place the connection is closed.
            conn = ConnectionPool.getConnection();
            Iterator<Doctor> iterator = doctors.iterator();
            while (iterator.hasNext()) {
                Doctor doctor = iterator.next();
                int reportMaxCount = getDoctorReportMaxCount(doctor, conn);
                if (0 == reportMaxCount) {
                    // A missing row and a stored limit of 0 both give 0, so both fall back to the
                    // doctor's own setting.
                    reportMaxCount = doctor.getMaxReportCount();
                }
                int reportCount = doctorOwnedReportCount(doctor, conn);
                // The count is stored on every processed doctor, including one that is removed
                // just after.
                doctor.setDutyReportCount(reportCount);
                LOGGER.debug("doctor : " + doctor.getPersonId() + " report max count is : " + reportMaxCount + "; reportCount is : " + reportCount);
                // With a limit of 10, a count of 10 removes the doctor and 9 keeps it; with a
                // limit of 0 the doctor is never removed.
                if ((reportMaxCount > 0) && (reportCount >= reportMaxCount)) {
                    LOGGER.info(" ### removed the doctor (" + doctor.getPersonId() + ") which report count ( " + reportCount + ")over max count ( " + reportMaxCount + ")!");
                    iterator.remove();
                }
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            // A failed lookup for any doctor empties the list, so no doctor is chosen whose limit
            // could not be checked.
            doctors.clear();
            return;
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * Reads the limit from the first row whose effect-to-expiry date range covers the doctor's
     * on-duty date for the doctor's duty, or returns 0 when no row matches. Errors are logged and
     * rethrown so that process clears the list.
     */
    private int getDoctorReportMaxCount(Doctor doctor, Connection conn) throws Exception {

        //@formatter:off
        final String sql =
                            "SELECT doctor_id, report_max_count "
                          + "  FROM mywk_doctor_distribute_max_count "
                          + " WHERE doctor_id = ? "
                          + "   AND effect_date <= ? "
                          + "   AND expired_date >= ? "
                          + "   AND duty_id = ?";
        //@formatter:on
        PreparedStatement ps = null;
        ResultSet rs = null;
        int reportMaxCount = 0;
        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, doctor.getPersonId());
            ps.setString(2, doctor.getOnDutyDate());
            ps.setString(3, doctor.getOnDutyDate());
            ps.setInt(4, doctor.getDutyId());
            rs = ps.executeQuery();
            if (rs.next()) {
                reportMaxCount = rs.getInt("report_max_count");
            }
        } catch (Exception ex) {
            LOGGER.error("sql is : " + sql);
            LOGGER.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }
        return reportMaxCount;
    }

    /**
     * Counts distinct exam IDs in the distribute history for this owner, schedule date, duty ID
     * and duty type; a COUNT without GROUP BY yields one row, so 0 means nothing has been
     * distributed yet.
     */
    private int doctorOwnedReportCount(Doctor doctor, Connection conn) throws Exception {
        //@formatter:off
        final String sql =
                "SELECT count(distinct exam_id) as distributed_report_count "
              + "  FROM mywk_distribute_history"
              + " WHERE owner_id=? "
              + "   AND distribute_scheduledate=? "
              + "   AND duty_id=? "
              + "  AND distribute_type=?";
        //@formatter:on
        LOGGER.debug("personid = " + doctor.getPersonId() + "; " + doctor.getOnDutyDate() + "; " + doctor.getDutyId() + "; " + doctor.getDutyType());
        PreparedStatement ps = null;
        ResultSet rs = null;
        int count = 0;
        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, doctor.getPersonId());
            ps.setString(2, doctor.getOnDutyDate());
            ps.setInt(3, doctor.getDutyId());
            ps.setString(4, doctor.getDutyType());
            rs = ps.executeQuery();
            if (rs.next()) {
                count = rs.getInt("distributed_report_count");
            }
        } catch (Exception ex) {
            LOGGER.error("sql is : " + sql);
            LOGGER.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }
        return count;
    }
}
