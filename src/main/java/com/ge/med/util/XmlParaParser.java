/*
 * Splits an XML parameter string into per-entity maps keyed by field name. The constructor does
 * all the work. Each column element under the root has a name of the form prefix:field and a
 * value. The prefix, compared case-insensitively, picks one of ten maps: p, e, s, pi, psi, r, o,
 * ps, eai and pid. The getters hand out the live maps filled at construction, and setExamInfo
 * swaps in a caller's map for the exam slot.
 */
package com.ge.med.util;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlParaParser {
	private static final String COLON = ":";

	private static final String NAME = "name";

	private static final String VALUE = "value";

	private Map<String, String> hashPatient;

	private Map<String, String> hashExam;

	private Map<String, String> hashSchedule;

	private Map<String, String> procedure;

	private Map<String, String> procedureStep;

	private Map<String, String> report;

	private Map<String, String> order;

	private Map<String, String> others;

	private Map<String, String> pacsStudys;

	private Map<String, String> examAttachedInfo;

	private Map<String, String> patientIdentifier;

	public XmlParaParser(String xmlPara)
			throws ParserConfigurationException, SAXException, IOException {

		hashPatient = new Hashtable<String, String>();
		hashExam = new Hashtable<String, String>();
		hashSchedule = new Hashtable<String, String>();
		procedure = new Hashtable<String, String>();
		procedureStep = new Hashtable<String, String>();
		report = new Hashtable<String, String>();
		order = new Hashtable<String, String>();
		others = new Hashtable<String, String>();
		pacsStudys = new Hashtable<String, String>();
		examAttachedInfo = new Hashtable<String, String>();
		patientIdentifier = new Hashtable<String, String>();

		Document dFields = XmlUtils.parseXmlString(xmlPara);
		Element root = dFields.getDocumentElement();

		// getElementsByTagName finds column elements at any depth under the root, in document
		// order, so a later duplicate field name overwrites an earlier one in its map.
		NodeList nlsColumn = root.getElementsByTagName("column");
		for (int i = 0; i < nlsColumn.getLength(); i++) {
			Element nd = (Element) nlsColumn.item(i);
			try {
				// E:examid with value 7 lands in hashExam as examid mapped to 7. A prefix that
				// matches none of the branches is dropped and does not reach others.
				if ("p".equalsIgnoreCase(leftOfColon(nd.getAttribute(NAME)))) {
					hashPatient.put(rightOfColon(nd.getAttribute(NAME)), nd
							.getAttribute(VALUE));
				} else if ("e".equalsIgnoreCase(leftOfColon(nd
						.getAttribute(NAME)))) {
					hashExam.put(rightOfColon(nd.getAttribute(NAME)), nd
							.getAttribute(VALUE));
				} else if ("s".equalsIgnoreCase(leftOfColon(nd
						.getAttribute(NAME)))) {
					hashSchedule.put(rightOfColon(nd.getAttribute(NAME)), nd
							.getAttribute(VALUE));
				} else if ("pi".equalsIgnoreCase(leftOfColon(nd
						.getAttribute(NAME)))) {
					procedure.put(rightOfColon(nd.getAttribute(NAME)), nd
							.getAttribute(VALUE));
				} else if ("psi".equalsIgnoreCase(leftOfColon(nd
						.getAttribute(NAME)))) {
					procedureStep.put(rightOfColon(nd.getAttribute(NAME)), nd
							.getAttribute(VALUE));
				} else if ("r".equalsIgnoreCase(leftOfColon(nd
						.getAttribute(NAME)))) {
					report.put(rightOfColon(nd.getAttribute(NAME)), nd
							.getAttribute(VALUE));
				} else if ("o".equalsIgnoreCase(leftOfColon(nd
						.getAttribute(NAME)))) {
					order.put(rightOfColon(nd.getAttribute(NAME)), nd
							.getAttribute(VALUE));
				} else if ("ps".equalsIgnoreCase(leftOfColon(nd
						.getAttribute(NAME)))) {
					pacsStudys.put(rightOfColon(nd.getAttribute(NAME)), nd
							.getAttribute(VALUE));
				} else if ("eai".equalsIgnoreCase(leftOfColon(nd
						.getAttribute(NAME)))) {
					examAttachedInfo.put(rightOfColon(nd.getAttribute(NAME)), nd
							.getAttribute(VALUE));
				} else if ("pid".equalsIgnoreCase(leftOfColon(nd
						.getAttribute(NAME)))) {
					patientIdentifier.put(rightOfColon(nd.getAttribute(NAME)), nd
							.getAttribute(VALUE));
				}
			} catch (Exception e) {
				// names without a prefix separator end up here
				others.put(nd.getAttribute(NAME), nd.getAttribute(VALUE));
			}
		}
	}

	/**
	 * With no colon, indexOf gives -1 and substring throws StringIndexOutOfBoundsException, which
	 * sends the entry to others in the constructor. Only the first colon splits the name, so e:a:b
	 * gives prefix e.
	 */
	private String leftOfColon(String str) throws Exception {
		return str.substring(0, str.indexOf(":"));
	}

	/**
	 * Everything after the first colon is the key, so e:a:b yields a:b and p: yields an empty key.
	 */
	private String rightOfColon(String str) throws Exception {
		return str.substring(str.indexOf(":") + 1, str.length());
	}

	/**
	 * Returns the map itself, so the caller's changes are seen by later getter calls.
	 */
	public Map<String, String> getPatientInfo() {
		return hashPatient;
	}

	public Map<String, String> getExamInfo() {
		return hashExam;
	}

	public Map<String, String> getScheuleTemp() {
		return hashSchedule;
	}

	public Map<String, String> getReport() {
		return report;
	}

	public Map<String, String> getOrder() {
		return order;
	}

	public Map<String, String> getOthers() {
		return others;
	}

	public Map<String, String> getProcedureSetp() {
		return procedureStep;
	}


	public Map<String, String> getProcedure() {
		return procedure;
	}
	
	/**
	 * Replaces the exam map outright; a later getExamInfo returns the caller's map, not the parsed
	 * one.
	 */
	public void setExamInfo(Map<String, String> examHas) {
		hashExam = examHas;
	}

	public Map<String, String> getPacsStudys(){
		return pacsStudys;
	}
	
	public Map<String, String> getExamAttachedInfo(){
		return examAttachedInfo;
	}
	
	public Map<String, String> getPatientIdentifier(){
		return patientIdentifier;
	}
}
