package app.billing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.billing.stubs.AppHost;
import app.billing.stubs.InAppBillingStore;
import app.billing.stubs.PurchaseServerReplacement;

import com.fsecure.ms.a1croatia.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private PurchaseServerReplacement server;
    private ActivityController<PurchaseActivity> controller;
    private PurchaseActivity activity;
    private PurchaseFragment fragment;
    /**
     * Status texts in the order they changed. The launcher's text comes first, then whatever
     * runUntil reports.
     */
    private final List<String> shown = new ArrayList<>();

    /** Serves the app id's products at the app's purchase server URL. */
    private void serve(String products) throws IOException {
        // The catalogue has a single key, so any other app id gets an empty product list from the
        // server.
        File catalogue = File.createTempFile("catalogue", ".properties");
        Files.writeString(catalogue.toPath(), "mobile-shield=" + products + "\n");
        // The server binds to the fixed port named in the app's URL, so only one can run at a
        // time; stopServer frees the port after each test.
        server = new PurchaseServerReplacement(RuntimeEnvironment.getApplication().getString(R.string.purchase_server_url), catalogue);
    }

    /** Serves the app id's products, opens the launcher screen and presses Buy. */
    private void buy(String products) throws Exception {
        // With null no server is started, so the app's requests to the configured URL find nothing
        // listening.
        if (products != null) {
            serve(products);
        }
        controller = Robolectric.buildActivity(PurchaseActivity.class).setup();
        activity = controller.get();
        fragment = (PurchaseFragment) activity.getSupportFragmentManager().findFragmentByTag("purchase");
        // Recorded before the click, because runUntil's first report is the text the click leaves.
        shown.add(((TextView) activity.findViewById(R.id.status)).getText().toString());
        activity.findViewById(R.id.buy).performClick();
    }

    private void runUntil(BooleanSupplier condition) throws InterruptedException {
        AppHost.runUntil(activity.findViewById(R.id.status), condition, shown::add);
    }

    private void runUntilIdle() throws InterruptedException {
        // Waiting for an idle looper as well as the IDLE state lets status updates still queued
        // when the state changes reach the screen before the test checks them.
        runUntil(() -> fragment.state == PurchaseFragment.PurchaseState.IDLE && shadowOf(Looper.getMainLooper()).isIdle());
    }

    private String result(int code) {
        // The code indexes the purchase_results string array, so assertions compare against the
        // same text the app displays.
        return activity.getResources().getStringArray(R.array.purchase_results)[code];
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void buyingTheOneProductEndsUnpaid() throws Exception {
        buy("mobile_shield_1y");
        runUntilIdle();

        // The full sequence: the launcher text, the text after the click, the purchase starting,
        // then the cancelled flow's result.
        assertEquals(List.of("Licence: NotActivated", result(0), "Purchasing mobile_shield_1y", result(7)), shown);
        assertEquals(PurchaseFragment.PurchaseState.IDLE, fragment.state);
    }

    @Test
    public void twoProductsArePromptedAndThePickIsPurchased() throws Exception {
        buy("mobile_shield_1y,mobile_shield_2y");
        // Stops as soon as the fragment waits for the user. The idle() that follows runs the
        // pending fragment transaction, so findFragmentByTag("prompt") can find the dialog.
        runUntil(() -> fragment.state == PurchaseFragment.PurchaseState.WAIT_USER_PRODUCT_PROMPT);
        shadowOf(Looper.getMainLooper()).idle();

        PromptDialog prompt = (PromptDialog) activity.getSupportFragmentManager().findFragmentByTag("prompt");
        AlertDialog dialog = (AlertDialog) prompt.getDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        assertEquals(2, items.getCount());
        assertEquals("Mobile Shield, 1 year, 24.99 EUR", items.getItem(0));
        assertEquals("Mobile Shield, 2 years, 39.99 EUR", items.getItem(1));

        // Item 1 is the two-year product. The status changes during the click itself, which is
        // checked before any more looper work runs.
        shadowOf(dialog).clickOnItem(1);
        assertEquals("Purchasing mobile_shield_2y", ((TextView) activity.findViewById(R.id.status)).getText().toString());
        runUntilIdle();
        assertEquals(result(7), shown.get(shown.size() - 1));
    }

    @Test
    public void noProductsIsASuccessWithoutOrder() throws Exception {
        // An empty catalogue value makes the server return an empty products array, because blank
        // ids are skipped.
        buy("");
        runUntilIdle();
        assertEquals("Nothing to buy: no products for this app", shown.get(shown.size() - 1));
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void anUnreachableServerShowsResultOne() throws Exception {
        buy(null);
        runUntilIdle();
        assertEquals(result(1), shown.get(shown.size() - 1));
    }

    @Test
    public void aScreenRecreatedMidQueryDropsTheOldAnswerAndBuysAfresh() throws Exception {
        // no server for the first try; the retry 5 s later reaches it, after the screen is recreated
        buy(null);
        // The first query is still failing when the screen is recreated; the server only starts
        // afterwards.
        controller.recreate();
        activity = controller.get();
        serve("mobile_shield_1y");
        // Waits past the retry delay so the retry completes in the background. idle() then runs
        // its answer on the main looper, and the state must still be IDLE, meaning no purchase was
        // started from it.
        Thread.sleep(6000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PurchaseFragment.PurchaseState.IDLE, fragment.state);

        activity.findViewById(R.id.buy).performClick();
        runUntilIdle();
        assertEquals(result(7), shown.get(shown.size() - 1));
    }

    @Test
    public void anOwnedSubscriptionIsVerifiedOrRefused() throws Exception {
        // The token is genuine and carries the payload hash of null. The server's verify compares
        // that hash with the payload the app sends.
        Purchase owned = InAppBillingStore.own("mobile_shield_monthly", "subs", "order-7", Purchase.hash(null));
        try {
            buy("mobile_shield_1y,mobile_shield_monthly");
            runUntilIdle();
            assertEquals("Purchase complete, order order-7", shown.get(shown.size() - 1));
        } finally {
            // OWNED is static in the store, so a purchase left behind would appear in every later
            // inventory in the same JVM. Consuming it in finally clears it even when the assertion
            // fails.
            fragment.purchaser.billingHelper.consume(owned);
        }

        // bought by someone else: genuine token, another payload
        Purchase replayed = InAppBillingStore.own("mobile_shield_monthly", "subs", "order-8", Purchase.hash("other user"));
        try {
            // Buys again on the same activity, after the first owned purchase has been consumed.
            activity.findViewById(R.id.buy).performClick();
            runUntilIdle();
            assertEquals(result(3), shown.get(shown.size() - 1));
        } finally {
            fragment.purchaser.billingHelper.consume(replayed);
        }
    }
}
