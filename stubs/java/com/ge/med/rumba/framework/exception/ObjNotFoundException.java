/*
 * Stand-in for the PACS (Centricity PACS "rumba") EJB client library, which no public registry
 * serves. Only the members that com.ge.med.rispacs.pacsadapter.cat calls; the services are looked
 * up through JNDI at run time, so here they are plain interfaces and value-object beans.
 */
package com.ge.med.rumba.framework.exception;

/**
 * Thrown by the PACS services when the object asked for does not exist.
 */
public class ObjNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public ObjNotFoundException(String message) {
		super(message);
	}
}
