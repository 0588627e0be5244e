/*
 * Stand-in for a part of Google Play's billing library (com.android.billingclient.api), which no
 * registry here serves; see BillingClient.
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
