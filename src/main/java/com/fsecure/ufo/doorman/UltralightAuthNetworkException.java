/*
 * A checked exception that carries only its message text.
 */
package com.fsecure.ufo.doorman;

/**
 * The scan service could not be reached while signing in.
 */
public class UltralightAuthNetworkException extends Exception {

    public UltralightAuthNetworkException(String message) {
        super(message);
    }
}
