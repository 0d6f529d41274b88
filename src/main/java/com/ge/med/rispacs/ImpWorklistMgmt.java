/*
 * Exposes worklist operations as a SOAP endpoint by passing each call to ImpWorklist. The instance
 * methods create a new ImpWorklist per call and keep no state between calls; the time query uses a
 * static method.
 */
package com.ge.med.rispacs;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.qa.worklist.WorklistMgmtOperations;
import com.ge.med.rispacs.worklist.ImpWorklist;

import javax.jws.WebService;

@WebService(name = "WorklistMgmtService", endpointInterface = "com.ge.med.dragon.rispacs.qa.worklist.WorklistMgmtOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpWorklistMgmt implements WorklistMgmtOperations
{
	
	public void deleteWorklistFile(String examID) throws ServException
	{
		ImpWorklist worklist = new ImpWorklist();
		worklist.deleteWorklistFile(examID);
	}

	public void generateWorklist(String examId, String userId) throws ServException
	{
		ImpWorklist worklist = new ImpWorklist();
		worklist.generateWorklist(examId,userId);
	}

	public int getGenerateWorklistTime() throws ServException
	{
		// Static call, so no ImpWorklist instance is created here.
		return ImpWorklist.getGenerateWorklistTime();
	}
}
