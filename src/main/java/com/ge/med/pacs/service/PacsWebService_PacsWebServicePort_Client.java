/*
 * A command-line client. It picks a WSDL location from a system property, a file path or a URL
 * argument, and builds a proxy through PacsWebServiceService. It then sends one
 * validateUserInformation request and prints the returned token before exiting.
 */
package com.ge.med.pacs.service;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;

public final class PacsWebService_PacsWebServicePort_Client {

    private static final QName SERVICE_NAME = new QName("http://service.pacs.med.ge.com/", "PacsWebServiceService");

    private PacsWebService_PacsWebServicePort_Client() {
    }

	public static void main(String args[]) throws java.lang.Exception {
        // The AW PACS web service that Server.main publishes; -Dcom.ge.med.pacs.service.wsdl names another.
        URL wsdlURL = new URL(System.getProperty("com.ge.med.pacs.service.wsdl", "http://127.0.0.1:9000/pacsinteg/pacsservice?wsdl"));
        
        // A first argument that names an existing file is read as a local WSDL, and any other
        // non-empty argument is parsed as a URL. If that parse fails, the stack trace is printed
        // and the property-based URL is kept.
        if (args.length > 0 && args[0] != null && !"".equals(args[0])) { 
	        File wsdlFile = new File(args[0]);
	        try {
	            if (wsdlFile.exists()) {
	                wsdlURL = wsdlFile.toURI().toURL();
	            } else {
	                wsdlURL = new URL(args[0]);
	            }
	        } catch (MalformedURLException e) {
	          e.printStackTrace();
	        }
        }
      
        // Passing SERVICE_NAME explicitly means the chosen WSDL must declare that service QName.
        PacsWebServiceService ss = new PacsWebServiceService(wsdlURL, SERVICE_NAME);
        PacsWebService port = ss.getPacsWebServicePort();  
         
        System.out.println("Invoking getListOfApplications...");
        com.ge.med.pacs.service.UserInformation userInfo = new UserInformation();
        userInfo.setLoginName("test");
        userInfo.setPassword("PASSWORD_PLACEHOLDER");
        userInfo.setFullName("test");
        userInfo.setInstitution("Example Institution");
        // The call blocks until the service replies, and a SOAP fault or connection failure is
        // thrown out of main.
        String token = port.validateUserInformation(userInfo);
        System.out.println("token =" + token);
        
        // Ends the JVM even if JAX-WS runtime threads are still alive.
        System.exit(0);
    }

}
