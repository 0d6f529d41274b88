/*
 * Keeps only the candidate doctors who already own related exams, looked up in the database from
 * fields of the report order. When the order's exam status is "3", related exams are those of the
 * same patient with the same modality type and exam date, also at status 3. Otherwise they are
 * exams under the same report ID at status "5". Both queries skip exams with no owner (OwnerID 0
 * or less) and locked exams. An empty owner list clears all candidates, and so does a list left
 * empty after a logged SQL error.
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
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 规则-同一天的同一患者检查给同一医生
 * <p>
 * Class Name: KeepSamePatientRule
 * </p>
 * <p>
 * Description: 规则-同一天的同一患者检查给同一医生
 * </p>
 */
public class KeepSamePatientRule extends AbstractFilterRule {

    private static final Logger LOGGER = Logger.getLogger(KeepSameOrderRule.class);

    @Override
    public void process(ReportOrder reportOrder, List<Doctor> doctors) {

        String studyDay = reportOrder.getValueByKey("PreExamExamDate");
        String modalityTypeName = reportOrder.getValueByKey("ModalityTypeName");
        String orderId = reportOrder.getValueByKey("OrderID");
        String examStatus = reportOrder.getValueByKey("ExamStatus");
        String reportId = reportOrder.getValueByKey("ReportID");
        // The status is compared as the string "3"; any other status, including other numeric
        // statuses, takes the same-report lookup.
        List<Integer> ownerIdsInSameOrder = examStatus.equals(String.valueOf(3)) ? getOwnerIdInSamePatientExamed(studyDay, modalityTypeName, orderId)
                : getOwnerIdInSameOrderSubmitted(reportId);

        // No related owner means no doctor can satisfy this rule, so the list is emptied rather
        // than left unfiltered.
        if (ownerIdsInSameOrder.size() == 0) {
            doctors.clear();
            return;
        }
        Iterator<Doctor> iterator = doctors.iterator();
        while (iterator.hasNext()) {
            Doctor doc = iterator.next();
            // Doctors are matched on person ID against the owner IDs; for owners 7 and 9, only
            // candidates 7 and 9 stay.
            if (!ownerIdsInSameOrder.contains(doc.getPersonId())) {
                iterator.remove();
            }
        }
    }

    /**
     * Returns the distinct positive owner IDs of unlocked exams under the given report with status
     * "5". The report ID must be numeric, because the NumberFormatException from Integer.valueOf
     * is not caught by the SQLException handler.
     */
    private List<Integer> getOwnerIdInSameOrderSubmitted(String reportId) {

        List<Integer> ownerIds = new ArrayList<>();
        Connection conn = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        /* @formatter:off */
    	final String sql =
    			  "SELECT DISTINCT OwnerID "
	  	    	+ "  FROM ExamInfo "
	  	    	+ " WHERE ExamInfo.ReportID = ? "
	  	    	+ "   AND ExamSatus = ? "
	  	    	+ "   AND OwnerID > 0 "
	  	    	+ "   AND (ExamInfo.Locked <= 0 OR ExamInfo.Locked IS NULL)";
        /* @formatter:on */

        try {
            conn = ConnectionPool.getConnection();
            st = conn.prepareStatement(sql);
            st.setInt(1, Integer.valueOf(reportId));
            st.setString(2, String.valueOf(5));
            rs = st.executeQuery();
            while (rs.next()) {
                ownerIds.add(rs.getInt("OwnerID"));
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            // Runs after success or failure, so the connection, statement and result set are
            // closed on every path.
            DatabaseUtil.safeCloseAll(conn, st, rs);
        }
        return ownerIds;
    }

    /**
     * Returns the distinct positive owner IDs of unlocked status-3 exams for the patient of the
     * given order, on the same exam date and modality type. The subquery resolves the order to its
     * patient, so exams from that patient's other orders count as well.
     */
    private List<Integer> getOwnerIdInSamePatientExamed(String studyDay, String modalityTypeName, String orderID) {

        List<Integer> ownerIds = new ArrayList<Integer>();
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        /* @formatter:off */
        final String sql =
            "SELECT distinct OwnerID "
                + "  FROM ExamInfo "
                + "       INNER JOIN ModalityInfo ON ExamInfo.ModalityID = ModalityInfo.ModalityID"
                + "       INNER JOIN ModalityTypeInfo ON ModalityInfo.ModalityTypeID = ModalityTypeInfo.ModalityTypeID"
                + "       INNER JOIN OrderInfo ON OrderInfo.OrderID = ExamInfo.OrderID "
                + "       INNER JOIN PatientInfo ON PatientInfo.PatientIntraID = OrderInfo.PatientIntraID"
                + "  WHERE ExamSatus=3"
                + "    AND OwnerID > 0"
                + "    AND (ExamInfo.Locked <= 0 OR ExamInfo.Locked IS NULL)"
                + "    AND ModalityTypeName = ?"
                + "    AND PreExamExamDate = ?"
                + "    AND PatientInfo.PatientIntraID = (SELECT PatientIntraID FROM OrderInfo WHERE OrderID = ? )";
        /* @formatter:on */
        try {
            conn = ConnectionPool.getConnection();
            ps = conn.prepareStatement(sql);
            ps.setString(1, modalityTypeName);
            ps.setString(2, studyDay);
            // The order ID must parse as an int; a parse failure propagates to the caller and is
            // not caught by the SQLException handler.
            ps.setInt(3, Integer.parseInt(orderID));
            rs = ps.executeQuery();
            while (rs.next()) {
                ownerIds.add(rs.getInt("OwnerID"));
            }
        } catch (SQLException e) {
            // Logs the statement and its three parameters ahead of the exception, after which
            // whatever IDs were collected, possibly none, are returned.
            LOGGER.error("sql is : " + sql + ";\r\n" + " studyDay = " + studyDay + "; modalityTypeName = " + modalityTypeName + "; orderID = " + orderID);
            LOGGER.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseAll(conn, ps, rs);
        }
        return ownerIds;
    }

}
