/*
 * Builds the outbound HL7 side of the temporary-patient sync and wraps the database calls it
 * needs. getTempPatients returns patient rows whose status is temp. createADTA05Message turns one
 * such row, keyed by tag strings, into an ADT^A05 for the EMPI, and updateTempPatient writes a
 * change back by internal ID. Configuration is read through one shared ImpClientInitiateInfo, and
 * a process-wide counter numbers the outgoing messages.
 */
package com.ge.med.dragon.rispacs.empi;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.v25.datatype.CX;
import ca.uhn.hl7v2.model.v25.datatype.XAD;
import ca.uhn.hl7v2.model.v25.datatype.XPN;
import ca.uhn.hl7v2.model.v25.message.ADT_A05;
import ca.uhn.hl7v2.model.v25.segment.MSH;
import ca.uhn.hl7v2.model.v25.segment.PID;

import com.ge.med.dragon.rispacs.db.tableviewman.PatientInfoTM;
import com.ge.med.rispacs.ImpClientInitiateInfo;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public final class EMPIServerMonitorHelper {
    private static final Logger LOGGER = Logger.getLogger(EMPIServerMonitorHelper.class);
    private static final String HL7_DATE_FORMAT = "yyyyMMdd";
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Starts at 1 and is shared by every message built in this JVM; getAndIncrement keeps the
     * numbers unique across threads.
     */
    private static AtomicLong messsageCounter = new AtomicLong(1);
    private static ImpClientInitiateInfo clientInfo = new ImpClientInitiateInfo();
    /**
     * Read once when the class loads, falling back to RISUser, so later property changes are not
     * seen until a restart.
     */
    private static String RISUSER = clientInfo.getHL7PropertyWithDefaultValue("EMPIServer.user", "RISUser");

    private EMPIServerMonitorHelper() {

    }

    /**
     * Returns the poll interval in seconds, 3 by default; a non-numeric property makes
     * Long.parseLong throw NumberFormatException.
     */
    public static long getSleepTime() {
       long sleepTime = 3;
              String property = clientInfo.getHL7PropertyWithDefaultValue("EMPIServerMonitor.sleepTime", "3");

        if (property != null) {
            sleepTime = Long.parseLong(property);
        }
        return sleepTime;
    }

    public static List<Map<String, String>> getTempPatients() throws SQLException{
        Map<String, String> params = new HashMap<String, String>();
        params.put("PatientStatus", "temp");
        return PatientInfoTM.instance().getPatientInfos(params);
    }

    public static void updateTempPatient(Map<String, String> patientInfo, String patientIntraID) throws SQLException {
        PatientInfoTM.instance().updatePatient(patientInfo, patientIntraID);
    }

    /**
     * Fills MSH from fixed values plus a generated control ID and the configured user in MSH-8,
     * then maps the row's entries into PID and PV1. Keys missing from the map give null values,
     * which leave the matching fields empty.
     */
    public static Message createADTA05Message(Map<String, String> map) throws HL7Exception{
        ADT_A05 adt = new ADT_A05();
        MSH mshSegment = adt.getMSH();
        mshSegment.getFieldSeparator().setValue("|");
        mshSegment.getEncodingCharacters().setValue("^~\\&");
        mshSegment.getSendingApplication().getNamespaceID().setValue("RIS");
        mshSegment.getReceivingApplication().getNamespaceID().setValue("EIP");
        mshSegment.getDateTimeOfMessage().getTime().setValueToSecond(new Date());
        mshSegment.getMessageControlID().setValue("RIS" + getMessageSequenceID());
        mshSegment.getProcessingID().getProcessingID().setValue("P");
        mshSegment.getVersionID().getVersionID().setValue(adt.getVersion());
        mshSegment.getAcceptAcknowledgmentType().setValue("NE");
        mshSegment.getApplicationAcknowledgmentType().setValue("AL");
        mshSegment.getCharacterSet(0).setValue("UTF-8");
        mshSegment.getSecurity().setValue(RISUSER);
        mshSegment.getMessageType().getMessageCode().setValue("ADT");
        mshSegment.getMessageType().getTriggerEvent().setValue("A05");
        mshSegment.getMessageType().getMessageStructure().setValue("ADT_A05");

        PID pid = adt.getPID();
        int index = 0;

        // Each identifier is inserted at position 0, which pushes earlier ones down, so when all
        // three are present PID-3 ends up ordered INPATIENT, OUTPATIENT, then EIP.
        if (!StringUtils.isEmpty(map.get("p:0010,0020"))) {
            CX cxPatientID = pid.insertPatientIdentifierList(index);
            cxPatientID.getIDNumber().setValue(map.get("p:0010,0020"));
            cxPatientID.getAssigningFacility().getNamespaceID().setValue("EIP");

        }
        if (!StringUtils.isEmpty(map.get("p:WAIT,0133"))) {
            CX cxPatientID = pid.insertPatientIdentifierList(index);
            cxPatientID.getIDNumber().setValue(map.get("p:WAIT,0133"));
            cxPatientID.getAssigningFacility().getNamespaceID().setValue("OUTPATIENT");
        }
        if (!StringUtils.isEmpty(map.get("p:WAIT,0120"))) {
            CX cxPatientID = pid.insertPatientIdentifierList(index);
            cxPatientID.getIDNumber().setValue(map.get("p:WAIT,0120"));
            cxPatientID.getAssigningFacility().getNamespaceID().setValue("INPATIENT");
        }

        XPN xpn = pid.insertPatientName(0);
        xpn.getFamilyName().getSurname().setValue(map.get("p:0010,0010"));
        xpn.getGivenName().setValue(map.get("p:WAIT,0113"));

        // The birth date must be in yyyy-MM-dd form and is rewritten as yyyyMMdd; a parse failure
        // is only logged, so the message is still sent without a birth date.
        if(!StringUtils.isEmpty(map.get("p:0010,0030"))) {
            try {
                Date date = parseDate(map.get("p:0010,0030"));
                pid.getDateTimeOfBirth().getTime().setValue(formatHL7Date(date));
            } catch (ParseException e) {
                LOGGER.error(e.getMessage(),e);
            }
        }

        pid.getAdministrativeSex().setValue(map.get("p:0010,0040"));

        XAD address = pid.insertPatientAddress(0);
        address.getStreetAddress().getStreetOrMailingAddress().setValue(map.get("p:0010,1040"));
        address.getZipOrPostalCode().setValue("");

        pid.insertPhoneNumberHome(0).getAnyText().setValue(map.get("p:0010,2154"));
        pid.getSSNNumberPatient().setValue(map.get("p:WAIT,0116"));

        // Patient class is always O.
        adt.getPV1().getPatientClass().setValue("O");

        return adt;
    }

    /**
     * Builds "RIS", today's date as yyyyMMdd, and the counter left-padded with zeros to six
     * digits; for example, counter 42 gives "000042", and a counter of seven or more digits is
     * appended unpadded. The caller adds another "RIS" in front, so MSH-10 starts with "RISRIS".
     */
    private static String getMessageSequenceID() {
        StringBuilder sb = new StringBuilder("RIS" + new SimpleDateFormat(
                HL7_DATE_FORMAT).format(new Date()));
        String countStr = "" + messsageCounter.getAndIncrement();
        for (int i = 0; i < 6 - countStr.length(); i++) {
            sb.append("0");
        }
        sb.append(countStr);
        return sb.toString();
    }

    /**
     * Returns null for a null or empty string instead of throwing; text that does not start with a
     * yyyy-MM-dd date throws ParseException.
     */
    public static Date parseDate(String dateStr) throws ParseException {
        if (!StringUtils.isEmpty(dateStr)) {
            return new SimpleDateFormat(DATE_FORMAT).parse(dateStr);
        }
        return null;
    }

    /**
     * Returns null for null input.
     */
    public static String formatHL7Date(Date date) {
        if(date != null) {
            return new SimpleDateFormat(HL7_DATE_FORMAT).format(date);
        }
        return null;
    }
}
