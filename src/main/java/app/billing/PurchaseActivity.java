/*
 * Fills the status line with the computed licence validity, adds the PurchaseFragment once, and
 * wires the Buy button to start a purchase on it.
 */
package app.billing;

import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.fsecure.ms.a1croatia.R;

/**
 * The launcher screen: the licence status and a Buy button, with the PurchaseFragment that runs
 * the purchase against the purchase server the resources name.
 */
public final class PurchaseActivity extends FragmentActivity {
    static final String PURCHASE_TAG = "purchase";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase_screen);
        ((TextView) findViewById(R.id.status)).setText(
                getString(R.string.licence_status, LicenseManager.getInstance().computeStatus().validity));
        // After recreation the fragment manager restores the fragment under the same tag, so
        // adding it only when absent keeps a single purchase fragment.
        if (getSupportFragmentManager().findFragmentByTag(PURCHASE_TAG) == null) {
            // The device's ANDROID_ID serves as the uuid sent with product queries.
            String uuid = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            getSupportFragmentManager().beginTransaction()
                    .add(PurchaseFragment.newInstance(getString(R.string.purchase_server_url),
                            getString(R.string.purchase_app_id), PurchaseScreenObserver.class, uuid), PURCHASE_TAG)
                    .commit();
        }
        // The fragment is looked up at click time, so the button always reaches the current
        // instance.
        findViewById(R.id.buy).setOnClickListener(view ->
                ((PurchaseFragment) getSupportFragmentManager().findFragmentByTag(PURCHASE_TAG)).startPurchase(null));
    }
}
