package com.britetia.equinedrugs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubs.StubServer;

/** Drives the app's screens as a user would: launch, tap, go back. */
final class Screens {
    private static final Map<Activity, Object[]> startedBy = new HashMap<>();

    /** Starts MainWindow as the launcher intent does. */
    static MainWindow launch() {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.setClass(RuntimeEnvironment.getApplication(), MainWindow.class);
        return Robolectric.buildActivity(MainWindow.class, i).setup().get();
    }

    /** As after the first start: the disclaimer accepted, the update check not yet due. */
    static void pastFirstStart() {
        settings().edit()
                .putBoolean("TermsAccepted", true)
                .putLong(updateDatabaseView.VERSION_CHECK_TS, Long.MAX_VALUE).commit();
    }

    /**
     * Starts the stand-in server with the given members file, serving the bundled database with
     * one more drug, Phenylbutazone, as the update, and points the app's server URLs at it.
     */
    static HttpServer serve(TemporaryFolder dir, String members) throws IOException {
        File database = dir.newFile("update.sql");
        Files.copy(Paths.get("src/main/assets/drugs.sql"), database.toPath(), StandardCopyOption.REPLACE_EXISTING);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("CREATE TEMP TABLE added AS SELECT * FROM drugs WHERE Drug = ?", new Object[] {"Omeprazole"});
        db.execSQL("UPDATE added SET pk = ?, Drug = ?, DrugGroup = ?", new Object[] {11, "Phenylbutazone", "NSAIDs"});
        db.execSQL("INSERT INTO drugs SELECT * FROM added");
        db.close();
        File list = dir.newFile("members.txt");
        Files.write(list.toPath(), members.getBytes(StandardCharsets.UTF_8));
        HttpServer server = StubServer.start(0, list.toPath(), database.toPath());
        System.setProperty(URLConnection.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    static void stopServing(HttpServer server) {
        server.stop(0);
        System.clearProperty(URLConnection.SERVER_PROPERTY);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Opens the screen that `from` started last, which must be of the given type. */
    static <T extends Activity> T open(Activity from, Class<T> type) {
        idle();
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, i).setup();
        startedBy.put(controller.get(), new Object[] {from, i, controller, started.requestCode});
        return controller.get();
    }

    /** Checks that the screen finished and hands its result to the screen that started it. */
    static void closed(Activity screen) {
        idle();
        assertTrue(screen.getClass().getSimpleName() + " finished", screen.isFinishing());
        Object[] link = startedBy.remove(screen);
        ActivityController<?> controller = (ActivityController<?>) link[2];
        controller.pause();
        if ((Integer) link[3] >= 0) {
            shadowOf((Activity) link[0]).receiveResult((Intent) link[1], shadowOf(screen).getResultCode(),
                    shadowOf(screen).getResultIntent());
        }
        controller.stop().destroy();
        idle();
    }

    /** Leaves the screen for another app and comes back to it. */
    static void awayAndBack(Activity screen) {
        ((ActivityController<?>) startedBy.get(screen)[2]).pause().stop().restart().start().resume();
    }

    /** Presses back on a screen opened with open(); the screen then closes as the system would. */
    static void back(Activity screen) {
        screen.onBackPressed();
        if (screen.isFinishing()) {
            closed(screen);
        }
        idle();
    }

    /** Waits until the work that screens handed to AsyncTask has finished, and its answer. */
    static void settle() {
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        try {
            marker.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idle();
    }

    static SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Taps the view showing the text. */
    static void tap(Activity screen, String text) {
        View v = find(screen.getWindow().getDecorView(), text);
        if (v == null) {
            fail("nothing shows " + text);
        }
        v.performClick();
        idle();
    }

    static boolean shows(Activity screen, String text) {
        return find(screen.getWindow().getDecorView(), text) != null;
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The list's rows as shown: headers and drug names. */
    static List<String> rows(MainWindow window) {
        idle();
        ListView list = window.getListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView title = row.findViewById(R.id.title);
            rows.add(((TextView) (title != null ? title : row.findViewById(R.id.list_header_title))).getText().toString());
        }
        return rows;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for work on another thread (a filter, a connection) and its answer on this one. */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
