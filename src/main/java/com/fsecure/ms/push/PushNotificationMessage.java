/*
 * An immutable pair of title and body text for a pushed message; the constructor accepts either as
 * null.
 */
package com.fsecure.ms.push;

/**
 * A pushed message shown as notification -48.
 */
public final class PushNotificationMessage {
    public final String title;
    public final String body;

    public PushNotificationMessage(String title, String body) {
        this.title = title;
        this.body = body;
    }
}
