/*
 * Holds the notification settings loaded from the dictionary and turns exam events into
 * Notification rows. When first created, the single instance loads the active action types, the
 * field-to-tag pairs, the maintain interval and the timeout, and reload replaces them.
 * processNotify looks up the exam's identifiers through queryTags and fills a NotificationInfo
 * with them, the message content and the current date and time. It then marks the row unhandled
 * and inserts it. Cleanup and archiving are passed straight to ExtendNotifyDao.
 */
package com.ge.med.dragon.rispacs.extendnotify;

import com.ge.med.Pair;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.searcher.SearchItem;
import com.ge.med.dragon.rispacs.searcher.SearchXML;
import com.ge.med.dragon.rispacs.utils.DateUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Extend notify process class.
 */
public final class ExtendNotifyProcess {

    private static final Logger logger = Logger.getLogger(ExtendNotifyProcess.class);

    /**
     * Written to new rows; only rows later marked 'Y' are removed by the timeout cleanup.
     */
    private static final String NOTIFICATION_HANDLED_NO = "N";

    private List<String> notifyStatusList = new ArrayList<String>();

    /**
     * Pairs of field name and search tag; their order fixes the column order of the query in
     * queryTags.
     */
    private List<Pair> fieldTagPair = new ArrayList<Pair>();

    private ExtendNotifyDao extendNotifyDao = new ExtendNotifyDao();

    private int maintainInterval;

    private int timeoutInterval;

    private static ExtendNotifyProcess instance;

    private ExtendNotifyProcess() {
        loadData();
    }

