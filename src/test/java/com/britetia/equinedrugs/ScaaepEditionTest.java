/*
 * Checks the member sign-in of this edition against a local server built from a temporary members
 * file: member 1001 Smith expires 30 days ahead, and member 1002 Jones has already expired. A
 * successful sign-in stores the expiry under PasswordExpiry, closes the password screen and leads
 * to the expiry page, whose open link closes that page. Refusals, expired members, a stopped
 * server and an unreadable answer leave the password screen open with a message or an alert.
 * tearDown stops the server, which also clears the server URL property.
 */
package com.britetia.equinedrugs;

import static com.britetia.equinedrugs.BevadrugsEditionTest.DAY;
import static com.britetia.equinedrugs.BevadrugsEditionTest.EXPIRED;
import static com.britetia.equinedrugs.BevadrugsEditionTest.REFUSAL;
import static com.britetia.equinedrugs.BevadrugsEditionTest.signIn;
import static com.britetia.equinedrugs.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The scaaep member edition: XML sign-in, then the expiry page. */
@RunWith(RobolectricTestRunner.class)
public class ScaaepEditionTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private HttpServer server;
    /**
     * The extra 3600 seconds keep the whole days left at 30 rather than 29 while the test runs.
     */
    private final long expiry = now() + 30 * DAY + 3600;

    @Before
    public void setUp() throws IOException {
        // With the terms accepted and the update check put off, launch starts the password screen.
        settings().edit().putBoolean("TermsAccepted", true)
                .putLong(updateDatabaseView.VERSION_CHECK_TS, Long.MAX_VALUE).commit();
        // Each line holds a number, a surname and an expiry in Unix seconds; the second member's
        // expiry is two DAY spans in the past.
        server = serve(dir, "1001,Smith," + expiry + "\n1002,Jones," + (now() - 2 * DAY) + "\n");
    }

    @After
    public void tearDown() {
        stopServing(server);
    }

    /**
     * The expiry page is HTML loaded as data, so its text is read from what the WebView was given.
     */
    private static String page(AppAdvertView advert) {
        return shadowOf((WebView) advert.findViewById(R.id.advertWebview)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void memberSignsInThenTheExpiryPageShowsTheDaysLeft() {
        MainWindow window = launch();
        PasswordView password = open(window, PasswordView.class);
        assertTrue(shadowOf((WebView) password.findViewById(R.id.webview)).getLastLoadData().data.contains("SCAAEP"));
        // Enter in the surname field sends as the Send button does.
        ((EditText) password.findViewById(R.id.membershipText)).setText("1001");
        EditText surname = password.findViewById(R.id.surnameText);
        surname.setText("Smith");
        shadowOf(password).setCurrentFocus(surname);
        surname.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The progress bar shows while the sign-in runs; settle then waits for the background work
        // and its answer on the main thread.
        assertEquals(View.VISIBLE, password.findViewById(R.id.progressBar1).getVisibility());
        settle();
        assertEquals(expiry, settings().getLong("PasswordExpiry", 0));
        closed(password);

        AppAdvertView advert = open(window, AppAdvertView.class);
        assertTrue(page(advert).contains("This App will expire in 30 days time"));
        WebView web = advert.findViewById(R.id.advertWebview);
        // The page's open link goes through its WebViewClient, which closes the advert; nothing
        // else is started after it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "openapp://open");
        closed(advert);
        assertNull(shadowOf(window).getNextStartedActivity());
    }

    @Test
    public void refusedAndExpiredMembersGetTheServersMessage() {
        PasswordView password = open(launch(), PasswordView.class);
        // "Smyth" doesn't match the surname on file for 1001, so the server refuses.
        signIn(password, "1001", "Smyth");
        assertEquals(REFUSAL, text(open(password, messageView.class), R.id.Message));
        signIn(password, "1002", "Jones");
        assertEquals(EXPIRED, text(open(password, messageView.class), R.id.Message));
        assertFalse(password.isFinishing());
    }

    @Test
    public void withoutServerAnAlertSaysSo() {
        PasswordView password = open(launch(), PasswordView.class);
        // With the server stopped the connection fails, and the alert replaces the progress bar.
        stopServing(server);
        signIn(password, "1001", "Smith");
        assertEquals("Unable to connect to the internet.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.INVISIBLE, password.findViewById(R.id.progressBar1).getVisibility());
        assertFalse(password.isFinishing());
    }

    @Test
    public void unreadableAnswerIsReportedAndAnExpiryInItsAttributeIsKept() throws IOException {
        stopServing(server);
        // Held in an array so the handler lambda sees the answer when the test changes it later.
        String[] answer = {"<html>Service unavailable"};
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Points the app at this server, which answers every path with the same body.
        System.setProperty(URLConnection.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        PasswordView password = open(launch(), PasswordView.class);
        signIn(password, "1001", "Smith");
        assertFalse(password.isFinishing());
        assertNull(shadowOf(password).getNextStartedActivity());
        assertEquals("Unable to connect to the internet.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.INVISIBLE, password.findViewById(R.id.progressBar1).getVisibility());

        // The second answer carries the expiry in its ts attribute with only whitespace inside,
        // and the sign-in succeeds.
        answer[0] = "<expiry ts=\"" + expiry + "\">\n</expiry>";
        signIn(password, "1001", "Smith");
        assertEquals(expiry, settings().getLong("PasswordExpiry", 0));
        assertTrue(password.isFinishing());
    }

    @Test
    public void expiredAppIsLocked() {
        // An expiry one DAY in the past locks the app.
        settings().edit().putLong("PasswordExpiry", now() - DAY).commit();
        AppAdvertView advert = open(launch(), AppAdvertView.class);
        assertTrue(page(advert).contains("This App has now expired"));
        // No open link is offered, and back doesn't leave the page.
        assertFalse(page(advert).contains("openapp://open"));
        back(advert);
        assertFalse(advert.isFinishing());
    }
}
