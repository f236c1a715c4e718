// Stand-in for Google Play billing: a product's details. The stand-in has no price list.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    /**
     * Always empty; the library gives a formatted price.
     */
    public String getPrice() {
        return "";
    }
}
