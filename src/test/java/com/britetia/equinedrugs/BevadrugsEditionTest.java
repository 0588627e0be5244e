/*
 * Robolectric tests of the member edition's sign-in and update offer, run against a local HTTP
 * server started before each test and stopped after it. The served member list has one line per
 * member: number, surname and expiry in seconds. Terms are stored as accepted, so a launch goes
 * straight to the sign-in gate; start() also pushes the update check out of reach, so that only
 * sign-in opens. The last three tests store a valid expiry instead and leave the check due, so a
 * launch opens the update offer.
 */
package com.britetia.equinedrugs;

import static com.britetia.equinedrugs.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The bevadrugs member edition: sign-in by membership number and surname, no subscription. */
@RunWith(RobolectricTestRunner.class)
public class BevadrugsEditionTest {
    /**
     * The exact texts the message screen must show for an unknown member and for an expired one.
     */
    static final String REFUSAL = "Sorry, that membership number and surname were not recognised.";
    static final String EXPIRED = "Error : Your account for this App has expired";
    /**
     * A day in seconds, the unit of now() and of PasswordExpiry.
     */
    static final long DAY = 24 * 60 * 60;

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private HttpServer server;
    /**
     * Computed once per test, then written into the served line for member 1001 and compared with
     * what sign-in stores.
     */
    private final long expiry = now() + 30 * DAY;

    @Before
    public void setUp() throws IOException {
        settings().edit().putBoolean("TermsAccepted", true).commit();
        // Member 1002 expired two days ago; member 1003 expired 1800 seconds ago, inside the hour
        // of grace.
        server = serve(dir, "1001,Van Dyke," + expiry + "\n1002,Jones," + (now() - 2 * DAY)
                + "\n1003,Brown," + (now() - 1800) + "\n");
    }

    @After
    public void tearDown() {
        stopServing(server);
    }

    /** Types the member's details into the sign-in screen and sends them. */
    static void signIn(PasswordView password, String member, String surname) {
        ((EditText) password.findViewById(R.id.membershipText)).setText(member);
        ((EditText) password.findViewById(R.id.surnameText)).setText(surname);
        tap(password, "Send");
        settle();
    }

    private PasswordView start() {
        // now is never at or past Long.MAX_VALUE, so the update gate is skipped.
        settings().edit().putLong(updateDatabaseView.VERSION_CHECK_TS, Long.MAX_VALUE).commit();
        return open(launch(), PasswordView.class);
    }

    @Test
    public void listedMemberIsLetInUntilTheMembershipExpires() {
        PasswordView password = start();
        // Back does not close the sign-in screen while no member is signed in.
        password.onBackPressed();
        assertFalse(password.isFinishing());
        // The surname is typed in lower case and still accepted, so the match ignores case.
        signIn(password, "1001", "van dyke");
        assertEquals(expiry, settings().getLong("PasswordExpiry", 0));
        closed(password);
        // With a stored expiry in the future, a new launch starts no gate screen at all.
        assertNull(shadowOf(launch()).getNextStartedActivity());

        // One second past expiry is enough for this edition to ask for sign-in again.
        settings().edit().putLong("PasswordExpiry", now() - 1).commit();
        open(launch(), PasswordView.class);
    }

    @Test
    public void oneHourOfGraceAfterExpiry() {
        PasswordView password = start();
        // Member 1003 expired half an hour ago, within the hour of grace, so the screen closes.
        signIn(password, "1003", "Brown");
        assertTrue(password.isFinishing());
    }

    @Test
    public void unknownOrExpiredMemberGetsTheServersMessage() {
        PasswordView password = start();
        signIn(password, "9999", "Nobody");
        messageView message = open(password, messageView.class);
        assertEquals("Sorry", text(message, R.id.myTitle));
        assertEquals(REFUSAL, text(message, R.id.Message));
        back(message);
        // Closing the message leaves the sign-in screen open for another try.
        assertFalse(password.isFinishing());

        signIn(password, "1002", "Jones");
        assertEquals(EXPIRED, text(open(password, messageView.class), R.id.Message));
        assertFalse(password.isFinishing());
        // A refused sign-in stores no expiry.
        assertFalse(settings().contains("PasswordExpiry"));
    }

    @Test
    public void withoutServerTheSignInScreenStays() {
        PasswordView password = start();
        // With the server stopped the send gets no answer, so no message screen opens and sign-in
        // stays.
        stopServing(server);
        signIn(password, "1001", "Smith");
        assertFalse(password.isFinishing());
        assertNull(shadowOf(password).getNextStartedActivity());
    }

    /** A signed-in member's start, when the server has a newer database. */
    private updateDatabaseView offer(MainWindow window) {
        // Lets the background version check finish before the offer screen is looked for.
        settle();
        return open(window, updateDatabaseView.class);
    }

    @Test
    public void newerDatabaseIsOfferedDownloadedAndShown() {
        // A valid expiry passes the sign-in gate, and the unset check time lets the update check
        // run.
        settings().edit().putLong("PasswordExpiry", expiry).commit();
        MainWindow window = launch();
        updateDatabaseView update = offer(window);
        tap(update, "Yes");
        settle();
        closed(update);
        // The served database has two more drugs than the bundled list.
        assertEquals(LauncherTest.ALL.size() + 2, rows(window).size());
        assertTrue(rows(window).contains("Phenylbutazone"));
        long version = settings().getLong("version", 0);
        // Allows 5 seconds of clock movement during the test.
        assertEquals(now(), settings().getLong(updateDatabaseView.VERSION_CHECK_TS, 0), 5);
        assertTrue(version > 0);

        // The stored version now equals the server's date, so a second launch offers nothing.
        MainWindow again = launch();
        settle();
        assertNull(shadowOf(again).getNextStartedActivity());
        assertTrue(rows(again).contains("Phenylbutazone"));
    }

    @Test
    public void failedDownloadIsReported() {
        settings().edit().putLong("PasswordExpiry", expiry).commit();
        MainWindow window = launch();
        updateDatabaseView update = offer(window);
        // Stopped after the offer is shown, so only the download fails.
        server.stop(0);
        tap(update, "Yes");
        settle();
        assertEquals("The update could not be downloaded. Please try again later.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(update.isFinishing());
        // The version stays 0, so a later start offers the update again.
        assertEquals(0, settings().getLong("version", 0));
    }

    @Test
    public void noForAMonthPostponesTheCheck() {
        settings().edit().putLong("PasswordExpiry", expiry).commit();
        MainWindow window = launch();
        updateDatabaseView update = offer(window);
        tap(update, "No for a month");
        closed(update);
        // The next check is set ONE_MONTH from now, within 5 seconds.
        assertEquals(now() + updateDatabaseView.ONE_MONTH, settings().getLong(updateDatabaseView.VERSION_CHECK_TS, 0), 5);
        assertFalse(rows(window).contains("Phenylbutazone"));
    }
}
