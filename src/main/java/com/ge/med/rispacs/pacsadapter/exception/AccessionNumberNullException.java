/*
 * PacsException subtype carrying only a message; its error code starts at zero.
 */
package com.ge.med.rispacs.pacsadapter.exception;

public class AccessionNumberNullException extends PacsException {

    public AccessionNumberNullException( String msg ) {
        super( msg );
    }

}
