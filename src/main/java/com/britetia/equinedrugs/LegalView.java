/*
 * Shows the bundled disclaimer page and keeps the user on it until they tap OK. That tap records
 * acceptance in the default shared preferences under TermsAccepted. Back shows a reminder dialog
 * instead of closing the screen.
 */
package com.britetia.equinedrugs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

public class LegalView extends Activity {
    WebView mWebView;
    Drug selectedDrug;

    public String urlParams = "";
    private static final String TERMS_ACCEPTED = "TermsAccepted";
    private static final String APP_NAME = "EquineDrugs";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title has to be requested before setContentView, and its layout is set
        // afterwards only if the request succeeded.
        boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.legalview);
        if (customTitleSupported) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        }
        TextView mTitleText = (TextView) findViewById(R.id.myTitle);
        // Guarded because the title view exists only when the custom title layout was installed.
        if (mTitleText != null) {
            mTitleText.setText("Disclaimer");
        }

        mWebView = (WebView) findViewById(R.id.legalwebview);

        mWebView.loadUrl("file:///android_asset/Disclaimer.htm");
    }
    @Override
    public void onBackPressed() {
        // Overriding back without calling super means back never finishes this activity; the
        // dialog's OK button only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Equine Drugs")
                .setMessage("Please confirm you have read the Terms and Conditions.")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
    public void OkClicked(View v) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(TERMS_ACCEPTED, true);
        // apply saves the flag in the background, so finish does not wait for the write.
        editor.apply();
        finish();
    }
}
