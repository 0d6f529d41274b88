/*
 * Web service endpoint that hands each notice operation to a singleton DAO and turns any
 * SQLException into a ServException carrying only its message. getNotices fetches a hospital's
 * unexpired notices that the user has not yet seen, then keeps only those the user may view. For
 * that filter it resolves each notice's event type through a type cache made for that call.
 * setLastNoticeID moves the user's seen marker forward, and this changes what later getNotices
 * calls return.
 */
package com.ge.med.dragon.rispacs.adminnotice;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.catcorb.privilege.PermissionControllerOperations;
import com.ge.med.dragon.rispacs.adminNotice.Notice;
import com.ge.med.dragon.rispacs.adminNotice.NoticeEventType;
import com.ge.med.dragon.rispacs.adminNotice.NoticeServiceMgmtOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.jws.WebParam;
import javax.jws.WebService;

import org.apache.commons.lang3.StringUtils;

/**
 * implementation for interface {@link NoticeServiceMgmtOperations}
 */
@WebService(name = "NoticeServiceMgmtService", endpointInterface = "com.ge.med.dragon.rispacs.adminNotice.NoticeServiceMgmtOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpNoticeServiceMgmt implements NoticeServiceMgmtOperations {
    public Notice[] getNotices(@WebParam(partName = "hospitalID", name = "HospitalID", targetNamespace = "http://med.ge.com/rispacs/") int hospitalID,
            @WebParam(partName = "auditCom", name = "AuditCommon", targetNamespace = "http://med.ge.com/rispacs/") AuditCommon auditCom) throws ServException {
        try {
            List<Notice> notices = new ArrayList<Notice>();
            // Made for each request, so cached type rows live only for this call; notices of the
            // same type in one response share a single lookup.
            CachedNoticeEventTypeDAO typeDao = new CachedNoticeEventTypeDAO();
            for (Notice notice : NoticeDAO.getInstance().getNotices(hospitalID, auditCom)) {
                if (hasPermission(notice, auditCom, typeDao)) {
                    notices.add(notice);
                }
            }
            return notices.toArray(new Notice[notices.size()]);
        } catch (SQLException e) {
            throw new ServException(e.getMessage());
        }
    }

    /**
     * A type whose app, module or feature is empty (this includes a name with no row, whose fields
     * are never set) is visible to every user. Otherwise a notice tied to an exam is checked
     * against that exam: examID 42 is passed as "42". An examID of 0 or below falls back to a
     * feature-level check for the user.
     */
    private boolean hasPermission(Notice notice, AuditCommon auditCom, CachedNoticeEventTypeDAO typeDao) throws SQLException {
        NoticeEventType type = typeDao.getNoticeTypeByName(notice.noticeType);
        if (StringUtils.isNotEmpty(type.appName) && StringUtils.isNotEmpty(type.moduleName)
                && StringUtils.isNotEmpty(type.featureName)) {
            PermissionControllerOperations operations = (PermissionControllerOperations) ServiceFactory.getService("PermissionGain");
            return notice.examID > 0
                    ? operations.hasPermissionForExam(auditCom.getUsername(), type.appName, type.moduleName, type.featureName, String.valueOf(notice.examID))
                    : operations.hasFeature(auditCom.getUsername(), type.appName, type.moduleName, type.featureName);
        } else {
            return true;
        }
    }

    /**
     * Returns the generated notice ID, or 0 if the insert yielded no key.
     */
    @Override
    public int addNotice(Notice noticeInfo) throws ServException {
        try {
            return NoticeDAO.getInstance().addNotice(noticeInfo);
        } catch (SQLException e) {
            throw new ServException(e.getMessage());
        }
    }

    /**
     * Removes every notice that has this type and reference ID; a call that matches nothing does
     * not raise an error.
     */
    @Override
    public void deleteNotice(@WebParam(partName = "noticeType", name = "NoticeType", targetNamespace = "http://med.ge.com/rispacs/") String noticeType,
            @WebParam(partName = "referenceID", name = "ReferenceID", targetNamespace = "http://med.ge.com/rispacs/") int referenceID) throws ServException {
        try {
            NoticeDAO.getInstance().deleteNotice(noticeType, referenceID);
        } catch (SQLException e) {
            throw new ServException(e.getMessage());
        }
    }

    /**
     * Records noticeID as the user's last seen notice, so later getNotices calls return only
     * notices with a higher ID.
     */
    public void setLastNoticeID(@WebParam(partName = "noticeID", name = "NoticeID", targetNamespace = "http://med.ge.com/rispacs/") int noticeID,
            @WebParam(partName = "auditCom", name = "AuditCommon", targetNamespace = "http://med.ge.com/rispacs/") AuditCommon auditCom) throws ServException {
        try {
            NoticeSubscribeInfoDAO.getInstance().setLastNoticeID(noticeID, auditCom.getUserID());
        } catch (SQLException e) {
            throw new ServException(e.getMessage());
        }
    }

    /**
     * The value is matched against NoticeEvent.ReferenceID by the DAO query, and the resulting
     * ModifyReport notices come newest first.
     */
    public Notice[] getModifyReportNotices(@WebParam(partName = "userID", name = "UserID", targetNamespace = "http://med.ge.com/rispacs/") int userID) throws ServException {
        try {
            return NoticeDAO.getInstance().getModifyReportNotices(userID);
        } catch (SQLException e) {
            throw new ServException(e.getMessage());
        }
    }
}
