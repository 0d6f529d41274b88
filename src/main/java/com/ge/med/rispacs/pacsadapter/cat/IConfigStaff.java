/*
 * Declares create, update and delete operations for staff, each given an IDL entity and a JDBC
 * connection and failing with PacsException.
 */
package com.ge.med.rispacs.pacsadapter.cat;

import com.ge.med.rispacs.pacsadapter.exception.PacsException;

import java.sql.Connection;

import org.omg.CORBA.portable.IDLEntity;

public interface IConfigStaff {
	
	void toCreateStaff(IDLEntity staffInfo, Connection conn) throws PacsException;
	
	void toUpdateStaff(IDLEntity staffInfo, Connection conn) throws PacsException;
	
	void toDeleteStaff(IDLEntity staffInfo, Connection conn) throws PacsException;
	
}
