/*
 * Shows a login screen that asks for a membership ID and surname and checks them against a server
 * before the app continues. Pressing Enter in the surname field, or a send button, builds the
 * request into the shared urlParams field. One of two AsyncTasks then sends it: ConnectTask sends
 * a query string, and ScaaepConnectTask sends an XML body when the package name matches the one
 * checked in onCreate. Both pass the reply to handleConnectResponse, which parses it with
 * buildDocument and getNodeTrimValue. It then either stores a valid expiry in the default
 * SharedPreferences and finishes, or forwards a server message to messageView. The same package
 * check picks the layout, the notice web view and the send path, so all three checks compare
 * against one string.
 */
package com.britetia.equinedrugs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PasswordView extends Activity {

    /**
     * Sent as app_name in the query string, and also used as the log tag in handleConnectResponse.
     */
    private static final String APP_NAME="EquineDrugs";
    /**
     * SharedPreferences key for the accepted expiry, stored as the server's number of seconds.
     */
    private static final String PASSWORD_EXPIRY="PasswordExpiry";
    private EditText mSurnameText;
    /**
     * Request payload written by sendClicked or sendScaaepClicked and read by the task each one
     * starts. Each send overwrites it, so it must be set before execute is called.
     */
    public String urlParams = "";
    /**
     * A new task is made for every send, because an AsyncTask instance can be executed only once.
     */
    private ConnectTask connectTask = null;
    /**
     * Shown only on the sendScaaepClicked path; it is hidden again by the failure branch of
     * ScaaepConnectTask or by displayMessage.
     */
    private ProgressBar mProgressBar = null;
    private ScaaepConnectTask scaaepConnectTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The package name picks between two layouts; both must contain the views looked up below
        // and in the send methods.
        if(getPackageName().compareToIgnoreCase("com.britetia.android.scaaep") == 0) {
            setContentView(R.layout.scaaep_passwordview);
        }
        else {
            setContentView(R.layout.passwordview);
        }
        // Replaces this thread's StrictMode policy with one that permits every operation, so no
        // StrictMode check is reported on it.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        mProgressBar = findViewById(R.id.progressBar1);

        mSurnameText = findViewById(R.id.surnameText);
        // Enter in the surname field submits the form through HideSoftKeyboard.
        mSurnameText.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press
                    HideSoftKeyboard(mSurnameText);
                    // Consuming the Enter key-down stops it from reaching the field as input.
                    return true;
                }
                // Every other key returns false, so the EditText handles ordinary typing itself.
                return false;
            }
        });

        // Only this package's layout gets the notice; the default layout's views are left as they
        // are.
        if(getPackageName().compareToIgnoreCase("com.britetia.android.scaaep") == 0) {
            WebView webView = (WebView) findViewById(R.id.webview);

            // Inline HTML notice with a market: link; clicks on it are routed through the client
            // set below.
            webView.loadData("<style>body { font-family: -apple-system, BlinkMacSystemFont, sans-serif; }</style><CENTER><font size=\"4\">If you are a member of SCAAEP<BR>please contact the AAEP office<BR>for a username and password<BR><BR>For non-members, this App is available<BR> from <a href=\"market://details?id=com.britetia.equinedrugs\" target=\"_top\">the Google Play Store</a><BR>(requires subscription)</font></CENTER>", "text/html", "UTF-8");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean urlOverridden = true;
                    // Market links are handed to whatever app can view them, so the WebView never
                    // tries to load that scheme itself.
                    if (Uri.parse(url).getScheme().equals("market")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            view.getContext().startActivity(intent);
                            return urlOverridden;
                        } catch (ActivityNotFoundException e) {
                            Uri uri = Uri.parse(url);
                            view.loadUrl("https://play.google.com/store/apps/" + uri.getHost() + "?" + uri.getQuery());
                            return urlOverridden;
                        }
                    }
                    // Returning false lets the WebView load any non-market URL itself.
                    return false;
                }
            });
        }
    }

    /**
     * Acts only while an EditText has focus; it then submits exactly as the package's send button
     * would, with a null view.
     */
    private void HideSoftKeyboard(EditText inp) {

        if(getCurrentFocus()!=null && getCurrentFocus() instanceof EditText){
            // The keyboard is closed using the window token of the field passed in, not of the
            // focused view.
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(inp.getWindowToken(), 0);
            if(getPackageName().compareToIgnoreCase("com.britetia.android.scaaep") == 0) {
                sendScaaepClicked(null);
            }
            else {
                sendClicked(null);
            }
        }
    }

    /**
     * An empty body means back does not close this screen. It is left through finish() after an
     * accepted expiry, or by starting messageView.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Produces app_name=EquineDrugs&deviceID=<id>&memberID=<membership text>&surname=<surname
     * text>&task=Verify, with member and surname taken as typed. urlParams is replaced, not
     * appended to, so a second try sends only its own values.
     */
    public void sendClicked(View v) {
        // The device's ANDROID_ID is sent as deviceID alongside the typed values.
        String androidID = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        TextView userTV = (TextView) findViewById(R.id.membershipText);
        TextView surnameTV = (TextView) findViewById(R.id.surnameText);

        urlParams = "app_name="+APP_NAME+"&";
        urlParams += "deviceID=" + androidID + "&";
        urlParams += "memberID=" + userTV.getText() + "&";
        urlParams += "surname=" + surnameTV.getText() + "&";
        urlParams += "task=Verify";

        // Unlike sendScaaepClicked, this path does not show the progress bar.
        connectTask = new ConnectTask();
        connectTask.execute();
    }

    public void sendScaaepClicked(View v) {
        final String androidID = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        TextView userTV = (TextView) findViewById(R.id.membershipText);
        TextView surnameTV = (TextView) findViewById(R.id.surnameText);

        // The placeholders are filled in order: the device ID goes into u, the membership text
        // into i, and the surname text into p.
        String authenticationString = "<scaaeppassword><auth u=\"%s\" i=\"%s\" p=\"%s\" a=\"com.britetia.android.scaaep\"/></scaaeppassword>";

        // user input is escaped so it cannot break out of the XML attributes
        urlParams = String.format(authenticationString,androidID,
                TextUtils.htmlEncode(userTV.getText().toString()),
                TextUtils.htmlEncode(surnameTV.getText().toString()));

        // The progress bar stays visible until a failure, displayMessage, or finish() after an
        // accepted expiry.
        mProgressBar.setVisibility(View.VISIBLE);
        scaaepConnectTask = new ScaaepConnectTask();
        scaaepConnectTask.execute();
    }

    private class ConnectTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean returnValue=false;
            // The fixed base URL and urlParams are passed to URLConnection.connectToURL. A null
            // result counts as failure, and a false result has no further effect, since no
            // onPostExecute is defined.
            String result = URLConnection.connectToURL("https://login.example/gw/android.php?", urlParams);
            if(result != null) {
                returnValue = handleConnectResponse(result);
            }
            return returnValue;
        }
    }

    /**
     * The error dialog is built in onPreExecute on the UI thread and shown through runOnUiThread
     * when postToUrl returns null or a response that is not recognised.
     */
    private class ScaaepConnectTask extends AsyncTask<Void, Void, Boolean> {
        AlertDialog.Builder alertDialog;

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            alertDialog = new AlertDialog.Builder(PasswordView.this)
                    .setTitle("Equine Drugs")
                    .setMessage("Unable to connect to the internet.")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, null);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean returnValue=false;
            Log.i("SCAAEP","In ScaaepConnectTask");
            // The XML built in sendScaaepClicked is sent as the body of a POST.
            String result = URLConnection.postToUrl("https://members.example/gw/index.php",urlParams);
            Log.i("SCAAEP","GOT RESULT");
            if(result != null) {
                returnValue = handleConnectResponse(result);
            }
            if(!returnValue){
                // No response at all, or one that is not recognised: hide the progress bar and
                // report no connection, on the UI thread since views may not be touched from here.
                PasswordView.this.runOnUiThread(new Runnable() {
                    public void run() {
                        mProgressBar.setVisibility(View.INVISIBLE);
                        alertDialog.show();
                    }
                });
            }
            return returnValue;
        }
    }

    /**
     * This is reached from doInBackground through handleConnectResponse, so the progress bar is
     * changed on the UI thread. messageView receives the text under "message" and the flag under
     * "backButton".
     */
    public void displayMessage(String message,boolean backButton){
        Intent intent = new Intent(this, messageView.class);
        intent.putExtra("message",message);
        intent.putExtra("backButton",backButton);

        PasswordView.this.runOnUiThread(new Runnable() {
            public void run() {
                mProgressBar.setVisibility(View.INVISIBLE);
            }
        });
        startActivity(intent);
    }

    /**
     * Returns true whenever the reply is recognised, whether it grants access, reports an expired
     * account, or reports a bad password. False means the reply was empty, unparseable or had
     * neither element, which ScaaepConnectTask reports as no connection. Sources are tried in this
     * order: text of the first expiry element, its ts attribute, text of the first invalidpassword
     * element, then its m attribute.
     */
    private boolean handleConnectResponse(String response){
        boolean returnValue = false;
        Log.i(APP_NAME, "Response." + response);

        if (response.length() == 0) {
            returnValue = false;
        }
        else {
            Document XMLDocument = buildDocument(response);
            if(XMLDocument == null){
                returnValue = false;
            }
            else {
                String message = null;
                message = getNodeTrimValue(XMLDocument.getElementsByTagName("expiry"));
                if (message != null) {
                    // Both values are in seconds, and access is allowed for one hour past expiry.
                    // For example, expiry 1000000 is accepted up to now 1003600, while now 1003601
                    // shows the expired message. An expiry of zero or less always shows it.
                    // Non-numeric text makes parseLong throw NumberFormatException.
                    long expiry = Long.parseLong(message);
                    long millis = System.currentTimeMillis() / 1000;
                    Log.i(APP_NAME, "Expiry." + expiry + " " + millis);
                    if (expiry > 0 && millis <= expiry + 3600) {
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                        // save new password expiry
                        SharedPreferences.Editor editor = settings.edit();
                        // The accepted expiry overwrites the stored one; apply() writes it
                        // asynchronously before the screen is closed.
                        editor.putLong(PasswordView.PASSWORD_EXPIRY, expiry);
                        editor.apply();
                        finish();
                    } else {
                        displayMessage("Error : Your account for this App has expired", true);
                    }
                    Log.i(APP_NAME, "Successfully connected to Server.");
                    // True even after the expired message, because the server answered in a
                    // recognised form.
                    returnValue = true;
                }
                else {
                    // Reached when the expiry element is missing or holds only whitespace; the
                    // timestamp is then read from its ts attribute.
                    if(XMLDocument.getElementsByTagName("expiry") != null && XMLDocument.getElementsByTagName("expiry").item(0) != null) {
                        message = XMLDocument.getElementsByTagName("expiry").item(0).getAttributes().getNamedItem("ts").getNodeValue();
                        if (message != null) {
                            long expiry = Long.parseLong(message);
                            long millis = System.currentTimeMillis() / 1000;
                            Log.i(APP_NAME, "Expiry." + expiry + " " + millis);
                            if (expiry > 0 && millis <= expiry + 3600) {
                                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                                // save new password expiry
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putLong(PasswordView.PASSWORD_EXPIRY, expiry);
                                editor.apply();
                                finish();
                            } else {
                                displayMessage("Error : Your account for this App has expired", true);
                            }
                            Log.i(APP_NAME, "Successfully connected to Server.");
                            returnValue = true;
                        }
                        else {
                            message = getNodeTrimValue(XMLDocument.getElementsByTagName("invalidpassword"));
                            if (message != null) {
                                Log.i(APP_NAME, "Successfully connected to Server.");
                                displayMessage(message, true);
                                returnValue = true;
                            } else {
                                if (XMLDocument.getElementsByTagName("invalidpassword") != null && XMLDocument.getElementsByTagName("invalidpassword").item(0) != null) {
                                    message = XMLDocument.getElementsByTagName("invalidpassword").item(0).getAttributes().getNamedItem("m").getNodeValue();
                                    if (message != null) {
                                        Log.i(APP_NAME, "Successfully connected to Server.");
                                        displayMessage(message, true);
                                        returnValue = true;
                                    } else {
                                        returnValue = false;
                                    }
                                } else {
                                    returnValue = false;
                                }
                            }
                        }
                    }
                    else {
                        // With no expiry element at all, the invalidpassword element's text, or
                        // else its m attribute, is shown as the message.
                        message = getNodeTrimValue(XMLDocument.getElementsByTagName("invalidpassword"));
                        if (message != null) {
                            Log.i(APP_NAME, "Successfully connected to Server.");
                            displayMessage(message, true);
                            returnValue = true;
                        } else {
                            if (XMLDocument.getElementsByTagName("invalidpassword") != null && XMLDocument.getElementsByTagName("invalidpassword").item(0) != null) {
                                message = XMLDocument.getElementsByTagName("invalidpassword").item(0).getAttributes().getNamedItem("m").getNodeValue();
                                if (message != null) {
                                    Log.i(APP_NAME, "Successfully connected to Server.");
                                    displayMessage(message, true);
                                    returnValue = true;
                                } else {
                                    returnValue = false;
                                }
                            } else {
                                // Neither element is present, so the reply is unrecognised.
                                returnValue = false;
                            }
                        }
                    }
                }
            }
        }
        return returnValue;
    }

    /**
     * Parses the reply as UTF-8 bytes with entity references left unexpanded. Any exception is
     * logged and gives null, which handleConnectResponse treats as unrecognised.
     */
    private Document buildDocument(String xmlResponse) {
        Document returnValue = null;
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // do not expand entity references coming from the server response
            docFactory.setExpandEntityReferences(false);
            InputStream inStream = null;
            inStream = new ByteArrayInputStream(xmlResponse.getBytes("UTF-8"));

            DocumentBuilder docBuilder = null;

            docBuilder = docFactory.newDocumentBuilder();
            returnValue = docBuilder.parse(inStream);
        }catch (Exception e) {
            Log.e("AdXAppTracker", "buildDocument exception: "+e.toString());
        }
        return returnValue;
    }

    /**
     * Joins the values of all child nodes of the first matching element and trims the result, e.g.
     * <expiry> 12345 </expiry> gives "12345". Null when the element is missing or has no child
     * text other than whitespace.
     */
    private String getNodeTrimValue(NodeList node) {
        String returnValue = null;
        // item(0) is null for an empty list, and casting null succeeds, so a missing element falls
        // through to the null return.
        Element line = (Element) node.item(0);
        String value = "";
        if (line != null) {
            NodeList nodelList = line.getChildNodes();
            int length = nodelList.getLength();
            for(int i=0;i<length;i++) {
                Node newNode = nodelList.item(i);
                if (newNode != null) {
                    // Child values are concatenated in document order, and only the final string
                    // is trimmed.
                    value = value + newNode.getNodeValue();
                }
            }
            if(value != null && !value.trim().equals("")) {
                returnValue = value.trim();
            }
        }
        return returnValue;
    }
}
