/*
 * Publishes the main connection settings as SOAP web-service operations. Each method forwards to
 * the matching static ConnectionParam getter, so callers see whatever values it holds at call
 * time.
 */
package com.ge.med.connection;

import javax.jws.WebService;

/**
 * 
 * Web service exposing the connection parameters.
 * 
 * 
 */
@WebService(name = "ConnectionParameterService", endpointInterface = "com.ge.med.connection.ConnectionParameterOperations", targetNamespace = "http://rispacs.example/")
public class ImpConnectionParameter implements ConnectionParameterOperations {

	@Override
	public String getUser() {
		return ConnectionParam.getUser();
	}

	@Override
	public String getPassword() {
		return ConnectionParam.getPassword();
	}

	@Override
	public String getAddress() {
		return ConnectionParam.getAddress();
	}

	@Override
	public String getPort() {
		return ConnectionParam.getPort();
	}

	@Override
	public String getDriver() {
		return ConnectionParam.getDriver();
	}

	/**
	 * ConnectionPool builds its main URL from address and port instead of reading this value.
	 */
	@Override
	public String getURL() {
		return ConnectionParam.getUrl();
	}


}
