/*
 * Serves the backup-session data as a web service endpoint. It delegates to one shared
 * BackupSessionDao and turns SQL failures into a ServException with the generic server-error
 * message after logging them. The configured tag list is parsed from the XML held by the
 * PatientTagsStorage singleton. Patient queries first map tag/value conditions onto a DataInfo,
 * and fall back to ImpSearchEngineer to fill patientIntraID when the conditions do not supply it.
 */
package com.ge.med.dragon.rispacs.grouphospital.backupsession;

import com.ge.med.Pair;
import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.ghBackupSession.GHBackupSessionInfo;
import com.ge.med.dragon.rispacs.ghBackupSession.GHBackupSessionMgmtOperations;
import com.ge.med.dragon.rispacs.ghBackupSession.GHBackupSessionModifyDataInfo;
import com.ge.med.dragon.rispacs.ghBackupSession.GHBackupSessionPatientInfo;
import com.ge.med.dragon.rispacs.grouphospital.backup.PatientTagsStorage;
import com.ge.med.dragon.rispacs.integration.riscorba.XMLBuilder;
import com.ge.med.dragon.rispacs.search.ImpSearchEngineer;
import com.ge.med.message.Messages;
import com.ge.med.rispacs.registerserver.DataInfo;
import com.ge.med.util.XmlUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@WebService(name = "BackupSessionMgmtService", endpointInterface = "com.ge.med.dragon.rispacs.ghBackupSession.GHBackupSessionMgmtOperations", targetNamespace = "http://vendor.example/rispacs/")
public class ImpBackupSessionMgmt implements GHBackupSessionMgmtOperations {
    private static final Logger logger = Logger.getLogger(ImpBackupSessionMgmt.class);
    private static final String SERVER_ERROR = Messages.getString("ServerError");
    /**
     * The DAO holds no state of its own, so a single instance serves all requests.
     */
    private BackupSessionDao backupSessionDao = new BackupSessionDao();

    @Override
    public Pair[] getConfiguredTagInfo() throws ServException {
        List<Pair> tags = new ArrayList<Pair>();
        String patientTagsXML = PatientTagsStorage.getInstance().getPatientTagsXML();
        try {
            Document document = XmlUtils.parseXmlString(patientTagsXML);
            Element root = document.getDocumentElement();
            NodeList nlsColumn = root.getElementsByTagName("column");
            for (int i = 0; i < nlsColumn.getLength(); i++) {
                Element e = (Element) nlsColumn.item(i);
                String value = e.getAttribute("value");
                String name = e.getAttribute("name");
                tags.add(new Pair(value, name));
            }

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }
        return tags.toArray(new Pair[0]);
    }

    @Override
    public GHBackupSessionInfo[] getGHBackupSessionInfoArray() throws ServException {
        try {
            return backupSessionDao.getGHBackupSessionInfoArray().toArray(new GHBackupSessionInfo[0]);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }
    }

    @Override
    public GHBackupSessionPatientInfo[] getGHBackupSessionPatientInfoArray(String backupSessionID, Pair[] conditions)
            throws ServException {
        try {
            DataInfo dataInfo = searchDataInfo(conditions);
            // Null with non-empty conditions means the search found no patient. Passing that null
            // on would return every other-hospital row, so an empty array is returned instead.
            if (dataInfo == null && conditions != null && conditions.length > 0) {
                return new GHBackupSessionPatientInfo[0];
            }
            return backupSessionDao.getGHBackupSessionPatientInfoArray(backupSessionID, dataInfo).toArray(
                    new GHBackupSessionPatientInfo[0]);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }
    }

    /**
     * Returns null for no conditions, and also when no patient matches the search. The DAO treats
     * null as "no patient filter", so the caller returns an empty list when a search has no hit.
     */
    private DataInfo searchDataInfo(Pair[] conditions) {
        DataInfo dataInfo = new DataInfo();
        XMLBuilder searchBuilder = new XMLBuilder();
        if (conditions == null || conditions.length == 0) {
            return null;
        }
        // Every condition feeds the search XML, but only the three recognised tags set DataInfo
        // fields. A repeated tag overwrites the earlier value.
        for (int i = 0; i < conditions.length; i++) {
            String tag = conditions[i].key;
            String value = conditions[i].value;
            convertData(dataInfo, tag, value);
            searchBuilder.addElement(tag, value);
        }
        // The search runs only when no condition supplied the patient id. It requests that single
        // column, and only the first hit's value is used; further matches are ignored.
        if (StringUtils.isBlank(dataInfo.patientIntraID)) {
            String[] tags = new String[] { "p:WAIT,0128" };
            String[][] info = new ImpSearchEngineer().search(searchBuilder.toXml(), tags);
            if (info.length == 0) {
                return null;
            }
            dataInfo.patientIntraID = info[0][0];
        }

        return dataInfo;
    }

    /**
     * A tag outside the three recognised ones leaves dataInfo unchanged. A null tag throws
     * NullPointerException from equals.
     */
    private void convertData(DataInfo dataInfo, String tag, String value) {
        if (tag.equals("e:WAIT,0004")) {// examId
            dataInfo.examID = value;
        } else if (tag.equals("e:WAIT,0110")) {// orderId
            dataInfo.orderID = value;
        } else if (tag.equals("p:WAIT,0128")) {// patientIntralId
            dataInfo.patientIntraID = value;
        }
    }

    @Override
    public GHBackupSessionModifyDataInfo[] getGHBackupSessionModifyDataInfoArray(String backupSessionID,
            String patientIntralID, String orderID, String examID) throws ServException {
        try {
            return backupSessionDao.getGHBackupSessionModifyDataInfoArray(backupSessionID, patientIntralID, orderID,
                    examID).toArray(new GHBackupSessionModifyDataInfo[0]);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }
    }

    @Override
    public void reloadPatientTagsXML() throws ServException {
        // Reloads through the same singleton that getConfiguredTagInfo reads, so later tag
        // requests use the reloaded XML.
        PatientTagsStorage.getInstance().loadPatientTagsXML();
    }
}
