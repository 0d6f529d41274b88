package com.ge.med.dragon.rispacs.mobile.response;

import java.io.Serializable;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class BaseResponseObject implements Serializable {

    //***********************************************************************
    // Private Static Fields
    //***********************************************************************

    private static final long serialVersionUID = 5361783139459805097L;

    //***********************************************************************
    // Private Fields
    //***********************************************************************
    private String errorMessage = "";

    /**
     * Both fields start empty, so the Code and Message attributes are present even when no error
     * was set.
     */
    private String errorCode = "";

    private Element body;

    private Element response;

    private Document root = DocumentHelper.createDocument();

    //***********************************************************************
    // Constructors
    //***********************************************************************

    public BaseResponseObject() {

        // Body is added in the constructor, so it always comes before the Error element in the
        // output.
        response = this.root.addElement("Response");

        body = response.addElement("Body");
    }

    //***********************************************************************
    // Public Methods
    //***********************************************************************

    /**
     * Returns the body of whole response xml.
     *
     * @return Element
     */
    public Element getBody() {
        return body;
    }

    /**
     * Returns the error code which is used to check the request.
     *
     * @return String
     */
    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Sets the error code which is used to check the request.
     *
     * @param errorCode the error code which is used to check the request.
     */
    public void setErrorCode(final String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Returns the error message which occurred in the request.
     *
     * @return String
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Sets the error message which occurred in the request.
     *
     * @param string the error message which occurred in the request.
     */
    public void setErrorMessage(final String string) {
        errorMessage = string;
    }

    /**
     * Each call appends another Error element to the same tree, so calling it twice yields two
     * Error elements. It returns the shared document held in root.
     */
    public Document asDocument() {
        final Element error = response.addElement("Error");

        final Element code = error.addElement("Code");
        code.addAttribute("value", this.getErrorCode());

        final Element message = error.addElement("Message");
        message.addAttribute("value", this.getErrorMessage());
        return root;
    }
}
