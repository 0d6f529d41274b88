/*
 * Finds the catalogue-related EJB services (procedures, exam procedures, departments, users,
 * security and physicians) by JNDI name. Each method calls the inherited lookupSvc with a name and
 * a home interface class, then casts the result. A NamingException is rewrapped as a
 * RemoteException that carries it as the cause, so callers handle one checked exception type.
 */
package com.ge.med.rispacs.pacsadapter.cat;

import com.ge.med.rumba.dataeditor.enterprisestructure.service.ejb.EnterpriseStructureMaintenanceSvcHome;
import com.ge.med.rumba.dataeditor.enterprisestructure.service.ejb.EnterpriseStructureMaintenanceSvcRemote;
import com.ge.med.rumba.dataeditor.examprocedure.service.ejb.ExamProcedureMaintenanceSvcHome;
import com.ge.med.rumba.dataeditor.examprocedure.service.ejb.ExamProcedureMaintenanceSvcRemote;
import com.ge.med.rumba.dataeditor.physmaint.service.ejb.PhysicianMaintenanceSvcHome;
import com.ge.med.rumba.dataeditor.physmaint.service.ejb.PhysicianMaintenanceSvcRemote;
import com.ge.med.rumba.dataeditor.usermaint.service.ejb.UserFunctionMaintenanceSvcHome;
import com.ge.med.rumba.dataeditor.usermaint.service.ejb.UserFunctionMaintenanceSvcRemote;
import com.ge.med.rumba.domainobject.procedures.service.ejb.ProcedureHome;
import com.ge.med.rumba.framework.security.service.ejb.SecuritySvcHome;
import com.ge.med.rumba.framework.security.service.ejb.SecuritySvcRemote;

import java.rmi.RemoteException;

import javax.naming.NamingException;

public class CATServiceLocator extends ServiceLocator implements JNDINames {

    /**
     * Locates the Procedure Home
    */
    protected static ProcedureHome lookupProcedureHome() throws RemoteException {        
        // Unlike the other lookups, this one uses an environment-relative java:comp/env name and
        // returns the home interface itself rather than a remote service.
        try {
            return (ProcedureHome)lookupSvc("java:comp/env/ejb/Procedure", ProcedureHome.class);
        } catch (NamingException ne) {
            throw new RemoteException("Unable to locate ExamProcedureMaintenanceSvcHome at java:comp/env/ejb/Procedure nested exception included. ", ne);
        }
    }
    
    /**
     * Locates the Exam Procedure Home
    */
    protected static ExamProcedureMaintenanceSvcRemote lookupExamProcedureHome() throws RemoteException {        
        try {
            // The home class is passed, but the result is cast to the remote interface, so the
            // cast only succeeds if lookupSvc returns an object implementing that remote
            // interface. A ClassCastException is not caught here and reaches the caller unwrapped;
            // the same holds for the lookups below.
            return (ExamProcedureMaintenanceSvcRemote)lookupSvc("rumba.service.ExamProcedureMaintenanceSvc", ExamProcedureMaintenanceSvcHome.class);
        } catch (NamingException ne) {
            throw new RemoteException("Unable to locate ExamProcedureMaintenanceSvcHome at rumba.service.ExamProcedureMaintenanceSvc nested exception included. ", ne);
        }
    }
    
    
    /**
     * Locates the EnterpriseStructureMaintenanceSvcHome
     */
    protected static EnterpriseStructureMaintenanceSvcRemote lookupDepartmentHome() throws RemoteException {        
        try {
            return (EnterpriseStructureMaintenanceSvcRemote)lookupSvc("rumba.service.EnterpriseStructureMaintenanceSvc", EnterpriseStructureMaintenanceSvcHome.class);
        } catch (NamingException ne) {
            throw new RemoteException("Unable to locate ExamProcedureMaintenanceSvcHome at rumba.service.EnterpriseStructureMaintenanceSvc nested exception included. ", ne);
        }
    }
    
    /**
     * Locates the UserFunctionMaintenanceSvcHome
    */
    protected static UserFunctionMaintenanceSvcRemote lookupUserHome() throws RemoteException {        
        try {
            return (UserFunctionMaintenanceSvcRemote)lookupSvc("rumba.service.UserFunctionMaintenanceSvc", UserFunctionMaintenanceSvcHome.class);
            
            
        } catch (NamingException ne) {
            throw new RemoteException("Unable to locate UserFunctionMaintenanceSvcHome at rumba.service.UserFunctionMaintenanceSvc nested exception included. ", ne);
        }
    }
    
    
    protected static SecuritySvcRemote lookupSecurityHome() throws RemoteException {        
        try {
           return (SecuritySvcRemote)lookupSvc("rumba.service.SecuritySvc", SecuritySvcHome.class);
            
        } catch (NamingException ne) {
            throw new RemoteException("Unable to locate SecuritySvcHome at rumba.service.SecuritySvc nested exception included. ", ne);
        }
    }

    
    /**
    * Locates the PhysicianMaintenanceSvcHome
   */
	protected static PhysicianMaintenanceSvcRemote lookupPhysicianHome() throws RemoteException {        
	   try {
	      return (PhysicianMaintenanceSvcRemote)lookupSvc("rumba.service.PhysicianMaintenanceSvc", PhysicianMaintenanceSvcHome.class);
	   } catch (NamingException ne) {
	       throw new RemoteException("Unable to locate PhysicianMaintenanceSvcHome at rumba.service.PhysicianMaintenanceSvc nested exception included. ", ne);
	   }
	   
	}
    
    
}
