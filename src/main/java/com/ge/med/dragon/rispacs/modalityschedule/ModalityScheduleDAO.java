/*
 * Reads and writes modality schedules stored as slots (modality, date, start and end time) and the
 * rules attached to each slot (a comma-separated procedure ID list and a limit number). Import
 * replaces whole days: in one transaction it deletes all slots for each given modality and date,
 * then inserts each slot, reads its generated key and inserts that slot's rules under it. The
 * schedule queries read the joined rows once, then rewind and walk the same result set four times
 * to build rules, then time slots, then dates, then per-modality models, each level linking
 * objects from the level before. The remaining public methods support rule checks: rules of the
 * slot covering a time, the number of exams in a time window, and the slot that owns a rule. Every
 * public method takes its own pooled connection and releases it through DatabaseUtil in a finally
 * block.
 */
package com.ge.med.dragon.rispacs.modalityschedule;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.ModalitySchedule.ModalityScheduleDate;
import com.ge.med.dragon.rispacs.ModalitySchedule.ModalityScheduleDateTime;
import com.ge.med.dragon.rispacs.ModalitySchedule.ModalityScheduleModel;
import com.ge.med.dragon.rispacs.ModalitySchedule.ModalityScheduleRule;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * This class implements basic DB accessing functions to update ModalitySchedule.
 * 
 */
public class ModalityScheduleDAO {

    /**
     * These column names are used both to build the SQL strings below and to read result-set
     * columns by label. The two schedule query strings spell the same names out literally, so
     * renaming a column means changing both places.
     */
    private static final String MODALITY_SCHEDULE_SLOT_MODALITY_ID = "modality_schedule_slot_modality_id";
    private static final String MODALITY_SCHEDULE_SLOT_DATE = "modality_schedule_slot_date";
    private static final String MODALITY_SCHEDULE_RULE_PRECEDURE_IDS = "modality_schedule_rule_precedure_ids";
    private static final String MODALITY_SCHEDULE_RULE_LIMIT_NUMBER = "modality_schedule_rule_limit_number";

    private static final String MODALITY_SCHEDULE_SLOT_ID = "modality_schedule_slot_id";
    private static final String MODALITY_SCHEDULE_RULE_ID = "modality_schedule_rule_id";
    private static final String MODALITY_SCHEDULE_SLOT_START_TIME = "modality_schedule_slot_start_time";
    private static final String MODALITY_SCHEDULE_SLOT_END_TIME = "modality_schedule_slot_end_time";

