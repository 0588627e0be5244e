/*
 * Wraps the billing client library so an activity can read subscription purchases, ask for SKU
 * details and start a purchase flow. The private constructor, reached through getInstance, builds
 * the client with this object as its purchases listener and opens a connection; only a setup that
 * answers OK marks the service connected and calls the listener's onBillingClientSetupFinished.
 * Each public request is a Runnable passed to executeServiceRequest, which runs it at once while
 * connected or starts a new connection and runs it from that setup's OK callback. Subscription
 * purchases from queryPurchases and from a completed purchase flow both reach the listener's
 * onPurchasesUpdated, while SKU details go straight to the caller's own listener.
 */
package com.britetia.equinedrugs;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

/**
 * Connects to the store's billing client and hands its answers on: subscription purchases to the
 * listener, SKU details to the caller that asked, and the purchase flow.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";

    private final Activity mActivity;
    private final BillingUpdatesListener mBillingUpdatesListener;
    private final BillingClient mBillingClient;
    /**
     * True only after a setup answered OK, false again after a disconnect; executeServiceRequest
     * reads it to decide between running a request now and reconnecting first.
     */
    private boolean mIsServiceConnected;
    // No higher than SERVICE_DISCONNECTED until the client is set up.
    private int mBillingClientResponseCode = BillingClient.BillingResponse.SERVICE_DISCONNECTED;

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();
        void onConsumeFinished(String token, int result);
        void onPurchasesUpdated(List<Purchase> purchases);
    }

    /**
     * Each call builds a new manager with its own client and its own connection attempt; nothing
     * is shared between calls.
     */
    public static BillingManager getInstance(Activity activity, BillingUpdatesListener updatesListener) {
        return new BillingManager(activity, updatesListener);
    }

    private BillingManager(Activity activity, BillingUpdatesListener updatesListener) {
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        // Registering this object as the listener is what routes the results of launchBillingFlow
        // into onPurchasesUpdated below.
        mBillingClient = BillingClient.newBuilder(activity).setListener(this).build();
        // If the first setup does not answer OK, this Runnable is dropped and the listener never
        // hears that setup finished.
        startServiceConnection(new Runnable() {
            public void run() {
                mBillingUpdatesListener.onBillingClientSetupFinished();
            }
        });
    }

    /**
     * The end of a purchase flow; only a completed one is handed on.
     */
    @Override
    public void onPurchasesUpdated(int resultCode, List<Purchase> purchases) {
        // A non-OK code, such as a cancelled flow, and an OK code with a null list are both only
        // logged.
        if (resultCode == BillingClient.BillingResponse.OK && purchases != null) {
            mBillingUpdatesListener.onPurchasesUpdated(purchases);
        } else {
            Log.i(TAG, "Purchase flow ended with response " + resultCode);
        }
    }

    public void queryPurchases() {
        executeServiceRequest(new Runnable() {
            public void run() {
                // Only subscriptions are queried, and the answer is read here on the calling
                // thread; it is handed to the same listener method as a finished flow.
                Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                if (result.getResponseCode() == BillingClient.BillingResponse.OK) {
                    mBillingUpdatesListener.onPurchasesUpdated(result.getPurchasesList());
                } else {
                    Log.w(TAG, "queryPurchases() got an error response code: " + result.getResponseCode());
                }
            }
        });
    }

    public void querySkuDetailsAsync(final String itemType, final List<String> skuList,
                                     final SkuDetailsResponseListener listener) {
        executeServiceRequest(new Runnable() {
            public void run() {
                // The caller's listener receives the answer asynchronously from the client, not
                // through BillingUpdatesListener.
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build();
                mBillingClient.querySkuDetailsAsync(params, listener);
            }
        });
    }

    public void initiatePurchaseFlow(final String skuId, final String billingType) {
        executeServiceRequest(new Runnable() {
            public void run() {
                BillingFlowParams params = BillingFlowParams.newBuilder().setSku(skuId).setType(billingType).build();
                // The flow needs the activity kept since construction; its outcome arrives later
                // through onPurchasesUpdated.
                mBillingClient.launchBillingFlow(mActivity, params);
            }
        });
    }

    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    private void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                // Stored before the check so that a failing code is still visible to callers.
                mBillingClientResponseCode = billingResponseCode;
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    mIsServiceConnected = true;
                    executeOnSuccess.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only clears the flag; the next request made through executeServiceRequest is
                // what starts a new connection.
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * Runs the request at once when connected, else after connecting.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // Each request made while disconnected starts its own connection attempt and runs only
            // if that attempt answers OK.
            startServiceConnection(runnable);
        }
    }
}
