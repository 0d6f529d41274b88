/*
 * Sorts patient-related fields into patient, exam and order maps by the prefix before the first
 * colon: p, e or o, matched case-insensitively; entries with any other prefix are dropped. The XML
 * constructor reads the name and value attributes of every column element and keeps the full name
 * as the key. The Pair constructor strips the prefix, so "e:foo" is stored as "e:foo" by one and
 * as "foo" by the other. The getters return the live maps.
 */
package com.ge.med.dragon.rispacs.grouphospital.backup;

import com.ge.med.Pair;
import com.ge.med.util.XmlUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PatientParaParser {
    private Map<String, String> hashPatient = new HashMap<String, String>();
    private Map<String, String> hashOrder = new HashMap<String, String>();
    private Map<String, String> hashExam = new HashMap<String, String>();

    public Map<String, String> getPatientInfo() {
        return hashPatient;
    }

    public Map<String, String> getOrder() {
        return hashOrder;
    }

    public Map<String, String> getExamInfo() {
        return hashExam;
    }

    public PatientParaParser(String patientTagXML) throws ParserConfigurationException, SAXException, IOException {
        Document dFields = XmlUtils.parseXmlString(patientTagXML);
        Element root = dFields.getDocumentElement();
        NodeList nlsColumn = root.getElementsByTagName("column"); //$NON-NLS-1$

        // A later column with the same name overwrites the earlier value; the Pair constructor
        // behaves the same way.
        for (int i = 0; i < nlsColumn.getLength(); i++) {
            Element nd = (Element) nlsColumn.item(i);
            if ("p".equalsIgnoreCase(leftOfColon(nd.getAttribute("name")))) { //$NON-NLS-1$ //$NON-NLS-2$
                hashPatient.put(nd.getAttribute("name"), nd.getAttribute("value")); //$NON-NLS-1$ //$NON-NLS-2$
            } else if ("e".equalsIgnoreCase(leftOfColon(nd.getAttribute("name")))) {//$NON-NLS-1$ //$NON-NLS-2$
                hashExam.put(nd.getAttribute("name"), nd.getAttribute("value"));//$NON-NLS-1$ //$NON-NLS-2$
            } else if ("o".equalsIgnoreCase(leftOfColon(nd.getAttribute("name")))) {//$NON-NLS-1$ //$NON-NLS-2$
                hashOrder.put(nd.getAttribute("name"), nd.getAttribute("value"));//$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    public PatientParaParser(Pair[] patientInfoArray) {
        // A null array leaves all three maps empty.
        if (patientInfoArray == null) {
            return;
        }
        for (int i = 0; i < patientInfoArray.length; i++) {
            Pair patientInfo = patientInfoArray[i];
            if ("p".equalsIgnoreCase(leftOfColon(patientInfo.key))) { //$NON-NLS-1$
                hashPatient.put(rightOfColon(patientInfo.key), patientInfo.value); 
            } else if ("e".equalsIgnoreCase(leftOfColon(patientInfo.key))) {//$NON-NLS-1$
                hashExam.put(rightOfColon(patientInfo.key), patientInfo.value);
            } else if ("o".equalsIgnoreCase(leftOfColon(patientInfo.key))) {//$NON-NLS-1$
                hashOrder.put(rightOfColon(patientInfo.key), patientInfo.value);
            }
        }
    }
    
    private String leftOfColon(String str) {
        // A key with no colon makes substring throw StringIndexOutOfBoundsException, since indexOf
        // returns -1.
        return str.substring(0, str.indexOf(":")); //$NON-NLS-1$
    }
    
    private String rightOfColon(String str) {
        // Everything after the first colon, so "e:a:b" gives "a:b".
        return str.substring(str.indexOf(":") + 1, str.length());
    }
}
