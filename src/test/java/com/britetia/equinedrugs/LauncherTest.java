/*
 * Checks the drug list on MainWindow: bundled drugs under letter headers, the fast-scroll index,
 * searching, category filtering from the wheel screen and from a drug page, and the disclaimer on
 * first start. Tests launch MainWindow, drive it through Screens and read the list back through
 * rows(), which renders each adapter row. Searching and filtering answer on another thread, so
 * those checks wait for the expected row count before comparing.
 */
package com.britetia.equinedrugs;

import static com.britetia.equinedrugs.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Every row of the unfiltered list, headers included; its indexes are the adapter positions
     * asserted below.
     */
    static final List<String> ALL = Arrays.asList("A", "Acepromazine", "B", "Butorphanol", "D", "Detomidine",
            "Dobutamine", "G", "Gentamicin", "I", "Insulin", "K", "Ketamine", "L", "Lidocaine", "O", "Omeprazole",
            "Oxytocin");

    /** Taps the drug's row and opens its page. */
    static frame5View openDrug(MainWindow window, String name) {
        // The row's position in the list as shown, with headers counted; the name must be among
        // the rows.
        int position = rows(window).indexOf(name);
        ListView list = window.getListView();
        // Passes a freshly built row view and uses the position as both position and id, as a tap
        // would deliver them to the list's click listener.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return open(window, frame5View.class);
    }

    @Test
    public void listShowsBundledDrugsSortedUnderLetterHeaders() {
        pastFirstStart();
        MainWindow window = launch();
        assertEquals("Equine Drugs", text(window, R.id.myTitle));
        assertEquals(ALL, rows(window));

        // The fast-scroll index and the rows under the headers.
        MainListArrayAdapter adapter = (MainListArrayAdapter) window.getListAdapter();
        assertArrayEquals(new String[] {"A", "B", "D", "G", "I", "K", "L", "O"}, adapter.getSections());
        // Section 2 is "D", which sits at position 4 in ALL (A, Acepromazine, B, Butorphanol, D);
        // section 7 is "O", at position 15.
        assertEquals(4, adapter.getPositionForSection(2));
        assertEquals(15, adapter.getPositionForSection(7));
        // Positions count headers, so position 5 holds Detomidine rather than the fifth drug.
        assertEquals("Detomidine", adapter.getItem(5).drug);
        assertEquals("Dobutamine", adapter.getItem(6).drug);
        assertEquals("Oxytocin", adapter.getItem(17).drug);
        // Position 7 is the "G" header, and headers can't be tapped.
        assertFalse(adapter.isEnabled(7));
    }

    @Test
    public void searchListsTradeNameAndGenericMatchesThenClearingRestoresTheList() {
        pastFirstStart();
        MainWindow window = launch();
        EditText search = window.findViewById(R.id.search);
        search.setText("do");
        // Six rows: the two match headers, three trade-name matches and one generic match.
        waitFor(() -> rows(window).size() == 6);
        assertEquals(Arrays.asList("TradeNames (3 matches)", "Butorphanol", "Detomidine", "Dobutamine",
                "Generic (1 matches)", "Dobutamine"), rows(window));
        MainListArrayAdapter adapter = (MainListArrayAdapter) window.getListAdapter();
        assertEquals("Detomidine", adapter.getItem(2).drug);
        assertEquals("Dobutamine", adapter.getItem(5).drug);
        // Position 4 is the "Generic" header.
        assertFalse(adapter.isEnabled(4));

        search.setText("");
        // Clearing the search must bring back every row, headers included.
        waitFor(() -> rows(window).size() == ALL.size());
        assertEquals(ALL, rows(window));
    }

    @Test
    public void chosenCategoryFiltersTheListAndAllDrugsRestoresIt() {
        pastFirstStart();
        MainWindow window = launch();
        tap(window, "All");
        CategoriesActivity categories = open(window, CategoriesActivity.class);
        WheelView wheel = categories.findViewById(R.id.city);
        // The wheel starts on the second category; a drug matches on either of its groups.
        assertEquals(1, wheel.getCurrentItem());
        assertEquals("Analgesics", wheel.getDisplayedValues()[1]);
        // Done applies the wheel's current item, so only drugs in that group remain.
        tap(categories, "Done");
        closed(categories);
        assertEquals(Arrays.asList("B", "Butorphanol", "D", "Detomidine", "K", "Ketamine"), rows(window));

        // A search inside a category lists every match under its two headers; trade names from all.
        tap(window, "Analgesics");
        // The category button now reads the chosen name, which is why the button is found by that
        // text; item 3 is chosen on the wheel next.
        categories = open(window, CategoriesActivity.class);
        ((WheelView) categories.findViewById(R.id.city)).setCurrentItem(3);
        tap(categories, "Done");
        closed(categories);
        EditText search = window.findViewById(R.id.search);
        search.setText("Do");
        waitFor(() -> rows(window).size() == 6);
        assertEquals(Arrays.asList("TradeNames (3 matches)", "Butorphanol", "Detomidine", "Dobutamine",
                "Generic (1 matches)", "Dobutamine"), rows(window));
        search.setText("");
        // Two rows: one letter header and the single drug in the chosen group.
        waitFor(() -> rows(window).size() == 2);

        tap(window, "Cardiovascular");
        categories = open(window, CategoriesActivity.class);
        ((WheelView) categories.findViewById(R.id.city)).setCurrentItem(5);
        tap(categories, "Done");
        closed(categories);
        assertEquals(Arrays.asList("I", "Insulin", "O", "Oxytocin"), rows(window));

        tap(window, "Hormones");
        categories = open(window, CategoriesActivity.class);
        // "All drugs" clears the filter without the wheel, and the button reads All again.
        tap(categories, "All drugs");
        closed(categories);
        assertEquals(ALL, rows(window));
        assertEquals("All", text(window, R.id.categoryButton));
    }

    @Test
    public void drugPageCategoryButtonBringsTheListBackFiltered() {
        pastFirstStart();
        MainWindow window = launch();
        frame5View page = openDrug(window, "Lidocaine");
        assertEquals("Lidocaine", text(page, R.id.Name));
        assertEquals("Dosage", text(page, R.id.myTitle));
        // Tapping the drug's group on its page closes the page and leaves the list filtered to
        // that group.
        tap(page, "Local anaesthetics");
        closed(page);
        assertEquals(Arrays.asList("L", "Lidocaine"), rows(window));
        assertEquals("Local anaesthetics", text(window, R.id.categoryButton));
    }

    @Test
    public void disclaimerShowsOnFirstStartAndNotAfterOk() {
        // Only the update check is put off; with the terms not yet accepted, the disclaimer screen
        // opens.
        settings().edit().putLong(updateDatabaseView.VERSION_CHECK_TS, Long.MAX_VALUE).commit();
        MainWindow window = launch();
        LegalView legal = open(window, LegalView.class);
        assertEquals("Disclaimer", text(legal, R.id.myTitle));
        assertEquals("file:///android_asset/Disclaimer.htm", shadowOf(legal.mWebView).getLastLoadedUrl());

        // Back on the disclaimer doesn't close it and asks for confirmation instead.
        back(legal);
        assertFalse(legal.isFinishing());
        assertEquals("Please confirm you have read the Terms and Conditions.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        tap(legal, "OK");
        closed(legal);
        // After OK nothing else is started, and a later launch also starts nothing.
        assertNull(shadowOf(window).getNextStartedActivity());
        assertNull(shadowOf(launch()).getNextStartedActivity());
    }
}
