// Stand-in for Google Play Billing's Purchase: one purchased product of the stand-in store.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A purchased product; its state is always PURCHASED, unlike Play Billing's, which can be PENDING.
 */
public final class Purchase {

    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0, PURCHASED = 1, PENDING = 2;
    }

    private final String sku;
    boolean acknowledged;

    Purchase(String sku) {
        this.sku = sku;
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return "token." + sku;
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<>(Collections.singletonList(sku));
    }
}
