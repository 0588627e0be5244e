/*
 * Shows the drug list sorted, filtered as the search box changes and by category, with a tap on a
 * row opening that drug's page. The category button opens a picker for a result that indexes the
 * categories read just before; the drug page may return a category name to filter by. On a fresh
 * start runGate walks the gates through a switch that falls through: a gate that is due starts its
 * screen and stops, and onActivityResult resumes at the next gate number. The last gate asks the
 * server in the background for the update file's date and offers the update screen, whose result
 * reopens the data source and rebuilds the list.
 */
package com.britetia.equinedrugs;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The launcher: the A-Z drug list with search and a category filter. On a new launch it runs the
 * start gates in turn, each when the one before has finished: the disclaimer, the member sign-in,
 * the expiry page and the database update check.
 */
public class MainWindow extends ListActivity {
	/**
	 * LEGAL to UPDATE must stay consecutive and in this order, because onActivityResult resumes
	 * the chain at requestCode + 1.
	 */
	private static final int LEGAL = 1;
	private static final int PASSWORD = 2;
	private static final int ADVERT = 3;
	private static final int UPDATE = 4;
	private static final int CATEGORY = 5;
	private static final int DRUG = 6;

	/**
	 * Passed through URLConnection.serverUrl, so the server system property can redirect the
	 * update check.
	 */
	private static final String UPDATE_URL = "https://login.example/gw/drugs.sql";
	private static final String BEVADRUGS = "com.britetia.android.bevadrugs";
	private static final String SCAAEP = "com.britetia.android.scaaep";

	private DrugDataSource datasource;
	private MainListArrayAdapter adapter;
	private ArrayList<String> categories;
	private Button categoryButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView.
		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main);
		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		}
		TextView myTitleText = (TextView) findViewById(R.id.myTitle);
		if (myTitleText != null) {
			myTitleText.setText(R.string.app_name);
		}

		categoryButton = (Button) findViewById(R.id.categoryButton);
		categoryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Read again on each click and kept in a field, because the CATEGORY result
				// carries only an index into this list.
				categories = datasource.getAllCategories();
				Intent i = new Intent(v.getContext(), CategoriesActivity.class);
				i.putExtra("categories", categories);
				startActivityForResult(i, CATEGORY);
			}
		});

		datasource = new DrugDataSource(this);
		// showDrugs sets the category button's text, so it must run after the button has been
		// found and the data source has been created.
		showDrugs();
		getListView().setFastScrollEnabled(true);

		EditText search = (EditText) findViewById(R.id.search);
		search.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The watcher reads the adapter field on each change, so it filters whichever
				// adapter showDrugs built last.
				adapter.getFilter().filter(s);
			}
			public void afterTextChanged(Editable s) {
			}
		});

		// Only a fresh start runs the gates; a recreated activity with saved state skips them.
		if (savedInstanceState == null) {
			runGate(LEGAL);
		}
	}

	/**
	 * Lists every drug in the database, sorted, as the adapter's sections need.
	 */
	private void showDrugs() {
		List<Drug> drugs = datasource.getAllDrugs();
		Collections.sort(drugs, new DrugComparator());
		adapter = new MainListArrayAdapter(this, drugs);
		setListAdapter(adapter);
		// A newly built adapter shows every drug, so the label goes back to All.
		categoryButton.setText("All");
	}

	private void filterByCategory(String category) {
		adapter.FilterByCategory(category);
		categoryButton.setText(category);
	}

	/**
	 * Starts the first gate from this one on that is due, for a result; onActivityResult runs the
	 * next when it finishes. The last, the update check, runs in the background.
	 */
	private void runGate(int gate) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Seconds, the same unit as PasswordExpiry and the update-check time.
		long now = System.currentTimeMillis() / 1000;
		long expiry = settings.getLong("PasswordExpiry", 0);
		// Cases fall through on purpose: a gate that is not due drops into the next one, and a
		// gate that starts a screen breaks and waits for its result.
		switch (gate) {
		case LEGAL:
			if (!settings.getBoolean("TermsAccepted", false)) {
				startActivityForResult(new Intent(this, LegalView.class), LEGAL);
				break;
			}
		case PASSWORD:
			// Sign-in is due only for the two member packages, and only when no expiry is stored;
			// for BEVADRUGS it is also due once the stored expiry has passed.
			if ((getPackageName().equals(BEVADRUGS) || getPackageName().equals(SCAAEP))
					&& (!settings.contains("PasswordExpiry") || (getPackageName().equals(BEVADRUGS) && now > expiry))) {
				startActivityForResult(new Intent(this, PasswordView.class), PASSWORD);
				break;
			}
		case ADVERT:
			if (getPackageName().equals(SCAAEP)) {
				Intent i = new Intent(this, AppAdvertView.class);
				// Integer division truncates, so an expiry 10.5 days ahead shows 10 days, and a
				// past expiry gives 0 or less.
				i.putExtra("days", (int) ((expiry - now) / (60 * 60 * 24)));
				i.putExtra("locked", now > expiry);
				startActivityForResult(i, ADVERT);
				break;
			}
		case UPDATE:
			// The stored check time defaults to 0, so the first start checks; a stored time later
			// than now postpones the check.
			if (now >= settings.getLong(updateDatabaseView.VERSION_CHECK_TS, 0)) {
				new VersionCheckTask().execute();
			}
		}
	}

	/**
	 * Asks for the date of the update file; when it is newer than the database in use, offers it.
	 * No answer: nothing happens.
	 */
	private class VersionCheckTask extends AsyncTask<Void, Void, Long> {
		private final String url = URLConnection.serverUrl(UPDATE_URL);

		@Override
		protected Long doInBackground(Void... params) {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
				c.setRequestMethod("HEAD");
				// getLastModified returns milliseconds, or 0 when the header is absent; both are
				// reduced to seconds here.
				long version = c.getLastModified() / 1000;
				c.disconnect();
				return version;
			} catch (Exception e) {
				Log.i("EquineDrugs", "No update check: " + e);
				// 0 never beats a stored version in the strict comparison below, so a failure
				// offers nothing.
				return 0L;
			}
		}

		@Override
		protected void onPostExecute(Long version) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainWindow.this);
			// With no stored version the default is 0, so any positive server date is offered.
			if (version > settings.getLong("version", 0)) {
				Intent i = new Intent(MainWindow.this, updateDatabaseView.class);
				i.putExtra("version", version);
				i.putExtra("url", url);
				startActivityForResult(i, UPDATE);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		datasource.close();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent i = new Intent(this, frame5View.class);
		i.putExtra("drug", adapter.getItem(position));
		startActivityForResult(i, DRUG);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case LEGAL:
		case PASSWORD:
		case ADVERT:
			// The next gate runs whatever the result code was.
			runGate(requestCode + 1);
			break;
		case UPDATE:
			// The database may have been replaced: read it again.
			datasource.close();
			datasource.open();
			showDrugs();
			break;
		case CATEGORY:
			if (resultCode == RESULT_OK) {
				// The picker returns a position in the categories list read on the last click; a
				// missing extra gives position 0.
				filterByCategory(categories.get(data.getIntExtra(CategoriesActivity.PUBLIC_STRING_IDENTIFIER, 0)));
			} else {
				// Any other result, such as going back, clears the filter.
				filterByCategory("All");
			}
			break;
		case DRUG:
			if (resultCode == RESULT_OK) {
				// Only an OK result carrying a category name changes the filter.
				filterByCategory(data.getStringExtra(frame5View.PUBLIC_STRING_IDENTIFIER));
			}
			break;
		}
	}
}
