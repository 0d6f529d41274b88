/*
 * Web service endpoint that passes printer queries and layout-detail queries straight through to a
 * PSControllerHAProxyCoordinator and returns its results or exceptions unchanged.
 */
package com.ge.med.dragon.rispacs.ps;

import com.ge.med.ServException;

import javax.jws.WebService;

@WebService(name = "PSControllerHAProxyService", endpointInterface = "com.ge.med.dragon.rispacs.ps.PSControllerHAProxyOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpPSControllerHAProxy implements PSControllerHAProxyOperations {

    /**
     * Each endpoint instance has its own coordinator, but the pool coordinator behind it is a
     * static field and is shared.
     */
    private PSControllerHAProxyCoordinator psControllerHAProxyCoordinator = new PSControllerHAProxyCoordinator();

    @Override
    public FilmPrintCameraInfoOB[] queryPrinters(String[] paramNames, String[] values) throws ServException {
        return psControllerHAProxyCoordinator.queryPrinters(paramNames, values);
    }

    @Override
    public String[] queryDetailsLayouts(String layouts) throws ServException {
        return psControllerHAProxyCoordinator.queryDetailsLayouts(layouts);
    }
}
