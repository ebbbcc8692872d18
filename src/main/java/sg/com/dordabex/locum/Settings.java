/*
 * Shows the settings preference screen, whose terms-of-service and privacy-policy entries open the
 * matching web pages in whatever app handles ACTION_VIEW; the up button and back key leave with
 * RESULT_CANCELED.
 */
package sg.com.dordabex.locum;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.view.KeyEvent;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

public class Settings extends SherlockPreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		addPreferencesFromResource(R.layout.settings);
		setTitle(getString(R.string.action_settings));

		// TOS action
		Preference viewTos = findPreference("tos");
		viewTos.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.site.example/tos.html"));

				// resolveActivity returns null when no installed app can view the page, and the
				// toast then takes the place of startActivity, which would throw
				// ActivityNotFoundException.
				if (intent.resolveActivity(getPackageManager()) != null) {
					startActivity(intent);
				} else {
					showToast(getString(R.string.app_not_available));
				}
				// Returning false leaves the click not marked as handled by this listener.
				return false;
			}
		});

		// PP action
		Preference privacyPolicy = findPreference("privacyPolicy");
		privacyPolicy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.site.example/pp.html"));

				// Same check as the terms entry: the page opens only if some app can handle it.
				if (intent.resolveActivity(getPackageManager()) != null) {
					startActivity(intent);
				} else {
					showToast(getString(R.string.app_not_available));
				}
				return false;
			}
		});
	}

	/**
	 * Display toast message.
	 */
	private void showToast(String msg) {
		Toast error = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		error.show();
	}

	/**
	 * Called when an options menu item is selected. The menu item selected is passed in as a parameter.
	 */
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
		// Below API level 7 the first, non-repeated back press is routed to onBackPressed so the
		// cancel result is set; the event still goes to the superclass.
		if (Integer.valueOf(Build.VERSION.SDK).intValue() < 7) {
			// handle back key button click
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				onBackPressed();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Finishes with RESULT_CANCELED and an isOK extra; reached from the up button and from the
	 * legacy back-key path.
	 */
	public void onBackPressed() {
		Bundle bundle = new Bundle();
		bundle.putString("isOK", "you canceled setting");
		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		setResult(Activity.RESULT_CANCELED, mIntent);
		finish();
	}
}
