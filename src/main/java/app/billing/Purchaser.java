/*
 * Runs start() to connect, query() to get product ids, an InventoryQuery, launchPurchase with
 * verification, and consume. All server and store calls go to one single-thread executor, so they
 * run one at a time in submission order. Results are posted to the main looper and dropped if the
 * construction-time activity has been destroyed by then.
 */
package app.billing;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import app.billing.stubs.InAppBillingStore;

import com.fsecure.billing.v3.IabException;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the purchase steps for PurchaseFragment: product ids from the purchase server, products and
 * owned purchases from the store, the purchase itself, verification by the purchase server and
 * consumption. Slow calls run on a worker thread; every result reaches the observer on the main
 * thread, unless the screen this purchaser was started for is gone: PurchaseFragment then runs a
 * new purchaser for the new screen.
 */
public final class Purchaser {

    public interface Observer {
        void onProductSelected(String sku);

        void onProductIdsQueried(IabResult result, List<String> skus);

        void onInventoryQueried(IabResult result, Inventory inventory);

        void onPurchaseFinished(IabResult result, Purchase purchase);

        void onConsumeFinished(Purchase purchase, IabResult result);

        void onVerificationStarted();
    }

    public interface VerifyCallback {
        void onVerified(boolean verified);
    }

    /** The store connection; null until the store has answered start. */
    public InAppBillingStore billingHelper;
    /**
     * A query to run when the store connects; start only runs it if it is set before the
     * connection callback arrives.
     */
    public InventoryQuery inventoryQuery;
    public boolean logEnabled;
    /**
     * Passed to the store's inventory query.
     */
    public boolean subscriptionsEnabled;

    /**
     * The activity given at construction; once it is destroyed, no result reaches the observer.
     */
    private final FragmentActivity activity;
    private final Observer observer;
    private final PurchaseServer server;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Purchaser(FragmentActivity activity, Observer observer, PurchaseServer server) {
        this.activity = activity;
        this.observer = observer;
        this.server = server;
    }

    /** Connects to the store; an inventory query waiting for the connection runs once it is up. */
    public void start(String payload) {
        log("start, payload " + payload);
        InAppBillingStore.startSetup(activity, store -> {
            // The store is set before the pending query runs, so execute finds the connection in
            // place.
            billingHelper = store;
            if (inventoryQuery != null) {
                inventoryQuery.execute();
            }
        });
    }

    /** Asks the purchase server for the product ids on offer. */
    public void query() {
        worker.execute(() -> {
            try {
                List<String> skus = server.getSkuList();
                log("product ids " + skus);
                deliver(() -> observer.onProductIdsQueried(new IabResult(0, "OK"), skus));
            } catch (IabException e) {
                log("product ids failed: " + e.result.code + " " + e.result.message);
                // On failure the observer gets the exception's result and a null list.
                deliver(() -> observer.onProductIdsQueried(e.result, null));
            }
        });
    }

    /** Asks the store for the given products and the purchases the user owns. */
    public final class InventoryQuery {
        private final List<String> skus;

        public InventoryQuery(List<String> skus) {
            this.skus = skus;
        }

        public void execute() {
            worker.execute(() -> {
                try {
                    // Depends on billingHelper, so this must run after start's callback.
                    Inventory inventory = billingHelper.queryInventory(subscriptionsEnabled, skus);
                    deliver(() -> observer.onInventoryQueried(new IabResult(0, "OK"), inventory));
                } catch (IabException e) {
                    deliver(() -> observer.onInventoryQueried(e.result, null));
                }
            });
        }
    }

    /** Lets the store take the purchase; a paid purchase is then verified by the purchase server. */
    public void launchPurchase(FragmentActivity activity, String sku, String itemType, String payload) {
        // The same hash goes to the store and later to verification, so the server can match the
        // two.
        String payloadHash = Purchase.hash(payload);
        billingHelper.launchPurchaseFlow(activity, sku, itemType, payloadHash, (result, purchase) -> {
            // Checks the activity this purchaser was built for, not the one passed to this method.
            if (this.activity.isDestroyed()) {
                return;
            }
            log("purchase of " + sku + ": " + result.code + " " + result.message);
            // A failed store result is reported at once, without verification.
            if (result.code != 0) {
                observer.onPurchaseFinished(result, purchase);
                return;
            }
            observer.onVerificationStarted();
            // If verification fails, the store's success is replaced with -1003; the check runs on
            // the worker and its answer comes back on the main thread.
            purchaseAndVerify(purchase.purchaseType, purchase.purchaseToken, payloadHash, verified ->
                    observer.onPurchaseFinished(verified ? result
                            : new IabResult(-1003, "Signature verification failed for sku " + sku), purchase));
        });
    }

    /** Has the purchase server verify a purchase's signed token against its type and payload. */
    public void purchaseAndVerify(String purchaseType, String purchaseToken, String developerPayloadHash, VerifyCallback callback) {
        worker.execute(() -> {
            boolean verified = server.verifySignature(purchaseToken, developerPayloadHash, purchaseType);
            log("verified: " + verified);
            deliver(() -> callback.onVerified(verified));
        });
    }

    /** Consumes the purchases and reports once, with the last purchase and the first failure. */
    public void consume(List<Purchase> purchases) {
        worker.execute(() -> {
            IabResult result = new IabResult(0, "OK");
            for (Purchase purchase : purchases) {
                IabResult consumed = billingHelper.consume(purchase);
                // Keeps the first failure and ignores later results; for example, codes 0, -5 and
                // -7 report -5.
                if (result.code == 0) {
                    result = consumed;
                }
            }
            final IabResult finalResult = result;
            // The report names only the last purchase in the list.
            deliver(() -> observer.onConsumeFinished(purchases.get(purchases.size() - 1), finalResult));
        });
    }

    private void deliver(Runnable result) {
        mainHandler.post(() -> {
            // Checked when the posted task runs, so a result computed while the screen was alive
            // is still dropped if the screen died before delivery.
            if (!activity.isDestroyed()) {
                result.run();
            }
        });
    }

    private void log(String message) {
        if (logEnabled) {
            Log.d("Purchaser", message);
        }
    }
}
