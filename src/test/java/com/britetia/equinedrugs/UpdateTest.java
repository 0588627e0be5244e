/*
 * Checks the update offer in the default edition: with no stored check time, launching runs the
 * update check against a local server serving the bundled database plus Phenylbutazone. Without a
 * subscription, the subscribe dialog reports no products, restore finds none, and No thanks puts
 * the next check off by three minutes. With a purchase in place the update goes ahead, and the new
 * drug appears in the list.
 */
package com.britetia.equinedrugs;

import static com.britetia.equinedrugs.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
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

/** The default package: a subscription is needed to download an update. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        settings().edit().putBoolean("TermsAccepted", true).commit();
        // The purchases list is static, so it is cleared to keep one test's purchase out of the
        // next.
        BillingClient.purchases.clear();
        // The members file is empty, so no one can sign in.
        server = serve(dir, "");
    }

    @After
    public void tearDown() {
        stopServing(server);
    }

    private static View subscribeDialog(updateDatabaseView update) {
        // Idling first lets the pending fragment work run, so the dialog can be found by its tag.
        idle();
        return ((SubscribeFragment) update.getFragmentManager().findFragmentByTag("dialog")).getView();
    }

    @Test
    public void withoutSubscriptionTheOfferExplainsRestoreFindsNoneAndNoThanksPostpones() {
        MainWindow window = launch();
        // Waits for the update check to finish, so that MainWindow has started the update screen.
        settle();
        updateDatabaseView update = open(window, updateDatabaseView.class);
        assertEquals("Update Database", text(update, R.id.myTitle));
        tap(update, "Subscribe");
        View dialog = subscribeDialog(update);
        TextView error = dialog.findViewById(R.id.error_textview);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(update.getString(R.string.error_no_skus), error.getText().toString());

        dialog.findViewById(R.id.restore_but).performClick();
        idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No current subscriptions could be found.", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        subscribeDialog(update).findViewById(R.id.noThanks_but).performClick();
        closed(update);
        // The stored time is in seconds and is compared with five seconds of slack for the time
        // the test takes.
        assertEquals(now() + 3 * 60, settings().getLong(updateDatabaseView.VERSION_CHECK_TS, 0), 5);
    }

    @Test
    public void subscriptionBoughtLetsTheUpdateGoAhead() {
        BillingClient.purchases.add(new Purchase(updateDatabaseView.EQUINEDRUGSMONTHLYSUBSCRIPTION_001));
        MainWindow window = launch();
        settle();
        updateDatabaseView update = open(window, updateDatabaseView.class);
        tap(update, "Subscribe");
        subscribeDialog(update).findViewById(R.id.sub_price).performClick();
        idle();
        settle();
        closed(update);
        assertTrue(rows(window).contains("Phenylbutazone"));
        // A stored version above zero shows the download was recorded.
        assertTrue(settings().getLong("version", 0) > 0);
    }
}
