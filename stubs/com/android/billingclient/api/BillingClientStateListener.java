/*
 * Stand-in for a part of Google Play's billing library (com.android.billingclient.api), which no
 * registry here serves; see BillingClient.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
