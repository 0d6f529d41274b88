/*
 * Exposes a SOAP endpoint through JAX-WS: main publishes an instance, and callers authenticate
 * either by a token, which is matched against two fixed user names, or by sending user
 * information, which ImpUserLogIn checks. Failure is signalled by null for tokens and by an empty
 * string for user information.
 */
package com.ge.med.pacs.service.impl;

import com.ge.med.login.ImpUserLogIn;
import com.ge.med.pacs.service.AvailableData;
import com.ge.med.pacs.service.ObjectLocator;
import com.ge.med.pacs.service.UserInformation;

import java.util.List;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

import org.apache.log4j.Logger;

@WebService(name = "PacsWebService", endpointInterface = "com.ge.med.pacs.service.PacsWebService", targetNamespace = "http://service.pacs.med.ge.com/")
public class PacsWebService implements com.ge.med.pacs.service.PacsWebService {

	private static final Logger LOGGER = Logger
			.getLogger(PacsWebService.class);

	/**
	 * The token "admin" is mapped to the admin user; any other unknown token is rejected.
	 */
	@Override
	public UserInformation validateToken(String token) {
		System.out.println(" ###token received");
		// Matching ignores case, so a token of "STANDARD" also yields the standard user, and each
		// call builds a new UserInformation.
		if (("standard").equalsIgnoreCase(token)) {
			UserInformation userInformation = new UserInformation();
			userInformation.setLoginName("standard");
			userInformation.setPassword("PASSWORD_PLACEHOLDER");
			userInformation.setFullName("standard");
			userInformation.setInstitution("ExampleOrg");
			return userInformation;
		} else if (("admin").equalsIgnoreCase(token)) {
			UserInformation userInformation = new UserInformation();
			userInformation.setLoginName("admin");
			userInformation.setPassword("PASSWORD_PLACEHOLDER");
			userInformation.setFullName("admin");
			userInformation.setInstitution("ExampleOrg");
			return userInformation;
		} else {
			return null;
		}
	}

	@Override
	public AvailableData retrieveDataAvailable(List<String> objectLocators) {
		return null;
	}

	@Override
	public List<ObjectLocator> getData(List<String> objectLocators,
			List<String> permittedTypes, boolean calibrated) {
		return null;
	}

	@Override
	public byte[] getReconcilingInfo(List<String> objectLocators) {
		return null;
	}

	@Override
	public String validateUserInformation(UserInformation userInformation) {
		// The empty string is the one failure result, shared by a null argument and a failed
		// login, so callers must test for it rather than for null.
		if (userInformation == null) {
			return "";
		} else {
			System.out.println(" ###UserName is : " + userInformation.getLoginName());
			try {
				// validate is called only for its exceptions: any exception counts as a rejection
				// and is logged at warn level with just its message.
				new ImpUserLogIn().validate(userInformation.getLoginName(), userInformation.getPassword());
			} catch (Exception e) {
				LOGGER.warn(e.getMessage());
				return "";
			}
			return userInformation.getLoginName();
		}
	}

	public static void main(String[] args) {
		LOGGER.info("*** begin to deploy service...");
		Object implementor = new PacsWebService();
		// The address can be overridden with this system property at startup; otherwise the
		// built-in local address is used.
		String address = System.getProperty("com.ge.med.pacs.service.address", "http://127.0.0.1:9000/pacsinteg/pacsservice");
		Endpoint.publish(address, implementor);
		LOGGER.info(" ### deploy service succeed...");
	}
}
