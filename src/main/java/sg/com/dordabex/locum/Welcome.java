/*
 * Offers Sign in and Sign up, each starting its activity with a true boolean extra named after it;
 * back does not close this screen.
 */
package sg.com.dordabex.locum;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * First screen for a user who is not signed in: buttons to Sign in and Sign up. Back sends the
 * app to the background, as Main does.
 */
public class Welcome extends SherlockActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);

		Button signIn = (Button) findViewById(R.id.welcome_signin);
		signIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Welcome.this, SignIn.class);
				intent.putExtra("signIn", true);
				startActivity(intent);
			}
		});

		Button signUp = (Button) findViewById(R.id.welcome_signup);
		signUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Welcome.this, SignUp.class);
				intent.putExtra("signUp", true);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		// Moves the whole task to the background instead of finishing, so Welcome stays on top of
		// the stack when the app is opened again.
		moveTaskToBack(true);
	}
}
