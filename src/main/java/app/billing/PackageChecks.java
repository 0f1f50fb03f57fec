/*
 * Reads another package's version code from the package manager.
 */
package app.billing;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about other installed packages.
 */
final class PackageChecks {

    private PackageChecks() {
    }

    /** The named package's version code, or -1 when it is not installed. */
    static int getPackageCode(Context context, String packageName) {
        try {
            // The long version code is narrowed to int by the cast.
            return (int) context.getPackageManager().getPackageInfo(packageName, 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
