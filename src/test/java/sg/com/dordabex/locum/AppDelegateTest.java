/*
 * Starts AppDelegate under Robolectric and checks where it sends the user. Without a stored user
 * it goes to Welcome, whose two buttons launch SignIn and SignUp, each with its own boolean extra.
 * With a signed-in user it goes to Main.
 */
package sg.com.dordabex.locum;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;

import static org.robolectric.Shadows.shadowOf;

public class AppDelegateTest extends LocumTestCase
{
	@Test
	public void startWithoutUserLeadsToWelcomeAndItsButtons()
	{
		Robolectric.buildActivity(AppDelegate.class).setup();
		Welcome welcome = next(Welcome.class);

		welcome.findViewById(R.id.welcome_signin).performClick();
		// The launch is read from the application's shadow, which records started activities in
		// order. getNextStartedActivity consumes the entry, so the second read sees the sign-up
		// launch.
		Intent signIn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SignIn.class.getName(), signIn.getComponent().getClassName());
		assertTrue(signIn.getBooleanExtra("signIn", false));

		welcome.findViewById(R.id.welcome_signup).performClick();
		Intent signUp = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SignUp.class.getName(), signUp.getComponent().getClassName());
		assertTrue(signUp.getBooleanExtra("signUp", false));
	}

	@Test
	public void startWithStoredUserLeadsToMainShowingTheJobCalendar() throws Exception
	{
		signIn(createUser("alice", "doctor"));
		Robolectric.buildActivity(AppDelegate.class).setup();
		Main main = next(Main.class);

		// Main's content frame must hold the job calendar as its starting fragment.
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MainJobCalendarFragment);
	}
}
