package com.ge.med.dragon.rispacs.integration.riscorba;

import com.ge.med.ServException;
import com.ge.med.catcorb.ProcedureStepInfoOB;
import com.ge.med.catcorb.procedurestep.ProcedureStepMgmtOperations;
import com.ge.med.dragon.rispacs.search.SearchEngineerOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;

import java.util.List;

/**
 * Reads RIS data for the integrations through the server's own services, as a client would.
 */
public final class RISCorbaHelper {

	/**
	 * The constructor is private because the class holds only static methods.
	 */
	private RISCorbaHelper() {
	}

	/**
	 * The exams matching the condition XML (see XMLBuilder), one row each, with the values of the
	 * tags in their order.
	 */
	public static String[][] searchExam(List<String> tags, String conditionXml) {
		// The service is looked up on every call; nothing is cached here.
		SearchEngineerOperations searcher = (SearchEngineerOperations) ServiceFactory.getService("SearchEngineer");
		return searcher.search(conditionXml, tags.toArray(new String[tags.size()]));
	}

	/**
	 * @throws IllegalStateException when the procedure step cannot be read
	 */
	public static ProcedureStepInfoOB getProcedureStepInfoOBByID(String procedureStepID) {
		ProcedureStepMgmtOperations procedureStepMgmt = (ProcedureStepMgmtOperations) ServiceFactory
				.getService("ProcedureStepMgmt");
		try {
			return procedureStepMgmt.disProcedureStepInfocByID(procedureStepID);
		} catch (ServException e) {
			// The checked ServException becomes unchecked, so callers need no throws clause. The
			// message keeps the step ID.
			throw new IllegalStateException("Cannot read procedure step " + procedureStepID + ": " + e.getMessage(), e);
		}
	}
}
