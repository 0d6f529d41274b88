/*
 * Decides, for an exam and a named RIS action, whether to build or delete the exam's worklist
 * file. The choice depends on whether worklists for the exam's modality are generated at
 * scheduling or at arrival. All work is skipped when the configured DICOM server type is DCMCHE.
 * The server type is read from a global property once and cached in a static field shared by all
 * instances.
 */
package com.ge.med.rispacs;

import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.db.tableviewman.ExamInfoTM;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.rispacs.registerserver.ClientInitiateInfoOperations;
import com.ge.med.rispacs.worklist.ImpWorklist;

public class WorklistManager
{
    /**
     * Set on each manage call from the exam's modality; values other than 1 and 2 lead to no
     * action.
     */
    private int generateTime; // 1:schedule | 2:arrive
    
    public static final String DCMCHE = "DCMCHE";
    public static final String DCMTK = "DCMTK";
    private static String dcmServerType = "";

    public void manage(String examID, String risAction)
    {
        if (DCMCHE.equals(getDCMServer())) return;
    	int modalityid = ExamInfoTM.instance().getModalityIDByExamID(examID);
        generateTime = ImpWorklist.getGenerateWorklistActionByModalityID(modalityid);
        if (generateTime == 2)
        {
            manageWorklistWhenArrive(examID, risAction);
        }
        else if (generateTime == 1)
        {
            manageWorklistWhenSchedule(examID, risAction);  
        }
    }
    
    private void manageWorklistWhenSchedule(String examID, String risAction)
    {
        // risAction must not be null, as it is the receiver of every equals call; actions not
        // listed here fall through with no effect.
        if (risAction.equals("newOrder")
                || risAction.equals("cancelExamed")
                || risAction.equals("modifyOrder")
                || risAction.equals("default"))
        {
            generateWorklist(examID);
        }
        else if (risAction.equals("examed")
                || risAction.equals("cancelSchedule")
                || risAction.equals("delExam")
                || risAction.equals("cancelExam"))
        {
            deleteWorklist(examID);
        }
    }
    
    private void manageWorklistWhenArrive(String examID, String risAction)
    {
        // In arrival mode only arrived and cancelExamed build the worklist; newOrder and
        // modifyOrder do nothing here.
        if (risAction.equals("arrived")
                || risAction.equals("cancelExamed"))
        {
            generateWorklist(examID);
        }
        else if (risAction.equals("examed")
                || risAction.equals("cancleArrived")
                || risAction.equals("delExam")
                || risAction.equals("cancelExam"))
        {
            deleteWorklist(examID);
        }
    }
    
    public void generateWorklist(String examID)
    {
        ImpWorklist worklist = new ImpWorklist();
        worklist.generateWorklist(examID, "");
    }
    
    public void deleteWorklist(String examID)
    {
        ImpWorklist worklist = new ImpWorklist();
        worklist.deleteWorklistFile(examID);
    }
    
    public static String getDCMServer() {
        // The property is looked up only while the cached value is empty; an empty or missing
        // property defaults to DCMTK, after which the cache is not refreshed.
        if (StringTools.isEmpty(dcmServerType)) {
            ClientInitiateInfoOperations service = (ClientInitiateInfoOperations) ServiceFactory.getService("ClientInitiateInfo");
            dcmServerType = service.getGlobalProperty("DCMServer");
            if (StringTools.isEmpty(dcmServerType)) {
            	dcmServerType = DCMTK;
            }
        }
        return dcmServerType;
    }
}
