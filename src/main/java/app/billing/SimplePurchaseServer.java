/*
 * Asks a purchase server for the product ids it offers and for verdicts on signed purchases, both
 * through the inherited sendWithRetry. The one-argument constructor leaves the app id, token and
 * uuid null.
 */
package app.billing;

import com.fsecure.billing.v3.IabException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purchase server reached by its URL alone: "product" lists the product ids on offer, "verify"
 * checks a purchase's signed token.
 */
public class SimplePurchaseServer extends PurchaseServer {

    public SimplePurchaseServer(String url) {
        this(url, null, null, null);
    }

    protected SimplePurchaseServer(String url, String appId, String oneIdToken, String uuid) {
        super(url, appId, oneIdToken, uuid);
    }

    @Override
    protected List<String> getSkuList() throws IabException {
        // A missing or non-array products field leaves the list empty instead of failing.
        JSONArray products = sendWithRetry("product", null, uuid).optJSONArray("products");
        List<String> skus = new ArrayList<>();
        for (int i = 0; products != null && i < products.length(); i++) {
            skus.add(products.optString(i));
        }
        return skus;
    }

    /** True only when the server answers that the signature is valid; a failed call is false. */
    @Override
    protected boolean verifySignature(String signature, String developerPayload, String signatureData) {
        try {
            // org.json drops a key that is put with a null value, so with no token the request
            // carries no oneidtoken field.
            JSONObject request = new JSONObject()
                    .put("signature", signature)
                    .put("payload", developerPayload)
                    .put("data", signatureData)
                    .put("oneidtoken", oneIdToken);
            // A reply without a boolean verified field also counts as false.
            return sendWithRetry("verify", request, null).optBoolean("verified");
        } catch (IabException | JSONException e) {
            return false;
        }
    }
}
