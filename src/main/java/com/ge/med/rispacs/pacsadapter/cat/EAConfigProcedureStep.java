package com.ge.med.rispacs.pacsadapter.cat;

import com.ge.med.rispacs.pacsadapter.exception.PacsException;

import java.sql.Connection;

import org.omg.CORBA.portable.IDLEntity;

/* Class implementing IConfigProcedureStep for EA systems. */
public class EAConfigProcedureStep implements IConfigProcedureStep {
    /**
     * Does nothing for EA, so procedure step creation succeeds without effect.
     */
    @Override
    public void toCreateProcedureStep(IDLEntity proc_step, Connection conn) throws PacsException {
    	/* Not Implemented Yet */
    }
    
    /**
     * Update is a no-op for EA.
     */
    @Override
    public void toUpdateProcedureStep(IDLEntity proc_step, Connection conn) throws PacsException {
    	/* Not Implemented Yet */
    }
    
    /**
     * Delete is a no-op for EA.
     */
    @Override
    public void toDeleteProcedureStep(IDLEntity proc_step, Connection conn) throws PacsException {
    	/* Not Implemented Yet */
    }
}
