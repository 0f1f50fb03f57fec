/*
 * A checked exception that carries only its message text.
 */
package com.fsecure.ufo.doorman;

/**
 * The scan session is not signed in, or signing in was refused.
 */
public class UltralightAuthenticationException extends Exception {

    public UltralightAuthenticationException(String message) {
        super(message);
    }
}
