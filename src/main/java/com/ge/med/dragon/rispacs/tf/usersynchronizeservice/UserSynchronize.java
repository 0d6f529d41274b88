package com.ge.med.dragon.rispacs.tf.usersynchronizeservice;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/**
 * The port type of the user-synchronize service: the request element carries the users, the
 * response element is the service's answer as text.
 */
@WebService(targetNamespace = "http://med.ge.com/dragon/rispacs/tf/UserSynchronizeService/", name = "UserSynchronize")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface UserSynchronize {

	/**
	 * BARE: the request element itself is the one body part, not wrapped in an operation element,
	 * so its name and namespace must match the WSDL message part exactly.
	 */
	@WebMethod(operationName = "SynchronizeUsers", action = "http://med.ge.com/dragon/rispacs/tf/UserSynchronizeService/SynchronizeUsers")
	@WebResult(name = "SynchronizeUsersResponse", targetNamespace = "http://med.ge.com/dragon/rispacs/tf/UserSynchronizeService/", partName = "parameters")
	String synchronizeUsers(
			@WebParam(partName = "parameters", name = "SynchronizeUsersRequest", targetNamespace = "http://med.ge.com/dragon/rispacs/tf/UserSynchronizeService/")
			SynchronizeUsersRequest parameters) throws SynchronizeUsersFault;
}
