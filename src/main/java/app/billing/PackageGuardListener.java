/*
 * Restarts the guard's five-minute window when its dialog reports result id 2, and ignores
 * dismissal.
 */
package app.billing;

import com.fsecure.ms.ui.AppDialog;

final class PackageGuardListener implements AppDialog.IDialogListener {

    @Override public final void onDialogResult(int id, String result) {
        if (id == 2) {
            PackageGuard.lastCheckTime = System.currentTimeMillis();
        }
    }

    @Override public final void onDialogDismissed(int id, String result) {

    }
}
