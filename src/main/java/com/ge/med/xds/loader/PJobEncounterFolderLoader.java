/*
 * Encounter folder loader for a single exam. It supplies searchRISValues by asking the PJob
 * sharing DAO for rows with the given exam ID, and logs each row against its tags.
 */
package com.ge.med.xds.loader;

import com.ge.med.xds.dao.PJobSharingJobRisDAOImpl;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class  PJobEncounterFolderLoader extends AbstractRISEncounterFolderLoader

{
    private static final Logger LOGGER = Logger.getLogger(PJobEncounterFolderLoader.class);

    
    private int examID;
    
    public  PJobEncounterFolderLoader(int examID) 
    {
        this.examID = examID;
    }
    
    protected String[][] searchRISValues(String[] tags)
    {
        // Each row is logged as its tags and values joined by "|". The rows are returned
        // unchanged, one per folder.
        String[][] datas = new PJobSharingJobRisDAOImpl().searchRISValuesByExamID(this.examID, tags);
        for (String[] data : datas) 
        {
            LOGGER.debug("Search data with examID["+ this.examID + "]: " + StringUtils.join(tags, "|") + ": " +
                    StringUtils.join(data, "|"));
        }
        return datas;
    }
}
