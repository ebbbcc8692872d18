/*
 * Tests the profile, edit-profile, change-password, settings, about and view-user screens under
 * Robolectric against the test server's store. Preferences are clicked through each
 * PreferenceActivity's list, and child screens are built from the intent their parent recorded, so
 * extras travel as they do in the app. Each change is checked in up to three places: the shown
 * summaries, the store's user record and, for passwords, a form sign-in posted straight to the
 * server.
 */
package sg.com.dordabex.locum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.Gson;

public class ProfileTest extends LocumTestCase
{
	/**
	 * Clicks every list row whose adapter item is the preference with that key; it clicks nothing
	 * if the key is not listed.
	 */
	private static void clickPreference(PreferenceActivity screen, String key)
	{
		ListView list = screen.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == screen.findPreference(key)) {
				list.performItemClick(null, i, i);
			}
		}
	}

	private static String summary(PreferenceActivity screen, String key)
	{
		CharSequence summary = screen.findPreference(key).getSummary();
		// null before the download fills the summary, which is what profile() waits on.
		return summary == null ? null : summary.toString();
	}

	private static <T extends Activity> T open(Activity from, Class<T> type)
	{
		// Peeks without consuming, so a later getNextStartedActivityForResult can still take this
		// intent to return a result.
		Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().visible().get();
	}

	private static void type(Activity activity, int id, String text)
	{
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** The server's form sign-in, as SignIn posts it: its answer. */
	private static String signInWith(String username, String password) throws Exception
	{
		// Credentials are joined into the form body without URL encoding, so they must not contain
		// '&' or '='. The server's reply body comes back as text and is compared with fixed
		// answers.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://portal.example:8080/Locum/j_spring_security_check").openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(("j_username=" + username + "&j_password=" + password).getBytes(StandardCharsets.UTF_8));
		}
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private Profile profile()
	{
		Profile profile = Robolectric.buildActivity(Profile.class).setup().visible().get();
		// The user-name summary is set only once the download finishes, so this waits for it.
		waitFor(() -> summary(profile, "userName") != null);
		return profile;
	}

	@Test
	public void profileShowsTheUserFromTheServer() throws Exception
	{
		signIn(createUser("alice", "doctor"));
		// Changes the full name in the store after sign-in, so the screen can only show it if it
		// really fetches from the server.
		store.user("alice").fullname = "Alice Lim";
		Profile profile = profile();
		String shown = "";
		for (String key : new String[] { "userName", "fullName", "userGroup", "mcr", "email", "phone" }) {
			shown += summary(profile, key) + "|";
		}
		// Summaries joined in key order with '|'; the group appears capitalised.
		assertEquals("alice|Alice Lim|Doctor|M123|alice@mail.example|91234567|", shown);

		signIn(createUser("carol", "clinic manager"));
		profile = profile();
		// For a clinic manager the MCR reads "N.A." and its preference is disabled.
		assertEquals("Clinic Manager N.A.", summary(profile, "userGroup") + " " + summary(profile, "mcr"));
		assertFalse(profile.findPreference("mcr").isEnabled());
	}

	@Test
	public void rotatingDuringTheDownloadClosesTheOldScreensDialogAndTheNewScreenShowsTheUser() throws Exception
	{
		signIn(createUser("alice", "doctor"));
		// Built but not set up, so setup inside whileInFlight starts the download and the recreate
		// runs while it is still pending.
		ActivityController<Profile> controller = Robolectric.buildActivity(Profile.class);
		whileInFlight(() -> controller.setup().visible(), () -> {
			Dialog old = ShadowDialog.getLatestDialog();
			controller.recreate();
			// Recreating must dismiss the old screen's progress dialog.
			assertFalse(old.isShowing());
		});
		waitFor(() -> "alice".equals(summary(controller.get(), "userName")));
	}

	@Test
	public void editProfileSavesFullNameAndPhoneAndProfileReloads() throws Exception
	{
		signIn(createUser("alice", "doctor"));
		Profile profile = profile();
		clickPreference(profile, "editProfile");
		EditProfile edit = open(profile, EditProfile.class);
		// The edit form starts with the stored full name.
		assertEquals("alice Tan", text(edit, R.id.editprofile_fullname));
		type(edit, R.id.editprofile_fullname, "Alice Wong");
		type(edit, R.id.editprofile_phone, "98765432");
		shadowOf(edit).clickMenuItem(R.id.action_save_profile);
		waitFor(edit::isFinishing);

		assertEquals("Alice Wong", store.user("alice").fullname);
		assertEquals("98765432", store.user("alice").phoneNumber);
		// Saving the profile leaves the password unchanged.
		assertEquals("secret", store.user("alice").password);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		// The result is delivered by hand, and Profile reloads from the server in response.
		shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		waitFor(() -> "Alice Wong".equals(summary(profile, "fullName")));
		assertEquals("98765432", summary(profile, "phone"));
	}

	@Test
	public void changePasswordRefusesAWrongOldPasswordAndSavesANewOne() throws Exception
	{
		signIn(createUser("alice", "doctor"));
		Profile profile = profile();
		clickPreference(profile, "changePassword");
		ActivityController<ChangePassword> controller = Robolectric.buildActivity(ChangePassword.class,
				shadowOf(profile).peekNextStartedActivityForResult().intent).setup().visible();
		ChangePassword change = controller.get();
		type(change, R.id.change_password_old, "guess");
		type(change, R.id.change_password_new, "better");
		shadowOf(change).clickMenuItem(R.id.action_change_password);
		// Idling the looper lets the refusal's toast post without waiting on any request.
		shadowOf(change.getMainLooper()).idle();
		assertEquals(change.getString(R.string.form_change_password_wrong), ShadowToast.getTextOfLatestToast());
		assertFalse(change.isFinishing());
		// The server still accepts the old password after the refusal.
		assertEquals("Signed in", signInWith("alice", "secret"));

		// The valid attempt runs on a recreated screen, so the fields are typed again.
		ChangePassword rotated = controller.recreate().get();
		type(rotated, R.id.change_password_old, "secret");
		type(rotated, R.id.change_password_new, "better");
		shadowOf(rotated).clickMenuItem(R.id.action_change_password);
		waitFor(rotated::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(rotated).getResultCode());
		// The stored password is updated, so later requests authenticate with the new one.
		assertEquals("better", AppDelegate.getPassword(prefs()));
		assertEquals("Signed in", signInWith("alice", "better"));
		// The old password is now refused; the server answers with an attempt count instead.
		assertEquals("loginAttempts=1", signInWith("alice", "secret"));
		// A password change leaves other fields alone.
		assertEquals("alice Tan", store.user("alice").fullname);
	}

	@Test
	public void settingsOpensTermsAndPrivacyPagesOrSaysNoAppCanAndAboutShowsTheVersion() throws Exception
	{
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		clickPreference(settings, "tos");
		// With no browser registered, the click shows a toast and starts nothing.
		assertEquals(settings.getString(R.string.app_not_available), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(settings).getNextStartedActivity());
		for (String page : new String[] { "tos", "privacyPolicy" }) {
			String url = "http://www.site.example/" + (page.equals("tos") ? "tos" : "pp") + ".html";
			// Registers a handler for the URL so the view intent resolves and is started.
			MainTest.browserFor(url);
			clickPreference(settings, page);
			assertEquals(url, shadowOf(settings).getNextStartedActivity().getDataString());
		}
		About about = Robolectric.buildActivity(About.class).setup().get();
		assertEquals("Version 1", text(about, R.id.about_version));
	}

	@Test
	public void viewUserShowsTheUserAndContactsByPhoneEmailOrPrivateMessage() throws Exception
	{
		signIn(createUser("alice", "clinic manager"));
		// The user goes in as Gson JSON under the data extra, together with the viewUser flag.
		Intent intent = new Intent().putExtra("viewUser", true).putExtra("data", new Gson().toJson(createUser("bob", "doctor")));
		ViewUser view = Robolectric.buildActivity(ViewUser.class, intent).setup().visible().get();
		assertEquals("bob Tan M123 bob@mail.example 91234567", text(view, R.id.viewuser_fullname) + " " + text(view, R.id.viewuser_mcr)
				+ " " + text(view, R.id.viewuser_email) + " " + text(view, R.id.viewuser_phone));

		// Choice 0 dials the phone, choice 1 mails the address, and choice 2 opens SendMessage
		// with the user name prefilled.
		assertEquals("tel:91234567", contact(view, 0).getDataString());
		assertArrayEquals(new String[] { "bob@mail.example" }, contact(view, 1).getStringArrayExtra(Intent.EXTRA_EMAIL));
		SendMessage send = Robolectric.buildActivity(SendMessage.class, contact(view, 2)).setup().get();
		assertEquals("bob", text(send, R.id.sendmessage_recipient));

		ViewUser none = Robolectric.buildActivity(ViewUser.class, new Intent().putExtra("viewUser", true)).setup().visible().get();
		// Without a data extra, the message choice starts nothing.
		assertNull(contact(none, 2));
	}

	/**
	 * Clicks contact, picks the item at the choice index in the latest alert dialog's list, and
	 * returns the started intent, consuming it; the result is null when nothing started.
	 */
	private static Intent contact(ViewUser view, int choice)
	{
		view.findViewById(R.id.viewuser_contact).performClick();
		((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(null, choice, choice);
		return shadowOf(view).getNextStartedActivity();
	}
}
