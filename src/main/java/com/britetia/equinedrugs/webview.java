/*
 * Shows a drug's reference page in a WebView with JavaScript on, under a custom title bar. The
 * drug comes as a Parcelable intent extra and its URLText is loaded.
 */
package com.britetia.equinedrugs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class webview extends Activity {
	WebView mWebView;
	Drug selectedDrug;
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	    boolean customTitleSupported = this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.webview);
	    if ( customTitleSupported ) {
           	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        }

        TextView myTitleText = (TextView) findViewById(R.id.myTitle);
	    if (myTitleText != null){
	    	myTitleText.setText("Reference");
        }

	    Intent i = this.getIntent();
	    // A missing "drug" extra leaves this null.
	    selectedDrug = i.getParcelableExtra("drug");
	    
	    mWebView = (WebView) findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(selectedDrug.URLText);
		mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
            	// History is cleared after each finished page load.
            	mWebView.clearHistory();
	        }
        });		
	}
}
