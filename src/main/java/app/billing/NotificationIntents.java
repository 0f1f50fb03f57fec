/*
 * Builds what a notification opens: always the PurchaseActivity screen, carrying the notification
 * id and its arguments as strings.
 */
package app.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Intents that notifications open.
 */
public final class NotificationIntents {

    private NotificationIntents() {
    }

    /** Opens the main screen with the notification's id and arguments. */
    public static PendingIntent createContentIntent(Context context, int id, Object... args) {
        // Each argument goes through String.valueOf, so a null argument becomes the text "null".
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = String.valueOf(args[i]);
        }
        Intent intent = createMainIntent(context)
                .putExtra("notification_id", id)
                .putExtra("notification_args", values);
        // The id doubles as the request code, so different ids keep separate pending intents; for
        // the same id, FLAG_UPDATE_CURRENT replaces the extras, and FLAG_IMMUTABLE keeps the
        // receiver from changing the intent.
        return PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The launcher screen. */
    public static Intent createMainIntent(Context context) {
        return new Intent(context, PurchaseActivity.class);
    }
}
