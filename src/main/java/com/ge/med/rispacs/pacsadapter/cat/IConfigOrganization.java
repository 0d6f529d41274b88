/*
 * Contract a backend implements to create, update or delete an organization, each method receiving
 * the CORBA entity and a database Connection and signalling failure with PacsException.
 */
package com.ge.med.rispacs.pacsadapter.cat;

import com.ge.med.rispacs.pacsadapter.exception.PacsException;

import java.sql.Connection;

import org.omg.CORBA.portable.IDLEntity;

// Interface containing the three main Organzation changing interface methods.
public interface IConfigOrganization {
	public void toCreateOrganization(IDLEntity org, Connection conn) throws PacsException;
	public void toUpdateOrganization(IDLEntity org, Connection conn) throws PacsException;
	public void toDeleteOrganization(IDLEntity org, Connection conn) throws PacsException;
}
