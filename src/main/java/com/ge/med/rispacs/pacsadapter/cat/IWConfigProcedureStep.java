/*
 * All three procedure-step operations are empty, so each returns at once without reading its
 * entity or using the supplied connection.
 */
package com.ge.med.rispacs.pacsadapter.cat;

import com.ge.med.rispacs.pacsadapter.exception.PacsException;

import java.sql.Connection;

import org.omg.CORBA.portable.IDLEntity;

public class IWConfigProcedureStep implements IConfigProcedureStep {

	@Override
	public void toCreateProcedureStep(IDLEntity data, Connection conn)
			throws PacsException {
	}

	@Override
	public void toUpdateProcedureStep(IDLEntity data, Connection conn)
			throws PacsException {
	}

	@Override
	public void toDeleteProcedureStep(IDLEntity data, Connection conn)
			throws PacsException {

	}
	
}
