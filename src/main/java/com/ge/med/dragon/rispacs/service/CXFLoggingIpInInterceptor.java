/*
 * Logs the remote IP address and SOAP action of each incoming request at debug level during the
 * READ phase.
 */
package com.ge.med.dragon.rispacs.service;

import javax.servlet.http.HttpServletRequest;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;
import org.apache.cxf.binding.soap.interceptor.SoapActionInInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.log4j.Logger;

/**
 * Custom interceptor for logging input ip and method name that include soap action and http ip
 */
public class CXFLoggingIpInInterceptor extends AbstractSoapInterceptor{
    private static final Logger LOGGER = Logger.getLogger(CXFLoggingIpInInterceptor.class);
    public CXFLoggingIpInInterceptor(){
        super(Phase.READ);
    }

    @Override
    public void handleMessage(SoapMessage message) {
        // This relies on a servlet transport that stores the request under the "HTTP.REQUEST" key.
        HttpServletRequest httpRequest = (HttpServletRequest)message.get("HTTP.REQUEST");
        String actionName = SoapActionInInterceptor.getSoapAction(message);
        // The address and the action are written joined by a comma, with no spaces.
        LOGGER.debug(String.format("%s,%s", httpRequest.getRemoteAddr(),actionName));
    }

}
