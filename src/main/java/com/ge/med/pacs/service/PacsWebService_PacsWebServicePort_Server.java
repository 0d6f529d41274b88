/*
 * Runs a standalone HTTP endpoint. The constructor publishes a service object from the impl
 * package at a fixed local address, and main keeps the process alive for a fixed period before
 * exiting.
 */
package com.ge.med.pacs.service;

import javax.xml.ws.Endpoint;

public class PacsWebService_PacsWebServicePort_Server {
    

    protected  PacsWebService_PacsWebServicePort_Server() throws Exception {
        System.out.println("Starting Server");
        Object implementor = new com.ge.med.pacs.service.impl.PacsWebService();
        String address = "http://localhost:9181/pacsinteg/pacsservice";
        // Endpoint.publish starts the embedded HTTP server and returns at once while serving
        // continues on other threads, which is why main must keep sleeping.
        Endpoint.publish(address, implementor);
    }

    public static void main(String args[]) throws Exception {
        new PacsWebService_PacsWebServicePort_Server();
        System.out.println("Server ready...");
        
        // The endpoint serves for five minutes after it was published; then main ends the process.
        Thread.sleep(5 * 60 * 1000L); 
        System.out.println("Server exiting");
        System.exit(0);
    } 
}
