/*
 * Shows the signed-in user's profile as a read-only preference screen, filled from a server lookup
 * made on a background thread. onCreate starts a DownloadProfileTask. Its onPreExecute shows a
 * non-cancelable dialog and sets mShownProgressDialog, and doInBackground records the outcome in
 * the static sProfileDownloaded and sDownloadProfileErrorMessage fields. onPostExecute then calls
 * markProfileDownloadTaskCompleted, which fills the summaries and wires the edit-profile and
 * change-password entries. Those entries start child activities for a result, and a RESULT_OK
 * carrying readOnly=false starts a fresh download so the screen shows the changed data.
 */
package sg.com.dordabex.locum;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;

import sg.com.dordabex.locum.data.task.LocumUserJsonReader;
import sg.com.dordabex.locum.model.LocumUser;
import sg.com.dordabex.locum.util.NetworkUtil;

public class Profile extends SherlockPreferenceActivity {
	/**
	 * Request codes passed to startActivityForResult by the two click listeners and matched again
	 * in onActivityResult, so they must stay distinct.
	 */
	private static final int ACTIVITY_EDIT_PROFILE = 1;
	private static final int ACTIVITY_CHANGE_PASSWORD = 2;

	private ProgressDialog mProgress;
	private DownloadProfileTask mDownloadProfileTask;

	private boolean mShownProgressDialog;

	/**
	 * Outcome of the latest download, written on the background thread by doInBackground and read
	 * on the UI thread after onPostExecute; being static, it is shared by every Profile instance
	 * and task, and a newer download overwrites an older one's result.
	 */
	private static boolean sProfileDownloaded = false;
	private static String sDownloadProfileErrorMessage = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		addPreferencesFromResource(R.layout.profile);
		setTitle(getString(R.string.action_profile));

		mProgress = new ProgressDialog(this);
		mProgress.setMessage(getString(R.string.progress_please_wait));

