/*
 * Removes from the candidate doctor list each doctor whose distribution parameters exclude the
 * report order, changing the list in place. process opens one connection per call. For each doctor
 * it checks the parameters for the doctor's duty date and duty, then the doctor's default
 * conditions. Missing rows, blank values and query errors all count as no restriction.
 */
package com.ge.med.dragon.rispacs.report.myworklist.configuration.rules;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.report.myworklist.AbstractFilterRule;
import com.ge.med.dragon.rispacs.report.myworklist.dto.Doctor;
import com.ge.med.dragon.rispacs.report.myworklist.dto.ReportOrder;
import com.ge.med.dragon.rispacs.searchrule.SearchRuleConditionHelper;
import com.ge.med.dragon.rispacs.searchrule.SearchRuleConditionItem;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 根据医生的分配参数 过滤哪些医生能接收该检查
 *
 */
public class FilterDoctorByDistributeParameter extends AbstractFilterRule {
    private static final Logger LOGGER = Logger.getLogger(FilterDoctorByDistributeParameter.class);
    /**
     * Separates the allowed values stored in one parameter row.
     */
    public static final String SPLITTER = ";";      //所有分割符

    public static final String KEY_MODALITY_NAME = "ModalityName";
    public static final String KEY_MODALITY_TYPE_NAME = "ModalityTypeName";
    public static final String KEY_PROCEDURE_NAME = "ProcedureName";
    /**
     * Only these three report fields are checked against duty parameters, in this order; other
     * attribute names found in the table are ignored.
     */
    public static final String[] KEYS = {KEY_MODALITY_NAME, KEY_MODALITY_TYPE_NAME, KEY_PROCEDURE_NAME};

    @Override
    public void process(ReportOrder reportOrder, List<Doctor> doctors) {

        // These three values are read only for the debug log; the checks fetch them again.
        String modalityName = reportOrder.getValueByKey(KEY_MODALITY_NAME);
        String modalityTypeName = reportOrder.getValueByKey(KEY_MODALITY_TYPE_NAME);
        String procedureName = reportOrder.getValueByKey(KEY_PROCEDURE_NAME);

        LOGGER.debug("modalityName = " + modalityName + "; modalityTypeName = " + modalityTypeName + "; procedureName = " + procedureName);

        Connection conn = null;
        try {
            conn = ConnectionPool.getConnection();//新建数据库连接

            Iterator<Doctor> iterator = doctors.iterator();
            while (iterator.hasNext()) {
                // Each doctor costs up to two queries; when the duty check fails, the || skips the
                // default-parameter query.
                Doctor doctor = iterator.next();
                // 判断报告是否能被医生写
                if (!doctorWriterReportFilteByDutyParameters(reportOrder, doctor, conn) ||
                        !doctorWriterReportFilteByDoctorParameters(reportOrder, doctor, conn)) {
                    LOGGER.debug("remove doctor [" + doctor.getPersonId() + "--" + doctor.getPersonName() + "] by distribute parameter !");
                    // Removing through the iterator avoids ConcurrentModificationException while
                    // walking the same list.
                    iterator.remove();
                }
            }
        } catch (Exception ex) {
            // Errors are logged and swallowed: doctors already removed stay removed, and the
            // remaining ones stay in the list.
            LOGGER.error(ex.getMessage(), ex);
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }

        return;
    }

    private boolean doctorWriterReportFilteByDoctorParameters(ReportOrder reportOrder, Doctor doctor, Connection conn) {
        // Every stored condition must match; an empty list accepts the doctor.
        List<SearchRuleConditionItem> docDistParameters = getDoctorDefaultDistributeParameters(doctor, conn);
        for (SearchRuleConditionItem condition : docDistParameters) {
            // The key was lowercased when read, so getValueByKey receives lowercase names here,
            // unlike the duty check, which passes the original case.
            String examValue = reportOrder.getValueByKey(condition.getKey());
            if (!SearchRuleConditionHelper.valueMatchRuleCondition(examValue, condition)) {
                return false;
            }
        }
        return true;
    }

