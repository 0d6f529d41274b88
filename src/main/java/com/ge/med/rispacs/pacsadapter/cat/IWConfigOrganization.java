/*
 * Pushes an organization to IW departments as an upsert. Update looks up a department id by org
 * code, then inserts when the id is 0 and updates otherwise. Create delegates to update, and
 * delete does nothing.
 */
package com.ge.med.rispacs.pacsadapter.cat;

import com.ge.med.dragon.rispacs.staff.OrgInfo;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;

import java.sql.Connection;

import org.omg.CORBA.portable.IDLEntity;

public class IWConfigOrganization implements IConfigOrganization {

	@Override
	public void toCreateOrganization(IDLEntity org, Connection conn) throws PacsException {
		toUpdateOrganization( org, conn );
	}

	@Override
	public void toUpdateOrganization(IDLEntity IDLOrginfo, Connection conn) throws PacsException {
		IWCatDAO iwCatDAO = new IWCatDAO();
		// Throws ClassCastException if the entity is not an OrgInfo. The supplied connection is
		// never used, because IWCatDAO opens its own.
		OrgInfo orgInfo = (OrgInfo)IDLOrginfo;
		int iwDeptId = iwCatDAO.getIWDeptIdByRISOrgCode( orgInfo.orgCode );
		if( iwDeptId == 0 ) {
			iwCatDAO.insertDepartment( orgInfo );
		} else {
			iwCatDAO.updateDepartment( orgInfo, iwDeptId );
		}
	}

	@Override
	public void toDeleteOrganization(IDLEntity org, Connection conn)
			throws PacsException {
	}

}
