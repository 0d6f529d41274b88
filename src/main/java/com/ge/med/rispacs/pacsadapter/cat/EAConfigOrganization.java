package com.ge.med.rispacs.pacsadapter.cat;

import com.ge.med.rispacs.pacsadapter.exception.PacsException;

import java.sql.Connection;

import org.omg.CORBA.portable.IDLEntity;

/* Class implementing IConfigOrganization for EA systems. */
public class EAConfigOrganization implements IConfigOrganization {
    /**
     * Does nothing for EA, so create requests are silently accepted.
     */
    @Override
    public void toCreateOrganization(IDLEntity org, Connection conn) throws PacsException {
    	/* Not Implemented Yet */
    }
    
    /**
     * Update is a no-op for EA.
     */
    @Override
    public void toUpdateOrganization(IDLEntity org, Connection conn) throws PacsException {
    	/* Not Implemented Yet */
    }
    
    /**
     * Delete is a no-op for EA and raises no PacsException.
     */
    @Override
    public void toDeleteOrganization(IDLEntity org, Connection conn) throws PacsException {
    	/* Not Implemented Yet */
    }
}