		if (savedInstanceState != null) {
			mShownProgressDialog = savedInstanceState.getBoolean("mShownProgressDialog");
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				if (extras.containsKey("signUp")) {
					mShownProgressDialog = false;
				}
			}
		}

		// Trigger task to download profile info
		this.mDownloadProfileTask = new DownloadProfileTask(this);
		// execute() runs onPreExecute on this thread before returning, which puts the task's own
		// dialog into mProgress and sets mShownProgressDialog to true.
		this.mDownloadProfileTask.execute();
	}

	@Override
	protected void onDestroy() {
		// The download is not handed on to a new instance: its dialog goes with this one.
		if (mProgress != null) {
			mProgress.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Build.VERSION.SDK is the API level as a string; only below level 7 is a first,
		// non-repeated back press routed to onBackPressed here so the cancel result gets set, and
		// the event still goes to the superclass either way.
		if (Integer.valueOf(Build.VERSION.SDK).intValue() < 7) {
			// handle back key button click
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				onBackPressed();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reports RESULT_CANCELED with an isOK extra and closes the screen; the up button and the
	 * legacy back-key path both end here.
	 */
	public void onBackPressed() {
		Bundle bundle = new Bundle();
		bundle.putString("isOK", "you canceled setting");
		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		setResult(Activity.RESULT_CANCELED, mIntent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Log.e("onActivityResult", "requestCode = " + requestCode + "#" + "resultCode = " + resultCode);

		switch (requestCode) {
		case ACTIVITY_EDIT_PROFILE:

			switch (resultCode) {
			case Activity.RESULT_OK:
				// getBooleanExtra defaults to true, so a result without a readOnly extra counts as
				// unchanged and starts no download; result codes other than RESULT_OK are ignored.
				boolean readOnly = intent.getBooleanExtra("readOnly", true);

				// marker indicating that the data has changed and should be updated
				if (!readOnly) {
					// Trigger task to download profile info if profile is updated
					this.mDownloadProfileTask = new DownloadProfileTask(this);
					this.mDownloadProfileTask.execute();
				}
				break;
			}
			break;

		case ACTIVITY_CHANGE_PASSWORD:

			switch (resultCode) {
			case Activity.RESULT_OK:
				// Same rule as the edit-profile case: only RESULT_OK with readOnly=false replaces
				// mDownloadProfileTask with a new task and downloads again.
				boolean readOnly = intent.getBooleanExtra("readOnly", true);

				// marker indicating that the data has changed and should be updated
				if (!readOnly) {
					// Trigger task to download profile info if profile is updated
					this.mDownloadProfileTask = new DownloadProfileTask(this);
					this.mDownloadProfileTask.execute();
				}
				break;
			}
			break;

		}
	}

	/**
	 * Mark Profile Download Task Completed.
	 */
	void markProfileDownloadTaskCompleted(final LocumUser user) {
		// Does nothing unless onPreExecute has set mShownProgressDialog, and clears it after
		// dismissing, so a repeated completion call has no effect.
		if (mShownProgressDialog) {
			if (mProgress != null) {
				mProgress.dismiss();
			}
			mShownProgressDialog = false;
			// Three outcomes: downloaded with a user fills the screen; downloaded but a null user
			// gives a plain toast; not downloaded gives a toast with the error text when there is
			// one, e.g. "Unable to download profile info : No Internet Connection".
			if (sProfileDownloaded) {
				if (user != null) {

					final Profile profile = this; // final required reference for onPreferenceClick() method
					final LocumUser myUser = user; // final required reference for onPreferenceClick() method

					// user name
					Preference userName = findPreference("userName");
					userName.setSummary(user.getUsername());

					// full name
					Preference fullName = findPreference("fullName");
					fullName.setSummary(user.getFullname());

					// user group (doctor/clinic) and MCR or NA
					if (user.getGroups() != null && user.getGroups().length != 0) {
						Preference userGroup = findPreference("userGroup");
						Preference mcr = findPreference("mcr");
						if (user.getGroups()[0] == 3) { // doctors group
							userGroup.setSummary("Doctor");
							mcr.setSummary(user.getMcr());
							mcr.setEnabled(true);
						} else if (user.getGroups()[0] == 4) { // clinics group
							userGroup.setSummary("Clinic Manager");
							mcr.setSummary("N.A.");
							mcr.setEnabled(false);
						}
					}

					// email
					Preference email = findPreference("email");
					email.setSummary(user.getEmail());

					// contact/phone number
					Preference phone = findPreference("phone");
					phone.setSummary(user.getPhoneNumber());

					// edit profile
					Preference editProfile = findPreference("editProfile");
					// The user goes to the editor as Gson JSON in the data extra, and the result
					// returns under ACTIVITY_EDIT_PROFILE; a later download sets a new listener in
					// place of this one, so the newest user is the one sent.
					editProfile.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							Intent i = new Intent(profile, EditProfile.class);
							i.putExtra("editProfile", true);
							Gson gson = new Gson();
							String data = gson.toJson(myUser);
							i.putExtra("data", data);
							startActivityForResult(i, ACTIVITY_EDIT_PROFILE);
							return false;
						}
					});

					// change password
					Preference changePassword = findPreference("changePassword");
					changePassword.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							Intent i = new Intent(profile, ChangePassword.class);
							i.putExtra("changePassword", true);
							Gson gson = new Gson();
							String data = gson.toJson(myUser);
							i.putExtra("data", data);
							startActivityForResult(i, ACTIVITY_CHANGE_PASSWORD);
							return false;
						}
					});
				} else {
					showToast("Unable to download profile info");
				}
			} else {
				if (sDownloadProfileErrorMessage != null && sDownloadProfileErrorMessage.length() != 0) {
					showToast("Unable to download profile info : " + sDownloadProfileErrorMessage);
				} else {
					showToast("Unable to download profile info");
				}
			}
		}
	}

	/**
	 * Display toast message.
	 */
	private void showToast(String msg) {
		Toast error = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		error.show();
	}

	/**
	 * A background task that will be run on a separate thread to download profile information.
	 */
	private class DownloadProfileTask extends AsyncTask<Void, Void, Void> {
		private Profile activity = null;
		private boolean completed;
		private LocumUser user;

		DownloadProfileTask(Profile activity) {
			attach(activity);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Both statics are reset first so a result left by an earlier run is not reported for
			// this one.
			sProfileDownloaded = false;
			sDownloadProfileErrorMessage = "";

			if (!NetworkUtil.isConnectedToInternet(getApplicationContext())) {
				sProfileDownloaded = false;
				sDownloadProfileErrorMessage = "No Internet Connection";
			} else {
				try {

					// get shared preferences
					SharedPreferences prefs = getSharedPreferences("dordabex_profile_prefs", MODE_PRIVATE);
					String usernameOrEmail = AppDelegate.getUsernameOrEmail(prefs);
					String password = AppDelegate.getPassword(prefs);

					// instance of LocumUserJsonReader
					LocumUserJsonReader userReader = new LocumUserJsonReader(usernameOrEmail, password);
					// On an exception sProfileDownloaded stays false and the toast gives its
					// message.
					user = userReader.whoami();
					// Reached only after whoami returns; a null user still counts as downloaded
					// and is handled in markProfileDownloadTaskCompleted.
					sProfileDownloaded = true;
				} catch (Exception e) {
					sDownloadProfileErrorMessage = e.getMessage();
				}
			}
			return (null);
		}

		@Override
		protected void onProgressUpdate(Void... unused) {
		}

		@Override
		protected void onPostExecute(Void unused) {
			if (!completed) {
				completed = true;
				notifyActivityTaskCompleted();
			}
		}

		@Override
		protected void onPreExecute() {
			// Display progress dialog
			mShownProgressDialog = true;
			// mProgress and mShownProgressDialog here are fields of the Profile that created this
			// inner task, reached through the implicit outer reference, not through activity.
			mProgress = new ProgressDialog(activity);
			mProgress.setMessage("Downloading profile info...");
			// Not cancelable, so it stays up until markProfileDownloadTaskCompleted or onDestroy
			// dismisses it.
			mProgress.setCancelable(false);
			mProgress.show();
		}

		void attach(Profile activity) {
			this.activity = activity;
		}

		private void notifyActivityTaskCompleted() {
			if (activity != null) {
				activity.markProfileDownloadTaskCompleted(user);
			}
		}
	}
}
