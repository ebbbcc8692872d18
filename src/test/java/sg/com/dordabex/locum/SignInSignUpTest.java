/*
 * Drives the SignUp, SignIn and ForgotPassword screens under Robolectric and checks both what the
 * user is shown and what reaches the server's Store. Helpers open a screen with its boolean extra
 * set to true, then fill in fields. After each click they wait until either a toast appears or an
 * activity is started. The user record in the Store and the app's saved preferences are then
 * compared with what was typed. A successful flow always ends in assertMainWithPrefs, which
 * consumes the started Main intent, so each test leaves no pending activity behind.
 */
package sg.com.dordabex.locum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import locum.server.Store;
import sg.com.dordabex.locum.ui.MultiSpinner;

public class SignInSignUpTest extends LocumTestCase
{
	/**
	 * Puts the named extra, set to true, into the launching intent. setup then runs the lifecycle
	 * through to resumed, and visible attaches the window so that clicks and findViewById work.
	 */
	private static <T extends Activity> T open(Class<T> type, String extra)
	{
		return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type).putExtra(extra, true)).setup().visible().get();
	}

	private static void type(Activity a, int id, String text)
	{
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Runs pending main-looper tasks, such as the callbacks posted by a spinner selection or a
	 * dialog button.
	 */
	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the view and waits until Main is started or a toast shows; returns the toast or null. */
	private static String clickAndWait(View v)
	{
		// Reset first, so that a toast left over from an earlier click can neither end the wait
		// nor be returned.
		ShadowToast.reset();
		v.performClick();
		// Uses peek rather than get, so the started intent stays queued for next(...) to take
		// afterwards.
		waitFor(() -> ShadowToast.shownToastCount() > 0
				|| shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		// Returns null when the wait ended because an activity was started without any toast.
		return ShadowToast.getTextOfLatestToast();
	}

	private static SignUp signUpForm(int group, String username)
	{
		// The group is a spinner position: these tests use 0 for a doctor, which needs an MCR, and
		// 1 for a clinic manager. The form is only filled in once the dialog shown on opening has
		// closed.
		SignUp s = open(SignUp.class, "signUp");
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		((Spinner) s.findViewById(R.id.signup_group)).setSelection(group);
		idle();
		type(s, R.id.signup_fullname, username + " Lim");
		type(s, R.id.signup_email, username + "@mail.example");
		type(s, R.id.signup_phone, "98765432");
		type(s, R.id.signup_username, username);
		type(s, R.id.signup_password, "pw1");
		return s;
	}

	/** Ticks these specialities in the MultiSpinner's dialog and closes it with OK. */
	private static MultiSpinner pick(Activity a, int... positions)
	{
		MultiSpinner specialities = (MultiSpinner) a.findViewById(R.id.signup_specialities);
		specialities.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		// The dialog has one row per Store.SPECIALITIES entry, so the positions given here index
		// that array.
		assertEquals(Store.SPECIALITIES.length, list.getAdapter().getCount());
		for (int p : positions) {
			list.performItemClick(null, p, p);
		}
		// OK commits the ticked rows. The idle call lets the spinner's text update before the
		// caller reads it.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return specialities;
	}

	private void assertMainWithPrefs(String usernameOrEmail, Store.User u)
	{
		next(Main.class);
		assertEquals(usernameOrEmail, AppDelegate.getUsernameOrEmail(prefs()));
		assertEquals(u.id, AppDelegate.getUserId(prefs()));
		assertEquals(u.username, AppDelegate.getUser(prefs()).getUsername());
		// The single registration id the app saved must be the only push token the server holds
		// for this user.
		assertEquals(Arrays.asList(AppDelegate.getRegistrationId(prefs(), null)), u.pushTokens);
	}

	@Test
	public void doctorSignsUpWithTwoSpecialitiesAndLandsInMain()
	{
		SignUp s = signUpForm(0, "dora");
		type(s, R.id.signup_mcr, "M777");
		// Positions 1 and 4 are shown joined by ", ", giving "Internal Medicine, Dermatology".
		assertEquals("Internal Medicine, Dermatology", pick(s, 1, 4).getSelectedItem());
		s.findViewById(R.id.signup_dob_select).performClick();
		DatePickerDialog dob = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months passed to updateDate count from 0, so 4 is May and the Store receives
		// "20-05-1985".
		dob.updateDate(1985, 4, 20);
		dob.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// A null result means Main was started and no toast appeared.
		assertNull(clickAndWait(s.findViewById(R.id.signup_submit)));
		Store.User u = store.user("dora");
		assertArrayEquals(new int[] { Store.GROUP_DOCTOR }, u.groups);
		assertEquals("M777", u.mcr);
		assertEquals("20-05-1985", u.dob);
		assertEquals("pw1", u.password);
		assertEquals(Arrays.asList("Internal Medicine", "Dermatology"), u.specialities);
		assertEquals("pw1", AppDelegate.getPassword(prefs()));
		assertMainWithPrefs("dora", u);
	}

	@Test
	public void clinicManagerSignsUpWithoutMcrWhileADoctorCannot()
	{
		SignUp s = signUpForm(0, "carl");
		pick(s, 2);
		// With group 0 an empty MCR is refused, and the Store still has no users.
		assertEquals("Please enter MCR", clickAndWait(s.findViewById(R.id.signup_submit)));
		assertTrue(store.users().isEmpty());

		((Spinner) s.findViewById(R.id.signup_group)).setSelection(1);
		idle();
		// Once group 1 is selected, the MCR and speciality fields are hidden, and the same form
		// then signs up as a clinic manager with no MCR.
		assertEquals(View.GONE, s.findViewById(R.id.signup_mcr).getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.signup_specialities).getVisibility());
		assertNull(clickAndWait(s.findViewById(R.id.signup_submit)));
		Store.User u = store.user("carl");
		assertArrayEquals(new int[] { Store.GROUP_CLINIC_MANAGER }, u.groups);
		assertTrue(u.specialities.isEmpty());
		assertMainWithPrefs("carl", u);
	}

	@Test
	public void takenUserNameIsReportedByTheCheckAndRefusedBySignUp() throws Exception
	{
		createUser("alice", "doctor");
		SignUp s = signUpForm(1, "alice");
		assertEquals("Username is not available", clickAndWait(s.findViewById(R.id.signup_username_select)));
		// Submitting anyway shows the server's reason after "Unable to sign up : ".
		assertEquals("Unable to sign up : User name is taken", clickAndWait(s.findViewById(R.id.signup_submit)));
		type(s, R.id.signup_username, "alina");
		assertEquals("Username is available", clickAndWait(s.findViewById(R.id.signup_username_select)));
		// Only the user made by createUser exists: neither the availability checks nor the refused
		// sign-up added one.
		assertEquals(1, store.users().size());
	}

	@Test
	public void signInByUserNameAndByEmailOpensMainAndRegistersAPushToken() throws Exception
	{
		Store.User alice = createUser("alice", "doctor");
		Store.User bob = createUser("bob", "clinic manager");
		for (String name : new String[] { "alice", "bob@mail.example" }) {
			// Clearing the preferences makes each round start signed out, so the values checked
			// cannot be left over from the previous round.
			prefs().edit().clear().commit();
			SignIn in = open(SignIn.class, "signIn");
			type(in, R.id.signin_username_or_email, name);
			type(in, R.id.signin_password, "secret");
			assertNull(clickAndWait(in.findViewById(R.id.signin_submit)));
			// The saved name is exactly what was typed, whether a user name or an email.
			assertMainWithPrefs(name, name.equals("alice") ? alice : bob);
		}
	}

	@Test
	public void aSignInRunningThroughARotationEndsOnTheNewScreen() throws Exception
	{
		Store.User alice = createUser("alice", "doctor");
		ActivityController<SignIn> in = Robolectric.buildActivity(SignIn.class,
				new Intent(RuntimeEnvironment.getApplication(), SignIn.class).putExtra("signIn", true)).setup().visible();
		type(in.get(), R.id.signin_username_or_email, "alice");
		type(in.get(), R.id.signin_password, "secret");
		// The click and in::recreate are both handed to the base class's whileInFlight. The test
		// then requires the sign-in to still reach Main and save prefs after the activity has been
		// recreated.
		whileInFlight(() -> in.get().findViewById(R.id.signin_submit).performClick(), in::recreate);
		// The dialog showing at this point is captured, and the test waits for it to close before
		// checking where the sign-in ended.
		Dialog shown = ShadowDialog.getLatestDialog();
		waitFor(() -> !shown.isShowing());
		assertMainWithPrefs("alice", alice);
	}

	@Test
	public void emptyUserNameAndWrongPasswordAreToldAndNothingIsStored() throws Exception
	{
		Store.User alice = createUser("alice", "doctor");
		SignIn in = open(SignIn.class, "signIn");
		type(in, R.id.signin_password, "secret");
		assertEquals("Please enter username", clickAndWait(in.findViewById(R.id.signin_submit)));
		// No attempt is counted, since the empty name is refused before any password check.
		assertEquals(0, alice.loginAttempts);

		type(in, R.id.signin_username_or_email, "alice");
		type(in, R.id.signin_password, "wrong");
		// Each wrong password adds one to the count, so two clicks give 1 and then 2.
		assertEquals("Wrong password. Login attempts: 1", clickAndWait(in.findViewById(R.id.signin_submit)));
		assertEquals("Wrong password. Login attempts: 2", clickAndWait(in.findViewById(R.id.signin_submit)));
		// Neither failure started a screen, saved a user in prefs or registered a push token.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertFalse(prefs().contains(AppDelegate.PROFILE_USER));
		assertTrue(alice.pushTokens.isEmpty());
	}

	@Test
	public void footerOpensForgotPasswordWhichMailsSupport()
	{
		SignIn in = open(SignIn.class, "signIn");
		in.findViewById(R.id.signin_footer).performClick();
		ForgotPassword f = next(ForgotPassword.class);
		f.findViewById(R.id.forgot_send).performClick();
		Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:" + AppDelegate.SUPPORT_EMAIL, mail.getDataString());

		// With checkActivities(true), Robolectric throws ActivityNotFoundException for an intent
		// that no activity resolves. The same click then takes the app_not_available path and
		// shows that toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		f.findViewById(R.id.forgot_send).performClick();
		assertEquals(f.getString(R.string.app_not_available), ShadowToast.getTextOfLatestToast());
	}
}
