/*
 * Writes exam procedure definitions to the PACS side. Both the create and the update of a
 * composite VO go through addUpdateExamProc, which flattens the VO into a parameter map for
 * PacsUtil.dbAccess under "AddUpdateExamProc" and then updates the PACS relations through
 * examProc. The IDLEntity overloads handle procedure step messages. The update compares the step's
 * code with the stored one, reuses the ckey of a matching PACS procedure, deactivates the old PACS
 * entry when the code changes, and moves to the delete path when the new code is absent from RIS.
 * Deletion only marks the PACS procedure inactive, and only when its code no longer exists.
 */
package com.ge.med.rispacs.pacsadapter.cat;

import com.ge.med.catcorb.ProcedureStepInfoOB;
import com.ge.med.dragon.rispacs.search.DBQueryer;
import com.ge.med.rispacs.pacsadapter.database.PacsUtil;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;
import com.ge.med.rumba.dataeditor.examprocedure.valueobject.ExamProcedureCompositeVO;
import com.ge.med.rumba.valueobject.procedures.ProcedureVO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.omg.CORBA.portable.IDLEntity;

public class VO30 extends VOBase
{

    private static final Logger logger = Logger.getLogger(VO30.class);

    public VO30(AbstractVOFactory voFactory)
    {
        super(voFactory);
    }

    @Override
    protected void toUpdateProcedureStep(ExamProcedureCompositeVO compositeVO)
            throws PacsException
    {
        addUpdateExamProc(compositeVO);
    }

    /**
     * Fields without a value are sent as the literal string "NULL", and INACTIVE_FLAG inverts the
     * active flag, so active gives "0". The row is written before updatePacsRelations runs, so a
     * relations failure is raised as a PacsException after the row has already been written.
     */
    private void addUpdateExamProc(ExamProcedureCompositeVO compositeVO) throws PacsException
    {
        HashMap<String, String> params = new HashMap<String, String>();
        ProcedureVO procedure = compositeVO.getProcedure();
        params.put("PROC_CODE", procedure.getInterfaceCode());
        params.put("PROC_DESC", procedure.getDescription());
        params.put("MODALITY_CODE", compositeVO.getModality());
        params.put("CR_PARM_CODE", compositeVO.getCRParam());
        params.put("PROC_WEIGHT", "NULL");
        params.put("DFT_KVP", "NULL");
        params.put("DFT_MAS", "NULL");
        params.put("DFT_SRC_IMG_DST", "NULL");
        params.put("DFT_DSP_PROT", "NULL");
        params.put("SITE_QID", getSiteId());
        // The IDLEntity update path copies the ckey of an existing PACS procedure onto the VO
        // before calling here; when no such procedure is found, the VO's own ckey is sent.
        params.put("PROCEDURE_CKEY", compositeVO.getCkey());
        params.put("INACTIVE_FLAG", procedure.getActive() ? "0" : "1");
        if (compositeVO.getPrefetchStatus().equals("NULL"))
        {
            params.put("ACTIVE_STAT", "NULL");
        }
        else
        {
            params.put("ACTIVE_STAT", compositeVO.getPrefetchStatus());
        }
        params.put("EXPECTED_MPPS_CNT", compositeVO.getMppsCount());
        params.put("AUTO_EXAM_VERIFY", compositeVO.getAutoExamVerify());
        params.put("SUPPORTED_WORKITEMS", "NULL");
        PacsUtil.getInstance().dbAccess("AddUpdateExamProc", PacsUtil.IMS_SAT_CLASS, PacsUtil.IMS_SAT_CLASS_PREFIX, params);

        try
        {
            examProc.updatePacsRelations(compositeVO);
        }
        catch (Exception e)
        {
            logger.error(e.getMessage(), e);
            throw new PacsException(e.getMessage());
        }

    }

    @Override
    protected void toCreateProcedureStep(ExamProcedureCompositeVO compositeVO) throws PacsException
    {
        addUpdateExamProc(compositeVO);
    }

