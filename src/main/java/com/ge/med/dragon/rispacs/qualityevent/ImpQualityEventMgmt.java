/*
 * Serves quality events for an exam as a web service: listing them, recording a new one and
 * closing an open one. Adding takes one pooled connection with auto-commit off, so the event
 * insert and the optional admin notice commit or roll back together. The notice is written only
 * when the caller asks for it and the search engine returns a hospital ID for the exam. After a
 * successful add or close, the exam ID is sent in a JMS message. SQL errors reach the caller as
 * ServException carrying the driver's message.
 */
package com.ge.med.dragon.rispacs.qualityevent;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.adminNotice.Notice;
import com.ge.med.dragon.rispacs.adminNotice.NoticeServiceMgmtOperations;
import com.ge.med.dragon.rispacs.adminnotice.NoticeDAO;
import com.ge.med.dragon.rispacs.search.SearchEngineerOperations;
import com.ge.med.dragon.rispacs.searcher.SearchItem;
import com.ge.med.dragon.rispacs.searcher.SearchXML;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.message.Messages;
import com.ge.med.report.JMSHelper;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.jws.WebParam;
import javax.jws.WebService;

import org.apache.commons.lang3.StringUtils;

@WebService(
        name = "QualityEventService",
        endpointInterface = "com.ge.med.dragon.rispacs.qualityevent.QualityEventMgmtOperations",
        targetNamespace = "http://med.ge.com/rispacs/"
)
public class ImpQualityEventMgmt implements QualityEventMgmtOperations {
    /**
     * Returned by getHospitalIDForExam when the search gives no usable value; because
     * addQualityEvent requires an ID greater than this, -1 stops a notice from being written.
     */
    public static final int INVALID_HOSPITAL_ID = -1;
    private static final String ALREADY_CLOSED = Messages.getString("ImpQualityEventMgmt.alreadyClosed");

    @Override
    public QualityEvent[] getQualityEventsByExamId(@WebParam(name = "ExamId", targetNamespace = "http://med.ge.com/rispacs/", partName = "examId") String examId) throws ServException {
        try {
            // The DAO parses examId as an int, so a non-numeric ID throws NumberFormatException,
            // which this catch does not turn into a ServException.
            List<QualityEvent> list = QualityEventDAO.getInstance().getQualityEventByExamId(examId);
            return list.toArray(new QualityEvent[list.size()]);
        } catch (SQLException e) {
            throw new ServException(e.getMessage());
        }
    }

    @Override
    public void addQualityEvent(
            @WebParam(name = "QualityEvent", targetNamespace = "http://med.ge.com/rispacs/", partName = "qualityEvent") QualityEvent qualityEvent,
            @WebParam(name = "AuditCommon", targetNamespace = "http://med.ge.com/rispacs/", partName = "auditCom") AuditCommon auditCom)
            throws ServException {
        // This one connection is handed to both the event insert and NoticeDAO, which is what puts
        // the two writes in one transaction.
        Connection connection = ConnectionPool.getConnection();
        try {
            //begin transaction.
            DatabaseUtil.safeSetAutoCommit(connection, false);

            // Returns the generated key of the new row, or 0 if the driver returns none.
            int qualityEventId = QualityEventDAO.getInstance().addQualityEvent(qualityEvent, connection);
            // The lookup goes through the search service rather than this connection, so it is not
            // part of the transaction.
            int hospitalID = getHospitalIDForExam(qualityEvent.examId);
            // Example: noticeAdmin true and a lookup result of 3 writes a notice for hospital 3; a
            // lookup result of -1 skips the notice, but the event is still committed.
            if(qualityEvent.noticeAdmin && hospitalID > INVALID_HOSPITAL_ID) {
                Notice notice = new Notice();
                notice.noticeType = "QualityEvent";
                notice.hospitalID = hospitalID;
                notice.examID = qualityEvent.examId;
                notice.createUserID = qualityEvent.createUserId;
                notice.content = qualityEvent.createReason;
                // The notice's referenceID holds the event ID, the same key that closeQualityEvent
                // uses to delete the notice.
                notice.referenceID = qualityEventId;
                NoticeDAO.getInstance().addNotice(notice, connection);
            }
            // The commit comes first, so the message is sent only once both rows are committed.
            connection.commit();
            List<String> ids = new ArrayList<String>();
            ids.add(qualityEvent.examId + "");
            JMSHelper.sentJMSMessage(ids, "default", true);
        } catch (SQLException e) {
            DatabaseUtil.safeRollback(connection);
            throw new ServException(e.getMessage());
        } catch (RuntimeException e) {
            DatabaseUtil.safeRollback(connection);
            throw e;
        } finally {
            // Auto-commit is restored before the connection goes back to the pool, so its next
            // user does not get manual-commit mode.
            DatabaseUtil.safeSetAutoCommit(connection, true);
            DatabaseUtil.safeCloseConnection(connection);
        }
    }

    // looks up the exam's hospital ID through the search engine
    private int getHospitalIDForExam(int examId) {
        SearchEngineerOperations seo = (SearchEngineerOperations) ServiceFactory.getService("SearchEngineer");
        SearchXML searchXml = new SearchXML();
        searchXml.addSearchItem(new SearchItem("e:WAIT,0004", examId, "e:WAIT,0004"));
        String[][] ret = seo.search(searchXml.toXML(), new String[] {"e:WAIT,0581"});
        // Accepts only exactly one row with one non-empty column; Integer.parseInt still throws if
        // that text is not a number.
        if (ret != null && ret.length == 1 && ret[0].length == 1 && StringUtils.isNotEmpty(ret[0][0])) {
            return Integer.parseInt(ret[0][0]);
        }
        return INVALID_HOSPITAL_ID;
    }

    @Override
    public void closeQualityEvent(
            @WebParam(name = "QualityEvent", targetNamespace = "http://med.ge.com/rispacs/", partName = "qualityEvent") QualityEvent qualityEvent,
            @WebParam(name = "AuditCommon", targetNamespace = "http://med.ge.com/rispacs/", partName = "auditCom") AuditCommon auditCom)
            throws ServException {
        try {
            // False means no row with this ID still had Status 'Open', which covers an event that
            // is already closed and an ID that does not exist.
            if (!QualityEventDAO.getInstance().updateQualityEvent(qualityEvent)) {
                throw new ServException(ALREADY_CLOSED);
            }

            //delete notice
            NoticeServiceMgmtOperations nsmops = (NoticeServiceMgmtOperations) ServiceFactory.getService("NoticeMgmt");
            // This deletion runs in the notice service, outside the update above, so the close is
            // kept even if this call fails.
            nsmops.deleteNotice("QualityEvent", qualityEvent.id);

            List<String> ids = new ArrayList<String>();
            ids.add(qualityEvent.examId + "");
            JMSHelper.sentJMSMessage(ids, "default", true);
        } catch (SQLException e) {
            throw new ServException(e.getMessage());
        }
    }
}
