/*
 * Stand-in for the PACS (Centricity PACS "rumba") EJB client library, which no public registry
 * serves. Only the members that com.ge.med.rispacs.pacsadapter.cat calls; the services are looked
 * up through JNDI at run time, so here they are plain interfaces and value-object beans.
 */
package com.ge.med.rumba.dataeditor.usermaint.service.ejb;

import com.ge.med.rumba.dataeditor.usermaint.valueobject.CompositeUserVO;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;

/**
 * Remote interface of the user maintenance service.
 */
public interface UserFunctionMaintenanceSvcRemote extends Remote {

	CompositeUserVO findUser(Long userId) throws RemoteException;

	/**
	 * Users (UserVO) matching the given fields; empty fields match anything, and the search by
	 * name may also return partial matches.
	 */
	Collection findUsersBy(Long id, String lastName, String firstName, String userName, String userGroup,
			String orderBy) throws RemoteException;

	void createUser(CompositeUserVO user) throws RemoteException;

	/** An empty password leaves the stored password unchanged. */
	void updateUser(CompositeUserVO user) throws RemoteException;
}
