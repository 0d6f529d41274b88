/*
 * Builds the JAX-WS client for the user-synchronize service. It is constructed from a WSDL
 * location and a service name, normally SERVICE; getUserSynchronizeServiceSOAP then returns a
 * UserSynchronize proxy for the port named USER_SYNCHRONIZE_SERVICE_SOAP.
 */
package com.ge.med.dragon.rispacs.tf.usersynchronizeservice;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;

/**
 * The user-synchronize service of the teaching-file system, read from its WSDL
 * (http://host:port/dragon/rispacs/tf/UserSynchronizeService?wsdl).
 */
@WebServiceClient(name = "UserSynchronizeService", targetNamespace = "http://med.ge.com/dragon/rispacs/tf/UserSynchronizeService/")
public class UserSynchronizeService extends Service {

	public static final String NAMESPACE = "http://med.ge.com/dragon/rispacs/tf/UserSynchronizeService/";

	public static final QName SERVICE = new QName(NAMESPACE, "UserSynchronizeService");

	public static final QName USER_SYNCHRONIZE_SERVICE_SOAP = new QName(NAMESPACE, "UserSynchronizeServiceSOAP");

	/**
	 * serviceName must name a service in the WSDL at wsdlLocation, or the Service constructor
	 * throws a WebServiceException.
	 */
	public UserSynchronizeService(URL wsdlLocation, QName serviceName) {
		super(wsdlLocation, serviceName);
	}

	/**
	 * The SOAP port of the service.
	 */
	@WebEndpoint(name = "UserSynchronizeServiceSOAP")
	public UserSynchronize getUserSynchronizeServiceSOAP() {
		return super.getPort(USER_SYNCHRONIZE_SERVICE_SOAP, UserSynchronize.class);
	}
}
