/*
 * Extends the exam data load by adding, for each exam context, the ids of all exams in the same
 * order and for the same patient. After the base load fills exam data, the ids of all contexts are
 * joined and sent to the DAO in one query. That query fills two maps, one keyed by order and one
 * by patient. Each context then copies in the group that holds its own exam id, and the same list
 * is returned with its contexts changed in place.
 */
package com.ge.med.dragon.rispacs.message.loader;

import com.ge.med.dragon.rispacs.message.context.RISExamJMSContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RISExamIDsInPatientAndOrderLoader extends RISExamLoader<RISExamJMSContext> {

	public static final String EXAM_IDS_IN_ORDER = "EXAM_IDS_IN_ORDER";

	public static final String EXAM_IDS_IN_PATIENT = "EXAM_IDS_IN_PATIENT";

	private RISExamDAO risJMSDAO = new RISExamDAO();

	@Override
	public RISExamDAO getRisJMSDAO() {
		return risJMSDAO;
	}

	@Override
	public List<RISExamJMSContext> loadMessages(List<RISExamJMSContext> jmsObjectList) {
		super.loadMessages(jmsObjectList);
		// The maps are created fresh on each call, so groups from one batch never carry over into
		// the next.
		Map<String, List<String>> examIDsInSameOrder = new HashMap<String, List<String>>();
		Map<String, List<String>> examIDsInSamePatient = new HashMap<String, List<String>>();

		queryExamIDsInSameOrderOrPatient(jmsObjectList, examIDsInSameOrder, examIDsInSamePatient);

		return jmsObjectList;
	}
	
	@Override
	public RISExamJMSContext loadMessages(RISExamJMSContext messageObject) {
		List<RISExamJMSContext> list = new ArrayList<RISExamJMSContext>();
		list.add(messageObject);
		// Wraps a single context in a list so it goes through the same batch path.
		return loadMessages(list).get(0);
	}

	private void queryExamIDsInSameOrderOrPatient(List<RISExamJMSContext> jmsObjectList,
			Map<String, List<String>> examIDsInSameOrder, Map<String, List<String>> examIDsInSamePatient) {
		StringBuffer examIDS = new StringBuffer();
		for (RISExamJMSContext risjmsObject : jmsObjectList) {
			examIDS.append(risjmsObject.getExamID()).append(",");
		}
		// Removes the trailing comma, so ids E1 and E2 give "E1,E2".
		examIDS = examIDS.deleteCharAt(examIDS.length() - 1);

		getRisJMSDAO().queryAndConverterRS2Maps(examIDS.toString(), examIDsInSameOrder, examIDsInSamePatient);

		for (RISExamJMSContext risjmsObject : jmsObjectList) {

			buildExamIDsInSameOrder(examIDsInSameOrder, risjmsObject);
			buildExamIDsInSamePatient(examIDsInSamePatient, risjmsObject);

		}
	}

	private void buildExamIDsInSamePatient(Map<String, List<String>> examIDsInSamePatient,
			RISExamJMSContext risjmsObject) {
		List<String> examIDs = new ArrayList<String>();
		Collection<List<String>> values = examIDsInSamePatient.values();
		// Uses the first patient group that contains this exam id; if no group does, nothing is
		// added.
		for (List<String> list : values) {
			if (list.contains(risjmsObject.getExamID())) {
				examIDs = list;
				break;
			}
		}
		risjmsObject.getExamIDsInPatient().addAll(examIDs);
	}

	protected void buildExamIDsInSameOrder(Map<String, List<String>> examIDsInSameOrder,
			RISExamJMSContext risjmsObject) {
		List<String> examIDs = new ArrayList<String>();
		Collection<List<String>> values = examIDsInSameOrder.values();
		// For example, if order O1 holds E1 and E2, the context for E2 gets both E1 and E2 added;
		// an exam found in no group gets nothing.
		for (List<String> list : values) {
			if (list.contains(risjmsObject.getExamID())) {
				examIDs = list;
				break;
			}
		}
		risjmsObject.getExamIDsInOrder().addAll(examIDs);
	}

	@Override
	public void setRisJMSDAO(RISExamDAO risJMSDAO) {
		this.risJMSDAO = risJMSDAO;
	}

}
