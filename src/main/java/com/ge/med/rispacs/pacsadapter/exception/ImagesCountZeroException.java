package com.ge.med.rispacs.pacsadapter.exception;

/**
 * Thrown when the number of images reported by the server is zero.
 */
public class ImagesCountZeroException extends PacsException {

    /**
     * Carries only a message; the error code stays zero because the one-argument base constructor
     * is used.
     */
    public ImagesCountZeroException( String msg ) {
        super( msg );
    }

}
