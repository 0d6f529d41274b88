/*
 * Contract for creating, updating and deleting a modality department, given as a CORBA entity
 * together with a database Connection; each method reports failure as PacsException.
 */
package com.ge.med.rispacs.pacsadapter.cat;

import com.ge.med.rispacs.pacsadapter.exception.PacsException;

import java.sql.Connection;

import org.omg.CORBA.portable.IDLEntity;

public interface IConfigModalityDept {
	public void toCreateModalityDept(IDLEntity modDept, Connection conn) throws PacsException;
	public void toUpdateModalityDept(IDLEntity modDept, Connection conn) throws PacsException;
	public void toDeleteModalityDept(IDLEntity modDept, Connection conn) throws PacsException;
}
