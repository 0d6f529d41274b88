/*
 * Declares create, update and delete operations for a procedure step. Each takes an IDL entity and
 * a JDBC connection and reports failure as PacsException.
 */
package com.ge.med.rispacs.pacsadapter.cat;

import com.ge.med.rispacs.pacsadapter.exception.PacsException;

import java.sql.Connection;

import org.omg.CORBA.portable.IDLEntity;

public interface IConfigProcedureStep {
	
	void toCreateProcedureStep(IDLEntity data, Connection conn) throws PacsException;
	
	void toUpdateProcedureStep(IDLEntity data, Connection conn) throws PacsException;
	
	void toDeleteProcedureStep(IDLEntity data, Connection conn) throws PacsException;

}
