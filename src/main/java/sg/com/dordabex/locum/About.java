/*
 * Shows the About screen: it fills in the version text from AppDelegate.getAppVersion and the help
 * address from AppDelegate.HELP_URL, and lets Up in the action bar close the screen.
 */
package sg.com.dordabex.locum;

import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * The app's name, its version and the help site.
 */
public class About extends SherlockActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.about_title));

		TextView version = (TextView) findViewById(R.id.about_version);
		version.setText(getString(R.string.about_version, AppDelegate.getAppVersion(this)));

		TextView help = (TextView) findViewById(R.id.about_help);
		help.setText(AppDelegate.HELP_URL);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Up only finishes this activity and sets no result, so control goes back to the screen
		// below it on the stack.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
