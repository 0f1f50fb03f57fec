/*
 * Drives an in-app purchase as a state machine kept in a retained fragment. newInstance puts the
 * configuration in the argument bundle, and onActivityCreated reads it back to build the purchase
 * server, create the observer by reflection and start a Purchaser. The Purchaser then reports back
 * through the Purchaser.Observer methods. Each callback asserts the PurchaseState it expects and
 * advances it. It then either reports to the observer or, while the fragment is paused, sets a
 * pending flag that onResume acts on. A full run goes IDLE, QUERY_PRODUCT_IDS, QUERY_SKUS, then
 * PURCHASING or the product prompt, then VERIFYING for subscriptions, then CONSUMING and back to
 * IDLE.
 */
package app.billing;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fsecure.billing.v3.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

/**
 * Fragment that will be managing the purchase procedure. Configurable from outside the component and also holding
 * relevant purchase procedure context in case it will go through a device configuration change such as screen
 * rotation.
 */
public class PurchaseFragment extends Fragment implements Purchaser.Observer {

    /**
     * Possible states of the purchase fragment.
     */
    public enum PurchaseState {
        /**
         * The state is saved as its ordinal and restored with values()[ordinal], so reordering or
         * inserting constants changes what a saved state maps back to.
         */
        IDLE,
        QUERY_PRODUCT_IDS,
        QUERY_SKUS,
        WAIT_USER_PRODUCT_PROMPT,
        PURCHASING,
        VERIFYING,
        CONSUMING
    }

