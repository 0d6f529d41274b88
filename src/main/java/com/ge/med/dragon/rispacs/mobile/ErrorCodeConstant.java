package com.ge.med.dragon.rispacs.mobile;

import java.util.Hashtable;

public final class ErrorCodeConstant {

    //***********************************************************************
    // Public Static Fields
    //***********************************************************************

    public static final String SYSTEM_EXCEPTIION = "000";

    public static final String INVALID_HTTP_REQUEST_EXCEPTIION = "001";

    public static final String PARAMETER_NULL_EXCEPTION = "100";

    public static final String PARAMETER_FORMAT_EXCEPTION = "101";

    public static final String PASSWORD_ERROR_EXCEPTION = "200";

    //***********************************************************************
    // Private Static Fields
    //***********************************************************************

    private static final Hashtable<String, String> errorMap = new Hashtable();

    static {
        // None of the codes above is mapped here, so looking any of them up returns null.
        errorMap.put("", "");
    }

    private ErrorCodeConstant() {
    }

    /**
     * Return the message of a error code.
     *
     * @param errorCode The error code need to be transformed.
     * @return String The error message.
     */
    public static String getErrorMessageByCode(final String errorCode) {

        // Returns null for any unmapped code. A null code throws NullPointerException because
        // Hashtable does not accept null keys.
        return errorMap.get(errorCode);
    }

}
