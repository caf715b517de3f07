/*
 * Stand-in: part of the replacement of the missing commons library (com.synametrics.commons),
 * written from its callers in this project.
 */
package com.synametrics.commons.exception;

public class InvalidInputException extends Exception {
    public InvalidInputException(String msg) {
        super(msg);
    }
}
