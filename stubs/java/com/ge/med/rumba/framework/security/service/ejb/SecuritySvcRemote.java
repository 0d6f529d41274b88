/*
 * Stand-in for the PACS (Centricity PACS "rumba") EJB client library, which no public registry
 * serves. Only the members that com.ge.med.rispacs.pacsadapter.cat calls; the services are looked
 * up through JNDI at run time, so here they are plain interfaces and value-object beans.
 */
package com.ge.med.rumba.framework.security.service.ejb;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface of the security service.
 */
public interface SecuritySvcRemote extends Remote {

	/** Changes the password of userName, refused when oldPassword does not match. */
	void changePassword(String userName, String oldPassword, String newPassword) throws RemoteException;
}
