/*
 * Stand-in for the PACS (Centricity PACS "rumba") EJB client library, which no public registry
 * serves. Only the members that com.ge.med.rispacs.pacsadapter.cat calls; the services are looked
 * up through JNDI at run time, so here they are plain interfaces and value-object beans.
 */
package com.ge.med.rumba.dataeditor.examprocedure.service.ejb;

import com.ge.med.rumba.dataeditor.examprocedure.valueobject.ExamProcedureCompositeVO;
import com.ge.med.rumba.dataeditor.examprocedure.valueobject.ExamProcedureDetailVO;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface of the exam procedure maintenance service.
 */
public interface ExamProcedureMaintenanceSvcRemote extends Remote {

	/** Id of the procedure with this interface code, null when there is none. */
	Long findProcedureId(String interfaceCode) throws RemoteException;

	/** The procedure with this id. */
	ExamProcedureDetailVO findProcedure(Long procedureId) throws RemoteException;

	void createExamProcedure(ExamProcedureCompositeVO compositeVO) throws RemoteException;

	void updateExamProcedure(ExamProcedureCompositeVO compositeVO) throws RemoteException;

	/** Writes the body part and modality relations of the procedure. */
	void updatePacsRelations(ExamProcedureCompositeVO compositeVO) throws RemoteException;
}
