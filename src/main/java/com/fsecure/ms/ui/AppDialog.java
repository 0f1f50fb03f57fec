/*
 * Builds and shows an alert dialog with an OK button, reporting back to the listener under the
 * given id.
 */
package com.fsecure.ms.ui;

import android.app.AlertDialog;

import androidx.fragment.app.FragmentActivity;

/**
 * A plain message dialog that reports its answer to a listener under the dialog's id.
 */
public final class AppDialog {

    public interface IDialogListener {
        void onDialogResult(int id, String result);

        void onDialogDismissed(int id, String result);
    }

    private AppDialog() {
    }

    public static void show(int id, String title, String message, FragmentActivity activity, IDialogListener listener) {
        // Pressing OK calls onDialogResult and then closes the dialog, so onDialogDismissed
        // follows; both calls pass a null result.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> listener.onDialogResult(id, null))
                .setOnDismissListener(dialog -> listener.onDialogDismissed(id, null))
                .show();
    }
}
