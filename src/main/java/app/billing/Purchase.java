/*
 * Carries the store's answer for one purchase. Purchaser sends purchaseType and purchaseToken to
 * the purchase server, and hash() turns the raw payload into the hex form used for both the
 * purchase and its verification.
 */
package app.billing;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A purchase the store reports. productType is the type of the product bought ("inapp" or
 * "subs"), purchaseType the type the store recorded the purchase under, and purchaseToken the
 * store's signed token that the purchase server verifies.
 */
public final class Purchase {
    public final String productType;
    public final String purchaseType;
    public final String purchaseToken;
    public final String sku;
    public final String orderId;

    public Purchase(String productType, String purchaseType, String purchaseToken, String sku, String orderId) {
        this.productType = productType;
        this.purchaseType = purchaseType;
        this.purchaseToken = purchaseToken;
        this.sku = sku;
        this.orderId = orderId;
    }

    /** SHA-256 of the text in hex, as the developer payload is sent; null counts as empty. */
    public static String hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // "%02x" keeps leading zeros, so the result is always 64 hex characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so a missing algorithm is treated as a
            // broken state rather than an input error.
            throw new IllegalStateException(e);
        }
    }
}
