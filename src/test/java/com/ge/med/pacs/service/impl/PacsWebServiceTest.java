/*
 * Publishes PacsWebService on a free local port with the JAX-WS Endpoint API and calls it over
 * SOAP through the generated client, which reads the WSDL from the published address.
 * validateToken is called directly, without SOAP. The endpoint is stopped in finally, so the port
 * is released even when an assertion fails.
 */
package com.ge.med.pacs.service.impl;

import static com.ge.med.catcorb.CatalogTestSupport.addUser;
import static com.ge.med.catcorb.CatalogTestSupport.removeUser;
import static com.ge.med.catcorb.CatalogTestSupport.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ge.med.pacs.service.PacsWebServiceService;
import com.ge.med.pacs.service.UserInformation;

import java.net.ServerSocket;
import java.net.URL;

import javax.xml.ws.Endpoint;

import org.junit.Test;

/**
 * The AW PACS web service as Server.main publishes it (/pacsinteg/pacsservice), called through its
 * generated client over SOAP.
 */
public class PacsWebServiceTest {

	@Test
	public void validateUserInformationAnswersTheLoginName() throws Exception {
		int port;
		// Port 0 makes the system pick a free port, and the socket is closed again so the endpoint
		// can bind to that port.
		ServerSocket probe = new ServerSocket(0);
		try {
			port = probe.getLocalPort();
		} finally {
			probe.close();
		}
		String address = "http://127.0.0.1:" + port + "/pacsinteg/pacsservice";
		Endpoint endpoint = Endpoint.publish(address, new PacsWebService());
		try {
			com.ge.med.pacs.service.PacsWebService client = new PacsWebServiceService(new URL(address + "?wsdl"),
					PacsWebServiceService.SERVICE).getPacsWebServicePort();

			String loginName = unique("aw");
			// The user is created with the same password that is sent in the first call.
			addUser(loginName, "Secret#1");
			UserInformation user = new UserInformation();
			user.setLoginName(loginName);
			user.setPassword("Secret#1");
			user.setFullName("AW User");
			user.setInstitution("RIS");
			assertEquals(loginName, client.validateUserInformation(user));
			// a wrong password or no user information: an empty answer
			user.setPassword("secret");
			assertEquals("", client.validateUserInformation(user));
			// Null user information gets the same empty answer as a wrong password.
			assertEquals("", client.validateUserInformation(null));
			removeUser(loginName);
		} finally {
			endpoint.stop();
		}
	}

	@Test
	public void anUnknownTokenGivesNoUser() {
		// Only "standard" is shown to resolve, to a user of that login name; "unknown" gives null.
		assertEquals("standard", new PacsWebService().validateToken("standard").getLoginName());
		assertNull(new PacsWebService().validateToken("unknown"));
	}
}
