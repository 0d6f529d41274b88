package com.ge.med.rispacs.pacsadapter.cat;

import java.sql.Connection;
import java.sql.SQLException;

import org.omg.CORBA.portable.IDLEntity;

/**
 * 
 * This interface is to make DB entity.
 * OB : corba object.
 * VO : class for EO.
 * 
 *
 */
public interface IVOFactory {

	/**
	 * May read through the given connection, which is why SQLException is declared.
	 */
	Object OBtoVO( IDLEntity entity, Connection conn ) throws SQLException;
	
}
