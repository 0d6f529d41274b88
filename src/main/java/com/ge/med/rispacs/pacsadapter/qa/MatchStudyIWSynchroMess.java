/*
 * Builds a map of tagged fields for an exam and a PACS study and sends it as the body to the Camel
 * endpoint "direct:ormo01out". The fields come from three places: one search by exam ID, the study
 * instance UID read through PacsStudyTM, and procedure step text from RISCorbaHelper. The map is a
 * TreeMap, so keys go out in sorted order. When the search finds nothing, the error is logged and
 * an empty map is still sent.
 */
package com.ge.med.rispacs.pacsadapter.qa;

import com.ge.med.catcorb.ProcedureStepInfoOB;
import com.ge.med.dragon.rispacs.db.tableviewman.PacsStudyTM;
import com.ge.med.dragon.rispacs.integration.riscorba.RISCorbaHelper;
import com.ge.med.dragon.rispacs.integration.riscorba.XMLBuilder;
import com.ge.med.dragon.rispacs.search.SearchEngineerOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.ipf.hl7.CamelServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.camel.CamelExecutionException;
import org.apache.log4j.Logger;

public final class MatchStudyIWSynchroMess {

	private static final Logger LOGGER = Logger.getLogger(MatchStudyIWSynchroMess.class);
	private static final String NEW_UPDATE_LABEL = "OrderControl";

	private MatchStudyIWSynchroMess() {

	}

	/**
	 * Send match Message to service
	 * 
	 * @param pacsStudyID
	 * @param examID
	 */
	public static void send(String pacsStudyID, String examID) {
		// TreeMap keeps the parameter keys in sorted order.
		Map<String, String> integParams = new TreeMap<String, String>();
		assembleParameter(pacsStudyID, examID, integParams);

		// A CamelExecutionException is logged and passed on, so the caller is told that sending
		// failed.
		try {
			CamelServer.getInstance().getProducerTemplate().sendBody("direct:ormo01out", integParams);
		} catch (CamelExecutionException e) {
			LOGGER.error(e.getMessage(), e);
			throw e;
		}
	}

	private static void assembleParameter(String pacsStudyID, String examID, Map<String, String> integParams) {
		String[][] result = getPatientOrderRpInfo(examID);
		// With no rows the map stays empty, yet send still delivers it to the endpoint.
		if (result.length == 0) {
			LOGGER.error("No result found.examid:" + examID);
		} else {
			// Each assembler reads only row 0 by column index, so extra rows are ignored and the
			// indices must stay in step with the schema order in getPatientOrderRpInfo.
			assemblePatient(integParams, result);
			assembleOrder(integParams, result);
			assembleRP(pacsStudyID, integParams, result);
			assembleEncounter(integParams, result);
		}
	}

	private static void assembleEncounter(Map<String, String> integParams, String[][] result) {
		integParams.put("e:WAIT,0046", result[0][5]);
	}

	private static void assembleRP(String pacsStudyID, Map<String, String> integParams, String[][] result) {
		// Takes column 2 of the study's first row; if no study row exists, the index error
		// propagates out of send.
		String[][] studyResult = PacsStudyTM.getInstance().getStudyByPacsStudyID(pacsStudyID);
		String studyInstanceUID = studyResult[0][2];
		integParams.put("e:0020,000D", studyInstanceUID);
		// procedure step contrast agent
		// procedure step description
		ProcedureStepInfoOB procedureStepInfoOB = RISCorbaHelper.getProcedureStepInfoOBByID(result[0][6]);
		integParams.put("e:WAIT,0072", procedureStepInfoOB.procedureStepContrastAgent);
		integParams.put("psi:WAIT,0181", procedureStepInfoOB.procedureStepDescription);
		// Columns 11 and 12 are "e:0040,0002" and "e:0040,0003", stored under "s:" keys.
		integParams.put("s:WAIT,0165", result[0][11]);
		integParams.put("s:WAIT,0164", result[0][12]);
	}

	private static void assembleOrder(Map<String, String> integParams, String[][] result) {
		// accessionno
		integParams.put("e:0008,0050", result[0][3]);
		// phyician code
		integParams.put("o:WAIT,0266", result[0][9]);
		// order updated timestamp
		integParams.put("e:WAIT,0043", result[0][13]);
		// Every message carries the fixed value "XO" under this key.
		integParams.put(NEW_UPDATE_LABEL, "XO");
	}

	private static void assemblePatient(Map<String, String> integParams, String[][] result) {
		integParams.put("p:0010,0010", result[0][0]);
		integParams.put("p:WAIT,0128", result[0][2]);
		integParams.put("p:0010,0030", result[0][4]);
		integParams.put("p:0010,0040", result[0][10]);
	}

	/**
	 * The 14 schema entries define columns 0 to 13 of each row, the indices every assembler reads;
	 * for example, "e:WAIT,0043", the last entry, is column 13.
	 */
	private static String[][] getPatientOrderRpInfo(String examID) {
		List<String> resultSchema = new ArrayList<String>();
		resultSchema.add("p:0010,0010");
		resultSchema.add("p:WAIT,0113");
		resultSchema.add("p:WAIT,0128");
		resultSchema.add("e:0008,0050");
		resultSchema.add("p:0010,0030");
		resultSchema.add("e:WAIT,0046");
		resultSchema.add("e:WAIT,0072");
		resultSchema.add("psi:WAIT,0181");
		resultSchema.add("p:WAIT,0128");
		resultSchema.add("o:WAIT,0266");
		resultSchema.add("p:0010,0040");
		resultSchema.add("e:0040,0002");
		resultSchema.add("e:0040,0003");
		// order updated timestamp
		resultSchema.add("e:WAIT,0043");
		XMLBuilder criteria = new XMLBuilder();
		criteria.addElement("e:WAIT,0004", examID);

		SearchEngineerOperations searcher = (SearchEngineerOperations) ServiceFactory.getService("SearchEngineer");
		return searcher.search(criteria.toXml(), resultSchema.toArray(new String[resultSchema.size()]));
	}

}
