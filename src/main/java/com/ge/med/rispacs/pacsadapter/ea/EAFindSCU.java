/*
 * Looks up studies on a remote DICOM archive by accession number and groups the matches per
 * accession number. query drives the fixed order open, find, close: open builds the association
 * from settings in a properties file and stores it in the assoc and aassoc fields, find sends one
 * study-level C-FIND and gathers the pending responses, and close releases the association.
 * Results are built as EAStudyInfo objects, with dates and times reformatted on the way. A null
 * result means no association, a failed or interrupted exchange, or no matches.
 */
package com.ge.med.rispacs.pacsadapter.ea;

import com.ge.med.dragon.rispacs.common.util.ServerLocatorHelper;

import java.io.IOException;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDs;
import org.dcm4che.net.AAssociateAC;
import org.dcm4che.net.AAssociateRQ;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.Association;
import org.dcm4che.net.AssociationFactory;
import org.dcm4che.net.Dimse;
import org.dcm4che.net.FutureRSP;
import org.dcm4che.net.PDU;

public class EAFindSCU {

    // beside globe.properties (GlobeConfigUtil): the folder was named as root's home, /root/rispacsconf
    private static final String FILE_NAME = System.getProperty("user.home") + "/rispacsconf/serverlocator.properties";
    /**
     * Passed to setSoCloseDelay when the association is opened.
     */
    private static final int CLOSE_DELAY_TIME = 500;
    private static final int DIMSE_TIMEOUT = 0;
    /**
     * Time, in milliseconds, allowed for the archive to accept the association request.
     */
    private static final int AC_TIMEOUT = 5000;
    private static final int MAX_PDU_LENGTH = 16352;
    /**
     * Identifier of the only presentation context offered; find builds its request with the
     * literal 1, which must stay equal to this.
     */
    private static final int PCID = 1;
    
    private static final Logger LOGGER = Logger.getLogger(EAFindSCU.class);
    
    private AssociationFactory af;

    /**
     * Set by open and reset to null when the archive does not accept, which query uses to skip
     * find.
     */
    private Association assoc;
    /**
     * Only set after acceptance; close checks it to decide whether a release is needed.
     */
    private ActiveAssociation aassoc;
    
    public EAFindSCU() {
        this.af = AssociationFactory.getInstance();
    }
    
    /**
     * close runs in every case, so the association is released even when find throws.
     */
    public Map<String, List<EAStudyInfo>> query(List<String> accessionNumbers) {
        Map<String, List<EAStudyInfo>> result = null;
        try {
            open();
            // association rejected
            if (assoc != null) {
                result = find(accessionNumbers);
            }
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        } catch (InterruptedException e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            close();
        }
        return result;
    }
    
    /**
     * Reads EA_IP, EA_PORT, SERVER_AE_TITLE and EA_TITLE from FILE_NAME; EA_PORT must parse as an
     * integer.
     */
    private void open() throws IOException {
        final String[] ts = { UIDs.ExplicitVRLittleEndian, UIDs.ImplicitVRLittleEndian };
        ServerLocatorHelper locatorHelper = new ServerLocatorHelper(FILE_NAME);
        String eaIpAddress = locatorHelper.get("EA_IP");
        int eaPort = Integer.valueOf(locatorHelper.get("EA_PORT"));
        assoc = af.newRequestor(new Socket(eaIpAddress, eaPort));
        assoc.setAcTimeout(AC_TIMEOUT);
        assoc.setDimseTimeout(DIMSE_TIMEOUT);
        assoc.setSoCloseDelay(CLOSE_DELAY_TIME);
        assoc.setPackPDVs(false);
        final AAssociateRQ aarq = af.newAAssociateRQ();
        aarq.setCallingAET(locatorHelper.get("SERVER_AE_TITLE"));
        aarq.setCalledAET(locatorHelper.get("EA_TITLE"));
        aarq.setMaxPDULength(MAX_PDU_LENGTH);
        aarq.addPresContext(af.newPresContext(PCID, UIDs.StudyRootQueryRetrieveInformationModelFIND, ts));
        final PDU assocAC = assoc.connect(aarq);
        // Any reply other than an accept leaves the active association unset, so find is never
        // called.
        if (!(assocAC instanceof AAssociateAC)) {
            assoc = null;
            return;
        }
        // Started here, before find invokes the request on it.
        aassoc = af.newActiveAssociation(assoc, null);
        aassoc.start();
    }
    