    /**
     * The key is only modality and date, so this removes every slot of that day, including slots
     * that the import does not recreate.
     */
    private static final String DELETE_MODALITY_SCHEUDLE_SLOT = "DELETE FROM ModalityScheduleSlot WHERE  ModalityScheduleSlot." + MODALITY_SCHEDULE_SLOT_MODALITY_ID + " = ? AND ModalityScheduleSlot." + MODALITY_SCHEDULE_SLOT_DATE + " = ?";
    private static final String INSERT_MODALITY_SCHEUDLE_RULE = "INSERT INTO ModalityScheduleRule  (" + MODALITY_SCHEDULE_SLOT_ID + ", " + MODALITY_SCHEDULE_RULE_PRECEDURE_IDS + ", " + MODALITY_SCHEDULE_RULE_LIMIT_NUMBER + ") VALUES" + " (?, ?, ?)";
    private static final String INSERT_MODALITY_SCHEUDLE_SLOT = "INSERT INTO ModalityScheduleSlot  (" + MODALITY_SCHEDULE_SLOT_MODALITY_ID + ", " + MODALITY_SCHEDULE_SLOT_DATE + ", " + MODALITY_SCHEDULE_SLOT_START_TIME + ", " + MODALITY_SCHEDULE_SLOT_END_TIME + ") VALUES" + " (?, ?, ?, ?" + " )";
    /**
     * The same time is bound to both time parameters, so this matches slots where start <= time <
     * end. Example: a slot from 08:00 to 10:00 matches 08:00 and 09:59 but not 10:00.
     */
    private static final String GET_MODALITY_SCHEDULE_RULES = "SELECT * FROM ModalityScheduleRule r INNER JOIN ModalityScheduleSlot s ON " + "s." + MODALITY_SCHEDULE_SLOT_ID + "=r." + MODALITY_SCHEDULE_SLOT_ID + " WHERE s." + MODALITY_SCHEDULE_SLOT_MODALITY_ID + "=? and s." + MODALITY_SCHEDULE_SLOT_DATE + "=? and s." + MODALITY_SCHEDULE_SLOT_START_TIME + "<=? and s." + MODALITY_SCHEDULE_SLOT_END_TIME + ">?";
    /**
     * The inner join drops slots whose modality is missing from ModalityInfo or has is_valid other
     * than 1. The left join keeps slots with no rules, with the rule columns null. The build
     * methods start a new group only when a key differs from the previous row, so they depend on
     * this ORDER BY placing rows of the same modality, date and slot next to each other.
     */
    private static final String QUERY_MODALITY_SCHEDULE_RULES = "SELECT b.*, c.modality_schedule_rule_id, c.modality_schedule_rule_precedure_ids, c.modality_schedule_rule_limit_number "
            + "FROM ModalityInfo AS a INNER JOIN ModalityScheduleSlot AS b ON a.ModalityID=b.modality_schedule_slot_modality_id "
            + "LEFT JOIN ModalityScheduleRule AS c ON b.modality_schedule_slot_id=c.modality_schedule_slot_id "
            + "WHERE a.is_valid =1 AND b.modality_schedule_slot_date >= ? AND b.modality_schedule_slot_date <= ? "
            + "ORDER BY a.ModalityTypeID ASC, a.ModalityName ASC, b.modality_schedule_slot_date ASC, b.modality_schedule_slot_start_time ASC,  b.modality_schedule_slot_end_time ASC ";

    /**
     * Adds a filter on one modality ID, so the builders produce either one model or none.
     */
    private static final String QUERY_ONE_MODALITY_SCHEDULE_RULES = "SELECT b.*, c.modality_schedule_rule_id, c.modality_schedule_rule_precedure_ids, c.modality_schedule_rule_limit_number "
            + "FROM ModalityInfo AS a INNER JOIN ModalityScheduleSlot AS b ON a.ModalityID=b.modality_schedule_slot_modality_id "
            + "LEFT JOIN ModalityScheduleRule AS c ON b.modality_schedule_slot_id=c.modality_schedule_slot_id "
            + "WHERE a.is_valid =1 " + "AND b.modality_schedule_slot_modality_id=? "
            + "AND b.modality_schedule_slot_date >= ? AND b.modality_schedule_slot_date <= ? "
            + "ORDER BY a.ModalityTypeID ASC, a.ModalityName ASC, b.modality_schedule_slot_date ASC, b.modality_schedule_slot_start_time ASC,  b.modality_schedule_slot_end_time ASC ";

    /**
     * Finds a rule's slot through the join, so an unknown rule ID yields no row.
     */
    private static final String GET_MODALITY_SCHEDULE_DATE = "SELECT * FROM ModalityScheduleRule r INNER JOIN ModalityScheduleSlot s ON " + "s." + MODALITY_SCHEDULE_SLOT_ID + "=r." + MODALITY_SCHEDULE_SLOT_ID + " where r." + MODALITY_SCHEDULE_RULE_ID + " = ?";