    private boolean doctorWriterReportFilteByDutyParameters(ReportOrder reportOrder, Doctor doctor, Connection conn) {
        // Keys are lowercase attribute names mapped to allowed values. For example, a row
        // ModalityName = 'CT1;CT2' gives {modalityname=[CT1, CT2]}: a report with ModalityName CT2
        // passes, MR1 is rejected, and a key absent from the map imposes nothing.
        Map<String, Set<String>> docDistParaMap = getDoctorDistributeParameters(doctor, conn);
        // 3个 分配参数都为空 则 认为可以写该报告
        if (!docDistParaMap.isEmpty()) {
            // 判断 报告上面的检查部位、模态、检查名称是否在 该医生的值范围上
            for (String key : KEYS) {
                Set<String> values = docDistParaMap.get(key.toLowerCase());
                String examValue = reportOrder.getValueByKey(key);

                // 判断 报告上面的检查部位、模态、检查名称是否在 该医生的值范围上
                if (!isReportMatchConditions(examValue, values)) {
                    return false;
                }
            }
        }
        return true;
    }

    private List<SearchRuleConditionItem> getDoctorDefaultDistributeParameters(Doctor doctor, Connection conn) {
        String sql = " SELECT person_id, field_name, operator, condition_values    FROM mywk_doctor_distribute_default_parameter   WHERE person_id = ?";

        PreparedStatement ps = null;
        ResultSet rs = null;
        List<SearchRuleConditionItem> conditionList = new ArrayList<>();
        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, doctor.getPersonId());
            rs = ps.executeQuery();
            while (rs.next()) {
                SearchRuleConditionItem condition = new SearchRuleConditionItem();
                condition.setKey(rs.getString("field_name").toLowerCase());
                condition.setOperator(rs.getString("operator"));
                condition.setValue(rs.getString("condition_values"));
                conditionList.add(condition);
            }
        } catch (Exception ex) {
            // On failure the conditions read so far are returned, so the doctor is checked against
            // fewer conditions or none.
            LOGGER.error("sql is : " + sql);
            LOGGER.error(ex.getMessage(), ex);
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }

        return conditionList;
    }

    private Map<String, Set<String>> getDoctorDistributeParameters(Doctor doctor, Connection conn) {
        // Selects only rows whose effective range covers the doctor's duty date and whose duty
        // matches the doctor's duty; the dates are bound as strings.
        String sql = "SELECT doctor_id, attribute_name, operator, value, effect_date, expired_date " +
                "  FROM mywk_docotor_distribute_parameter " +
                " WHERE doctor_id = ? " +
                "   AND effect_date  <= ? " +
                "   AND expired_date >= ? " +
                "   AND duty_id = ? ";

        PreparedStatement ps = null;
        ResultSet rs = null;
        Map<String, Set<String>> docDistParaMap = new HashMap<>();
        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, doctor.getPersonId());
            ps.setString(2, doctor.getOnDutyDate());
            ps.setString(3, doctor.getOnDutyDate());
            ps.setInt(4, doctor.getDutyId());
            rs = ps.executeQuery();
            while (rs.next()) {
                String key = rs.getString("attribute_name").toLowerCase();

                Set<String> valueSet = new HashSet<>();
                String valueStr = rs.getString("value");
                // Blank values add no entry, so that attribute stays unrestricted. Values are not
                // trimmed, so 'CT1; CT2' yields ' CT2' with a leading space.
                if (StringUtils.isNotBlank(valueStr)) {
                    String[] names = valueStr.split(SPLITTER);
                    CollectionUtils.addAll(valueSet, names);

                    // A later row with the same attribute name replaces the earlier set rather
                    // than merging with it.
                    docDistParaMap.put(key, valueSet);
                }
            }
        } catch (Exception ex) {
            // Errors leave a partial or empty map, which the caller treats as fewer restrictions.
            LOGGER.error("sql is : " + sql);
            LOGGER.error(ex.getMessage(), ex);
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }

        return docDistParaMap;
    }

    /**
     * The match is exact and case-sensitive; a null examValue fails whenever a restriction exists.
     */
    private boolean isReportMatchConditions(String examValue, Set values) {
        if (null == values || values.isEmpty()) {   //此时表明 医生在该天 该班次没有限定分配参数
            return true;
        }

        // 不为空 则判断是否存在
        return values.contains(examValue);
    }

}
