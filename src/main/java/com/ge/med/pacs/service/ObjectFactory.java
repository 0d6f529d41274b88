package com.ge.med.pacs.service;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the com.ge.med.pacs.service package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _ValidateUserInformationResponse_QNAME = new QName("http://service.pacs.med.ge.com/", "validateUserInformationResponse");
    private final static QName _Study_QNAME = new QName("http://service.pacs.med.ge.com/", "study");
    private final static QName _ValidateTokenResponse_QNAME = new QName("http://service.pacs.med.ge.com/", "validateTokenResponse");
    private final static QName _GetDataResponse_QNAME = new QName("http://service.pacs.med.ge.com/", "getDataResponse");
    private final static QName _RetrieveDataAvailableResponse_QNAME = new QName("http://service.pacs.med.ge.com/", "retrieveDataAvailableResponse");
    private final static QName _GetReconcilingInfoResponse_QNAME = new QName("http://service.pacs.med.ge.com/", "getReconcilingInfoResponse");
    private final static QName _Patient_QNAME = new QName("http://service.pacs.med.ge.com/", "patient");
    private final static QName _RetrieveDataAvailable_QNAME = new QName("http://service.pacs.med.ge.com/", "retrieveDataAvailable");
    private final static QName _GetReconcilingInfo_QNAME = new QName("http://service.pacs.med.ge.com/", "getReconcilingInfo");
    private final static QName _ValidateUserInformation_QNAME = new QName("http://service.pacs.med.ge.com/", "validateUserInformation");
    private final static QName _ValidateToken_QNAME = new QName("http://service.pacs.med.ge.com/", "validateToken");
    private final static QName _AvailableData_QNAME = new QName("http://service.pacs.med.ge.com/", "availableData");
    private final static QName _GetData_QNAME = new QName("http://service.pacs.med.ge.com/", "getData");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.ge.med.pacs.service
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link ValidateTokenResponse }
     * 
     */
    public ValidateTokenResponse createValidateTokenResponse() {
        // The no-argument factories only call constructors. JAXB reads this @XmlRegistry, reached
        // through @XmlSeeAlso on PacsWebService, to learn every class in the package, including
        // ones no operation names directly.
        return new ValidateTokenResponse();
    }

    /**
     * Create an instance of {@link Study }
     * 
     */
    public Study createStudy() {
        // Study is listed here as well as inside Patient's studies, so it gets its own factory and
        // element declaration below.
        return new Study();
    }

    /**
     * Create an instance of {@link ValidateUserInformationResponse }
     * 
     */
    public ValidateUserInformationResponse createValidateUserInformationResponse() {
        return new ValidateUserInformationResponse();
    }

    /**
     * Create an instance of {@link ValidateUserInformation }
     * 
     */
    public ValidateUserInformation createValidateUserInformation() {
        return new ValidateUserInformation();
    }

    /**
     * Create an instance of {@link GetReconcilingInfo }
     * 
     */
    public GetReconcilingInfo createGetReconcilingInfo() {
        return new GetReconcilingInfo();
    }

    /**
     * Create an instance of {@link RetrieveDataAvailable }
     * 
     */
    public RetrieveDataAvailable createRetrieveDataAvailable() {
        return new RetrieveDataAvailable();
    }

    /**
     * Create an instance of {@link GetReconcilingInfoResponse }
     * 
     */
    public GetReconcilingInfoResponse createGetReconcilingInfoResponse() {
        return new GetReconcilingInfoResponse();
    }

    /**
     * Create an instance of {@link Patient }
     * 
     */
    public Patient createPatient() {
        return new Patient();
    }

    /**
     * Create an instance of {@link AvailableData }
     * 
     */
    public AvailableData createAvailableData() {
        return new AvailableData();
    }

    /**
     * Create an instance of {@link GetData }
     * 
     */
    public GetData createGetData() {
        return new GetData();
    }

    /**
     * Create an instance of {@link ValidateToken }
     * 
     */
    public ValidateToken createValidateToken() {
        return new ValidateToken();
    }

    /**
     * Create an instance of {@link RetrieveDataAvailableResponse }
     * 
     */
    public RetrieveDataAvailableResponse createRetrieveDataAvailableResponse() {
        return new RetrieveDataAvailableResponse();
    }

    /**
     * Create an instance of {@link GetDataResponse }
     * 
     */
    public GetDataResponse createGetDataResponse() {
        return new GetDataResponse();
    }

    /**
     * Create an instance of {@link Series }
     * 
     */
    public Series createSeries() {
        return new Series();
    }

    /**
     * Create an instance of {@link ObjectLocator }
     * 
     */
    public ObjectLocator createObjectLocator() {
        // ObjectLocator has no global element declaration below. It appears only inside
        // GetDataResponse, so there is no JAXBElement factory for it.
        return new ObjectLocator();
    }

    /**
     * Create an instance of {@link ObjectDescriptor }
     * 
     */
    public ObjectDescriptor createObjectDescriptor() {
        // ObjectDescriptor and MimeType, like ObjectLocator, are used only as nested types. They
        // get plain factories and no element declarations.
        return new ObjectDescriptor();
    }

    /**
     * Create an instance of {@link UserInformation }
     * 
     */
    public UserInformation createUserInformation() {
        return new UserInformation();
    }

    /**
     * Create an instance of {@link MimeType }
     * 
     */
    public MimeType createMimeType() {
        return new MimeType();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ValidateUserInformationResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.pacs.med.ge.com/", name = "validateUserInformationResponse")
    public JAXBElement<ValidateUserInformationResponse> createValidateUserInformationResponse(ValidateUserInformationResponse value) {
        // Wraps a value as a root element. A null scope makes JAXBElement treat the declaration as
        // global. The declared type is the exact class, so a value of that class needs no xsi:type
        // attribute.
        return new JAXBElement<ValidateUserInformationResponse>(_ValidateUserInformationResponse_QNAME, ValidateUserInformationResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Study }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.pacs.med.ge.com/", name = "study")
    public JAXBElement<Study> createStudy(Study value) {
        // Declaring study as a global element lets a Study be marshalled on its own, not only
        // inside a patient.
        return new JAXBElement<Study>(_Study_QNAME, Study.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ValidateTokenResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.pacs.med.ge.com/", name = "validateTokenResponse")
    public JAXBElement<ValidateTokenResponse> createValidateTokenResponse(ValidateTokenResponse value) {
        return new JAXBElement<ValidateTokenResponse>(_ValidateTokenResponse_QNAME, ValidateTokenResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetDataResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.pacs.med.ge.com/", name = "getDataResponse")
    public JAXBElement<GetDataResponse> createGetDataResponse(GetDataResponse value) {
        // The name and namespace here must equal the @ResponseWrapper on getData, or the SOAP body
        // will not map back to GetDataResponse.
        return new JAXBElement<GetDataResponse>(_GetDataResponse_QNAME, GetDataResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RetrieveDataAvailableResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.pacs.med.ge.com/", name = "retrieveDataAvailableResponse")
    public JAXBElement<RetrieveDataAvailableResponse> createRetrieveDataAvailableResponse(RetrieveDataAvailableResponse value) {
        return new JAXBElement<RetrieveDataAvailableResponse>(_RetrieveDataAvailableResponse_QNAME, RetrieveDataAvailableResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetReconcilingInfoResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.pacs.med.ge.com/", name = "getReconcilingInfoResponse")
    public JAXBElement<GetReconcilingInfoResponse> createGetReconcilingInfoResponse(GetReconcilingInfoResponse value) {
        // getReconcilingInfoResponse carries the byte[] result. Its element name must stay in step
        // with the @ResponseWrapper on getReconcilingInfo.
        return new JAXBElement<GetReconcilingInfoResponse>(_GetReconcilingInfoResponse_QNAME, GetReconcilingInfoResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Patient }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.pacs.med.ge.com/", name = "patient")
    public JAXBElement<Patient> createPatient(Patient value) {
        // Like study, patient is a global element, so a Patient can be a document root as well as
        // an entry in AvailableData.
        return new JAXBElement<Patient>(_Patient_QNAME, Patient.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RetrieveDataAvailable }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.pacs.med.ge.com/", name = "retrieveDataAvailable")
    public JAXBElement<RetrieveDataAvailable> createRetrieveDataAvailable(RetrieveDataAvailable value) {
        // Request wrappers are declared as elements so the SOAP body can carry them under the
        // localName given in PacsWebService. The same holds for the other request and response
        // pairs below.
        return new JAXBElement<RetrieveDataAvailable>(_RetrieveDataAvailable_QNAME, RetrieveDataAvailable.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetReconcilingInfo }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.pacs.med.ge.com/", name = "getReconcilingInfo")
    public JAXBElement<GetReconcilingInfo> createGetReconcilingInfo(GetReconcilingInfo value) {
        return new JAXBElement<GetReconcilingInfo>(_GetReconcilingInfo_QNAME, GetReconcilingInfo.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ValidateUserInformation }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.pacs.med.ge.com/", name = "validateUserInformation")
    public JAXBElement<ValidateUserInformation> createValidateUserInformation(ValidateUserInformation value) {
        return new JAXBElement<ValidateUserInformation>(_ValidateUserInformation_QNAME, ValidateUserInformation.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ValidateToken }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.pacs.med.ge.com/", name = "validateToken")
    public JAXBElement<ValidateToken> createValidateToken(ValidateToken value) {
        return new JAXBElement<ValidateToken>(_ValidateToken_QNAME, ValidateToken.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AvailableData }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.pacs.med.ge.com/", name = "availableData")
    public JAXBElement<AvailableData> createAvailableData(AvailableData value) {
        // availableData is a global element as well as the result type of retrieveDataAvailable.
        return new JAXBElement<AvailableData>(_AvailableData_QNAME, AvailableData.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetData }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.pacs.med.ge.com/", name = "getData")
    public JAXBElement<GetData> createGetData(GetData value) {
        // getData is the request element whose fields become getData's three parameters: arg0,
        // arg1 and arg2.
        return new JAXBElement<GetData>(_GetData_QNAME, GetData.class, null, value);
    }

}
