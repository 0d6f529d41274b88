/*
 * Wraps one ITI-18 round trip with a CXF JAX-WS proxy. The only state is the registry URL given at
 * construction, so one client can be reused. Each query checks the URL, turns the IPF request into
 * an ebXML AdhocQueryRequest, and sends it through a newly built proxy. It then turns the ebXML
 * answer back into an IPF QueryResponse.
 */
package com.ge.med.xds.common.iti18;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.ws.addressing.WSAddressingFeature;
import org.apache.log4j.Logger;
import org.openehealth.ipf.commons.ihe.xds.core.ebxml.ebxml30.EbXMLFactory30;
import org.openehealth.ipf.commons.ihe.xds.core.ebxml.ebxml30.EbXMLQueryResponse30;
import org.openehealth.ipf.commons.ihe.xds.core.requests.QueryRegistry;
import org.openehealth.ipf.commons.ihe.xds.core.responses.QueryResponse;
import org.openehealth.ipf.commons.ihe.xds.core.stub.ebrs30.query.AdhocQueryRequest;
import org.openehealth.ipf.commons.ihe.xds.core.stub.ebrs30.query.AdhocQueryResponse;
import org.openehealth.ipf.commons.ihe.xds.core.transform.requests.QueryRegistryTransformer;
import org.openehealth.ipf.commons.ihe.xds.core.transform.responses.QueryResponseTransformer;
import org.openehealth.ipf.commons.ihe.xds.iti18.Iti18PortType;

/**
 * Registry Stored Query (ITI-18) client: sends an IPF QueryRegistry to the XDS registry at the
 * given URL (SOAP 1.2, WS-Addressing) and returns the registry's answer as an IPF QueryResponse.
 */
public class Iti18Client {

	private static final Logger LOGGER = Logger.getLogger(Iti18Client.class);

	/**
	 * The XDS.b namespace; the service and port QNames below must match names in the bundled WSDL
	 * for CXF to pick the SOAP 1.2 endpoint.
	 */
	private static final String NAMESPACE = "urn:ihe:iti:xds-b:2007";
	private static final QName SERVICE_NAME = new QName(NAMESPACE, "DocumentRegistry_Service");
	private static final QName PORT_NAME = new QName(NAMESPACE, "DocumentRegistry_Port_Soap12");

	/**
	 * Fixed for the client's life; it is checked only when a query is sent, not in the
	 * constructor.
	 */
	private final String registryUrl;

	public Iti18Client(String registryUrl) {
		this.registryUrl = registryUrl;
	}

	/**
	 * Sends the stored query; the response's status tells whether the registry answered with
	 * success, and its lists hold what was found. A registry that cannot be reached throws.
	 */
	public QueryResponse registryStoredQuery(QueryRegistry queryRegistry) {
		// A null or blank URL fails here before any transformation or network work is done.
		if (registryUrl == null || registryUrl.trim().length() == 0) {
			throw new IllegalStateException("The XDS registry URL (XDSRegistryServiceURL) is not configured");
		}
		// The transformer yields a wrapper; getInternal unwraps the JAXB request the port type
		// expects.
		AdhocQueryRequest request = (AdhocQueryRequest) new QueryRegistryTransformer().toEbXML(queryRegistry)
				.getInternal();
		LOGGER.debug("ITI-18 stored query to " + registryUrl);
		// A new proxy is built on every query, so nothing from a previous call is reused.
		AdhocQueryResponse response = createPort().documentRegistryRegistryStoredQuery(request);
		// The raw ebXML response is wrapped for ebRS 3.0 and mapped back to IPF objects; a
		// registry failure shows up in the status rather than as an exception.
		QueryResponse queryResponse = new QueryResponseTransformer(new EbXMLFactory30())
				.fromEbXML(new EbXMLQueryResponse30(response));
		LOGGER.debug("ITI-18 response status: " + queryResponse.getStatus());
		return queryResponse;
	}

	private Iti18PortType createPort() {
		JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
		factory.setServiceClass(Iti18PortType.class);
		// The WSDL is read from the class path at wsdl/iti18.wsdl, so that resource must ship with
		// the code.
		factory.setWsdlURL(Iti18PortType.class.getClassLoader().getResource("wsdl/iti18.wsdl").toString());
		factory.setServiceName(SERVICE_NAME);
		factory.setEndpointName(PORT_NAME);
		// Trimmed to match the blank check above, which tests the trimmed value.
		factory.setAddress(registryUrl.trim());
		// Adds WS-Addressing headers to each request.
		factory.getFeatures().add(new WSAddressingFeature());
		Map<String, Object> properties = new HashMap<String, Object>();
		// Turns off schema validation of messages for this proxy.
		properties.put("schema-validation-enabled", Boolean.FALSE);
		factory.setProperties(properties);
		return (Iti18PortType) factory.create();
	}
}
