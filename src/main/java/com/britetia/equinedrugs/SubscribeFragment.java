/*
 * Presents a subscription offer as a dialog: a fixed HTML description, the product title and price
 * fetched through Google Play Billing, and buttons to subscribe, restore or decline. The host
 * supplies listeners through setClickHandlers and the billing manager through onManagerReady.
 * Listeners given before the views exist are kept in fields and attached in onCreateView. The SKU
 * query starts only from onCreateView, and only if a manager is already stored. It shows the wait
 * screen and runs querySkuDetails and addSku, whose callback fills the title and price or shows an
 * error text. The price text view acts as the subscribe button.
 */
package com.britetia.equinedrugs;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Dialog that presents the subscription offer and lets the user subscribe,
 * restore a purchase or decline.
 */
public class SubscribeFragment extends DialogFragment {
    private static final String TAG = "AcquireFragment";
    public static final String EQUINE_DRUGS = "EquineDrugs";

    private BillingManager mBillingManager;

    private TextView mTitle;
    private TextView mPrice;
    private TextView mDescription;
    private Button mRestoreBut;
    private Button mNoThanksBut;
    private String mSku;
    private String mSkuType;
    private View.OnClickListener mRestoreClickListener;
    private View.OnClickListener mSubscribeClickListener;
    private View.OnClickListener mNoThanksClickListener;

    // UI references
    private TextView mErrorTextView;
    private View mLoadingView;

    public SubscribeFragment() {
        // Fragment must have constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate so it is in place when the dialog is built.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.subscribe_fragment, container, false);

        mErrorTextView = (TextView) view.findViewById(R.id.error_textview);
        mLoadingView = view.findViewById(R.id.screen_wait);
        mTitle = (TextView) view.findViewById(R.id.sub_title);
        mPrice =(TextView) view.findViewById(R.id.sub_price);
        mRestoreBut = view.findViewById(R.id.restore_but);
        mNoThanksBut = view.findViewById(R.id.noThanks_but);

        String data = "<font face=\"Arial\"><H3>Equine Drugs Subscription:</H3>\n" +
                "A subscription is required to allow you to receive regular updates to the drugs data and receive the full database of all 700 drugs.<BR/>" +
                "\u2022 The subscription is charged monthly<BR/>" +
                "\u2022 Payment will be charged to your Google Play Account at confirmation of purchase<BR/>" +
                "\u2022 The subscription automatically renews unless auto-renew is turned off at least 24-hours before the end of the current period<BR/>" +
                "\u2022 Your account will be charged for renewal within 24-hours prior to the end of the current period. The monthly price is given below.<BR/>" +
                "\u2022 You can manage your subscription and auto-renewal may be turned off by going to your Account Settings after purchase.<BR/><BR/>" +
                "\u2022 Any unused portion of a free trial period, if offered, will be forfeited if you purchase a subscription.<BR/><BR/>" +
                "The privacy policy for this App can be seen <a href=\"https://docs.example/privacy-policy.pdf\">here</a><BR/>" +
                "The terms of use for this App can be seen <a href=\"https://docs.example/eula.pdf\">here</a><BR/>" +
                "<font>";

        WebView description = view.findViewById(R.id.description);
        description.loadDataWithBaseURL(null, data, "text/html", "UTF-8", "");

        // Attaches listeners that setClickHandlers stored while the views did not yet exist.
        if(mRestoreClickListener != null){
            mRestoreBut.setOnClickListener(mRestoreClickListener);
        }
        if(mPrice != null){
            mPrice.setOnClickListener(mSubscribeClickListener);
        }
        if(mNoThanksClickListener != null){
            mNoThanksBut.setOnClickListener(mNoThanksClickListener);
        }
        // If this fragment's onCreateView cycle is invoked, after BillingManager is ready,
        // then we'll have to handle that case here
        if (mBillingManager != null) {
            handleManagerAndUiReady();
        }

        return view;
    }

    /**
     * Each listener goes straight onto its view if onCreateView has already run; otherwise it is
     * stored for onCreateView to attach.
     */
    public void setClickHandlers(View.OnClickListener restoreClickListener,View.OnClickListener subscribeClickListener,View.OnClickListener noThanksClickListener){

        if(mRestoreBut != null){
            mRestoreBut.setOnClickListener(restoreClickListener);
        }
        else{
            mRestoreClickListener = restoreClickListener;
        }

        if(mPrice != null){
            mPrice.setOnClickListener(subscribeClickListener);
        }
        else{
            mSubscribeClickListener = subscribeClickListener;
        }

        if(mNoThanksBut != null){
            mNoThanksBut.setOnClickListener(noThanksClickListener);
        }
        else{
            mNoThanksClickListener = noThanksClickListener;
        }
    }

    public void refreshUI() {
        Log.d(TAG, "Looks like purchases list might have been updated - refreshing the UI");
    }

    /**
     * Only stores the manager and starts no query. It must be called before onCreateView for the
     * title and price to be loaded.
     */
    public void onManagerReady(BillingManager billingManager) {
        mBillingManager = billingManager;
    }