    /**
     * If a list read throws, the remaining list is not read and keeps its previous contents (empty
     * at first, or cleared by reload). The two intervals are still loaded and fall back to 10 on
     * their own.
     */
    private void loadData() {
        try {
            this.notifyStatusList = extendNotifyDao.getActiveNotifyStatus();
            this.fieldTagPair = extendNotifyDao.getNotifyEventFieldTag();
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        this.maintainInterval = extendNotifyDao.getNotifyMaintainInterval();
        this.timeoutInterval = extendNotifyDao.getNotifyTimeout();

    }

    /**
     * Creates the instance on first use, and the constructor queries the database at that point.
     */
    public static ExtendNotifyProcess getInstance() {
        if (instance == null) {
            instance = new ExtendNotifyProcess();
        }
        return instance;
    }

    /**
     * Judge the exam status.
     * @param examStatus
     * @return
     */
    public boolean isNotifyStatus(String examStatus) {
        // True only for action types read as active; an empty list means that no exam event
        // produces a notification.
        return this.notifyStatusList.contains(examStatus);
    }

    /**
     * process Notify info
     * @param xmlMsg
     * @param action
     * @param examId
     * @throws SQLException
     */
    public void processNotify(String xmlMsg, String action, String examId) throws SQLException {
        NotificationInfo notificationInfo = new NotificationInfo();

        // query tags
        HashMap<String, String> tagValueMap = queryTags(examId);
        notificationInfo.content = xmlMsg;
        String dateTime = DateUtil.getCurrentDateTime();
        // Characters 0-9 become the date and 11-18 the time, so the string from getCurrentDateTime
        // must be at least 19 characters long or substring throws.
        notificationInfo.createDate = dateTime.substring(0, 10);
        notificationInfo.createTime = dateTime.substring(11, 19);
        notificationInfo.eventType = action;
        // Numeric ids are parsed only when present. A non-numeric value throws
        // NumberFormatException to the caller, and an absent one leaves the field as
        // NotificationInfo created it.
        if (!StringTools.isEmpty(tagValueMap.get(ExtendNotifyContants.FIELD_EXAM_HOSPITAL_ID))) {
            notificationInfo.examHospitalID = Integer.parseInt(tagValueMap.get(ExtendNotifyContants.FIELD_EXAM_HOSPITAL_ID));
        }
        if (!StringTools.isEmpty(examId)) {
            notificationInfo.examID = Integer.parseInt(examId);
        }
        notificationInfo.handled = NOTIFICATION_HANDLED_NO;
        notificationInfo.hisExamID = tagValueMap.get(ExtendNotifyContants.FIELD_HIS_EXAM_ID);
        notificationInfo.hisHospitalID = tagValueMap.get(ExtendNotifyContants.FIELD_HIS_HOSPITAL_ID);
        notificationInfo.hisOrderID = tagValueMap.get(ExtendNotifyContants.FIELD_HIS_ORDER_ID);
        notificationInfo.hisOutPatientID = tagValueMap.get(ExtendNotifyContants.FIELD_HIS_OUT_PATIENT_ID);
        notificationInfo.hisPatientID = tagValueMap.get(ExtendNotifyContants.FIELD_HIS_PATIENT_ID);

        if (!StringTools.isEmpty(tagValueMap.get(ExtendNotifyContants.FIELD_ORDER_ID))) {
            notificationInfo.orderID = Integer.parseInt(tagValueMap.get(ExtendNotifyContants.FIELD_ORDER_ID));
        }
        if (!StringTools.isEmpty(tagValueMap.get(ExtendNotifyContants.FIELD_ORDER_PLACER_HOSPITAL_ID))) {
            notificationInfo.orderPlacerHospitalID = Integer.parseInt(tagValueMap
                    .get(ExtendNotifyContants.FIELD_ORDER_PLACER_HOSPITAL_ID));
        }
        if (!StringTools.isEmpty(tagValueMap.get(ExtendNotifyContants.FIELD_PATIENT_INTRA_ID))) {
            notificationInfo.patientIntraID = Integer.parseInt(tagValueMap.get(ExtendNotifyContants.FIELD_PATIENT_INTRA_ID));
        }
        // Inserted through the extend-notify connection; a SQLException propagates to the caller.
        extendNotifyDao.insertDB(notificationInfo);
    }

    private HashMap<String, String> queryTags(String examId) {
        HashMap<String, String> tagValueMap = new HashMap<String, String>();
        // init xml
        SearchXML searchXml = new SearchXML();
        SearchItem item = null;
        // The exam id is the only search condition, so the result describes that one exam.
        item = new SearchItem("e:WAIT,0004", examId, "e:WAIT,0004");
        searchXml.addSearchItem(item);
        // init tag array
        String[] tags = new String[fieldTagPair.size() + 2];
        Pair pair = null;
        tags[0] = "e:WAIT,0110"; // order id
        tags[1] = "p:WAIT,0128"; // patient intra id
        for (int i = 0; i < fieldTagPair.size(); i++) {
            pair = fieldTagPair.get(i);
            tags[i + 2] = pair.value;
        }
        // query tag
        String[][] result = extendNotifyDao.queryTags(searchXml.toXML(), tags);
        // put the value to map
        if (result != null && result.length > 0) {
            tagValueMap.put(ExtendNotifyContants.FIELD_ORDER_ID, result[0][0]);
            tagValueMap.put(ExtendNotifyContants.FIELD_PATIENT_INTRA_ID, result[0][1]);
            for (int i = 0; i < fieldTagPair.size(); i++) {
                pair = fieldTagPair.get(i);
                tagValueMap.put(pair.key, result[0][i + 2]);
            }
        }
        return tagValueMap;
    }

    /**
     * reload the notify code data
     */
    public void reload() {
        // Because the lists are cleared first, a failed reload leaves them empty rather than
        // holding the old settings.
        notifyStatusList.clear();
        fieldTagPair.clear();
        loadData();
    }

    /**
     * clear time out notifications
     * @throws Exception
     */
    public void deleteTimeoutNotification() throws Exception {
        // Uses the timeout loaded at creation or at the last reload.
        this.extendNotifyDao.deleteTimeoutNotification(timeoutInterval);
    }

    public void handleNotification(int eventID) throws Exception {
        this.extendNotifyDao.handleNOtification(eventID);
    }

    public int getMaintainInterval() {
        return maintainInterval;
    }

}
