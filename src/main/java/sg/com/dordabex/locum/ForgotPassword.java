/*
 * Shows the support address and a button that starts an email to it with a prefilled subject; Up
 * in the action bar closes the screen.
 */
package sg.com.dordabex.locum;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * Tells the user to write to support to reset a password, with a button that opens an email to
 * AppDelegate.SUPPORT_EMAIL.
 */
public class ForgotPassword extends SherlockActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_password);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.forgot_title));

		TextView email = (TextView) findViewById(R.id.forgot_email);
		email.setText(AppDelegate.SUPPORT_EMAIL);

		Button send = (Button) findViewById(R.id.forgot_send);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_SENDTO with a mailto: URI is offered only to apps that handle mail, with
				// the support address as recipient and the subject from resources.
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + AppDelegate.SUPPORT_EMAIL));
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.forgot_email_subject));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(ForgotPassword.this, R.string.app_not_available, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