    /**
     * Needs onCreateView to have run, since mLoadingView is assigned there.
     */
    public void setWaitScreen(boolean set) {
        mLoadingView.setVisibility(set ? View.VISIBLE : View.GONE);
    }

    private void handleManagerAndUiReady() {

        // The wait screen stays up until the callback passed to addSku hides it.
        setWaitScreen(true);
        querySkuDetails();
    }

    /**
     * Replaces the wait screen with an error text chosen from the manager's last response code. OK
     * here means the query itself worked but returned no product.
     */
    private void displayAnErrorIfNeeded() {
        if (getActivity() == null || getActivity().isFinishing()) {
            Log.i(TAG, "No need to show an error - activity is finishing already");
            return;
        }

        mLoadingView.setVisibility(View.GONE);
        mErrorTextView.setVisibility(View.VISIBLE);

        final int billingResponseCode = mBillingManager.getBillingClientResponseCode();
        switch (billingResponseCode) {
            case BillingClient.BillingResponse.BILLING_UNAVAILABLE:
                mErrorTextView.setText(getText(R.string.error_billing_unavailable));
                break;
            case BillingClient.BillingResponse.OK:
                // This situation happens when your device cannot get details
                // for any SKU from the list you provided. It can be:
                // - wrong SKU id (one that was never published, or has been deleted in Dev console)
                // - no Internet connection
                mErrorTextView.setText(getText(R.string.error_no_skus));
                break;
            default:
                mErrorTextView.setText(getText(R.string.error_billing_default));
        }
    }

    /**
     * Queries the subscription SKU from Google Play and fills in its title and price,
     * or tells the user that billing is unavailable.
     */
    private void querySkuDetails() {


        final long startTime = System.currentTimeMillis();

        Log.d(TAG, "querySkuDetails() got subscriptions and inApp SKU details lists for: "
                + (System.currentTimeMillis() - startTime) + "ms");

        // The no-argument Handler uses the calling thread's Looper; here that is the thread
        // running onCreateView, so the delayed alert runs there.
        Handler handler = new Handler();

        // First, check if `getActivity()` != null, because it might be that queryInventory takes
        // a lot of time to come back, and in the meantime the user closed the app, which will
        // result in a crash when accessing any UI elements (toasts also need a context)
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        final int billingResponseCode = mBillingManager.getBillingClientResponseCode();

        // When billing is unavailable, tell the user and close the dialog
        if (billingResponseCode == BillingClient.BillingResponse.BILLING_UNAVAILABLE) {
            // The alert appears after 200 ms, and its button dismisses this fragment.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    new AlertDialog.Builder(SubscribeFragment.this.getActivity())
                            .setTitle(EQUINE_DRUGS)
                            .setMessage("It seems that Billing is unavailable at the moment. Please make sure you are signed in on this device to Google Play and then try again.")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dismiss();
                                }
                            })
                            .show();

                }
            }, 200);
            return;
        }

        // The Runnable is run at once below; it only starts the asynchronous query and returns.
        final Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                // Query the sub SKU
                addSku("equinedrugsmonthlysubscription001",
                        BillingClient.SkuType.SUBS, new Runnable() {
                            @Override
                            public void run() {
                                Log.i(EQUINE_DRUGS, "Now do something with the SKUs");
                                setWaitScreen(false);
                            }
                        });
            }
        };

        queryRequest.run();
    }


    /**
     * Whatever the outcome, the callback ends by running executeWhenFinished. A non-OK code is
     * logged. An OK reply with items fills the fields from the first item, and a null or empty
     * list shows the error text.
     */
    private void addSku(String sku, final String billingType,
                        final Runnable executeWhenFinished){
        mBillingManager.querySkuDetailsAsync(billingType,Collections.singletonList("equinedrugsmonthlysubscription001"),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                        if (responseCode != BillingClient.BillingResponse.OK){
                            Log.w(TAG, "Unsuccessful query for type: "+billingType
                                    +". Error code: "+responseCode);
                        }else if(skuDetailsList != null && skuDetailsList.size() > 0){
                            Log.i("EquiTrace","SKU size is > 0 - Hooray !");

                            SkuDetails skuDetails = skuDetailsList.get(0);
                            mSku = skuDetails.getSku();
                            mTitle.setText(skuDetails.getTitle());
                            mSkuType = skuDetails.getType();
                            // For a price of "$4.99" this gives "Subscribe : $4.99 / month";
                            // Locale.ENGLISH fixes how the format is applied.
                            mPrice.setText(String.format(Locale.ENGLISH,"Subscribe : %s / month",skuDetails.getPrice()));
                        }
                        // Runs for a null or empty list whether or not the code was OK, so a
                        // failed query with items shows no error text.
                        if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                            displayAnErrorIfNeeded();
                        }

                        // Here this hides the wait screen in every case.
                        if (executeWhenFinished != null) {
                            executeWhenFinished.run();
                        }
                    }
                });
    }

    /**
     * Returns the same fixed product ID the query uses, not the mSku set from the reply.
     */
    public String getSku(){
        return "equinedrugsmonthlysubscription001";
    }

    /**
     * Null until a query has returned a product.
     */
    public String getSkuType(){
        return mSkuType;
    }
}
