/*
 * Keeps static lookup tables that map tags to database field names for each table, plus per-table
 * tag records loaded from the t_tag table. initFieldInfo registers thirty named maps under
 * lower-case table names and sizes fieldInfo by the number of distinct table names in t_tag.
 * getFieldInfo is then fed result-set rows one at a time. It groups consecutive rows of one table
 * into one fieldInfo slot and indexes every tag in allTagMap. Lookups resolve a "PREFIX:tag"
 * string or a full table name to a map, falling back to the "other" map for unknown tables, and
 * getTagNameWithTablePrefix goes from a bare tag back to its prefixed form.
 */
package com.ge.med.util;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.exception.CEInvalidParameterException;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.rispacs.registerserver.FildInfo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FieldTagInfo {
    private static final String TAG_PARAMETER_INVALID = "Parameter invalid; the tag is {0}.";

    private static final String SPLIT = ":";

    /**
     * Keyed by lower-case table name, so every key is matched by the lower-casing lookups below.
     */
    private static Map<String, Map<String, String>> tables = new HashMap<String, Map<String, String>>();

    private static Map<String, String> patientInfo = new HashMap<String, String>();

    private static Map<String, String> examInfo = new HashMap<String, String>();

    private static Map<String, String> modalityInfo = new HashMap<String, String>();

    private static Map<String, String> modalityTypeInfo = new HashMap<String, String>();

    private static Map<String, String> orderInfo = new HashMap<String, String>();

    private static Map<String, String> userManagement = new HashMap<String, String>();

    private static Map<String, String> report = new HashMap<String, String>();

    private static Map<String, String> characterInfo = new HashMap<String, String>();

    private static Map<String, String> schedule = new HashMap<String, String>();

    private static Map<String, String> modalityDept = new HashMap<String, String>();

    private static Map<String, String> procedure = new HashMap<String, String>();

    private static Map<String, String> procedureStep = new HashMap<String, String>();

    private static Map<String, String> priceInfo = new HashMap<String, String>();

    private static Map<String, String> priority = new HashMap<String, String>();

    private static Map<String, String> stationinfo = new HashMap<String, String>();

    private static Map<String, String> reportdist = new HashMap<String, String>();

    private static Map<String, String> dutyuser = new HashMap<String, String>();

    private static Map<String, String> freport = new HashMap<String, String>();

    private static Map<String, String> reportAction = new HashMap<String, String>();

    private static Map<String, String> reportParticipant = new HashMap<String, String>();

    private static Map<String, String> diagnosisgroupinfo = new HashMap<String, String>();

    private static Map<String, String> examfilmprint = new HashMap<String, String>();

    private static Map<String, String> filmprint = new HashMap<String, String>();

    private static Map<String, String> filmprintcamera = new HashMap<String, String>();

    private static Map<String, String> examStatisticInfo = new HashMap<String, String>();

    private static Map<String, String> pacsStudy = new HashMap<String, String>();

    private static Map<String, String> examAttachedInfo = new HashMap<String, String>();

    private static Map<String, String> mergeHistory = new HashMap<String, String>();

    private static Map<String, String> other = new HashMap<String, String>();

    private static Map<String, String> grouphospital = new HashMap<String, String>();

    /**
     * One FildInfo array per table name, filled by getFieldInfo in the order it meets the tables,
     * at the slot given by index.
     */
    private static FildInfo[][] fieldInfo;

    /**
     * Table whose rows getFieldInfo is currently collecting; compared case-insensitively, and a
     * null value matches no row.
     */
    private static String tabName;

    /**
     * Slot of fieldInfo that receives the next finished table; it only grows, and initFieldInfo
     * does not reset it.
     */
    private static int index;

    /**
     * Rows collected so far for tabName; replaced by a new list each time the table name changes.
     */
    private static List<FildInfo> vecTem = new ArrayList<FildInfo>();

    /**
     * Every tag loaded by getFieldInfo across all tables; when two rows share a tag, the later
     * row's FildInfo replaces the earlier one.
     */
    private static Map<String, FildInfo> allTagMap = new HashMap<String, FildInfo>();

    /**
     * Must run before getFieldInfo, which writes into the array sized here. The tables entries
     * hold the map objects current at this call, so a setter run afterwards replaces the field but
     * not the entry that fieldNameFromRisTag and getTableStore look up.
     */
    public static void initFieldInfo() throws SQLException {
        tables.put("patientinfo", getPatientInfo());
        tables.put("examinfo", getExamInfo());
        tables.put("modalityinfo", getModalityInfo());
        tables.put("modalitytypeinfo", getModalityTypeInfo());
        tables.put("orderinfo", getOrderInfo());
        tables.put("usermanagement", getUserManagement());
        tables.put("report", getReport());
        tables.put("characterinfo", getCharacterInfo());
        tables.put("scheduletemp", getSchedule());
        tables.put("modalitydept", getModalityDept());
        tables.put("procedureinfo", getProcedure());
        tables.put("procedurestepinfo", getProcedureStep());
        tables.put("priceinfo", getPriceInfo());
        tables.put("priority", getPriority());
        tables.put("stationinfo", getStationinfo());
        tables.put("reportdistribute", getReportdist());
        tables.put("dutyuser", getDutyuser());
        tables.put("followupreport", getFreport());
        tables.put("reportaction", getReportAction());
        tables.put("reportparticipant", getReportParticipant());
        tables.put("diagnosisgroupinfo", getDiagnosisgroupinfo());
        tables.put("examfilmprint", getExamfilmprint());
        tables.put("filmprint", getFilmprint());
        tables.put("filmprintcamera", getFilmprintcamera());
        tables.put("examstatisticinfo", getExamStatisticInfo());
        tables.put("other", getOther());
        tables.put("pacsstudy", getPacsStudy());
        tables.put("exam_attach_info", getExamAttachedInfo());
        tables.put("grouphospital", getGrouphospital());
        tables.put("mergehistory", getMergeHistory());

        Connection con = ConnectionPool.getConnection();
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.createStatement();
            rs = stmt.executeQuery("select distinct tablename from t_tag");
            // last() needs a scrollable result set, and getRow on the last row is the row count:
            // 12 distinct names give 12 slots, while an empty t_tag makes last() return false and
            // getRow 0, giving a zero-length array.
            rs.last();
            // setFieldInfo keeps null rows null, so every slot starts empty until getFieldInfo
            // stores a table there.
            setFieldInfo(new FildInfo[rs.getRow()][]);
        } finally {
            // Closes result set, statement and connection in finally, so they are released even
            // when the query or cursor move fails.
            DatabaseUtil.safeCloseAll(con, stmt, rs);
        }
    }

    /**
     * Collects the rows of the current table; on a table change the collected
     * rows are stored and the next table is processed.
     */
    public static void getFieldInfo(ResultSet rs) throws SQLException {
        // The empty name stands for "no current row": while the cursor is before the first row, no
        // column is read.
        String tableName = "";
        if (!rs.isBeforeFirst()) {
            tableName = rs.getString("tablename");
        }
        // A row from the table being collected joins vecTem; a row with a different name closes
        // the current table first.
        if (tableName.equalsIgnoreCase(tabName)) {
            String tag = rs.getString("tag");
            String dcmtype = rs.getString("dcmtype");
            String fieldName = rs.getString("feildname");
            String description = rs.getString("description");
            vecTem.add(new FildInfo(tag, dcmtype, tableName, fieldName, description));
            allTagMap.put(tag, new FildInfo(tag, dcmtype, tableName, fieldName, description));
        } else {
            // Copies the collected rows into a FildInfo array at the current slot. This also runs
            // before any row matched: with tabName still null, the first row stores an empty array
            // in slot 0 and collection moves on to slot 1.
            Object[] obj = vecTem.toArray();
            int size = obj.length;
            FildInfo[] filInfo = new FildInfo[size];
            for (int i = 0; i < size; i++) {
                filInfo[i] = (FildInfo) obj[i];
            }
            // The last table reaches fieldInfo only through a later call that takes this branch,
            // either with another table name or with the cursor before the first row.
            fieldInfo[index] = filInfo;
            // Before the first row there is no new table to start, so only the store happens and
            // index stays put.
            if (!rs.isBeforeFirst()) {
                vecTem = new ArrayList<FildInfo>();
                index += 1;
                tabName = tableName;
                // Re-enters with the same row, which now matches tabName and is added to the new
                // list, so recursion is never deeper than one level.
                FieldTagInfo.getFieldInfo(rs);
            }

        }
    }

    /**
     * Looks up the table map by lower-cased full name; an unknown table or tag gives null, and a
     * null table name throws NullPointerException.
     */
    public static String fieldNameFromRisTag(String tabFullName, String rtag) {
        Map fields = tables.get(tabFullName.toLowerCase());
        return fields != null ? (String) fields.get(rtag) : null;
    }

    /**
     * Lower-casing lets "PatientInfo" find the "patientinfo" map; unknown names fall back to the
     * current "other" map rather than null.
     */
    public static Map<String, String> getTableStore(String tabName) {
        Map<String, String> table = tables.get(tabName.toLowerCase());
        return table == null ? getOther() : table;
    }

    /**
     * @param tag
     *            the input tag with a fixed format like "PI:XXXXXXX".
     * @return the field name of the tag in the table named by the prefix; an
     *         unknown table falls back to the "other" store, and an unknown
     *         tag gives the string "null"
     * @throws CEInvalidParameterException
     *             if the tag contains no ":"
     */
    public static String getFieldNameByTag(String tag) throws CEInvalidParameterException {
        if (!tag.contains(SPLIT)) {
            throw new CEInvalidParameterException(MessageFormat.format(TAG_PARAMETER_INVALID, tag));
        }

        // "PI:0010" splits into "PI" and "0010". Text after a second colon is dropped ("a:b:c"
        // gives "b"), and "PI:" splits into one element, so reading index 1 throws
        // ArrayIndexOutOfBoundsException.
        String[] splitResult = tag.split(SPLIT);
        String tableSign = splitResult[0];
        String tagValue = splitResult[1];

        // TableMap turns the prefix into a full table name before the lower-cased lookup in
        // getTableStore.
        return "" + getTableStore(TableMap.abbrToFull(tableSign)).get(tagValue);
    }

    /**
     * Finds the tag's table in allTagMap, abbreviates it through TableMap and returns "ABBR:tag",
     * or the bare tag when the abbreviation is empty. allTagMap is filled only by getFieldInfo, so
     * before loading every tag takes the not-found path with an empty table name.
     */
    public static String getTagNameWithTablePrefix(String shortTag) {
        if (StringTools.isEmpty(shortTag)) {
            return "";
        }

        FildInfo field = allTagMap.get(shortTag);
        String tableName = (field == null ? "" : field.tableName);
        tableName = TableMap.getTableAbbrByTableFullName(tableName);

        if (StringTools.isEmpty(tableName)) {
            return shortTag;
        }

        return tableName + SPLIT + shortTag;
    }

    /**
     * When this holds the first row's table name, that row joins vecTem directly; otherwise slot 0
     * receives an empty array before collection starts.
     */
    public static void setTabName(String tabName) {
        FieldTagInfo.tabName = tabName;
    }

    /**
     * Returns the live map, so entries put into it are seen by lookups as long as tables still
     * holds this same map.
     */
    public static Map<String, String> getPatientInfo() {
        return patientInfo;
    }

    public static void setPatientInfo(Map<String, String> patientInfo) {
        FieldTagInfo.patientInfo = patientInfo;
    }

    public static Map<String, String> getExamInfo() {
        return examInfo;
    }

    public static void setExamInfo(Map<String, String> examInfo) {
        FieldTagInfo.examInfo = examInfo;
    }

    public static Map<String, String> getModalityInfo() {
        return modalityInfo;
    }

    public static void setModalityInfo(Map<String, String> modalityInfo) {
        FieldTagInfo.modalityInfo = modalityInfo;
    }

    public static Map<String, String> getModalityTypeInfo() {
        return modalityTypeInfo;
    }

    public static void setModalityTypeInfo(Map<String, String> modalityTypeInfo) {
        FieldTagInfo.modalityTypeInfo = modalityTypeInfo;
    }

    public static Map<String, String> getOrderInfo() {
        return orderInfo;
    }

    public static void setOrderInfo(Map<String, String> orderInfo) {
        FieldTagInfo.orderInfo = orderInfo;
    }

    public static Map<String, String> getUserManagement() {
        return userManagement;
    }

    public static void setUserManagement(Map<String, String> userManagement) {
        FieldTagInfo.userManagement = userManagement;
    }

    public static Map<String, String> getReport() {
        return report;
    }

    public static void setReport(Map<String, String> report) {
        FieldTagInfo.report = report;
    }

    public static Map<String, String> getCharacterInfo() {
        return characterInfo;
    }

    public static void setCharacterInfo(Map<String, String> characterInfo) {
        FieldTagInfo.characterInfo = characterInfo;
    }

    public static Map<String, String> getSchedule() {
        return schedule;
    }

    public static void setSchedule(Map<String, String> schedule) {
        FieldTagInfo.schedule = schedule;
    }

    public static Map<String, String> getModalityDept() {
        return modalityDept;
    }

    public static void setModalityDept(Map<String, String> modalityDept) {
        FieldTagInfo.modalityDept = modalityDept;
    }

    public static Map<String, String> getProcedure() {
        return procedure;
    }

    public static void setProcedure(Map<String, String> procedure) {
        FieldTagInfo.procedure = procedure;
    }

    public static Map<String, String> getProcedureStep() {
        return procedureStep;
    }

    public static void setProcedureStep(Map<String, String> procedureStep) {
        FieldTagInfo.procedureStep = procedureStep;
    }

    public static Map<String, String> getPriceInfo() {
        return priceInfo;
    }

    public static void setPriceInfo(Map<String, String> priceInfo) {
        FieldTagInfo.priceInfo = priceInfo;
    }

    public static Map<String, String> getPriority() {
        return priority;
    }

    public static void setPriority(Map<String, String> priority) {
        FieldTagInfo.priority = priority;
    }

    public static Map<String, String> getStationinfo() {
        return stationinfo;
    }

    public static void setStationinfo(Map<String, String> stationinfo) {
        FieldTagInfo.stationinfo = stationinfo;
    }

    public static Map<String, String> getReportdist() {
        return reportdist;
    }

    public static void setReportdist(Map<String, String> reportdist) {
        FieldTagInfo.reportdist = reportdist;
    }

    public static Map<String, String> getDutyuser() {
        return dutyuser;
    }

    public static void setDutyuser(Map<String, String> dutyuser) {
        FieldTagInfo.dutyuser = dutyuser;
    }

    public static Map<String, String> getFreport() {
        return freport;
    }

    public static void setFreport(Map<String, String> freport) {
        FieldTagInfo.freport = freport;
    }

    public static Map<String, String> getReportAction() {
        return reportAction;
    }

    public static void setReportAction(Map<String, String> reportAction) {
        FieldTagInfo.reportAction = reportAction;
    }

    public static Map<String, String> getReportParticipant() {
        return reportParticipant;
    }

    public static void setReportParticipant(Map<String, String> reportParticipant) {
        FieldTagInfo.reportParticipant = reportParticipant;
    }

    public static Map<String, String> getDiagnosisgroupinfo() {
        return diagnosisgroupinfo;
    }

    public static void setDiagnosisgroupinfo(Map<String, String> diagnosisgroupinfo) {
        FieldTagInfo.diagnosisgroupinfo = diagnosisgroupinfo;
    }

    public static Map<String, String> getExamfilmprint() {
        return examfilmprint;
    }

    public static void setExamfilmprint(Map<String, String> examfilmprint) {
        FieldTagInfo.examfilmprint = examfilmprint;
    }

    public static Map<String, String> getFilmprint() {
        return filmprint;
    }

    public static void setFilmprint(Map<String, String> filmprint) {
        FieldTagInfo.filmprint = filmprint;
    }

    public static Map<String, String> getFilmprintcamera() {
        return filmprintcamera;
    }

    public static void setFilmprintcamera(Map<String, String> filmprintcamera) {
        FieldTagInfo.filmprintcamera = filmprintcamera;
    }

    public static Map<String, String> getExamStatisticInfo() {
        return examStatisticInfo;
    }

    public static void setExamStatisticInfo(Map<String, String> examStatisticInfo) {
        FieldTagInfo.examStatisticInfo = examStatisticInfo;
    }

    public static Map<String, String> getPacsStudy() {
        return pacsStudy;
    }

    public static void setPacsStudy(Map<String, String> pacsStudy) {
        FieldTagInfo.pacsStudy = pacsStudy;
    }

    public static Map<String, String> getExamAttachedInfo() {
        return examAttachedInfo;
    }

    public static void setExamAttachedInfo(Map<String, String> examAttachedInfo) {
        FieldTagInfo.examAttachedInfo = examAttachedInfo;
    }

    public static Map<String, String> getMergeHistory() {
        return mergeHistory;
    }

    public static void setMergeHistory(Map<String, String> mergeHistory) {
        FieldTagInfo.mergeHistory = mergeHistory;
    }

    /**
     * getTableStore reads this field on every fallback, so setOther takes effect there, although
     * the "other" entry in tables keeps the map registered by initFieldInfo.
     */
    public static Map<String, String> getOther() {
        return other;
    }

    public static void setOther(Map<String, String> other) {
        FieldTagInfo.other = other;
    }

    public static Map<String, String> getGrouphospital() {
        return grouphospital;
    }

    public static void setGrouphospital(Map<String, String> grouphospital) {
        FieldTagInfo.grouphospital = grouphospital;
    }

    /**
     * Shallow copy: the outer array is new but the row arrays are the stored ones. Throws
     * NullPointerException until initFieldInfo or setFieldInfo has run.
     */
    public static FildInfo[][] getFieldInfo() {
        return fieldInfo.clone();
    }

    /**
     * Stores a fresh outer array with each row copied, so later writes to the argument's arrays do
     * not reach the stored data. Null rows stay null, a null argument throws NullPointerException,
     * and the FildInfo objects themselves are shared.
     */
    public static void setFieldInfo(FildInfo[][] fieldInfo) {
        int rowCount = fieldInfo.length;
        FieldTagInfo.fieldInfo = new FildInfo[rowCount][];
        for (int i = 0; i < rowCount; i++) {
            if (fieldInfo[i] != null) {
                FieldTagInfo.fieldInfo[i] = Arrays.copyOf(fieldInfo[i], fieldInfo[i].length);
            }
        }
    }

}
