/*
 * Acts as the JAX-WS client factory for this service. A static initializer fixes a default WSDL
 * location. The constructors pass a WSDL URL and a service QName to javax.xml.ws.Service, and the
 * getPort methods return dynamic proxies typed as PacsWebService for the PacsWebServicePort port.
 */
package com.ge.med.pacs.service;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "PacsWebServiceService", targetNamespace = "http://service.pacs.med.ge.com/", wsdlLocation = "http://localhost:9181/pacsinteg/pacsservice?wsdl")
public class PacsWebServiceService
    extends Service
{

    public final static URL WSDL_LOCATION;
    private final static String PACS_WEB_URL = "http://localhost:9181/pacsinteg/pacsservice?wsdl";
    public final static QName SERVICE = new QName("http://service.pacs.med.ge.com/", "PacsWebServiceService");
    public final static QName PacsWebServicePort = new QName("http://service.pacs.med.ge.com/", "PacsWebServicePort");

    static {
        // A malformed constant is only logged, and WSDL_LOCATION stays null, so the no-argument
        // constructor would then hand a null location to Service.
        URL url = null;
           try {
               url = new URL(PACS_WEB_URL);

           } catch (MalformedURLException e) {
        Logger.getLogger(PacsWebServiceService.class.getName()).log(Level.INFO, "Can not initialize the default wsdl from {0}", PACS_WEB_URL);
           }
        // The assignment sits after the try block because a final static field must be assigned
        // exactly once on every path.
        WSDL_LOCATION = url;
	}

    /**
     * This constructor uses the default SERVICE name, so the WSDL at wsdlLocation must declare a
     * service with that QName.
     */
    public PacsWebServiceService(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public PacsWebServiceService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public PacsWebServiceService() {
        super(WSDL_LOCATION, SERVICE);
    }

    /**
     * 
     * @return
     *     returns PacsWebService
     */
    @WebEndpoint(name = "PacsWebServicePort")
    public PacsWebService getPacsWebServicePort() {
        // The port QName is looked up in the loaded WSDL, and the endpoint address the proxy calls
        // comes from that port definition.
        return (PacsWebService)super.getPort(PacsWebServicePort, PacsWebService.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns PacsWebService
     */
    @WebEndpoint(name = "PacsWebServicePort")
    public PacsWebService getPacsWebServicePort(WebServiceFeature... features) {
        return (PacsWebService)super.getPort(PacsWebServicePort, PacsWebService.class, features);
    }

}
