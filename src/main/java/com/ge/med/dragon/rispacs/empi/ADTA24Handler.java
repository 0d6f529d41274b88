/*
 * Handles HL7 v2.5 ADT^A24 link messages by merging a source patient's orders into a destination
 * patient, then answers with an ACK. processMessage checks the request header and resolves both
 * PID segments through convertPIDToPatient, which looks each patient up in the local patient table
 * by EMPI identifier. It then registers the destination patient if it is absent, moves the orders
 * and copies the hospital ID across. createMSH fills the response header, and any failure becomes
 * a CE acknowledgment carrying the exception text instead of propagating. backendPACS is set from
 * outside and is read only by checkPACSPreconditions.
 */
package com.ge.med.dragon.rispacs.empi;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.v25.datatype.CX;
import ca.uhn.hl7v2.model.v25.message.ACK;
import ca.uhn.hl7v2.model.v25.message.ADT_A24;
import ca.uhn.hl7v2.model.v25.segment.MSA;
import ca.uhn.hl7v2.model.v25.segment.MSH;
import ca.uhn.hl7v2.model.v25.segment.PID;

import com.ge.med.PatientInfo;
import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.audittrail.AuditHelper;
import com.ge.med.dragon.rispacs.common.util.XmlParaBuilder;
import com.ge.med.dragon.rispacs.db.tableviewman.PatientInfoTM;
import com.ge.med.dragon.rispacs.domain.Patient;
import com.ge.med.rispacs.ImpOrderProcess;
import com.ge.med.rispacs.ImpRegistInfo;
import com.ge.med.rispacs.registerserver.OrderProcessOperations;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ADTA24Handler extends AbstractHandler {
    private static final Logger LOGGER = Logger.getLogger(ADTA24Handler.class);
    /**
     * Status text passed to mergeOrders for the orders being moved.
     */
    private static final String MERGE_STATUS = "已合并";
    /**
     * Empty by default, so the PACS check below does nothing until setBackendPACS supplies
     * "GEMINI" in any letter case.
     */
    private String backendPACS = "";

    public void setBackendPACS(String backend) {
        backendPACS = backend;
    }

    @Override
    public boolean canProcess(Message message) {
        return message instanceof ADT_A24;
    }

    @Override
    public Message processMessage(Message message) throws ApplicationException,
            HL7Exception {
        // The whole message is encoded only when debug logging is on, because the encoded text is
        // used for nothing else.
        if (LOGGER.isDebugEnabled()) {
            String encodedMessage = getParser().encode(message);
            LOGGER.debug("Received message:\n\t" + encodedMessage + "\n\n");
        }

        // The ACK and its MSA are created before the try so that every catch branch can still fill
        // in the acknowledgment code and text and return it.
        ACK ack = new ACK();
        MSA msa = ack.getMSA();
        try {
            MSH responseMSH = createMSH(ack);

            ADT_A24 adtA24 = (ADT_A24) message;

            ca.uhn.hl7v2.model.v25.segment.MSH requestMSH = adtA24.getMSH();
            String requestMessageControlID = requestMSH.getMessageControlID()
                    .getValue();
            // MSH-10 is required because it is echoed into MSA-2 so the sender can match this ACK
            // to its request; an empty value ends processing with a CE.
            if (StringUtils.isEmpty(requestMessageControlID)) {
                throw new IllegalArgumentException("MSH-10 is empty.");
            }
            msa.getMessageControlID().setValue(requestMessageControlID);
            String sendingApplicationID = requestMSH.getSendingApplication()
                    .getNamespaceID().getValue();
            // The sender's MSH-3 namespace becomes the response's receiving application, so it is
            // required as well.
            if (StringUtils.isEmpty(sendingApplicationID)) {
                throw new IllegalArgumentException("MSH-3 is empty.");
            }
            responseMSH.getReceivingApplication().getNamespaceID()
                    .setValue(sendingApplicationID);

            PID pid = adtA24.getPID();
            PID pid2 = adtA24.getPID2();

            // Either conversion throws IllegalArgumentException when the PID has no EIP
            // identifier, which yields a CE; a patient not found locally comes back with only its
            // ID set.
            Patient sourcePatient = convertPIDToPatient(pid);
            Patient destPatient = convertPIDToPatient(pid2);

            LOGGER.debug("sourcePatient : " + toString(sourcePatient));
            LOGGER.debug("destPatient : " + toString(destPatient));

            // A source without a name was not found locally, so nothing is merged, yet the ACK is
            // still CA.
            if (!StringUtils.isEmpty(sourcePatient.getName())) {
                if (StringUtils.isEmpty(destPatient.getName())) {
                    LOGGER.debug("Dest patient with patientID " + destPatient.getId() +
                            " is null in RIS. Create dest patient.");
                    // When the destination is missing locally, it is registered with its own EMPI
                    // ID but the source's name and hospital ID, and the returned internal ID is
                    // stored so the merge below targets it.
                    ImpRegistInfo registInfo = new ImpRegistInfo();
                    XmlParaBuilder xmlBuilder = new XmlParaBuilder();
                    xmlBuilder.addNode("p:0010,0020", destPatient.getId());
                    xmlBuilder.addNode("p:0010,0010", sourcePatient.getName());
                    xmlBuilder.addNode("p:WAIT,0522", sourcePatient.getHospitalID());
                    int destPatientIntraID = registInfo.createPatient(xmlBuilder.getXMLString());
                    LOGGER.debug("Create dest patient successfully. PatientIntraID is "
                            + destPatientIntraID);
                    destPatient.setIntraID(destPatientIntraID);
                    destPatient.setName(sourcePatient.getName());
                }

                if (!StringUtils.isEmpty(destPatient.getName()+"")) {
                    // Every order found under the source internal ID is reassigned to the
                    // destination internal ID, passing both names, the merge status and an audit
                    // context.
                    ImpOrderProcess orderProcess = new ImpOrderProcess();
                    String[] orders = orderProcess.queryOrders(sourcePatient.getIntraID()+"");
                    orderProcess.mergeOrders(orders, destPatient.getIntraID()+"",
                            sourcePatient.getIntraID()+"", sourcePatient.getName(),
                            destPatient.getName(), MERGE_STATUS, AuditHelper.getAuditCommon(10));
                    //目标患者无医院号时，沿用源患者的医院号
                    if (StringUtils.isBlank(destPatient.getHospitalID())
                            && !StringUtils.isBlank(sourcePatient.getHospitalID())) {
                        // For a destination created above, hospitalID was never set on the object,
                        // so this copy runs whenever the source has a hospital ID.
                        Map<String, String> updateInfo = new HashMap<>();
                        updateInfo.put("WAIT,0120", sourcePatient.getHospitalID());
                        PatientInfoTM.instance().updatePatient(updateInfo,
                                String.valueOf(destPatient.getIntraID()));
                    }
                }

            } else {
                LOGGER.debug("Source patient with patientID " + sourcePatient.getId() +
                        " is null in RIS. Do nothing.");
            }

            // CA is set only after every step above finishes without an exception.
            msa.getAcknowledgmentCode().setValue("CA");
        } catch (IllegalArgumentException e) {
            // All three catch branches respond the same way: they log the error, set CE and put
            // the exception message in MSA-3.
            LOGGER.error(e.getMessage(), e);
            msa.getAcknowledgmentCode().setValue("CE");
            msa.getTextMessage().setValue(e.getMessage());
        } catch (HL7Exception e) {
            LOGGER.error(e.getMessage(), e);
            msa.getAcknowledgmentCode().setValue("CE");
            msa.getTextMessage().setValue(e.getMessage());
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            msa.getAcknowledgmentCode().setValue("CE");
            msa.getTextMessage().setValue(e.getMessage());
        }

        return ack;
    }

    /**
     * Returns a Patient holding the EMPI ID from the PID-3 repetition whose assigning facility
     * namespace is "EIP"; if several repetitions match, the last one wins. The internal ID, name
     * and hospital ID are filled only when the local table has a record for that ID, so a missing
     * record leaves the name null, which processMessage uses as its not-found test.
     */
    private Patient convertPIDToPatient(PID pid) throws Exception {
        String patientID = null;
        for (CX cx : pid.getPatientIdentifierList()) {
            String domainCode = cx.getAssigningFacility().getNamespaceID()
                    .getValue();
            if ("EIP".equals(domainCode)) {
                patientID = cx.getIDNumber().getValue();
            }
        }
        if (StringUtils.isEmpty(patientID)) {
            throw new IllegalArgumentException("PID-3: PatientID is empty.");
        }

        PatientInfo patientinfo = PatientInfoTM.instance()
                .getPatientInfoByEMPID(patientID);

        Patient patient = new Patient();
        patient.setId(patientID);

        if (patientinfo != null) {
            patient.setIntraID(patientinfo.intraID);
            patient.setName(patientinfo.name);
            patient.setHospitalID(patientinfo.hospitalID);
        }
        return patient;
    }

    /**
     * Acts only when backendPACS equals "GEMINI" ignoring case. It registers the patient in the
     * PACS if the patient is not already there, and it logs and swallows any ServException so the
     * caller carries on.
     */
    private void checkPACSPreconditions(
            OrderProcessOperations orderProc, String patientIntraID, String patientName) {
        if (("GEMINI").equalsIgnoreCase(backendPACS)) {
            try {
                if (!orderProc.pacsPatientExist(patientIntraID)) {
                    LOGGER.info("patientIntraID " + patientIntraID +
                            " doesn't exist in CPACS.");
                    LOGGER.info("New register patient in CPACS with patientIntraID : "
                            + patientIntraID + " and patientName : " + patientName);
                    orderProc.createPacsPatient(patientIntraID, patientName);
                }
            } catch (ServException e) {
                LOGGER.error(e.getMessage(), e);
            }

        }
    }

    /**
     * Builds the response header as ACK^A24^ACK from sending application BROKER, stamped with the
     * current time to the second. It uses a fresh control ID from getNextMessageControlID,
     * processing ID P, the ACK's own version, NE accept and AL application acknowledgment, and
     * UTF-8 as the first character set. processMessage fills in the receiving application
     * afterwards.
     */
    private MSH createMSH(ACK ack) throws HL7Exception {
        MSH responseMSH = ack.getMSH();

        responseMSH.getFieldSeparator().setValue("|");
        responseMSH.getEncodingCharacters().setValue("^~\\&");
        responseMSH.getSendingApplication().getNamespaceID().setValue("BROKER");
        responseMSH.getDateTimeOfMessage().getTime()
                .setValueToSecond(new Date());
        responseMSH.getMessageType().getMessageCode().setValue("ACK");
        responseMSH.getMessageType().getTriggerEvent().setValue("A24");
        responseMSH.getMessageType().getMessageStructure().setValue("ACK");
        responseMSH.getMessageControlID().setValue(getNextMessageControlID());
        responseMSH.getProcessingID().getProcessingID().setValue("P");
        responseMSH.getVersionID().getVersionID().setValue(ack.getVersion());
        responseMSH.getAcceptAcknowledgmentType().setValue("NE");
        responseMSH.getApplicationAcknowledgmentType().setValue("AL");
        responseMSH.insertCharacterSet(0).setValue("UTF-8");
        return responseMSH;
    }

    /**
     * Null-safe summary used only in debug logging.
     */
    private String toString(Patient patient) {
        if (patient != null) {
            return "patientID: " + patient.getId() +"; patientIntrID: " + patient.getIntraID() +
                    "; patientName: " + patient.getName();
        }
        return "Patient is null";
    }

}
