/*
 * The app's host here: Robolectric stands in for an Android device. This starts the purchase
 * server replacement at the URL the app's resources name, launches the launcher screen, prints
 * what it shows, presses Buy as a user would and prints what the screen shows then. Run it with
 * the start command in README.md.
 */
package app.billing.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import app.billing.PurchaseActivity;
import app.billing.PurchaseFragment;

import com.fsecure.ms.a1croatia.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public final class AppHost {

    @Test
    public void start() throws Exception {
        String url = RuntimeEnvironment.getApplication().getString(R.string.purchase_server_url);
        PurchaseServerReplacement server = new PurchaseServerReplacement(url, new File("stubs/purchase-catalogue.properties"));
        try {
            PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
            print(activity, "Launcher screen");
            activity.findViewById(R.id.buy).performClick();
            PurchaseFragment fragment = (PurchaseFragment) activity.getSupportFragmentManager().findFragmentByTag("purchase");
            System.out.println("== Buy pressed");
            TextView status = activity.findViewById(R.id.status);
            String shown = "";
            // the main thread's posted work runs one task at a time until the purchase ends or waits
            // for a pick, 30 s at most
            for (int i = 0; i < 1500; i++) {
                if (shadowOf(Looper.getMainLooper()).isIdle()) {
                    Thread.sleep(20);
                } else {
                    shadowOf(Looper.getMainLooper()).runOneTask();
                }
                if (!status.getText().toString().equals(shown)) {
                    shown = status.getText().toString();
                    System.out.println("  status: " + shown);
                }
                if (fragment.state == PurchaseFragment.PurchaseState.IDLE
                        || fragment.state == PurchaseFragment.PurchaseState.WAIT_USER_PRODUCT_PROMPT) {
                    break;
                }
            }
            print(activity, "After Buy, purchase " + fragment.state);
        } finally {
            server.stop();
        }
    }

    private static void print(PurchaseActivity activity, String heading) {
        System.out.println("== " + heading);
        System.out.println("  status: " + ((TextView) activity.findViewById(R.id.status)).getText());
        System.out.println("  button: " + ((Button) activity.findViewById(R.id.buy)).getText());
    }
}