    private Map<String, List<EAStudyInfo>> find(List<String> accessionNumbers) throws InterruptedException, IOException {
        Map<String, List<EAStudyInfo>> result = null;
        Dataset keys = createDataset(accessionNumbers);
        Command rqCmd = DcmObjectFactory.getInstance().newCommand();
        // Priority 0 is the DICOM MEDIUM priority.
        rqCmd.initCFindRQ(assoc.nextMsgID(), UIDs.StudyRootQueryRetrieveInformationModelFIND, 0);
        Dimse findRq = af.newDimse(1, rqCmd, keys);
        FutureRSP future = aassoc.invoke(findRq);
        // Blocks until the final response; each match comes back as a pending response, which
        // listPending returns.
        future.get();
        List<Dimse> list = future.listPending();
        result = convertList2Map(list);
        return result;
    }
    
    /**
     * Groups matches by accession number in a sorted map; responses for A1, A2, A1 give
     * {A1=[first, third], A2=[second]}. An IOException while reading any dataset discards the
     * whole map and returns null.
     */
    private Map<String, List<EAStudyInfo>> convertList2Map(List<Dimse> list) {
        Map<String, List<EAStudyInfo>> result = null;
        if (list != null && !list.isEmpty()) {
            result = new TreeMap<String, List<EAStudyInfo>>();
            try {
                for(Dimse dimse : list) {
                    EAStudyInfo study = new EAStudyInfo();
                    study.setAccessionNumber(dimse.getDataset().getString(Tags.AccessionNumber));
                    // StudyDate and StudyTime are reformatted, e.g. time 143005 becomes 14:30:05;
                    // an unparsable value becomes an empty string.
                    study.setStudyDate(eaDate2ceDate(dimse.getDataset().getString(Tags.StudyDate)));
                    study.setStudyTime(eaTime2ceTime(dimse.getDataset().getString(Tags.StudyTime)));
                    study.setStudyInstanceUID(dimse.getDataset().getString(Tags.StudyInstanceUID));
                    study.setStationName(dimse.getDataset().getString(Tags.StationName));
                    study.setPatientID(dimse.getDataset().getString(Tags.PatientID));
                    List<EAStudyInfo> studyList = result.get(dimse.getDataset().getString(Tags.AccessionNumber));
                    if (studyList == null) {
                        studyList = new ArrayList<EAStudyInfo>();
                    }
                    studyList.add(study);
                    result.put(dimse.getDataset().getString(Tags.AccessionNumber), studyList);
                }
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
                result = null;
            }
        }
        return result;
    }
    
    /**
     * Returns null for a null or empty list; otherwise the attributes added without values are
     * return keys the archive fills in for each match.
     */
    private Dataset createDataset(List<String> accessionNumbers) {
        Dataset keys = null;
        if (accessionNumbers != null && !accessionNumbers.isEmpty()) {
            keys = DcmObjectFactory.getInstance().newDataset();
            keys.putCS(Tags.QueryRetrieveLevel, "STUDY");
            keys.putUI(Tags.StudyInstanceUID);
            keys.putDA(Tags.StudyDate);
            keys.putTM(Tags.StudyTime);
            keys.putTM(Tags.StationName);
            keys.putUI(Tags.PatientID);
            // multiple accession numbers are joined with the DICOM value separator
            StringBuilder accessionNumber = new StringBuilder();
            // Joins values with a single backslash, so [A1, A2, A3] becomes A1\A2\A3 and matches
            // any of the three.
            accessionNumber.append(accessionNumbers.get(0));
            for(int i = 1; i < accessionNumbers.size(); i++) {
                accessionNumber.append("\\");
                accessionNumber.append(accessionNumbers.get(i));
            }
            keys.putSH(Tags.AccessionNumber, accessionNumber.toString());
       }
        return keys;
    }
    
    /**
     * When the archive did not accept, aassoc is still null and nothing is released here.
     */
    private void close() {
        if (aassoc == null) {
            return;
        }
        try {
            aassoc.release(false);
        } catch (InterruptedException e) {
            LOGGER.error(e.getMessage(), e);
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }
    
    /**
     * Converts yyyyMMdd to yyyy-MM-dd; a null or unparsable input is logged and yields an empty
     * string.
     */
    private String eaDate2ceDate(String eaDate) {
        String ceDate = "";
        SimpleDateFormat eaFormat = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat ceFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            ceDate = ceFormat.format(eaFormat.parse(eaDate));
        } catch (Exception e) {
            LOGGER.error("Illegal date format: " + eaDate);
        }
        return ceDate;
    }
    
    /**
     * Converts HHmmss to HH:mm:ss; a null or unparsable input is logged and yields an empty
     * string.
     */
    private String eaTime2ceTime(String eaTime) {
        String ceTime = "";
        SimpleDateFormat eaFormat = new SimpleDateFormat("HHmmss");
        SimpleDateFormat ceFormat = new SimpleDateFormat("HH:mm:ss");
        try {
            ceTime = ceFormat.format(eaFormat.parse(eaTime));
        } catch (Exception e) {
            LOGGER.error("Illegal time format: " + eaTime);
        }
        return ceTime;
    }
    
}