    /**
     * Runs on the caller's connection, so the deletes are part of the import transaction. One
     * statement is reused for each modality/date pair.
     */
    private void deleteModalitySchedule(final ModalityScheduleModel[] modalityScheduleArray, final Connection connection) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(DELETE_MODALITY_SCHEUDLE_SLOT);
            for (final ModalityScheduleModel modalitySchedule : modalityScheduleArray) {
                for (final ModalityScheduleDate modalityScheduleDate : modalitySchedule.modalityScheduleDates) {
                    ps.setInt(1, modalitySchedule.modalityID);
                    ps.setString(2, modalityScheduleDate.date);
                    ps.executeUpdate();
                }
            }
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    public void importModalitySchedule(final ModalityScheduleModel[] modalityScheduleArray) throws SQLException {
        Connection connection = null;
        try {
            connection = ConnectionPool.getConnection();
            // With auto-commit off, the deletes and inserts commit together. Any SQLException
            // rolls both back, so the stored schedule is left as it was.
            connection.setAutoCommit(false);
            // The delete must run before the insert. Reversing the order would remove the slots
            // that were just inserted for the same dates.
            deleteModalitySchedule(modalityScheduleArray, connection);
            insertModalitySchedule(modalityScheduleArray, connection);
            connection.commit();
        } catch (final SQLException e) {
            DatabaseUtil.safeRollback(connection);
            throw e;
        } finally {
            // Auto-commit is switched back on before the connection is released.
            DatabaseUtil.safeSetAutoCommit(connection, true);
            DatabaseUtil.safeCloseConnection(connection);
        }
    }

    private void insertModalitySchedule(final ModalityScheduleModel[] modalityScheduleArray, final Connection connection) throws SQLException {

        PreparedStatement p = null;
        try {
            // Generated keys are requested because each new slot ID becomes the foreign key of
            // that slot's rule rows.
            p = connection.prepareStatement(INSERT_MODALITY_SCHEUDLE_SLOT, Statement.RETURN_GENERATED_KEYS);
            for (final ModalityScheduleModel modalitySchedule : modalityScheduleArray) {
                for (final ModalityScheduleDate modalityScheduleDate : modalitySchedule.modalityScheduleDates) {
                    for (final ModalityScheduleDateTime modalityScheduleDateTime : modalityScheduleDate.modalityScheduleDateTimes) {
                        p.setInt(1, modalitySchedule.modalityID);
                        p.setString(2, modalityScheduleDate.date);
                        p.setString(3, modalityScheduleDateTime.startTime);
                        p.setString(4, modalityScheduleDateTime.endTime);
                        p.executeUpdate();
                        final ResultSet results = p.getGeneratedKeys();
                        results.next();
                        final int modalityScheduleSlotID = results.getInt(1);
                        // Rules are inserted right after their own slot, while its generated ID is
                        // known.
                        insertModalityScheduleRules(modalityScheduleDateTime, modalityScheduleSlotID, connection);
                        DatabaseUtil.safeCloseResultSet(results);
                    }
                }
            }
        } finally {
            DatabaseUtil.safeCloseAll(null, p, null);
        }
    }

