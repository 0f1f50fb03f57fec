/*
 * An immutable, serializable record of one store product: its id, item type, display title and
 * price text, all set once by the constructor.
 */
package com.fsecure.billing.v3;

import java.io.Serializable;

/**
 * A product as the store offers it.
 */
public final class SkuDetails implements Serializable {
    public final String sku;
    public final String itemType;
    public final String title;
    public final String price;

    public SkuDetails(String sku, String itemType, String title, String price) {
        this.sku = sku;
        this.itemType = itemType;
        this.title = title;
        this.price = price;
    }
}
