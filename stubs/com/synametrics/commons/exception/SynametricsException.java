/*
 * Stand-in: part of the replacement of the missing commons library (com.synametrics.commons),
 * written from its callers in this project.
 */
package com.synametrics.commons.exception;

public class SynametricsException extends Exception {
    public SynametricsException(String msg) {
        super(msg);
    }

    public SynametricsException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
