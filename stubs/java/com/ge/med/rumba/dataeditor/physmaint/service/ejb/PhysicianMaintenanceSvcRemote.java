/*
 * Stand-in for the PACS (Centricity PACS "rumba") EJB client library, which no public registry
 * serves. Only the members that com.ge.med.rispacs.pacsadapter.cat calls; the services are looked
 * up through JNDI at run time, so here they are plain interfaces and value-object beans.
 */
package com.ge.med.rumba.dataeditor.physmaint.service.ejb;

import com.ge.med.rumba.dataeditor.physmaint.valueobject.CompositePhysicianVO;
import com.ge.med.rumba.framework.exception.ObjNotFoundException;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface of the physician (staff) maintenance service.
 */
public interface PhysicianMaintenanceSvcRemote extends Remote {

	/** @throws ObjNotFoundException when no physician has this id */
	CompositePhysicianVO findPhysician(Long id) throws RemoteException, ObjNotFoundException;

	void createPhysician(CompositePhysicianVO physician) throws RemoteException;

	void updatePhysician(CompositePhysicianVO physician) throws RemoteException;
}