    private void insertModalityScheduleRules(final ModalityScheduleDateTime modalityScheduleDateTime, final int modalityScheduleSlotID, final Connection connection) throws SQLException {
        PreparedStatement ps = null;
        try {
            // A new statement is prepared for each slot. An empty rule array inserts nothing.
            ps = connection.prepareStatement(INSERT_MODALITY_SCHEUDLE_RULE);
            for (final ModalityScheduleRule modalityScheduleRule : modalityScheduleDateTime.modalityScheduleRules) {
                ps.setInt(1, modalityScheduleSlotID);
                ps.setString(2, modalityScheduleRule.procedureIDs);
                ps.setInt(3, modalityScheduleRule.limitNumber);
                ps.executeUpdate();
            }
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * 针对文件记录的检测，需要获取已经上传的规则记录，以供判断
     */
    public List<ModalityScheduleRule> getRules(final String modalityID, final String date, final String startTime) throws SQLException {
        // The result list starts empty, so a slot with no rules, or no matching slot at all, gives
        // an empty list.
        final List<ModalityScheduleRule> rules = new ArrayList<ModalityScheduleRule>();
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            connection = ConnectionPool.getConnection();
            ps = connection.prepareStatement(GET_MODALITY_SCHEDULE_RULES);
            ps.setString(1, modalityID);
            ps.setString(2, date);
            ps.setString(3, startTime);
            ps.setString(4, startTime);
            rs = ps.executeQuery();
            ModalityScheduleRule rule = null;
            while (rs.next()) {
                rule = new ModalityScheduleRule();
                rule.modalityScheduleRuleID = rs.getInt(MODALITY_SCHEDULE_RULE_ID);
                // A null procedure list becomes an empty string, so callers can split it without a
                // null check.
                rule.procedureIDs = StringUtils.defaultString(rs.getString(MODALITY_SCHEDULE_RULE_PRECEDURE_IDS));
                rule.limitNumber = rs.getInt(MODALITY_SCHEDULE_RULE_LIMIT_NUMBER);
                rules.add(rule);
            }
        } finally {
            DatabaseUtil.safeCloseAll(connection, ps, rs);
        }
        return rules;
    }

    public int getExamCount(final String procedureIDs, final String date, final String startTime, final String endTime) throws SQLException {
        // StringUtils.split drops empty tokens, so "3,,5" gives ["3","5"], and null or an empty
        // string gives an empty array.
        final String[] procedureIDArray = StringUtils.split(StringUtils.defaultString(procedureIDs), ',');
        final StringBuilder sb = new StringBuilder();
        sb.append("select count(*) as examcount from ExamInfo where ProcedureStepID in (select ProcedureStepID from ProcedureStepInfo where ProcedureID in(");
        // With no IDs, the list becomes IN(NULL), which matches no row in SQL, so the count is 0.
        if (procedureIDArray.length == 0) {
            sb.append("NULL");
        } else {
            // One placeholder is added per ID: "3, 5" produces "?, ?", and the values are bound
            // below after trimming.
            for (int i = 0; i < procedureIDArray.length; i++) {
                sb.append(i == 0 ? "?" : ", ?");
            }
        }
        sb.append(")) and ");
        sb.append("PreExamScheduleDate = ? ");
        // Only the first five characters of the stored schedule time are compared. The window
        // includes startTime and excludes endTime. Exams with status 4 are not counted.
        sb.append("and LEFT(ExamInfo.PreExamScheduleTime, 5) >= ? and LEFT(ExamInfo.PreExamScheduleTime, 5) < ? and ExamSatus!=").append(4);
        Connection connection = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        int count = 0;
        try {
            connection = ConnectionPool.getConnection();
            st = connection.prepareStatement(sb.toString());
            // Parameter indexes continue after the ID placeholders. With two IDs, the date is
            // parameter 3, the start is 4 and the end is 5.
            int index = 1;
            for (final String procedureID : procedureIDArray) {
                st.setString(index++, procedureID.trim());
            }
            st.setString(index++, date);
            st.setString(index++, startTime);
            st.setString(index, endTime);
            rs = st.executeQuery();
            // count stays 0 if no row is returned.
            if (rs.next()) {
                count = rs.getInt("examcount");
            }
        } finally {
            DatabaseUtil.safeCloseAll(connection, st, rs);
        }
        return count;
    }

    public List<ModalityScheduleModel> queryModalitySchedule(final String startDate, final String endDate) throws SQLException {
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            connection = ConnectionPool.getConnection();
            ps = connection.prepareStatement(QUERY_MODALITY_SCHEDULE_RULES);
            // Both bounds are inclusive and are bound as strings.
            ps.setString(1, startDate);
            ps.setString(2, endDate);
            rs = ps.executeQuery();
            return converterRS2ModalityScheduleList(rs);
        } finally {
            DatabaseUtil.safeCloseAll(connection, ps, rs);
        }
    }

