/*
 * Stand-in for the PACS (Centricity PACS "rumba") EJB client library, which no public registry
 * serves. Only the members that com.ge.med.rispacs.pacsadapter.cat calls; the services are looked
 * up through JNDI at run time, so here they are plain interfaces and value-object beans.
 */
package com.ge.med.rumba.dataeditor.examprocedure.service.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home of the ExamProcedureMaintenanceSvcRemote service: create() gives the remote interface.
 */
public interface ExamProcedureMaintenanceSvcHome extends EJBHome {
	ExamProcedureMaintenanceSvcRemote create() throws RemoteException, CreateException;
}
