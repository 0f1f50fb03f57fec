/*
 * Wraps a failure's code and message in an IabResult held in the public result field; the message
 * is also the exception text.
 */
package com.fsecure.billing.v3;

import app.billing.IabResult;

/**
 * A failed purchase server or store call, carrying its result code.
 */
public class IabException extends Exception {
    public final IabResult result;

    public IabException(int code, String message) {
        super(message);
        this.result = new IabResult(code, message);
    }
}
