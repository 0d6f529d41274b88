package com.ge.med.pacs.service;

import javax.xml.ws.Endpoint;

public class PacsWebService_PacsWebServicePort_Server {
    

    protected  PacsWebService_PacsWebServicePort_Server() throws Exception {
        System.out.println("Starting Server");
        Object implementor = new com.ge.med.pacs.service.impl.PacsWebService();
        String address = "http://localhost:9181/pacsinteg/pacsservice";
        Endpoint.publish(address, implementor);
    }

    public static void main(String args[]) throws Exception {
        new PacsWebService_PacsWebServicePort_Server();
        System.out.println("Server ready...");
        
        // The endpoint serves only until main calls System.exit, five seconds after it was
        // published.
        Thread.sleep(5000L); 
        System.out.println("Server exiting");
        System.exit(0);
    } 
}
