/*
 * Immutable code and message; Purchaser reports success as 0 with "OK" and a failed verification
 * as -1003.
 */
package app.billing;

/**
 * The outcome of a purchase server or store call: 0 for success, a negative code otherwise.
 */
public final class IabResult {
    public final int code;
    public final String message;

    public IabResult(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
