/*
 * Turns an assembled ENM XML string into exam event objects. It first rewrites some alternative
 * element and attribute names to the short forms in ENMFields, then parses the DOM and builds one
 * object per EVENT element whose type is AC, SA, EM or EC. AC and SA both yield
 * ENMAcquisitionChange. For SA it also looks up the exam UID in the PACS database through
 * getExamUIDByAccessionNumber, which runs one query per SA event. Events of any other type are
 * dropped without being reported.
 */
package com.ge.med.rispacs.pacsadapter.enm;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.XmlUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Parse and process XML output from ENM.
 */
public final class ENMParser implements ENMFields {
    private static final Logger LOGGER = Logger.getLogger(ENMParser.class);

    private ENMParser() {
    }

    /**
     * Parse ENM XML message. Response with ENMExam array.
     */
    public static ENMExam[] parse(String message)
            throws ParserConfigurationException, SAXException, IOException {
        // These calls are plain text substitutions over the whole string, not over parsed names.
        // For example, study_instance_uid="1.2" becomes suid="1.2", and both Event and EVENT
        // element names end up as EVENT, so the lookup below needs only one tag name.
        message = message.replaceAll(EVENT_20, EVENT_21);
        message = message.replaceAll(STUDY_INSTANCE_UID, SUID);
        message = message.replaceAll(RIS_EXAM_ID, AN);
        message = message.replaceAll(EXAM_UID, EUID);
        message = message.replaceAll(IMAGE_CNT, NI);
        message = message.replaceAll(ASQ, AQS);
        List<ENMExam> enmExamList = new ArrayList<>();

        Document document = XmlUtils.parseXmlString(message);
        document.normalize();
        Element root = document.getDocumentElement();
        // getElementsByTagName matches EVENT elements at any depth below the root, in document
        // order, so nested events are included too.
        NodeList nls = root.getElementsByTagName(EVENT_21);
        for (int i = 0; i < nls.getLength(); i++) {
            Node node = nls.item(i);
            if (node.getAttributes() != null) {
                Element element = (Element) node;
                // A missing type attribute gives "", which matches no branch and leaves enmExam
                // null, so the event is skipped.
                String type = element.getAttribute(TYPE);
                ENMExam enmExam = null;
                // For AC events every value comes straight from an attribute, and any attribute
                // the event lacks is stored as "".
                if (type.equals(AC)) {
                    enmExam = new ENMAcquisitionChange();
                    enmExam.setEventType(type);
                    enmExam.setStudyDate(element.getAttribute(SD).trim());
                    enmExam.setAccessionNum(element.getAttribute(AN).trim());
                    enmExam.setExamStatus(element.getAttribute(ES).trim());
                    enmExam.setStudyUid(element.getAttribute(SUID).trim());
                    enmExam.setExamUid(element.getAttribute(EUID).trim());
                    enmExam.setUserId(element.getAttribute(UID).trim());
                    ((ENMAcquisitionChange) enmExam)
                            .setImageCount(element.getAttribute(NI).trim());
                    ((ENMAcquisitionChange) enmExam)
                            .setAcqStatus(element.getAttribute(AQS).trim());
                } else if (type.equals(SA)) { // FORCE dicom to PACS from modality cache
                    // For SA events the status is forced to "40" and the es attribute is ignored.
                    // The study UID comes from ssuid rather than suid, and the exam UID comes from
                    // the database by accession number; it is "" when no row matches or the query
                    // fails.
                    enmExam = new ENMAcquisitionChange();
                    enmExam.setEventType(type);
                    enmExam.setStudyDate(element.getAttribute(SD).trim());
                    enmExam.setAccessionNum(element.getAttribute(AN).trim());
                    enmExam.setExamStatus("40"); //Status code is 40, means add Images to Exam
                    //study uid comes from ssuid, exam_uid is looked up by AccessionNumber
                    enmExam.setStudyUid(element.getAttribute(SSUID).trim());
                    enmExam.setExamUid(getExamUIDByAccessionNumber(element.getAttribute(AN).trim()));
                    enmExam.setUserId(element.getAttribute(UID).trim());
                    ((ENMAcquisitionChange) enmExam)
                            .setImageCount(element.getAttribute(NI).trim());
                    ((ENMAcquisitionChange) enmExam)
                            .setAcqStatus(element.getAttribute(AQS).trim());
                } else if (type.equals(EM)) {
                    // A merge event carries only its event time, accession number and study UID;
                    // ENMServer does not dispatch this type to any listener.
                    enmExam = new ENMExamMerge();
                    enmExam.setEventType(type);
                    enmExam.setEventDateTime(element.getAttribute(EDT).trim());
                    enmExam.setAccessionNum(element.getAttribute(AN).trim());
                    enmExam.setStudyUid(element.getAttribute(SUID).trim());
                } else if (type.equals(EC)) {
                    // EC events also take the procedure description from pd; pc is not read.
                    enmExam = new ENMExamStatusChange();
                    enmExam.setEventType(type);
                    enmExam.setStudyUid(element.getAttribute(SUID).trim());
                    enmExam.setAccessionNum(element.getAttribute(AN).trim());
                    enmExam.setExamUid(element.getAttribute(EUID).trim());
                    enmExam.setExamStatus(element.getAttribute(ES).trim());
                    ((ENMExamStatusChange) enmExam)
                            .setProcedureDesc(element.getAttribute(PD).trim());
                    enmExam.setStudyDate(element.getAttribute(SD).trim());
                }
                if (enmExam != null) {
                    enmExamList.add(enmExam);
                }
            }
        }
        // The array keeps document order and is empty, not null, when no event matched.
        return enmExamList.toArray(new ENMExam[enmExamList.size()]);
    }

    /**
     * Looks up exam_uid in exam_folder_view for one accession number. It returns "" when nothing
     * matches.
     */
    protected static String getExamUIDByAccessionNumber(String accessioNumber) {
        String examUid = "";
        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        try {
            connection = ConnectionPool.getCPacsConnection();
            final String sql = "select exam_uid from exam_folder_view  WHERE ris_exam_id=?";
            stmt = connection.prepareStatement(sql);
            stmt.setString(1, accessioNumber);
            set = stmt.executeQuery();
            // When several rows match, each one overwrites examUid, so the last row returned wins.
            while (set.next()) {
                examUid = set.getString(1);
            }
            LOGGER.debug("Exam_UID=" + examUid);
        } catch (Exception e) {
            DatabaseUtil.safeRollback(connection);
            LOGGER.error(e.getMessage(), e);
        } finally {
            // Auto-commit is restored and the result set, statement and connection are closed
            // whether or not the query succeeded.
            DatabaseUtil.safeSetAutoCommit(connection, true);
            DatabaseUtil.safeCloseResultSet(set);
            DatabaseUtil.safeCloseStatement(stmt);
            DatabaseUtil.safeCloseConnection(connection);
        }
        return examUid;
    }
}
