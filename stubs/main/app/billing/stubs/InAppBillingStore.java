/*
 * Stand-in for the app store's in-app billing service, which cannot be had here. It offers the
 * products of its small catalogue, owns nothing, and answers every purchase unpaid (user
 * cancelled). Only a test's own call to own() gives it an owned purchase. Purchase tokens are
 * signed with the store's key, as the purchase server checks them.
 */
package app.billing.stubs;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import app.billing.IabResult;
import app.billing.Inventory;
import app.billing.Purchase;

import com.fsecure.billing.v3.IabException;
import com.fsecure.billing.v3.SkuDetails;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class InAppBillingStore {

    public interface SetupListener {
        void onSetupFinished(InAppBillingStore store);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    private static final Map<String, SkuDetails> CATALOGUE = new LinkedHashMap<>();
    private static final Map<String, Purchase> OWNED = new LinkedHashMap<>();
    private static final byte[] KEY = "store stand-in signing key".getBytes(StandardCharsets.UTF_8);

    static {
        CATALOGUE.put("mobile_shield_1y", new SkuDetails("mobile_shield_1y", "inapp", "Mobile Shield, 1 year", "24.99 EUR"));
        CATALOGUE.put("mobile_shield_2y", new SkuDetails("mobile_shield_2y", "inapp", "Mobile Shield, 2 years", "39.99 EUR"));
        CATALOGUE.put("mobile_shield_monthly", new SkuDetails("mobile_shield_monthly", "subs", "Mobile Shield, monthly", "2.99 EUR"));
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private InAppBillingStore() {
    }

    /** Connects; the listener hears the connection on the main thread. */
    public static void startSetup(Context context, SetupListener listener) {
        InAppBillingStore store = new InAppBillingStore();
        store.mainHandler.post(() -> listener.onSetupFinished(store));
    }

    /** Details of the asked products found in the catalogue (subscriptions only when asked for them), and every owned purchase. */
    public Inventory queryInventory(boolean querySubscriptions, List<String> skus) throws IabException {
        Inventory inventory = new Inventory();
        for (String sku : skus) {
            SkuDetails details = CATALOGUE.get(sku);
            if (details != null && (querySubscriptions || !details.itemType.equals("subs"))) {
                inventory.skuDetailsMap.put(sku, details);
            }
        }
        synchronized (OWNED) {
            for (Purchase purchase : OWNED.values()) {
                inventory.purchaseMap.put(purchase.sku, purchase);
            }
        }
        return inventory;
    }

    /** Nothing is paid here: every purchase ends as cancelled by the user. */
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, String payloadHash, PurchaseListener listener) {
        mainHandler.post(() -> listener.onPurchaseFinished(new IabResult(-1005, "User cancelled"), null));
    }

    /**
     * Removes whatever purchase is owned under that sku, subscriptions included, and answers 0.
     * Google Play Billing consumes only one-time products, so a subscription cannot be cleared
     * this way there.
     */
    public IabResult consume(Purchase purchase) {
        synchronized (OWNED) {
            return OWNED.remove(purchase.sku) != null ? new IabResult(0, "Consumed")
                    : new IabResult(-1010, "Item not owned: " + purchase.sku);
        }
    }

    /** Gives the store an owned purchase; for tests only. */
    public static Purchase own(String sku, String itemType, String orderId, String payloadHash) {
        String data = sku + "|" + itemType + "|" + orderId + "|" + payloadHash;
        String token = Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "." + sign(data);
        Purchase purchase = new Purchase(itemType, itemType, token, sku, orderId);
        synchronized (OWNED) {
            OWNED.put(sku, purchase);
        }
        return purchase;
    }

    /** The signed data of a token ("sku|type|orderId|payloadHash"), or null when its signature does not match. */
    public static String readToken(String token) {
        int dot = token == null ? -1 : token.indexOf('.');
        if (dot < 0) {
            return null;
        }
        String data = new String(Base64.decode(token.substring(0, dot), Base64.NO_WRAP), StandardCharsets.UTF_8);
        return MessageDigest.isEqual(sign(data).getBytes(StandardCharsets.UTF_8),
                token.substring(dot + 1).getBytes(StandardCharsets.UTF_8)) ? data : null;
    }

    private static String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            return Base64.encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
