/*
 * Stand-in for the PACS (Centricity PACS "rumba") EJB client library, which no public registry
 * serves. Only the members that com.ge.med.rispacs.pacsadapter.cat calls; the services are looked
 * up through JNDI at run time, so here they are plain interfaces and value-object beans.
 */
package com.ge.med.rumba.domainobject.procedures.service.ejb;

import javax.ejb.EJBHome;

/**
 * Home of the procedure entity (java:comp/env/ejb/Procedure); no member of it is called.
 */
public interface ProcedureHome extends EJBHome {
}
