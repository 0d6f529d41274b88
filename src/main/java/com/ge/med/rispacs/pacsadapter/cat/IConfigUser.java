/*
 * Declares create, update and delete operations for users, each given an IDL entity and a JDBC
 * connection. A password change is keyed by user name and both passwords.
 */
package com.ge.med.rispacs.pacsadapter.cat;

import com.ge.med.rispacs.pacsadapter.exception.PacsException;

import java.sql.Connection;

import org.omg.CORBA.portable.IDLEntity;

public interface IConfigUser {
	
	void toCreateUser(IDLEntity userInfo, Connection conn) throws PacsException;
	
	void toUpdateUser(IDLEntity userInfo, Connection conn) throws PacsException;
	
	void toDeleteUser(IDLEntity userInfo, Connection conn) throws PacsException;
	
	void toChangePassword(String userName, String oldPassword, String newPassword) throws PacsException;
	
}
