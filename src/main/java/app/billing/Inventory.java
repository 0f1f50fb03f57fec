/*
 * Mutable holder whose LinkedHashMaps keep entries in the order they were put in.
 */
package app.billing;

import com.fsecure.billing.v3.SkuDetails;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the store reports: the purchases the user owns by SKU and the offered products by SKU, in
 * the order asked.
 */
public final class Inventory {
    public final Map<String, Purchase> purchaseMap = new LinkedHashMap<>();
    public final Map<String, SkuDetails> skuDetailsMap = new LinkedHashMap<>();
}
