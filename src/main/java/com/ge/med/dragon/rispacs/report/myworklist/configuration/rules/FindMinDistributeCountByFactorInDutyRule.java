/*
 * Narrows the candidate doctors to those with the lowest report load, weighted by each doctor's
 * distribution factor. process loads the whole factor table once per call. For each doctor it
 * takes the preset duty report count, or, when that is -1, counts distributed exams in the history
 * table. It then divides the scaled count by the factor chosen for the doctor's duty date and
 * duty, and keeps every doctor tied at the minimum. All queries share the one connection opened in
 * process.
 */
package com.ge.med.dragon.rispacs.report.myworklist.configuration.rules;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.report.myworklist.AbstractDecisionRule;
import com.ge.med.dragon.rispacs.report.myworklist.dto.Doctor;
import com.ge.med.dragon.rispacs.report.myworklist.dto.DoctorDistributeFactorInfo;
import com.ge.med.dragon.rispacs.report.myworklist.dto.ReportOrder;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Find the doctors who are distributed reports least in the perspective of factor
 *
 */
public class FindMinDistributeCountByFactorInDutyRule extends AbstractDecisionRule {
    private static final Logger LOGGER = Logger.getLogger(FindMinDistributeCountByFactorInDutyRule.class);

    @Override
    public void process(ReportOrder reportOrder, List<Doctor> doctors) {

        Connection conn = null;

        try {
            conn = ConnectionPool.getConnection();   //新建数据库连接

            // 获取 所有 医生 系数表
            Map<Integer, List<DoctorDistributeFactorInfo>> doctorDistributeFactorMap = getDoctorDistributeFactorMap(conn);

            // -1 marks that no doctor has been seen yet; the first doctor sets the minimum.
            int min = -1;
            List<Doctor> minDoctors = new ArrayList<>();

            Iterator<Doctor> it = doctors.iterator();
            while (it.hasNext()) {
                // 查询当天班次下已分配报告数
                Doctor doctor = it.next();

                int reportCount = doctor.getDutyReportCount();
                // -1 means the count was not preset, so it is fetched from the distribute history.
                if (doctor.getDutyReportCount() == -1) {
                    reportCount = doctorOwnedReportCount(doctor, conn);
                }

                // 根据系数来计算医生实际按再分配报告数
                int reportFactorCount = getDistributedReportFactorCount(doctor,
                        reportCount, doctorDistributeFactorMap);
                LOGGER.debug("doctor[" + doctor.getPersonId() + "--" + doctor.getPersonName() + "--" +
                        doctor.getDutyId() + "--" + doctor.getOnDutyDate() + "--" + doctor.getDoctorType() + "]'s report count/factor is : " +
                        reportCount + "::" + reportFactorCount);

                if (min == -1) {
                    min = reportFactorCount;
                    minDoctors.add(doctor);
                } else if (reportFactorCount < min) {
                    minDoctors.clear();
                    minDoctors.add(doctor);
                    min = reportFactorCount;
                } else if (reportFactorCount == min) {
                    minDoctors.add(doctor);
                }
            }
            // Keeps list entries equal to a minimum doctor, in their original order. For weighted
            // counts 12600, 9450 and 9450, the last two remain. An empty input list stays empty.
            doctors.retainAll(minDoctors);

        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            // Clearing the list means no doctor is chosen when an SQLException reaches here; other
            // exceptions propagate after the connection is closed.
            doctors.clear();
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }

        return;
    }

    private Map<Integer, List<DoctorDistributeFactorInfo>> getDoctorDistributeFactorMap(Connection conn) {
        Map<Integer, List<DoctorDistributeFactorInfo>> factorMap = new HashMap<>();

        // Sorted by doctor, effect date and duty, so each doctor's list is in that order and
        // getPersonFactor picks the earliest-effective match.
        String sql = "SELECT item_id, doctor_id, factor, effect_date, expired_date, duty_id " +
                " FROM" +
                " mywk_doctor_distribute_factor " +
                " ORDER BY doctor_id, effect_date, duty_id";

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            while (rs.next()) {
                int doctorId = rs.getInt("doctor_id");
                // Groups rows by doctor id, creating the list the first time a doctor appears.
                List<DoctorDistributeFactorInfo> factorList = factorMap.get(doctorId);
                if (factorList == null) {
                    factorList = new ArrayList<>();
                    factorMap.put(doctorId, factorList);
                }

                DoctorDistributeFactorInfo factorItem = new DoctorDistributeFactorInfo();
                // A SQL NULL factor reads as 0.0, and a NULL duty_id reads as 0.
                factorItem.setFactor(rs.getDouble("factor"));
                factorItem.setEffectDay(rs.getString("effect_date"));
                factorItem.setExpiryDay(rs.getString("expired_date"));
                factorItem.setDutyId(rs.getInt("duty_id"));

                factorList.add(factorItem);
            }
        } catch (Exception ex) {
            // On error the map holds the rows read so far; doctors without rows fall back to their
            // own factor.
            LOGGER.error(ex.getMessage(), ex);
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }

