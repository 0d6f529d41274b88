/*
 * Merges exams for a CPX variant that identifies exams by exam_ckey instead of UID. mergeExams
 * resolves both ckeys through the exam folder view under the default workstation authority, adds
 * the RIF user's staff id and sends a MergeExam request. Any failure along the way is logged and
 * turned into a false result.
 */
package com.ge.med.rispacs.pacsadapter.cpacs;

import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.rispacs.pacsadapter.database.PacsUtil;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;
import com.ge.med.rispacs.pacsadapter.utils.ServerSettings;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class CPX30RIFCallable extends AbstractCPXRIFCallable {
    private static final Logger LOGGER = Logger
        .getLogger(CPX30RIFCallable.class);

    public CPX30RIFCallable() {
        super();
    }

    /**
     * The ckey lookups run inside the try, so a failed lookup also yields false. A UID that
     * matches no exam contributes an empty string as its ckey. USER_NAME carries the numeric staff
     * id as text, which is 0 when the user is unknown.
     */
    @Override
    public boolean mergeExams(String sourceID, String destID,
        boolean rejectedFromSrc) {
        boolean isMergeExam = false;
        Map<String, String> hashParams = new HashMap<String, String>();
        try {
            hashParams.put("sec_exam_ckey", getExamCkeyByExamUID(sourceID));//$NON-NLS-1$
            hashParams.put("prm_exam_ckey", getExamCkeyByExamUID(destID));//$NON-NLS-1$
            hashParams.put("USER_NAME", StringTools.int2String(getStaffID(ServerSettings.CONN_RIF_USERNAME)));//$NON-NLS-1$
            if (rejectedFromSrc) {
                hashParams.put("REJFROMSRCFLAG", REJONS);//$NON-NLS-1$
            }
            PacsUtil.getInstance().dbAccess("MergeExam", PacsUtil.IMS_PARIS_CLASS, PacsUtil.IMS_PARIS_CLASS_PREFIX,//$NON-NLS-1$
                hashParams);
            isMergeExam = true;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return isMergeExam;
    }

    /**
     * Resolves the ckey under getDefaultWorkstationAuthority() and returns "" when no exam
     * matches.
     */
    private String getExamCkeyByExamUID(String examUID) 
    throws PacsException {
        return this.getExamCkeyByExamUIDWithAuthority(examUID, 
                this.getDefaultWorkstationAuthority());
    }
}
