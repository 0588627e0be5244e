/*
 * Checks the drug page opened from the list: its dose fields, which of the four buttons it shows
 * for each drug, and the notes, reference and personal-notes screens those buttons open. Each test
 * starts from a MainWindow launched with the disclaimer accepted and no update check due. It then
 * walks the screens with the Screens helpers, so every screen taken with open() is left through
 * back() or closed().
 */
package com.britetia.equinedrugs;

import static com.britetia.equinedrugs.LauncherTest.openDrug;
import static com.britetia.equinedrugs.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrugPageTest {
    private MainWindow window;

    @Before
    public void setUp() {
        // Settings are written before launch so that MainWindow opens on the list rather than on
        // the disclaimer or update screen.
        pastFirstStart();
        window = launch();
    }

    /**
     * Returns the visible labels among the four, in a fixed order, so a missing button shows up as
     * a shorter list rather than a failed lookup.
     */
    private static List<String> buttons(Activity page) {
        List<String> shown = new ArrayList<>();
        for (String name : new String[] {"Calculate", "Notes", "Competition", "Pregnancy"}) {
            if (shows(page, name)) {
                shown.add(name);
            }
        }
        return shown;
    }

    @Test
    public void eachButtonCountOpensItsLayout() {
        frame5View page = openDrug(window, "Ketamine");
        assertEquals("2-2.2 mg/kg", text(page, R.id.Dose));
        assertEquals("IV", text(page, R.id.Route));
        assertEquals("once, after sedation", text(page, R.id.Frequency));
        // Ketamine shows only Calculate and Notes; the drugs after it cover the other
        // combinations, down to Omeprazole with Notes alone.
        assertEquals(Arrays.asList("Calculate", "Notes"), buttons(page));
        // Closing the drug page lets the next openDrug start from the list again.
        back(page);
        assertEquals(Arrays.asList("Notes"), buttons(openDrug(window, "Omeprazole")));
        assertEquals(Arrays.asList("Calculate", "Notes", "Competition"), buttons(openDrug(window, "Butorphanol")));
        assertEquals(Arrays.asList("Calculate", "Notes", "Pregnancy"), buttons(openDrug(window, "Detomidine")));
        assertEquals(Arrays.asList("Calculate", "Notes", "Competition", "Pregnancy"),
                buttons(openDrug(window, "Acepromazine")));
    }

    @Test
    public void notesPagesShowTheDrugsHtmlNotes() {
        frame5View page = openDrug(window, "Acepromazine");
        tap(page, "Notes");
        notesView notes = open(page, notesView.class);
        assertEquals("Notes", text(notes, R.id.myTitle));
        // The notes arrive as HTML data rather than as a URL, so the check reads the data handed
        // to the WebView and looks for the bold markup.
        assertTrue(shadowOf((WebView) notes.findViewById(R.id.Notes)).getLastLoadDataWithBaseURL().data.contains("<b>hypotension</b>"));
        assertTrue(shows(notes, "Drug monograph") && shows(notes, "My Notes"));
        back(notes);

        tap(page, "Competition");
        notes = open(page, notesView.class);
        assertEquals("Competition Notes", text(notes, R.id.myTitle));
        assertTrue(shadowOf((WebView) notes.findViewById(R.id.Notes)).getLastLoadDataWithBaseURL().data.contains("Prohibited"));
        // Competition notes are shown without the monograph and My Notes buttons.
        assertFalse(shows(notes, "Drug monograph") || shows(notes, "My Notes"));
        back(notes);

        tap(page, "Pregnancy");
        notes = open(page, notesView.class);
        assertEquals("Pregnancy Notes", text(notes, R.id.myTitle));
        assertTrue(shadowOf((WebView) notes.findViewById(R.id.Notes)).getLastLoadDataWithBaseURL().data.contains("late pregnancy"));
        assertFalse(shows(notes, "My Notes"));
    }

    /**
     * Opens the drug's page and then its Notes screen, leaving the drug page open underneath.
     */
    private static notesView notes(MainWindow from, String drug) {
        frame5View page = openDrug(from, drug);
        tap(page, "Notes");
        return open(page, notesView.class);
    }

    @Test
    public void referenceOpensTheDrugsUrl() {
        notesView notes = notes(window, "Gentamicin");
        tap(notes, "Drug monograph");
        webview reference = open(notes, webview.class);
        assertEquals("Reference", text(reference, R.id.myTitle));
        assertEquals("https://en.wikipedia.org/wiki/Gentamicin",
                shadowOf((WebView) reference.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /**
     * Walks the list, the drug page, Notes and My Notes for Insulin and returns the editable
     * field, so each call opens those screens anew.
     */
    private EditText myNotes(MainWindow from) {
        notesView notes = notes(from, "Insulin");
        tap(notes, "My Notes");
        myNotesView mine = open(notes, myNotesView.class);
        assertEquals("My Notes", text(mine, R.id.myTitle));
        return mine.findViewById(R.id.MyNotes);
    }

    @Test
    public void myNotesAreKeptAndShownAgain() {
        EditText field = myNotes(window);
        // Robolectric starts each test with empty settings, so no note is stored yet.
        assertEquals("", field.getText().toString());
        field.setText("Check glucose");
        // Leaving the screen and coming back must keep it and its text; the edit made afterwards
        // is the one expected on reopening.
        awayAndBack((Activity) field.getContext());
        field.setText("Check glucose hourly");
        back((Activity) field.getContext());
        field = myNotes(window);
        assertEquals("Check glucose hourly", field.getText().toString());

        // Saved again as the screen is left; an emptied field removes nothing.
        field.setText("Check glucose every 2 hours");
        back((Activity) field.getContext());
        // A fresh MainWindow shows the note comes from stored settings and not from a screen still
        // in memory.
        field = myNotes(launch());
        assertEquals("Check glucose every 2 hours", field.getText().toString());
        field.setText("");
        back((Activity) field.getContext());
        assertEquals("Check glucose every 2 hours", myNotes(launch()).getText().toString());
    }
}
