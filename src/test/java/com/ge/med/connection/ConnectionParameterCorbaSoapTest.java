/*
 * Starts a JacORB ORB, activates an ImpConnectionParameter servant through its POA tie and calls
 * it through the generated stub. It then publishes the same implementation with CXF on a local
 * port and reads its WSDL over HTTP. Each test releases what it started in a finally block.
 */
package com.ge.med.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.junit.Test;
import org.omg.CORBA.ORB;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/**
 * The generated CORBA and SOAP faces of a service: a servant activated through its tie answers
 * through the generated stub, and CXF publishes the generated Operations interface with its WSDL.
 */
public class ConnectionParameterCorbaSoapTest {

	@Test
	public void tieServesCallsThroughTheGeneratedStub() throws Exception {
		Properties props = new Properties();
		// These properties make JacORB the ORB implementation in place of the JDK's built-in one.
		props.setProperty("org.omg.CORBA.ORBClass", "org.jacorb.orb.ORB");
		props.setProperty("org.omg.CORBA.ORBSingletonClass", "org.jacorb.orb.ORBSingleton");
		ORB orb = ORB.init(new String[0], props);
		try {
			POA poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
			// A POA manager starts in the holding state, so requests to the servant would wait
			// until it is activated.
			poa.the_POAManager().activate();
			org.omg.CORBA.Object ref = poa.servant_to_reference(new ConnectionParameterPOATie(new ImpConnectionParameter()));
			// Turning the reference into an IOR string and back makes the call go through a
			// narrowed stub, as a remote client's call would.
			ConnectionParameter service = ConnectionParameterHelper.narrow(orb.string_to_object(orb.object_to_string(ref)));
			assertEquals(ConnectionParam.getDriver(), service.getDriver());
			assertEquals(ConnectionParam.getAddress(), service.getAddress());
		} finally {
			// Passing true waits for requests in progress to finish before the ORB shuts down.
			orb.shutdown(true);
		}
	}

	@Test
	public void soapServicePublishesItsWsdl() throws Exception {
		JaxWsServerFactoryBean factory = new JaxWsServerFactoryBean();
		factory.setAddress("http://127.0.0.1:9071/services/ConnectionParameterService");
		factory.setServiceBean(new ImpConnectionParameter());
		Server server = factory.create();
		try {
			InputStream in = new URL("http://127.0.0.1:9071/services/ConnectionParameterService?wsdl").openStream();
			String wsdl = IOUtils.toString(in, "UTF-8");
			in.close();
			assertTrue(wsdl.contains("ConnectionParameterService"));
			assertTrue(wsdl.contains("getDriver"));
		} finally {
			// Destroying the server frees port 9071 for later runs.
			server.destroy();
		}
	}
}
