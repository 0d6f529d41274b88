/*
 * Supports withdrawing a document from a registry, plus small DICOM conversion helpers. getParams
 * gathers DICOM connection settings from global configuration into a map keyed with the xds.dicom.
 * prefix, and adds the withdraw endpoint. A withdrawal runs in order: getSoapRequest builds the
 * SOAP envelope from code values found by getCode, withdrawDocuments posts it and returns the raw
 * response text, and parseResponse turns an error reported in that text into a ServException.
 * toTagString and convertGenderRisToDcm turn a tag number and a gender label into DICOM text
 * forms.
 */
package com.ge.med.xds.util;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.utils.Messages;
import com.ge.med.util.ConfigUtil;
import com.ge.med.xds.XDSCodeMgr;
import com.ge.med.xds.assembler.document.DocumentEntryField;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dcm4che2.data.Tag;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.Code;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class DicomServiceUtil {

    private static final Logger LOGGER = Logger.getLogger(DicomServiceUtil.class);

    /**
     * Serves as the buffer capacity, eight hex digits per tag, and, doubled, as the 16-bit shift
     * that isolates the group number.
     */
    private static final int EIGHT = 8;

    private DicomServiceUtil() {

    }

    public static Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        // Falls back to 2.25 only when the uidPrefix property is missing; the other settings are
        // stored exactly as read.
        String uidPrefix = StringUtils.defaultString(ConfigUtil.getGlobalPropertyValue("xds.dicom.uidPrefix"), "2.25");
        String calledAETitle = ConfigUtil.getGlobalPropertyValue("xds.dicom.calledAETitle");
        String remoteHost = ConfigUtil.getGlobalPropertyValue("xds.dicom.remoteHost");
        String remotePort = ConfigUtil.getGlobalPropertyValue("xds.dicom.remotePort");
        String callingAETitle = ConfigUtil.getGlobalPropertyValue("xds.dicom.callingAETitle");
        String localHost = ConfigUtil.getGlobalPropertyValue("xds.dicom.localHost");
        String localPort = ConfigUtil.getGlobalPropertyValue("xds.dicom.localPort");
        params.put(Constants.DICOM_PROP_PRRFIX + "uidPrefix", uidPrefix);
        params.put(Constants.DICOM_PROP_PRRFIX + "calledAETitle", calledAETitle);
        params.put(Constants.DICOM_PROP_PRRFIX + "remoteHost", remoteHost);
        params.put(Constants.DICOM_PROP_PRRFIX + "remotePort", remotePort);
        params.put(Constants.DICOM_PROP_PRRFIX + "callingAETitle", callingAETitle);
        params.put(Constants.DICOM_PROP_PRRFIX + "localHost", localHost);
        params.put(Constants.DICOM_PROP_PRRFIX + "localPort", localPort);

        // This stored URL already ends in WithdrawDocuments?wsdl, unlike the registerUrl that
        // withdrawDocuments expects.
        String serviceUrl = ConfigUtil.getGlobalPropertyValue(Constants.XDS_REGISTRY_SERVICE_URL) + "WithdrawDocuments?wsdl";
        params.put(Constants.XDS_REGISTRY_SERVICE_URL, serviceUrl);
        return params;
    }

    /**
     * Each shortToHex call appends the low 16 bits of its argument as four hex digits, group
     * first, then element; for example 0x00100020 gives 0010 and then 0020, so the result is
     * 00100020.
     */
    public static String toTagString(final int tag) {
        StringBuffer buffer = new StringBuffer(EIGHT);
        org.dcm4che2.util.StringUtils.shortToHex(tag >> EIGHT * 2, buffer);
        org.dcm4che2.util.StringUtils.shortToHex(tag, buffer);
        return buffer.toString();
    }

    /**
     * Prints the hex form of eight common study and patient tags, one per line.
     */
    public static void main(final String[] args) {
        System.out.println(toTagString(Tag.StudyInstanceUID));
        System.out.println(toTagString(Tag.PatientID));
        System.out.println(toTagString(Tag.PatientName));
        System.out.println(toTagString(Tag.StudyDate));
        System.out.println(toTagString(Tag.StudyTime));
        System.out.println(toTagString(Tag.Modality));
        System.out.println(toTagString(Tag.PatientSex));
        System.out.println(toTagString(Tag.StudyDescription));
    }

    /**
     * Any failure, including a code lookup with no value, is logged and rethrown as a
     * ServException that keeps only the message.
     */
    public static String getSoapRequest(final String patientID, final String documentEntryUUID) throws ServException {
        try {
            // The source ID and the assigning-authority domain of the patient ID each come from
            // the first entry of their code map.
            Code sourceID = getCode(Constants.EA_SOURCE_ID);
            Code domainID = getCode(DocumentEntryField.PATIENTID_ASSIGNINGAUTHORITY.name());
            StringBuffer sb = new StringBuffer();
            sb.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"");
            sb.append(" xmlns:typ=\"http://vendor.example/platform/cws/DocumentDirectory/types\"");
            sb.append(" xmlns:cor=\"http://vendor.example/platform/cws/types/coreMessageTypes\">\n");
            sb.append(" <soapenv:Header/>\n");
            sb.append(" <soapenv:Body>\n");
            sb.append("   <typ:WithdrawDocumentsRequest>\n");
            sb.append("     <typ:patientId>\n");
            sb.append("        <cor:domainId>").append(domainID.getCode()).append("</cor:domainId>\n");
            // Caller-supplied IDs go through escapeXml so characters such as & or < in them cannot
            // break the XML structure.
            sb.append("        <cor:idValue>").append(escapeXml(patientID)).append("</cor:idValue>\n");
            sb.append("     </typ:patientId>\n");
            sb.append("     <typ:sourceId>").append(sourceID.getCode()).append("</typ:sourceId>\n");
            sb.append("     <typ:reasonComment>").append("Withdraw").append("</typ:reasonComment>\n");
            sb.append("     <typ:documentId>").append(escapeXml(documentEntryUUID)).append("</typ:documentId>\n");
            sb.append("  </typ:WithdrawDocumentsRequest>\n");
            sb.append(" </soapenv:Body>\n");
            sb.append("</soapenv:Envelope>");
            LOGGER.debug(sb.toString());
            return sb.toString();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    /**
     * escapes the XML special characters of a value placed into the request text.
     */
    private static String escapeXml(final String value) {
        // A null value comes back as null, which StringBuffer.append then writes as the text null.
        if (value == null) {
            return null;
        }
        // The ampersand must be replaced first; done later, it would re-escape the & of entities
        // already produced, turning &lt; into &amp;lt;.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Appends WithdrawDocuments?wsdl itself, so registerUrl must be the base registry address such
     * as Constants.REGISTER_URL; passing the URL stored by getParams would repeat the suffix.
     */
    public static String withdrawDocuments(final String registerUrl, final String soapRequest) throws ServException {
        try {
            URL url = new URL(registerUrl + "WithdrawDocuments?wsdl");
            URLConnection conn = url.openConnection();
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Length", Integer.toString(soapRequest.length()));
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            conn.setRequestProperty("SOAPAction", "http://vendor.example/platform/cws/WithdrawDocuments");
            // The request body is written completely and the writer closed before getInputStream,
            // which sends the request and waits for the reply.
            OutputStream os = conn.getOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(os, "utf-8");
            osw.write(soapRequest);
            osw.flush();
            osw.close();
            String sCurrentLine;
            StringBuilder sTotalString = new StringBuilder();
            // Response lines are joined without line breaks. For an HTTP connection, an error
            // status surfaces here as an IOException, which is logged and wrapped in
            // ServException.
            InputStream is = conn.getInputStream();
            BufferedReader bufferReader = new BufferedReader(new InputStreamReader(is));
            while ((sCurrentLine = bufferReader.readLine()) != null) {
                sTotalString.append(sCurrentLine);
            }
            return sTotalString.toString();
        } catch (MalformedURLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    /**
     * Returns normally when no error is reported. It throws ServException carrying the first
     * diagnosticInfo text only when both implementationErrorCode and diagnosticInfo elements
     * appear anywhere in the document.
     */
    public static void parseResponse(final String soapResponse) throws ServException {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder;
        try {
            // Rejects any DOCTYPE declaration and leaves entity references unexpanded, so parsing
            // the response cannot pull in entity content.
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            documentBuilderFactory.setExpandEntityReferences(false);
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            InputStream inputStream = new ByteArrayInputStream(soapResponse.getBytes());
            // A ServException raised below is not one of the caught types, so it passes to the
            // caller without extra logging.
            Document document = documentBuilder.parse(inputStream);
            NodeList errorCodeList = document.getElementsByTagName("implementationErrorCode");
            NodeList diagnosticInfoList = document.getElementsByTagName("diagnosticInfo");
            if (errorCodeList.getLength() > 0 && diagnosticInfoList.getLength() > 0) {
                throw new ServException(diagnosticInfoList.item(0).getTextContent());
            }
        } catch (ParserConfigurationException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        } catch (SAXException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    /**
     * Returns the first value in the map's iteration order, so with several entries the choice
     * depends on the map implementation; a null or empty map throws a plain Exception.
     */
    public static Code getCode(final String codeName) throws Exception {
        Map<Integer, Code> codes = XDSCodeMgr.getInstance().getCode(codeName);
        if (codes != null && codes.size() != 0) {
            return codes.entrySet().iterator().next().getValue();
        } else {
            throw new Exception("code of " + codeName + "has no value");
        }
    }

    /**
     * Maps localized gender labels to DICOM codes ignoring case: male to M, female to F, either
     * unknown label to O. Any other value, including one already in DICOM form, is returned
     * unchanged, and a null value throws NullPointerException.
     */
    public static String convertGenderRisToDcm(final String value) {
        String result = value;
        if (value.equalsIgnoreCase(Messages.getString("GenderConverter.gender.male"))) {
            result = "M";
        }
        if (value.equalsIgnoreCase(Messages.getString("GenderConverter.gender.female"))) {
            result = "F";
        }
        // The checks are independent rather than else-if, so if two labels matched the same value,
        // the last match would decide the result.
        if (value.equalsIgnoreCase(Messages.getString("GenderConverter.gender.unknow"))
                || value.equalsIgnoreCase(Messages.getString("GenderConverter.gender.unknow1"))) {
            result = "O";
        }
        return result;
    }
}