    /**
     * The new code is read from procedureStepContrastAgent, and the stored code is read by step id
     * through DBQueryer with a null connection. The step is then converted into a composite VO by
     * voFactory.
     */
    @Override
    public void toUpdateProcedureStep(IDLEntity idlentity, Connection conn) throws PacsException
    {
        ProcedureStepInfoOB procedureStepOB = (ProcedureStepInfoOB) idlentity;
        String interfaceCode = procedureStepOB.procedureStepContrastAgent;
        try
        {
            String oldInterfaceCode = DBQueryer.getProcedureStepCode(
                    procedureStepOB.procedureStepId, null);
            ExamProcedureCompositeVO examProcedureVO = (ExamProcedureCompositeVO) voFactory
                    .OBtoVO(idlentity, conn);

            // No stored code, or an unchanged one: for "CT01" becoming "CT01", the PACS procedure
            // found for CT01 gives its ckey to the VO, and the VO is written.
            if (oldInterfaceCode == null || interfaceCode.equals(oldInterfaceCode))
            {
                logger.debug("Request exam procedure from CPACS, using new interface code, the value is "
                        + interfaceCode);
                ExamProcedureCompositeVO pacsExamProcVO = findExamProcedure(interfaceCode);
                if (pacsExamProcVO != null && pacsExamProcVO.getCkey() != null)
                {
                    logger.debug("Got exam procedure in CPACS, procedure ckey is "
                            + pacsExamProcVO.getCkey());
                    examProcedureVO.setCkey(pacsExamProcVO.getCkey());
                }
                addUpdateExamProc(examProcedureVO);
            }
            else
            {
                // check whether procedure exist or not in RIS, if not, then delete it in CPACS
                boolean existInRIS = DBQueryer.isExistProcedureCode(interfaceCode, conn);
                if (existInRIS)
                {
                    // Code changed, for example from CT01 to CT02. If CT02 already exists in PACS,
                    // the CT01 entry is deactivated and the VO takes CT02's ckey. Otherwise CT01
                    // stays as it is and the VO is written with its own ckey.
                    ExamProcedureCompositeVO pacsProcBefore = findExamProcedure(oldInterfaceCode);
                    ExamProcedureCompositeVO pacsProcAfter = findExamProcedure(interfaceCode);
                    if (pacsProcAfter != null && pacsProcAfter.getCkey() != null)
                    {
                        if (pacsProcBefore != null && pacsProcBefore.getCkey() != null)
                        {
                            pacsProcBefore.getProcedure().setActive(false);
                            pacsProcBefore.setActive(false);
                            // Goes through addUpdateExamProc, so the old entry is written back
                            // with INACTIVE_FLAG "1".
                            toUpdateProcedureStep(pacsProcBefore);
                        }
                        examProcedureVO.setCkey(pacsProcAfter.getCkey());
                    }
                    addUpdateExamProc(examProcedureVO);
                }
                else
                {
                    // The delete path checks the same code against RIS again before it deactivates
                    // anything.
                    toDeleteProcedureStep(idlentity, conn);
                }

            }
        }
        catch (SQLException e)
        {
            // Only SQL failures from the lookups are wrapped here; PacsException from the write
            // helpers passes through unchanged.
            logger.error(e.getMessage(), e);
            throw new PacsException(e.getMessage());
        }

    }

    /**
     * Deletes softly, and only when the step's current code is absent from CE through conn: the
     * PACS procedure with that code is marked inactive on both the composite and its procedure,
     * then written through toUpdateProcedureStep.
     */
    @Override
    public void toDeleteProcedureStep(IDLEntity idlentity, Connection conn) throws PacsException
    {

        try
        {

            ProcedureStepInfoOB procStepOB = (ProcedureStepInfoOB) idlentity;
            // check whether procedure exist or not in ce, if not, then delete it in cpacs
            boolean oldICExistCE = DBQueryer.isExistProcedureCode(
                    procStepOB.procedureStepContrastAgent, conn);
            if (!oldICExistCE)
            {
                ExamProcedureCompositeVO examProcVO = findExamProcedure(procStepOB.procedureStepContrastAgent);
                if (examProcVO != null)
                {
                    examProcVO.setActive(false);
                    examProcVO.getProcedure().setActive(false);
                    toUpdateProcedureStep(examProcVO);
                    logger.info("Delete CPACS Procedure successfully");
                }
                else
                {
                    // A code missing from PACS as well leaves nothing to deactivate, so only a
                    // warning is logged and no exception is raised.
                    logger.warn("The procedure doesn't exist in cpacs, so do nothing");
                }
            }
            else
            {
                logger.warn("Procedure code " + procStepOB.procedureStepContrastAgent
                        + " still exist in CE, so do nothing in CPACS");
            }
        }
        catch (SQLException sqlex)
        {
            logger.error(sqlex.getMessage(), sqlex);
            throw new PacsException(sqlex.getMessage());
        }

    }
}
