package com.ge.med.rispacs.pacsadapter.cat;

import com.ge.med.rispacs.pacsadapter.exception.PacsException;

import java.sql.Connection;

import org.omg.CORBA.portable.IDLEntity;

/* Class implementing IConfigUser for EA systems. */
public class EAConfigUser implements IConfigUser {
    
    /**
     * Does nothing for EA. Callers get no error and the user is not created on the backend.
     */
    @Override
    public void toCreateUser(IDLEntity user, Connection conn) throws PacsException {
        /*Implementation specific classes need to implement specialized pre and post processing*/
    }
    
    /**
     * Update is a no-op for EA.
     */
    @Override
    public void toUpdateUser(IDLEntity user, Connection conn) throws PacsException{
        /*Implementation specific classes need to implement specialized pre and post processing*/      
    }
        
    /**
     * Delete is a no-op for EA.
     */
    @Override
    public void toDeleteUser(IDLEntity user, Connection conn) throws PacsException{
        /*Implementation specific classes need to implement specialized pre and post processing*/      
    }
    
    /**
     * Password changes are ignored for EA without raising PacsException.
     */
    @Override
    public void toChangePassword(String username, String oldPassword, String newPassword) throws PacsException {
        /*Implementation specific classes need to implement specialized pre and post processing*/
    }
}
