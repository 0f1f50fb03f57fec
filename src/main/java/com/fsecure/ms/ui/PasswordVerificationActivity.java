package com.fsecure.ms.ui;

import android.app.Activity;

/**
 * Target of the extra-time request of notification -45. The branch that opens it is never taken
 * in this app, so it has no screen of its own.
 */
public class PasswordVerificationActivity extends Activity {
}
