/*
 * Launches MainWindow, accepts the disclaimer if it opens first and waits for background work. It
 * then prints either the screen started next or the list's title, category and rows.
 */
package com.britetia.equinedrugs;

import static com.britetia.equinedrugs.Screens.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * README's start command: launches MainWindow as the launcher intent does, accepts the disclaimer
 * when it shows, and prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainWindow window = launch();
        System.out.println("Started " + window.getPackageName());
        // Peeking leaves the intent in place, so open() can still take it.
        if (shadowOf(window).peekNextStartedActivity() != null
                && LegalView.class.getName().equals(shadowOf(window).peekNextStartedActivity().getComponent().getClassName())) {
            LegalView legal = open(window, LegalView.class);
            System.out.println("Screen: " + text(legal, R.id.myTitle) + " - pressing OK");
            tap(legal, "OK");
            closed(legal);
        }
        settle();
        // A screen started after the disclaimer, such as sign-in or update, is printed by name
        // instead of the list.
        Intent gate = shadowOf(window).peekNextStartedActivity();
        if (gate != null) {
            System.out.println("Screen: " + gate.getComponent().getShortClassName());
        } else {
            System.out.println("Screen: " + text(window, R.id.myTitle));
            System.out.println("Category: " + text(window, R.id.categoryButton));
            for (String row : rows(window)) {
                System.out.println("  " + row);
            }
        }
    }
}
