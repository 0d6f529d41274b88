/*
 * Represents a failed SynchronizeUsers call. The message goes to the exception, and the fault
 * detail text is kept separately and returned by getFaultInfo, the accessor JAX-WS uses for a
 * @WebFault exception.
 */
package com.ge.med.dragon.rispacs.tf.usersynchronizeservice;

import javax.xml.ws.WebFault;

/**
 * The fault of SynchronizeUsers; its detail is the service's reason as text.
 */
@WebFault(name = "SynchronizeUsersFault", targetNamespace = "http://med.ge.com/dragon/rispacs/tf/UserSynchronizeService/")
public class SynchronizeUsersFault extends Exception {

	private static final long serialVersionUID = 1L;

	private final String synchronizeUsersFault;

	public SynchronizeUsersFault(String message, String synchronizeUsersFault) {
		super(message);
		this.synchronizeUsersFault = synchronizeUsersFault;
	}

	/**
	 * Returns the detail string given to the constructor unchanged, which may be null.
	 */
	public String getFaultInfo() {
		return this.synchronizeUsersFault;
	}
}
