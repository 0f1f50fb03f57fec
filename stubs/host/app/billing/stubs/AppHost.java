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
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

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
            runUntil(activity.findViewById(R.id.status), () -> fragment.state == PurchaseFragment.PurchaseState.IDLE
                    || fragment.state == PurchaseFragment.PurchaseState.WAIT_USER_PRODUCT_PROMPT,
                    text -> System.out.println("  status: " + text));
            print(activity, "After Buy, purchase " + fragment.state);
        } finally {
            server.stop();
        }
    }

    /**
     * Runs the main thread's posted work one task at a time, handing on the status text each time it
     * changes (the first time too), until the condition holds; 120 s at most.
     */
    public static void runUntil(TextView status, BooleanSupplier condition, Consumer<String> onStatus) throws InterruptedException {
        String shown = null;
        for (int i = 0; i < 6000; i++) {
            String text = status.getText().toString();
            if (!text.equals(shown)) {
                shown = text;
                onStatus.accept(text);
            }
            if (condition.getAsBoolean()) {
                return;
            }
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(20);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    private static void print(PurchaseActivity activity, String heading) {
        System.out.println("== " + heading);
        System.out.println("  status: " + ((TextView) activity.findViewById(R.id.status)).getText());
        System.out.println("  button: " + ((Button) activity.findViewById(R.id.buy)).getText());
    }
}
