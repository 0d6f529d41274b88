package com.ge.med.rispacs.pacsadapter.cat;

import com.ge.med.rispacs.pacsadapter.exception.PacsException;

import java.sql.Connection;

import org.omg.CORBA.portable.IDLEntity;

/**
 * Each staff operation has an empty body, so create, update and delete ignore both the entity and
 * the connection and return normally.
 */
public class IWConfigStaff implements IConfigStaff {

	@Override
	public void toCreateStaff(IDLEntity staffInfo, Connection conn)
			throws PacsException {
		
	}

	@Override
	public void toUpdateStaff(IDLEntity staffInfo, Connection conn)
			throws PacsException {
		
	}

	@Override
	public void toDeleteStaff(IDLEntity staffInfo, Connection conn)
			throws PacsException {
		
	}

}