    public ModalityScheduleModel queryOneModalitySchedule(final int modalityID, final String startDate, final String endDate) throws SQLException {
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            connection = ConnectionPool.getConnection();
            ps = connection.prepareStatement(QUERY_ONE_MODALITY_SCHEDULE_RULES);
            ps.setInt(1, modalityID);
            ps.setString(2, startDate);
            ps.setString(3, endDate);
            rs = ps.executeQuery();
            final List<ModalityScheduleModel> result = converterRS2ModalityScheduleList(rs);
            // An empty result becomes null, which the service layer turns into an empty model.
            return result.size() == 0 ? null : result.get(0);
        } finally {
            DatabaseUtil.safeCloseAll(connection, ps, rs);
        }
    }

    /**
     * Each builder rewinds the same result set with first(), so this needs a result set that can
     * be rewound. The order is fixed because each level links to objects built by the one before
     * it.
     */
    private List<ModalityScheduleModel> converterRS2ModalityScheduleList(final ResultSet rs) throws SQLException {
        final List<ModalityScheduleRule> msrList = buildModalityScheduleRules(rs);
        final List<ModalityScheduleDateTime> msdtList = buildModalityScheduleDateTime(rs, msrList);
        final List<ModalityScheduleDate> msdList = buildModalityScheduleDate(rs, msdtList);
        return buildModalityScheduleList(rs, msdList);
    }

    /**
     * A row from the left join with no rule reads rule ID 0 (getInt on SQL NULL) and null
     * procedure IDs, and is skipped. A rule with null procedure IDs is skipped as well.
     */
    private List<ModalityScheduleRule> buildModalityScheduleRules(final ResultSet rs) throws SQLException {
        final List<ModalityScheduleRule> msrList = new ArrayList<ModalityScheduleRule>();
        if (rs.first()) {
            do {
                final ModalityScheduleRule msr = new ModalityScheduleRule();

                if (rs.getInt(MODALITY_SCHEDULE_RULE_ID) != 0 && rs.getString(MODALITY_SCHEDULE_RULE_PRECEDURE_IDS) != null) {
                    msr.modalityScheduleRuleID = rs.getInt(MODALITY_SCHEDULE_RULE_ID);
                    msr.procedureIDs = rs.getString(MODALITY_SCHEDULE_RULE_PRECEDURE_IDS);
                    msr.limitNumber = rs.getInt(MODALITY_SCHEDULE_RULE_LIMIT_NUMBER);
                    msrList.add(msr);
                }
            } while (rs.next());
        }

        return msrList;
    }

    private List<ModalityScheduleDateTime> buildModalityScheduleDateTime(final ResultSet rs, final List<ModalityScheduleRule> msrList) throws SQLException {
        final List<ModalityScheduleDateTime> list = new ArrayList<ModalityScheduleDateTime>();

        ModalityScheduleDateTime msdt = new ModalityScheduleDateTime();
        if (rs.first()) {
            do {
                // A new slot object is started whenever the slot ID differs from the previous row.
                // Example: rows (slot 7, rule 11), (slot 7, rule 12), (slot 8, no rule) produce
                // slot 7 holding rules 11 and 12, and slot 8 with an empty rule array.
                if (msdt.modalityScheduleID != rs.getInt(MODALITY_SCHEDULE_SLOT_ID)) {
                    msdt = new ModalityScheduleDateTime();
                    msdt.startTime = rs.getString(MODALITY_SCHEDULE_SLOT_START_TIME);
                    msdt.endTime = rs.getString(MODALITY_SCHEDULE_SLOT_END_TIME);
                    msdt.modalityScheduleID = rs.getInt(MODALITY_SCHEDULE_SLOT_ID);
                    msdt.modalityScheduleRules = new ModalityScheduleRule[0];
                    list.add(msdt);
                }
                // A linear search finds the row's rule among the built rules. Rows without a rule
                // read ID 0, which no built rule carries, so nothing is appended for them.
                for (final ModalityScheduleRule msr : msrList) {
                    if (msr.modalityScheduleRuleID == rs.getInt(MODALITY_SCHEDULE_RULE_ID)) {
                        msdt.modalityScheduleRules = (ModalityScheduleRule[]) ArrayUtils.add(msdt.modalityScheduleRules, msr);
                        break;
                    }
                }
            } while (rs.next());
        } else {
            return list;
        }

        return list;
    }

    private List<ModalityScheduleDate> buildModalityScheduleDate(final ResultSet rs, final List<ModalityScheduleDateTime> msdtList) throws SQLException {
        final List<ModalityScheduleDate> list = new ArrayList<ModalityScheduleDate>();
        ModalityScheduleDate msd = new ModalityScheduleDate();
        if (rs.first()) {
            do {
                // A new date group starts when either the date or the modality changes from the
                // previous row. Its modalityScheduleID is taken from the first slot of the group.
                if (!msd.date.equals(rs.getString(MODALITY_SCHEDULE_SLOT_DATE)) || msd.modalityID != rs.getInt(MODALITY_SCHEDULE_SLOT_MODALITY_ID)) {
                    msd = new ModalityScheduleDate();
                    msd.modalityScheduleID = rs.getInt(MODALITY_SCHEDULE_SLOT_ID);
                    msd.modalityID = rs.getInt(MODALITY_SCHEDULE_SLOT_MODALITY_ID);
                    msd.date = rs.getString(MODALITY_SCHEDULE_SLOT_DATE);
                    msd.modalityScheduleDateTimes = new ModalityScheduleDateTime[0];
                    list.add(msd);
                }
                for (final ModalityScheduleDateTime msdt : msdtList) {
                    if (msdt.modalityScheduleID == rs.getInt(MODALITY_SCHEDULE_SLOT_ID)) {
                        // A slot with several rules spans several rows. This check stops the slot
                        // from being appended to the date once per rule.
                        if (!ArrayUtils.contains(msd.modalityScheduleDateTimes, msdt)) {
                            msd.modalityScheduleDateTimes = (ModalityScheduleDateTime[]) ArrayUtils.add(msd.modalityScheduleDateTimes, msdt);
                        }
                        break;
                    }
                }
            } while (rs.next());
        } else {
            return list;
        }
        return list;
    }

    private List<ModalityScheduleModel> buildModalityScheduleList(final ResultSet rs, final List<ModalityScheduleDate> msdList) throws SQLException {
        final List<ModalityScheduleModel> msList = new ArrayList<ModalityScheduleModel>();
        ModalityScheduleModel ms = new ModalityScheduleModel();
        if (rs.first()) {
            do {
                // A new model starts when the modality ID changes. Its dates are collected by
                // scanning the whole date list for that ID, so they keep the query's date order.
                if (ms.modalityID != rs.getInt(MODALITY_SCHEDULE_SLOT_MODALITY_ID)) {
                    ms = new ModalityScheduleModel();
                    ms.modalityID = rs.getInt(MODALITY_SCHEDULE_SLOT_MODALITY_ID);
                    ms.modalityScheduleDates = new ModalityScheduleDate[0];
                    for (final ModalityScheduleDate msd : msdList) {
                        if (msd.modalityID == ms.modalityID) {
                            ms.modalityScheduleDates = (ModalityScheduleDate[]) ArrayUtils.add(ms.modalityScheduleDates, msd);
                        }
                    }
                    msList.add(ms);
                }
            } while (rs.next());
        }

        return msList;
    }

    /**
     * 查询时段规则对应的日期.
     * @param modalityScheduleRuleID 时段规则id.
     * @return 规则对应的日期对象，未找到时为 null
     * @throws SQLException
     */
    public ModalityScheduleDate getModalityScheduleDate(final int modalityScheduleRuleID) throws SQLException {
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        ModalityScheduleDate date = null;
        try {
            connection = ConnectionPool.getConnection();
            ps = connection.prepareStatement(GET_MODALITY_SCHEDULE_DATE);
            ps.setInt(1, modalityScheduleRuleID);
            rs = ps.executeQuery();
            // Only the first row is read. The result holds just that one slot with an empty rule
            // array, and the slot ID also serves as the date's schedule ID.
            if (rs.next()) {
                final ModalityScheduleDateTime[] datetimes = new ModalityScheduleDateTime[1];
                datetimes[0] = new ModalityScheduleDateTime(rs.getInt(MODALITY_SCHEDULE_SLOT_ID), rs.getString(MODALITY_SCHEDULE_SLOT_START_TIME), rs.getString(MODALITY_SCHEDULE_SLOT_END_TIME), new ModalityScheduleRule[0]);
                date = new ModalityScheduleDate(rs.getInt(MODALITY_SCHEDULE_SLOT_ID), rs.getInt(MODALITY_SCHEDULE_SLOT_MODALITY_ID), rs.getString(MODALITY_SCHEDULE_SLOT_DATE), datetimes);
            }
            return date;
        } finally {
            DatabaseUtil.safeCloseAll(connection, ps, rs);
        }
    };
}
