/*
 * Picks the table column that identifies a study for the configured backendPACS, comparing
 * case-insensitively after trimming. EA or IW gives SUID, and GEMINI or CPACS21 gives AccNum. Any
 * other backend gives an empty string, so callers must handle that case.
 */
package com.ge.med.dragon.rispacs.qa.match;

import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.rispacs.registerserver.ClientInitiateInfoOperations;

public class MatchInfoHelper {
    public static String getStudyIdentifierColumn(){

        ClientInitiateInfoOperations clientInitiateInfo = (ClientInitiateInfoOperations)ServiceFactory.getService("ClientInitiateInfo");

        String backend = clientInitiateInfo.getGlobalProperty("backendPACS").trim();
       
        String tableColumn = "";
        if (backend.equalsIgnoreCase("EA") || backend.equalsIgnoreCase("IW") ){
            tableColumn =  "SUID";
        }else if (backend.equalsIgnoreCase("GEMINI") || backend.equalsIgnoreCase("CPACS21")){
            tableColumn = "AccNum";
        }
        return tableColumn;
    }
}
