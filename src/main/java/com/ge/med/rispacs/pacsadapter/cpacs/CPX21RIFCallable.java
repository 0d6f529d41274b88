/*
 * Merges exams for one CPX variant by sending a MergeExam request keyed by the two exam UIDs, and
 * returns an empty array for the study instance lookup.
 */
package com.ge.med.rispacs.pacsadapter.cpacs;

import com.ge.med.rispacs.pacsadapter.database.PacsUtil;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class CPX21RIFCallable extends AbstractCPXRIFCallable {

    private static final Logger LOGGER = Logger
        .getLogger(CPX21RIFCallable.class);

    public CPX21RIFCallable() {
        super();
    }

    /**
     * Always returns an empty array, whatever the accession number.
     */
    public String[] getStudyInstanceIDByAccessionNum(String accNo)
        throws PacsException {
        return new String[] {};
    }

    /**
     * destID is sent as XUID and sourceID as UID2, and REJFROMSRCFLAG is present only when
     * rejectedFromSrc is true. Any failure is logged and reported as false instead of being
     * thrown.
     */
    @Override
    public boolean mergeExams(String sourceID, String destID,
        boolean rejectedFromSrc) {
        boolean isMergeExam = false;
        Map<String, String> hashParams = new HashMap<String, String>();
        hashParams.put("XUID", destID);//$NON-NLS-1$
        hashParams.put("UID2", sourceID);//$NON-NLS-1$
        if (rejectedFromSrc) {
            hashParams.put("REJFROMSRCFLAG", REJONS);//$NON-NLS-1$
        }
        try {
            PacsUtil.getInstance().dbAccess("MergeExam", PacsUtil.IMS_PARIS_CLASS, PacsUtil.IMS_PARIS_CLASS_PREFIX,//$NON-NLS-1$
                hashParams);
            isMergeExam = true;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return isMergeExam;
    }

}