        return factorMap;
    }


    private int getDistributedReportFactorCount(Doctor doc, int reportCount, Map<Integer, List<DoctorDistributeFactorInfo>> doctorDistributeFactorMap) throws SQLException {
        double personFactor = getPersonFactor(doc, doctorDistributeFactorMap);

        // The count is multiplied in int before the double division, and the result is truncated.
        // For example, count 3 with factor 1.5 gives 18900 / 1.5 = 12600, and count 4 with factor
        // 2.0 also gives 12600, a tie. A zero factor gives Integer.MAX_VALUE for a positive count
        // and 0 for a zero count. Counts above 340870 overflow the int product.
        return (int) (reportCount * 7 * 9 * 100 / personFactor);
    }

    /**
     * 根据参数 从 doctorDistributeFactorMap 取得该医生的分配系数
     *
     * 如果 doctorDistributeFactorMap 中没有 设置该 医生的系数，则 取默认医生的系数
     */
    private double getPersonFactor(Doctor doc, Map<Integer, List<DoctorDistributeFactorInfo>> doctorDistributeFactorMap) {
        // Only entries with the doctor's duty id and a date range covering the duty date qualify;
        // the first one in list order wins.
        List<DoctorDistributeFactorInfo> factorList = doctorDistributeFactorMap.get(doc.getPersonId());
        double dFactor = Doctor.DEFAULT_FACTOR;
        boolean hasFactor = false;
        if (factorList != null && !factorList.isEmpty()) {
            for (DoctorDistributeFactorInfo factorInfo : factorList) {
                //有可能 该设置表中有多个同一个人的系数(部分设置了班次，部分未设置班次)，故此时取设置了班次的，获取首个符合条件的系数
                if (factorInfo.getDutyId() == doc.getDutyId() &&
                        effectDateBeforeScheduleDay(factorInfo.getEffectDay(), doc.getOnDutyDate()) &&
                        expiryDateAfterScheduleDay(factorInfo.getExpiryDay(), doc.getOnDutyDate())) {
                    dFactor = factorInfo.getFactor();
                    hasFactor = true;
                    break;
                }
            }
        }

        // Without a qualifying entry, the factor comes from the doctor's own
        // getDistributeFactor().
        if (!hasFactor) {
            dFactor = doc.getDistributeFactor();
        }
        LOGGER.debug("the doc [ " + doc.getPersonId() + "--" + doc.getPersonName() + "] " + doc.getOnDutyDate() + " -- " + doc.getDutyId() + " distribute factor is : " + dFactor);
        return dFactor;
    }

    private boolean expiryDateAfterScheduleDay(String expiryDay, String scheduleDate) {
        // Dates compare as strings, so they must share one fixed-width, zero-padded format; an
        // empty or null expiry counts as open-ended.
        return (StringUtils.isEmpty(expiryDay) || expiryDay.compareTo(scheduleDate) >= 0);
    }

    public boolean effectDateBeforeScheduleDay(String effectDate, String scheduleDate) {
        // Inclusive: an effect date equal to the schedule date qualifies; an empty or null one
        // means always effective.
        return (StringUtils.isEmpty(effectDate) || effectDate.compareTo(scheduleDate) <= 0);
    }

    private int doctorOwnedReportCount(Doctor doctor, Connection conn) {
        // Counts distinct exams, so an exam distributed to the same doctor several times counts
        // once.
        String sql = "SELECT count(distinct exam_id) as distributed_report_count " +
                "  FROM mywk_distribute_history" +
                " WHERE owner_id=? " +
                "   AND distribute_scheduledate=? " +
                "   AND duty_id=?" +
                "   AND distribute_type=?";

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
            // On error the count stays 0, which makes the doctor look least loaded.
            LOGGER.error("sql is : " + sql);
            LOGGER.error(ex.getMessage(), ex);
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }

        return count;
    }


}
