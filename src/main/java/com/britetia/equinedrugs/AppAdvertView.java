/*
 * Shows an in-app notice in a WebView, but only when the running package name matches one fixed
 * id; otherwise the layout appears with nothing loaded into it. The caller's intent chooses
 * between a countdown page and an expired page. A WebViewClient routes taps: the continue link
 * closes the screen, and store and web links go to outside apps. Back never closes the screen; it
 * sends the whole task to the background.
 */
package com.britetia.equinedrugs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

public class AppAdvertView extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar must be turned off before setContentView, since window features cannot be
        // requested once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.appadvertview);
        Intent i = getIntent();
        // A missing "locked" extra counts as expired, so the page without the continue link is the
        // fallback; a missing "days" reads as 0.
        Boolean expired = i.getBooleanExtra("locked", true);
        final int remainingDays = i.getIntExtra("days", 0);
        if (getPackageName().compareToIgnoreCase("com.britetia.android.scaaep") == 0) {
            WebView wv = (WebView) findViewById(R.id.advertWebview);
            if (!expired) {
                // Each literal percent is written as %% so String.format leaves a single % in the
                // CSS. Locale.ENGLISH keeps the count in ASCII digits, so remainingDays 5 gives
                // "This App will expire in 5 days time". The openapp link is the only way out of
                // this page from inside the HTML.
                wv.loadDataWithBaseURL(null, String.format(Locale.ENGLISH,"<style>.button { background-color: #dddddd; width: 80%%; border: 1px solid black; color: black; height: 60px; text-align: center; text-decoration: none; display: inline-block; font-size: 16px;     margin: 4px 2px; border-radius: 16px; }\nbody { font-family: -apple-system, BlinkMacSystemFont, sans-serif; }</style><HTML><CENTER><BR><font size=\"4\"><b>Sample Company Inc</b> hopes<BR>that you found this App useful.<BR><BR>This App will expire in %d days time<BR><BR>You can continue using the App after that period by downloading the regular<BR>version of the App.<BR>The App can be downloaded for free but requires a subscription to use.<BR><a href=\"market://details?id=com.britetia.equinedrugs\" target=\"_top\"><button class=\"button\">Download Equine Drugs</button></a><BR><BR><a href=\"https://play.google.com/store/apps/developer?id=Sample+Company+Inc\"><button class=\"button\">Browse our other Apps<BR>for Veterinarians</button></a><BR><BR><a href=\"openapp://open\">Continue using this App ></a></font></CENTER></HTML>", remainingDays), "text/html", "UTF-8", null);
            } else {
                // This page is not passed through String.format, so the CSS keeps a single %, and
                // it has no continue link.
                wv.loadDataWithBaseURL(null, "<style>.button { background-color: #dddddd; width: 80%; border: 1px solid black; color: black; height: 60px; text-align: center; text-decoration: none; display: inline-block; font-size: 16px;     margin: 4px 2px; border-radius: 16px; }\nbody { font-family: -apple-system, BlinkMacSystemFont, sans-serif; }</style><HTML><CENTER><BR><font size=\"4\"><b>Sample Company Inc</b> hopes<BR>that you found this App useful.<BR><BR>This App has now expired<BR><BR>You can continue using the App by downloading the regular<BR>version of the App.<BR>The App can be downloaded for free but requires a subscription to use.<BR><BR><a href=\"market://details?id=com.britetia.equinedrugs\" target=\"_top\"><button class=\"button\">Download Equine Drugs</button></a><BR><BR><a href=\"https://play.google.com/store/apps/developer?id=Sample+Company+Inc\"><button class=\"button\">Browse our other Apps<BR>for Veterinarians</button></a><BR><BR></font></CENTER></HTML>", "text/html", "UTF-8", null);
            }
            wv.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean handled = false;

                    if (Uri.parse(url).getScheme().equals("openapp")) {
                        AppAdvertView.this.finish();
                    }
                    if (Uri.parse(url).getScheme().equals("market")||Uri.parse(url).getScheme().equals("https")) {
                        try {
                            // Hand the link to an external app (store or browser)
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            // Started from the WebView's context, which here is this activity.
                            view.getContext().startActivity(intent);
                            handled=true;
                        } catch (ActivityNotFoundException anfe) {
                            // No app can handle the link, load the store page in this WebView instead
                            Uri uri = Uri.parse(url);
                            view.loadUrl("http://play.google.com/store/apps/" + uri.getHost() + "?" + uri.getQuery());
                            handled=true;
                        }
                    }
                    // true tells the WebView the link was dealt with here; false lets it load the
                    // URL itself.
                    return handled;
                }
            });
        }
    }
    @Override
    public void onBackPressed() {
        // Moves the task to the background instead of finishing, so this activity stays alive on
        // top of its task.
        moveTaskToBack(true);
    }
}