    /**
     * Create a new fragment instance.
     * @param url the purchase server URL to use for the purchase server requests.
     * @param appId the app id used in the purchase server requests.
     * @param uuid uuid passed to the purchase server.
     */
    public static final PurchaseFragment newInstance(String url, String appId, Class<? extends Observer> observerClass, String uuid) {
        // Only url, appId, the observer class and uuid come from the caller. The server type is
        // fixed to the app server, payload and token are null, subscriptions are off and logging
        // is on. The observer is stored as a Class, which is Serializable, so it can sit in the
        // arguments and be instantiated later.
        PurchaseFragment instance = new PurchaseFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putInt("type", PurchaseServer.PURCHASESERVER_TYPE_APP);
        args.putString("appid", appId);
        args.putString("payload", null);
        args.putSerializable("observer", observerClass);
        args.putString("oneidtoken", null);
        args.putBoolean("enablesubscriptions", false);
        args.putString("uuid", uuid);
        args.putBoolean("enablellog", true);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so its fields, across activity re-creation such as rotation;
        // onActivityCreated still runs again for the new activity.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        logEnabled = getArguments().getBoolean("enablellog");
        // The observer class needs an accessible no-argument constructor; any reflective failure
        // is rethrown unchecked and aborts setup.
        Class<? extends Observer> observerClass = (Class<? extends Observer>) getArguments().getSerializable("observer");
        try {
            observer = observerClass.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        payload = getArguments().getString("payload");
        String url = getArguments().getString("url");
        int type = getArguments().getInt("type");
        String appid = getArguments().getString("appid");
        String oneidtoken = getArguments().getString("oneidtoken");
        boolean enablesubscriptions = getArguments().getBoolean("enablesubscriptions");
        PurchaseServer purchaseServer = PurchaseServer.create(url, type, appid, oneidtoken, getArguments().getString("uuid"));
        purchaseServer.logEnabled = logEnabled;
        // The saved state only decides which leftover UI to dismiss: the product prompt if it was
        // waiting on the user, the progress indicator for every other state. The state is reset to
        // IDLE right after, so no interrupted step is resumed.
        if (savedInstanceState != null) {
            state = PurchaseState.values()[savedInstanceState.getInt(stateKey)];
            switch (state) {
                case IDLE:
                case QUERY_PRODUCT_IDS:
                case QUERY_SKUS:
                case PURCHASING:
                case VERIFYING:
                case CONSUMING:
                    observer.dismissProgress(getActivity());
                    break;
                case WAIT_USER_PRODUCT_PROMPT:
                    observer.dismissPrompt(getPromptDialog());
                    break;
            }
        }
        state = PurchaseState.IDLE;
        // A new Purchaser is built on every call, bound to the current activity, and started with
        // the current payload.
        purchaser = new Purchaser(getActivity(), this, purchaseServer);
        purchaser.logEnabled = logEnabled;
        purchaser.subscriptionsEnabled = enablesubscriptions;
        purchaser.start(payload);
    }

    // UI events

    /**
     * Start purchase using specified payload.

     * @param payload payload to include in the purchase.
     */
    public final void startPurchase(final String payload) {
        // Does nothing unless setup has run and no flow is in progress, so a second request during
        // a purchase is ignored. The payload is stored first because later steps hash it and pass
        // it to launchPurchase.
        if (purchaser != null && state == PurchaseState.IDLE) {
            this.payload = payload;
            state = PurchaseState.QUERY_PRODUCT_IDS;
            observer.showResult(0, getActivity());
            purchaser.query();
        }
    }

    @Override
    public final void onProductSelected(String sku) {
        // A null SKU is dropped; a non-null one goes through startPurchase, which acts only in
        // IDLE.
        if (sku == null) {
            return;
        }
        startPurchase(sku);
    }

    // Purchaser.Observer

    @Override
    public final void onProductIdsQueried(IabResult result, List<String> skus) {
        if (purchaser != null) {
            // Reached only after startPurchase set QUERY_PRODUCT_IDS; otherwise the JUnit
            // assertion throws.
            Assert.assertTrue(state == PurchaseState.QUERY_PRODUCT_IDS);
            // On failure the result is shown only while resumed; when paused, resultPending makes
            // onResume dismiss the progress, but the result itself is not shown later.
            if (result.code != 0) {
                state = PurchaseState.IDLE;
                if (resumed) {
                    observer.dismissProgress(getActivity());
                    observer.showResult(1, getActivity());
                } else
                    resultPending = true;
            } else if (skus.isEmpty()) {
                // An empty product list ends the flow as a success with a null order id, without
                // querying the store.
                state = PurchaseState.IDLE;
                observer.dismissProgress(getActivity());
                observer.showSuccess(getActivity(), null);
            } else {
                state = PurchaseState.QUERY_SKUS;
                // The query object is kept on the purchaser whether or not it is executed here.
                purchaser.inventoryQuery = purchaser.new InventoryQuery(skus);
                // the query is run right away only when the billing helper is available
                if (purchaser.billingHelper != null)
                    purchaser.inventoryQuery.execute();
            }
        }
    }

    @Override
    public final void onInventoryQueried(IabResult result, Inventory inv) {
        if (purchaser != null) {
            // An answer that arrives after the flow has returned to IDLE is discarded instead of
            // tripping the assertion below.
            if (state == PurchaseState.IDLE)
                return;

            Assert.assertTrue(state == PurchaseState.QUERY_SKUS);

            // Codes -1003 and -1011 get their own result values and any other code gets the
            // generic one; the state returns to IDLE whether or not the fragment is resumed.
            if (result.code != 0) {
                if (resumed) {
                    observer.dismissProgress(getActivity());
                    switch (result.code) {
                        case -1003:
                            observer.showResult(3, getActivity());
                            break;
                        case -1011:
                            observer.showResult(5, getActivity());
                            break;
                        default:
                            observer.showResult(1, getActivity());
                    }
                    state = PurchaseState.IDLE;
                } else {
                    resultPending = true;
                    state = PurchaseState.IDLE;
                }
            } else {
                List<Purchase> unconsumedPurchases = new ArrayList<>();
                List<Purchase> ownedPurchases = new ArrayList<>(inv.purchaseMap.values());

                // The first subscription found starts verification and returns at once, so the
                // consume step below runs only when no subscription is owned.
                for (final Purchase purchase : ownedPurchases) {
                    if (purchase.productType.equals("subs")) {
                        // PURCHASING is set before onVerificationStarted because that method
                        // asserts it and then moves to VERIFYING.
                        String devPayloadHash = Purchase.hash(payload);
                        state = PurchaseState.PURCHASING;
                        onVerificationStarted();
                        purchaser.purchaseAndVerify(purchase.purchaseType, purchase.purchaseToken, devPayloadHash, new Purchaser.VerifyCallback() {
                            @Override
                            public void onVerified(boolean verifyHashToPurchase) {
                                // The boolean becomes a success or a -1003 result and goes into
                                // onPurchaseFinished, the same path a store purchase takes.
                                if (verifyHashToPurchase) {
                                    final IabResult result = new IabResult(0, "Success");
                                    onPurchaseFinished(result, purchase);
                                } else {
                                    final IabResult result = new IabResult(-1003, "Signature verification failed for sku " + purchase.sku);
                                    onPurchaseFinished(result, purchase);
                                }
                            }
                        });
                        return;
                    } else {
                        unconsumedPurchases.add(purchase);
                    }
                }

                // Leftover non-subscription purchases are consumed before anything new is offered;
                // onConsumeFinished then ends the flow.
                if (unconsumedPurchases.size() > 0) {
                    state = PurchaseState.CONSUMING;
                    purchaser.consume(unconsumedPurchases);
                } else {
                    if (resumed) {
                        observer.dismissProgress(getActivity());
                        List<SkuDetails> skus = new ArrayList<>(inv.skuDetailsMap.values());
                        // The number of SKU details picks the next step: none reports a result,
                        // exactly one launches that purchase directly, and two or more show the
                        // selection prompt.
                        if (skus.size() == 0) {
                            observer.showResult(2, getActivity());
                            state = PurchaseState.IDLE;
                        } else if (skus.size() == 1) {
                            state = PurchaseState.PURCHASING;
                            observer.showPurchasing(skus.get(0).sku);
                            purchaser.launchPurchase(getActivity(), skus.get(0).sku, skus.get(0).itemType, payload);
                        } else {
                            // WAIT_USER_PRODUCT_PROMPT marks that the prompt is up, which
                            // onActivityCreated uses to dismiss it after re-creation.
                            state = PurchaseState.WAIT_USER_PRODUCT_PROMPT;
                            observer.showPrompt(getPromptDialog(), new ArrayList<>(inv.skuDetailsMap.values()), getTag());
                        }
                    } else {
                        // While paused nothing is offered; the flow ends and onResume only
                        // dismisses the progress.
                        resultPending = true;
                        state = PurchaseState.IDLE;
                    }
                }
            }
        }
    }

    @Override
    public final void onPurchaseFinished(IabResult purchaseResult, Purchase purchase) {
        if (purchaser != null) {
            // Both a direct store purchase (PURCHASING) and the subscription path, which moves on
            // to VERIFYING first, arrive here.
            Assert.assertTrue(state == PurchaseState.PURCHASING || state == PurchaseState.VERIFYING);
            final boolean purchaseOrVerifyFailed = 0 != purchaseResult.code;
            if (purchaseOrVerifyFailed) {
                // The else binds to the inner if: only in VERIFYING is the progress dismissed now
                // or, when paused, marked pending.
                if (state == PurchaseState.VERIFYING)
                    if (resumed)
                        observer.dismissProgress(getActivity());
                    else
                        resultPending = true;
                // Codes -1003 and -1005 map to their own values and everything else to a generic
                // one; the resumed branch uses showResult with its numbering, the paused branch
                // showError with another.
                switch (purchaseResult.code) {
                    case -1003:
                        if (resumed)
                            observer.showResult(3, getActivity());
                        else
                            observer.showError(3);
                        break;
                    case -1005:
                        if (resumed)
                            observer.showResult(7, getActivity());
                        else
                            observer.showError(4);
                        break;
                    default:
                        if (resumed)
                            observer.showResult(1, getActivity());
                        else
                            observer.showError(2);
                }
                // Clearing errorPending stops onResume from also reporting the verification error
                // once this outcome has been delivered.
                errorPending = false;
                state = PurchaseState.IDLE;
            } else {
                // CONSUMING is set before either branch because onConsumeFinished asserts it.
                state = PurchaseState.CONSUMING;
                // Subscriptions are not consumed: onConsumeFinished is called directly with a
                // success result, so both branches end in the same place.
                if (purchase != null && purchase.productType.equals("subs")) {
                    onConsumeFinished(purchase, new IabResult(0, "Don't consume 'subs' item."));
                } else {
                    List<Purchase> purchases = new ArrayList<>();
                    purchases.add(purchase);
                    purchaser.consume(purchases);
                }
            }
        }
    }

    @Override
    public final void onConsumeFinished(Purchase purchase, IabResult consumeResult) {
        if (purchaser != null) {
            Assert.assertTrue(state == PurchaseState.CONSUMING);
            // The flow is over whatever the consume result, so the state returns to IDLE and
            // errorPending is cleared before reporting.
            errorPending = false;
            state = PurchaseState.IDLE;
            if (resumed)
                observer.dismissProgress(getActivity());
            else
                resultPending = true;
            if (consumeResult.code != 0) {
                if (resumed)
                    observer.showResult(1, getActivity());
                else
                    observer.showError(2);
            } else {
                // While paused, success is reported through showError(1) rather than showSuccess.
                if (resumed)
                    observer.showSuccess(getActivity(), purchase.orderId);
                else
                    observer.showError(1);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each pending flag is cleared before its observer call, so it is acted on only once.
        resumed = true;
        if (errorPending) {
            errorPending = false;
            observer.showResult(4, getActivity());
        }
        if (resultPending) {
            resultPending = false;
            observer.dismissProgress(getActivity());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // While this is false, callbacks set resultPending instead of calling the observer with
        // the activity.
        resumed = false;
    }

    @Override
    public final void onVerificationStarted() {
        // Called from onInventoryQueried as well as through Purchaser.Observer. The errorPending
        // flag set here stays on until a purchase or consume result clears it, so a resume in
        // between shows result 4.
        if (purchaser != null) {
            Assert.assertTrue(state == PurchaseState.PURCHASING);
            state = PurchaseState.VERIFYING;
            errorPending = true;
        }
    }

    /** The product prompt: the one on screen, or a new one. */
    final PromptDialog getPromptDialog() {
        // Reuses a prompt already registered under PromptDialog.TAG in the parent fragment
        // manager, so the one shown before re-creation is the one dismissed; otherwise it returns
        // a new, unattached dialog.
        PromptDialog prompt = (PromptDialog) getParentFragmentManager().findFragmentByTag(PromptDialog.TAG);
        return prompt != null ? prompt : new PromptDialog();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(stateKey, state.ordinal());
    }

    private final String stateKey = "state";

    private boolean resumed;

    /**
     * Set when verification starts; if it is still set at resume, the observer is shown result 4.
     */
    private boolean errorPending;

    /**
     * Set when a result could not be shown while paused; onResume then only dismisses the
     * progress.
     */
    private boolean resultPending;

    private boolean logEnabled;

    /**
     * Hashed for subscription verification and passed to launchPurchase; startPurchase overwrites
     * it.
     */
    public String payload;

    /**
     * Null until onActivityCreated; every Purchaser callback is ignored while it is null.
     */
    public Purchaser purchaser;

    public PurchaseState state;

    public Observer observer;

    /**
     * Observer interface for Purchase fragment.
     * Observer gets the UI events from the purchase fragment for being
     * able to react on purchase status.
     */
    public interface Observer {
        /**
         * Called for showing the SKU selection prompt.
         * @param prompt prompt dialog.
         * @param skus list of skus.
         * @param tag tag of the purchase fragment.
         */
        void showPrompt(PromptDialog prompt, List<SkuDetails> skus, String tag);
        /**
         * Called for stating that purchase processing is started.
         * @param sku SKU.
         */
        void showPurchasing(String sku);
        /**
         * Observer callback interface for receiving purchase result codes.
         * @param resultCode result of the purchase operation.
         */
        void showResult(int resultCode, FragmentActivity activity);
        /**
         * Observer callback interface for getting notified on successful purchase and additional order id.
         * @param orderId order id of the purchase.
         */
        void showSuccess(FragmentActivity activity, String orderId);
        /**
         * Observer callback interface for getting notified if there is an error in the purchase procedure.
         * @param error the purchase error code with specifics about the failure.
         */
        void showError(int error);
        /**
         * Called for dismissing the SKU selection prompt.
         * @param prompt prompt dialog.
         */
        void dismissPrompt(PromptDialog prompt);
        /**
         * Called when purchasing has ended
         */
        void dismissProgress(FragmentActivity activity);
    }
}
