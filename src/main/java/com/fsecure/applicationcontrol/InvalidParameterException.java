/*
 * A checked exception that carries only its message text, so callers must catch or declare it.
 */
package com.fsecure.applicationcontrol;

/**
 * Thrown when a schedule value (weekday, limit, ad hoc time or curfew text) is out of range.
 */
public class InvalidParameterException extends Exception {

    public InvalidParameterException(String message) {
        super(message);
    }
}
