package com.ge.med.rispacs.pacsadapter.cat;

import com.ge.med.rispacs.pacsadapter.exception.PacsException;

import java.sql.Connection;

import org.omg.CORBA.portable.IDLEntity;

/* Class implementing IConfigStaff for EA systems. */
public class EAConfigStaff implements IConfigStaff {
		
	/**
	 * Does nothing for EA. Staff changes are accepted and ignored.
	 */
	@Override
	public void toCreateStaff(IDLEntity staff, Connection conn) throws PacsException {
		/*Not Implemented*/
	}
	
	/**
	 * Update is a no-op for EA.
	 */
	@Override
	public void toUpdateStaff(IDLEntity staff, Connection conn) throws PacsException{
		/*Not Implemented*/
	}
		
	/**
	 * Delete is a no-op for EA.
	 */
	@Override
	public void toDeleteStaff(IDLEntity staff, Connection conn) throws PacsException{
		/*Not Implemented*/
	}
	
	public static void main(String[] args) {
		/*Not Implemented*/
	}
}
