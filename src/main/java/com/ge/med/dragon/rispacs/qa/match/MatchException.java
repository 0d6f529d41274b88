/*
 * Checked exception that carries a short error code and no message.
 */
package com.ge.med.dragon.rispacs.qa.match;

public class MatchException extends Exception {
    private short errorCode = 0;
    
    public MatchException(short code) {
        this.errorCode = code;
    }
    
    public short getErrorCode() {
        return errorCode;
    }
}
