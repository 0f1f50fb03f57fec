/*
 * Checks, at most once per five-minute window, that the installed package matches expected values.
 * verifyInstall compares two package codes from PackageChecks with a fixed value; when both differ
 * it tracks an event and shows dialog 114. It then compares the app's package name with a decoded
 * name; on a mismatch it tracks an event, waits twenty seconds and ends the process. decodeString
 * builds each string at call time from the key table and seed set by the static initializer.
 */
package app.billing;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.fsecure.ms.tracking.TrackingHelper;
import com.fsecure.ms.ui.AppDialog;

public final class PackageGuard {

    /**
     * Shared with PackageGuardListener; a value of zero lets the next call run the checks.
     */
    static long lastCheckTime = 0;

    private static char[] decodeKeys;
    private static long seed;

    static {
        initKeys();
    }

    public static void verifyInstall (Context appContext, FragmentActivity activity) {
        // Five minutes is 300000 ms; a call within that window after the last check returns at
        // once.
        if (System.currentTimeMillis() - lastCheckTime <= 5 * 60 * 1000) {
            return;
        }
        lastCheckTime = System.currentTimeMillis();

        // Several strings here are decoded without their result being used
        decodeString('\u2331', 16, 0).intern();
        decodeString('\0', 18, 16).intern();

        // The package-code lookups run only when isTrusted returns true.
        if (isTrusted()) {
            int firstCode = PackageChecks.getPackageCode(appContext, decodeString('\uf16f', 95, 34).intern());
            if (firstCode != 5873456) {
                int secondCode = PackageChecks.getPackageCode(appContext, decodeString('\uac43', 95, 341).intern());
                if (secondCode != 5873456) {
                    decodeString('\u2331', 16, 0).intern();
                    decodeString('\uf95d', 41, 264).intern();
                    TrackingHelper.getInstance().trackEvent(62, decodeString('\u9a6d', 24, 215).intern());
                    // Reset to zero so the next call checks again instead of waiting out the
                    // window, unless the dialog listener sets it.
                    lastCheckTime = 0;
                    AppDialog.show(114, null, null, activity,
                            new PackageGuardListener());
                } else {
                    decodeString('\u2331', 16, 0).intern();
                    decodeString('\ub25e', 34, 129).intern();
                }
            } else {
                decodeString('\u2331', 16, 0).intern();
                decodeString('\u3759', 28, 163).intern();
            }
        } else {
            decodeString('\u2331', 16, 0).intern();
            decodeString('\u5ee8', 24, 191).intern();
        }

        String pkgName = appContext.getPackageName();
        if (!pkgName.equals(decodeString('\u9a6d', 24, 215).intern())) {
            decodeString('\u2331', 16, 0).intern();
            decodeString('\0', 25, 239).intern();
            TrackingHelper.getInstance().trackEvent(63, decodeString('\u9a6d', 24, 215).intern(), pkgName);
            try {
                // An interruption only prints the stack trace, and the process is still ended
                // afterwards.
                Thread.sleep(20000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);

        }

        // Results are not used
        appContext.getPackageManager().getInstallerPackageName(decodeString('\u9a6d', 24, 215).intern());
        isTrusted();
    }

    /**
     * Returns false only when the two decoded strings are equal.
     */
    private static boolean isTrusted() {
        String value = decodeString('\u4011', 36, 305).intern();
        if (value.equals(decodeString('\uf16f', 95, 34).intern())) {
            return false;
        }

        return true;
    }

    /**
     * Each output char is the key entry at index plus i, XORed with seed times i and keyStart,
     * then cut to 16 bits; len entries are read from index.
     */
    private static String decodeString(char keyStart, int len, int index) {
        char[] decW = new char[len];
        for (int i = 0; i < len; i++) {
            decW[i] = (char)(decodeKeys[index + i] ^ seed * i ^ keyStart);
        }

        String str = new String(decW);

        return str;
    }

    /**
     * Called from the static initializer, so the key table and seed are set before any
     * decodeString call.
     */
    static void initKeys() {
        seed = -7913011884659370548L;
        decodeKeys = new char[] { };
    }


}
