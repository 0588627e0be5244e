/*
 * Decides whether the user may download a fresh drug database, and runs that download. onCreate
 * picks one of three inflated screens from the package name and a subscription flag kept in this
 * activity's private preferences, then asks the billing manager for purchases when the flag is
 * set. Purchase results arrive in onPurchasesUpdated, which sets or clears the flag and either
 * starts the download or swaps the screen. Button handlers start the download, open the subscribe
 * dialog, or write a next-check time in epoch seconds to the default shared preferences and close.
 * DownloadFileAsync streams the update into DataBaseHelper behind a progress dialog and records
 * the new version on success.
 */
package com.britetia.equinedrugs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class updateDatabaseView extends Activity implements BillingManager.BillingUpdatesListener {
	public static final String EQUINE_DRUGS = "Equine Drugs";
	/**
	 * The three screens are inflated once in onCreate and swapped with setContentView: view1 is
	 * the wait screen, view2 the subscribed prompt and view3 the not-subscribed prompt.
	 */
	private View view1;
	private View view2;
	private View view3;
	private DataBaseHelper dataBaseHelper;
	private Context context;
	/**
	 * Version number passed in the intent; it is written to the "version" preference only after a
	 * download succeeds.
	 */
	private long version;
	private String updateUrl;
	private static final String TAG = "EquineDrugs";
	private SubscribeFragment mSubscribeFragment;
	private ProgressDialog mProgressDialog;
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	private BillingManager mBillingManager;
	/**
	 * Set by restoreClicked before it queries purchases, so that onPurchasesUpdated treats the
	 * next result as a restore request.
	 */
	private boolean restoreInProgress;

	/**
	 * Durations in seconds, to be added to epoch seconds: 60*60*24*30 = 2,592,000 and 60*60*24*183
	 * = 15,811,200.
	 */
	public static final int ONE_MONTH = 60 * 60 * 24 * 30;
	public static final int SIX_MONTHS = 60 * 60 * 24 * 183;
	public static final String VERSION_CHECK_TS = "versionCheckTS";
	public static final String SUBSCRIPTION_VERIFIED = "subscriptionVerified";

	public static final String EQUINEDRUGSMONTHLYSUBSCRIPTION_001 = "equinedrugsmonthlysubscription001";

	interface UpdateDatabaseInterface {
		void publishDownloadProgress(long result);
	}

	@Override
    public void onPurchasesUpdated(List<Purchase> purchaseList) {
		// Purchases whose SKU differs, ignoring case, from the monthly subscription are skipped.
		for (Purchase purchase : purchaseList) {
			if ((purchase.getSku().compareToIgnoreCase(EQUINEDRUGSMONTHLYSUBSCRIPTION_001)) != 0) {
				continue;
			}

			// A first matching purchase turns the stored flag on and starts the download straight
			// away.
			if (!subscribed()) {
				SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putBoolean(SUBSCRIPTION_VERIFIED, true);
				editor.apply();

				updateDatabase();
				return;
			}

			// Already subscribed and not restoring: show the subscribed prompt on the UI thread
			// and let the user choose to update.
			if (!restoreInProgress) {
				runOnUiThread(new Runnable() {
					public void run() {
						setContentView(view2);
					}
				});
				return;
			}

			updateDatabase();
		}

		// Reached when no matching purchase returned early; during a restore the user is told and
		// the subscribe dialog reopens, otherwise the stored flag is cleared and the
		// not-subscribed screen shown.
		if (restoreInProgress) {
			restoreInProgress = false;
			new AlertDialog.Builder(this).setTitle(EQUINE_DRUGS)
					.setMessage("No current subscriptions could be found.")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
											int whichButton) {
							subscribeClicked(null);
						}
					}).show();
		}

		else {
			SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean(SUBSCRIPTION_VERIFIED, false);
			editor.apply();
			setContentView(view3);
		}
    }

	@Override
    public void onConsumeFinished(String token, int result) {
    }

	@Override
    public void onBillingClientSetupFinished() {
    }

   @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

	    // The custom title feature has to be requested before any content view is set, which is
	    // why it comes before the screens are chosen.
	    boolean customTitleSupported = this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

	    Intent i = this.getIntent();
	    // A missing "version" extra gives 0.
	    version = i.getLongExtra("version", 0);
	    context = this;
	    updateUrl = i.getStringExtra("url");
	    dataBaseHelper = new DataBaseHelper(this);

	    view1 = getLayoutInflater().inflate(R.layout.update_database_please_wait, null);
	    view2 = getLayoutInflater().inflate(R.layout.update_database_subscribed, null);
	    view3 = getLayoutInflater().inflate(R.layout.update_database_not_subscribed, null);

		// Packages that need no subscription go straight to the subscribed prompt; others show the
		// wait screen while purchases are checked, or the not-subscribed screen.
		if (noSubscritionRequired())
			setContentView(view2);

	    else if (subscribed())
	    	setContentView(view1);

	    else
	    	setContentView(view3);

	    if ( customTitleSupported ) {
	       	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
	    }
	    
	    TextView mTitleText = (TextView) findViewById(R.id.myTitle);		  
		if (mTitleText != null){
			mTitleText.setText("Update Database");
	    }

		// The billing manager exists only when a subscription is required, so handlers that use it
		// assume that case.
		if (!noSubscritionRequired()) {
			mBillingManager = BillingManager.getInstance(this, this);
			if (subscribed())
				mBillingManager.queryPurchases();
		}
	}

	private boolean noSubscritionRequired() {
		// Compares the package name, ignoring case, against two fixed identifiers.
		return (getPackageName().compareToIgnoreCase("com.britetia.android.bevadrugs") == 0 ||
				getPackageName().compareToIgnoreCase("com.britetia.android.scaaep") == 0);
	}

	private boolean subscribed() {
		// Uses the activity-scoped preferences, so this flag is separate from the default shared
		// preferences that hold the check time and version.
		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
		return sharedPref.getBoolean(SUBSCRIPTION_VERIFIED, false);
	}

    public boolean isSubscribeFragmentShown() {
        return mSubscribeFragment != null && mSubscribeFragment.isVisible();
    }

 	// Show the subscribe dialog
    public void subscribeClicked(View view) {
        Log.d(TAG, "Purchase button clicked.");

        // Show the subscribe dialog
        if (mSubscribeFragment == null) {
            mSubscribeFragment = new SubscribeFragment();
            mSubscribeFragment.setClickHandlers(new View.OnClickListener() {
                public void onClick(View v) {
                    restoreClicked(v);
                }
            },
            new View.OnClickListener() {
                public void onClick(View v) {
                	purchaseClicked(v);
                }
            },
			new View.OnClickListener() {
                public void onClick(View v) {
                    noThanksClicked(v);
                }
            });
        }

        if (!isSubscribeFragmentShown()) {
        	String DIALOG_TAG = "dialog";
			mSubscribeFragment.show(getFragmentManager(), DIALOG_TAG);

            // The billing manager is handed to the dialog only when its client reports a response
            // code above SERVICE_DISCONNECTED.
            if (mBillingManager != null && mBillingManager.getBillingClientResponseCode() > BillingClient.BillingResponse.SERVICE_DISCONNECTED) {
            	mSubscribeFragment.onManagerReady(mBillingManager);
            }
        }
    }

	private void updateDatabase() {
		try {
			URL url = new URL(updateUrl);
			// The download runs off the UI thread; a malformed or null URL ends here with nothing
			// started.
			new DownloadFileAsync().execute(url);
		} catch (Exception e) {
		}
	}

	public void noClicked(View v) {	
		finish();
	}
	
	public void noThanksClicked(View v) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		// Stores now plus 180 seconds; for a current time of 1,000,000,000 s it stores
		// 1,000,000,180.
		editor.putLong(VERSION_CHECK_TS, System.currentTimeMillis()/1000+(60*3));//Check again in three minutes
		editor.apply();
		finish();
	}

	public void YesClicked(View v) {
		updateDatabase();
	}
	
	public void NoForaMonthClicked(View v) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		// Postpones the next check by ONE_MONTH: 1,000,000,000 s becomes 1,002,592,000.
		editor.putLong(VERSION_CHECK_TS, System.currentTimeMillis()/1000+ONE_MONTH);
		editor.apply();
		finish();
	}
	
	private boolean isDatabaseUpdated() {
		SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(this);
		// The "version" key is written only by a successful download, so its default of 0 means
		// the full database was never fetched.
		long currentVersionTS = mSettings.getLong("version", 0);
		return (currentVersionTS > 0);
	}	

	public void NoClicked(View v) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		// Records the check as done now, with no added delay.
		editor.putLong(VERSION_CHECK_TS, System.currentTimeMillis()/1000);
		editor.apply();
		// Before the first download, declining is met with an offer to subscribe; afterwards the
		// activity just closes.
		if (!isDatabaseUpdated()) {
			new AlertDialog.Builder(this)
			.setTitle(EQUINE_DRUGS)
			.setMessage(
					"This App starts with only 10 drugs. If you press \u201cYes\u201d to subscribe, you will be able to download the full up to date list of over 700 Drugs. Do you want to subscribe ?").setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									subscribeClicked(v);
								}

							}).setNegativeButton(R.string.no,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int whichButton) {
											noClicked(v);
										}
									}).show();
		} else
			finish();
	}


	public void NoSubscribedClicked(View v) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(VERSION_CHECK_TS, System.currentTimeMillis()/1000);
		editor.apply();

		// Same flow as NoClicked, but the offer retries the download directly instead of opening
		// the subscribe dialog.
		if (!isDatabaseUpdated()) {
			new AlertDialog.Builder(this)
							.setTitle(EQUINE_DRUGS)
							.setMessage(
									"This App starts with only 10 drugs. Pressing ‘Yes’ to update the database will download the full up to date list of over 700 Drugs. Do you want to try again to update the database?.").setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int whichButton) {
											YesClicked(v);
										}

									}).setNegativeButton(R.string.no,
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,
														int whichButton) {
													noClicked(v);
												}
											}).show();
					} else
						finish();
	}

	private class DownloadFileAsync extends AsyncTask<URL, Long, Long> {
		static final String TAG = "EquineDrugsAsyncTask";
		  public static final String GET = "GET";

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        // showDialog calls onCreateDialog the first time, which creates mProgressDialog before
	        // any progress update uses it.
	        showDialog(DIALOG_DOWNLOAD_PROGRESS);
	    }

	    @Override

	    protected Long doInBackground(URL... aurl) {
	    	try {
	    		HttpURLConnection c = (HttpURLConnection) aurl[0].openConnection();
				c.setRequestMethod(GET);
				c.setDoInput(true);
				c.connect();
				int lengthOfFile = c.getContentLength();
				// DataBaseHelper reads the stream with the reported length, which may be -1 when
				// the server sends none, and reports progress through this callback, which passes
				// it to publishProgress.
				dataBaseHelper.updateDatabase(c.getInputStream(), lengthOfFile, new UpdateDatabaseInterface() {
					
					public void publishDownloadProgress(final long result) {
						publishProgress(result );
					}
				});
			
				// Only reached when the update did not throw, so the check time and new version
				// are stored together.
				final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = settings.edit();
				editor.putLong(VERSION_CHECK_TS, System.currentTimeMillis()/1000);
				editor.putLong("version", version);
				editor.apply();

				finish();
				
			} catch (Exception e) {
				// The database in place is kept; the user is told and may try again.
				Log.d(TAG, "Download failed: " + e);
				// doInBackground runs on a worker thread, so the alert has to be posted to the UI
				// thread.
				runOnUiThread(new Runnable() {
					public void run() {
						new AlertDialog.Builder(context).setTitle(EQUINE_DRUGS)
								.setMessage("The update could not be downloaded. Please try again later.")
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton(R.string.ok, null).show();
					}
				});
			}
			return null;
	    }

	    @Override
	    protected void onProgressUpdate(Long... progress) {
	    	Log.d(TAG,  progress.toString());	        
	        // The dialog's maximum is 100 and the long value is cut to an int.
	        mProgressDialog.setProgress(progress[0].intValue());
	    }

	    @Override
	    protected void onPostExecute(Long result) {
	    	try {
	    		// dismissDialog throws IllegalArgumentException when no dialog with this id was
	    		// shown through showDialog; that case is only logged.
	    		dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
	    	}
	    	catch(IllegalArgumentException e) {
	    		Log.e(updateDatabaseView.TAG,"Failed to close progress dialog");
	    	}
	    }
	}

	@Override
	 protected Dialog onCreateDialog(int id) {
	  switch (id) {
	  case DIALOG_DOWNLOAD_PROGRESS: //we set this to 0
	   mProgressDialog = new ProgressDialog(this);
	   mProgressDialog.setMessage("Downloading update…");
	   mProgressDialog.setIndeterminate(false);
	   // Horizontal bar from 0 to 100, cancelable with the back button.
	   mProgressDialog.setMax(100);
	   mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	   mProgressDialog.setCancelable(true);
	   mProgressDialog.show();
	   return mProgressDialog;
	  default:
	   return null;
	  }
	 }

	    // Handle a click on the 'Purchase' option
    public void purchaseClicked(View view) {
        // Launch the purchase flow for the SKU selected in the subscribe dialog
        mSubscribeFragment.setWaitScreen(true);
        // Uses the SKU and SKU type chosen in the subscribe fragment, after switching it to its
        // wait screen.
        mBillingManager.initiatePurchaseFlow(mSubscribeFragment.getSku(), mSubscribeFragment.getSkuType());
    }

    // Handle a click on the 'Cancel' option
    public void cancelClicked(View view) {
		setContentView(view3);
    }

    public void restoreClicked(View view) {
        // Hide the subscribe fragment so the view underneath can update
        mSubscribeFragment.dismiss();
        // The flag must be set before the query so onPurchasesUpdated handles the reply as a
        // restore.
        restoreInProgress = true;
		setContentView(view1);
		mBillingManager.queryPurchases();
    }
}
