// Stand-in for Google Play Billing's SkuDetails: a product of the stand-in store's list.
package com.android.billingclient.api;

public final class SkuDetails {
    private final String sku, price, title, description;

    SkuDetails(String sku, String price, String title, String description) {
        this.sku = sku;
        this.price = price;
        this.title = title;
        this.description = description;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
