package com.ge.med.rispacs.pacsadapter.cat;

import com.ge.med.rispacs.pacsadapter.exception.PacsException;
import com.ge.med.rumba.dataeditor.examprocedure.valueobject.ExamProcedureCompositeVO;

import org.apache.log4j.Logger;

/**
 * class VO21 passes exam procedure value objects to the exam procedure service for creation and
 * update.
 */
public class VO21 extends VOBase
{

    private static final Logger logger = Logger.getLogger(VO21.class);

    /**
     * Constructor where initial factory resources are set up for modifying or adding exam
     * procedures.
     */

    public VO21(AbstractVOFactory voFactory)
    {
        super(voFactory);
    }

    // /////////////////////////////
    // ///////// Procedure /////////
    // /////////////////////////////
    @Override
    protected void toUpdateProcedureStep(ExamProcedureCompositeVO compositeVO)
            throws PacsException
    {
        // Any failure in the service call is logged and rethrown as PacsException carrying only
        // the message; the original cause is not attached.
        try
        {
            examProc.updateExamProcedure(compositeVO);
        }
        catch (Exception e)
        {
            logger.error(e.getMessage(), e);
            throw new PacsException(e.getMessage());
        }

    }

    /**
     * Same wrapping as the update path: create errors surface as PacsException with the message
     * only.
     */
    @Override
    protected void toCreateProcedureStep(ExamProcedureCompositeVO compositeVO) throws PacsException
    {
        try
        {
            examProc.createExamProcedure(compositeVO);
        }
        catch (Exception e)
        {
            logger.error(e.getMessage(), e);
            throw new PacsException(e.getMessage());
        }

    }

}
