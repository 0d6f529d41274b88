package com.ge.med.rispacs.pacsadapter.cat;

/**
 * Class JNDINames contains a centralized description of all 'names'
 * that may be used within this component to lookup resources in the
 * construct of JNDI.
 */

public interface JNDINames
{

	/** The JNDI name of the ExamProcedureService */
	public static final String EXAM_PROCEDURE_MAINT_SVC_REF = "rumba.service.ExamProcedureMaintenanceSvc";

	/** The JNDI name of the ExamProcedure EJBHome */
	public static final String PROCEDURE_HOME = "java:comp/env/ejb/Procedure";

	/** The JNDI name of the UserFunctionMaintenanceSvc */
	public static final String USER_FUNCTION_MAINT_SVC_REF = "rumba.service.UserFunctionMaintenanceSvc";

	/** The JNDI name of the EnterpriseStructureMaintenanceSvc */
	public static final String ENTERPRISE_STRUCTURE_MAINT_SVC_REF = "rumba.service.EnterpriseStructureMaintenanceSvc";

	/** The JNDI name of the Authentication Service */
	public static final String AUTH_SERVICE_HOME = "rumba.service.SecuritySvc";

	/** The JNDI name of the PhysicianMaintenanceRef */
	public static final String PHYSICIAN_MAINT_SVC_REF = "rumba.service.PhysicianMaintenanceSvc";

}
