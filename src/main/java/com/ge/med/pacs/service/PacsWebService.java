/*
 * Declares the SOAP contract for five operations: listing available data for a set of identifiers,
 * validating a token, locating data objects, validating user credentials and fetching reconciling
 * information as raw bytes. Each operation is a wrapped document call. JAX-WS packs the parameters
 * into the request bean named in @RequestWrapper; for example, GetData holds arg0, arg1 and arg2.
 * It then takes the single "return" element out of the matching response bean.
 * PacsWebServiceService hands out proxies typed as this interface. Parameter and result elements
 * use an empty namespace, so only the wrapper elements are namespace-qualified.
 */
package com.ge.med.pacs.service;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * The name and target namespace must match the WSDL port type and the namespace in ObjectFactory's
 * element declarations and in the wrapper annotations. If they do not, the runtime cannot bind
 * incoming or outgoing messages to these methods.
 */
@WebService(name = "PacsWebService", targetNamespace = "http://service.pacs.med.ge.com/")
@XmlSeeAlso({
    // Listing ObjectFactory makes JAXB read its registry. Bean classes that no method signature
    // names directly, such as Study, Series or MimeType, then still join the binding context, and
    // so do the top-level element declarations.
    ObjectFactory.class
})
public interface PacsWebService {


    /**
     * 
     * @param arg0
     * @return
     *     returns com.ge.med.pacs.service.AvailableData
     */
    @WebMethod
    @RequestWrapper(localName = "retrieveDataAvailable", targetNamespace = "http://service.pacs.med.ge.com/", className = "com.ge.med.pacs.service.RetrieveDataAvailable")
    @ResponseWrapper(localName = "retrieveDataAvailableResponse", targetNamespace = "http://service.pacs.med.ge.com/", className = "com.ge.med.pacs.service.RetrieveDataAvailableResponse")
    @WebResult(name = "return", targetNamespace = "")
    public AvailableData retrieveDataAvailable(
        @WebParam(name = "arg0", targetNamespace = "")
        List<String> arg0);

    /**
     * 
     * @param arg0
     * @return
     *     returns com.ge.med.pacs.service.UserInformation
     */
    @WebMethod
    @RequestWrapper(localName = "validateToken", targetNamespace = "http://service.pacs.med.ge.com/", className = "com.ge.med.pacs.service.ValidateToken")
    @ResponseWrapper(localName = "validateTokenResponse", targetNamespace = "http://service.pacs.med.ge.com/", className = "com.ge.med.pacs.service.ValidateTokenResponse")
    @WebResult(name = "return", targetNamespace = "")
    public UserInformation validateToken(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0);

    /**
     * 
     * @param arg0
     * @param arg2
     * @param arg1
     * @return
     *     returns java.util.List<com.ge.med.pacs.service.ObjectLocator>
     */
    @WebMethod
    @RequestWrapper(localName = "getData", targetNamespace = "http://service.pacs.med.ge.com/", className = "com.ge.med.pacs.service.GetData")
    @ResponseWrapper(localName = "getDataResponse", targetNamespace = "http://service.pacs.med.ge.com/", className = "com.ge.med.pacs.service.GetDataResponse")
    @WebResult(name = "return", targetNamespace = "")
    public List<ObjectLocator> getData(
        @WebParam(name = "arg0", targetNamespace = "")
        List<String> arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        List<String> arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        boolean arg2);

    /**
     * 
     * @param arg0
     * @return
     *     returns java.lang.String
     */
    @WebMethod
    @RequestWrapper(localName = "validateUserInformation", targetNamespace = "http://service.pacs.med.ge.com/", className = "com.ge.med.pacs.service.ValidateUserInformation")
    @ResponseWrapper(localName = "validateUserInformationResponse", targetNamespace = "http://service.pacs.med.ge.com/", className = "com.ge.med.pacs.service.ValidateUserInformationResponse")
    @WebResult(name = "return", targetNamespace = "")
    public String validateUserInformation(
        @WebParam(name = "arg0", targetNamespace = "")
        UserInformation arg0);

    /**
     * 
     * @param arg0
     * @return
     *     returns byte[]
     */
    @WebMethod
    @RequestWrapper(localName = "getReconcilingInfo", targetNamespace = "http://service.pacs.med.ge.com/", className = "com.ge.med.pacs.service.GetReconcilingInfo")
    @ResponseWrapper(localName = "getReconcilingInfoResponse", targetNamespace = "http://service.pacs.med.ge.com/", className = "com.ge.med.pacs.service.GetReconcilingInfoResponse")
    @WebResult(name = "return", targetNamespace = "")
    public byte[] getReconcilingInfo(
        @WebParam(name = "arg0", targetNamespace = "")
        List<String> arg0);

}
