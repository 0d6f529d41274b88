package com.ge.med.dragon.rispacs.report.myworklist.configuration.exception;

/**
 * Checked base exception for configuration errors in the worklist rule setup, so callers must
 * declare or handle it.
 */
public class MyWorkListConfigException extends Exception {
    private static final long serialVersionUID = -8840023888782743016L;

    /**
     * Constructs a <code>MyWorkListConfigException</code> with the given message.
     *
     * @param msg The error message.
     */
    public MyWorkListConfigException(String msg) {
        super(msg);
    }

    /**
     * Constructs a <code>MyWorkListConfigException</code> with the given message and
     * cause.
     *
     * @param msg   The error message.
     * @param cause The cause of the error.
     */
    public MyWorkListConfigException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
