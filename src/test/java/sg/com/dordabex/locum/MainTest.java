/*
 * Drives the signed-in Main screen through its two drawers, its action-bar items, sign-out, and
 * screen rotation during downloads. Each test first signs up "alice" as a doctor and stores her as
 * signed in. It then clicks a drawer row or menu item, idles the looper so fragment changes and
 * posted work run, and checks the content fragment, the activity started next, a toast or the
 * preferences. The rotation test holds each screen's request at the server with `whileInFlight`
 * and recreates the activity mid-request.
 */
package sg.com.dordabex.locum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class MainTest extends LocumTestCase
{
	private Main main(int unread) throws Exception
	{
		signIn(createUser("alice", "doctor"));
		// The unread count is written before the activity is built, so the badge shows it on first
		// draw.
		AppDelegate.setUnreadMsgCounter(prefs(), unread);
		return Robolectric.buildActivity(Main.class).setup().visible().get();
	}

	private static List<String> titles(Main main, int drawer)
	{
		ListView list = (ListView) main.findViewById(drawer);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Asks the adapter to build each row's view and reads its title; this is how the
			// drawer labels are found.
			titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.navdrawer_title)).getText().toString());
		}
		return titles;
	}

	private static void click(Main main, int drawer, String title)
	{
		ListView list = (ListView) main.findViewById(drawer);
		// A title that is not in the drawer gives position -1.
		int position = titles(main, drawer).indexOf(title);
		list.performItemClick(null, position, position);
		// Idling runs the fragment transaction or activity start that the click posted.
		shadowOf(main.getMainLooper()).idle();
	}

	private static Object content(Main main)
	{
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static String started(Main main)
	{
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The short class name is relative to the app's package, for example ".AddClinic".
		return intent == null ? null : intent.getComponent().getShortClassName();
	}

	static void browserFor(String url)
	{
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "browser";
		info.activityInfo.name = "Browser";
		// Registers a handler for a VIEW intent on this exact URL; without one, Help finds no
		// activity and only shows a toast.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
	}

	private static boolean settled(Main main, int gravity)
	{
		DrawerLayout drawers = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		// Steps 100 frames of 16 ms, about 1.6 s of looper time, calling `computeScroll` each time
		// to move the drawer animation to its end before the open state is read.
		for (int i = 0; i < 100; i++) {
			shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(16));
			drawers.computeScroll();
		}
		return drawers.isDrawerOpen(gravity);
	}

	@Test
	public void drawersOpenEveryScreenAndTheRightDrawerFollowsTheLeft() throws Exception
	{
		Main main = main(0);
		assertTrue(content(main) instanceof MainJobCalendarFragment);
		// On the job calendar the right drawer has the five common rows plus "Search Job" and
		// "Post Job".
		assertEquals(List.of("Profile", "Settings", "Help", "About", "Sign Out", "Search Job", "Post Job"), titles(main, R.id.right_drawer));

		click(main, R.id.left_drawer, "Messages");
		assertTrue(content(main) instanceof MainMessagesFragment);
		assertEquals("Messages", main.getSupportActionBar().getTitle());
		// On Messages only the five common rows remain, so the right drawer's rows change with the
		// content screen.
		assertEquals(List.of("Profile", "Settings", "Help", "About", "Sign Out"), titles(main, R.id.right_drawer));
		click(main, R.id.left_drawer, "Schedules");
		assertTrue(content(main) instanceof MainSchedulesFragment);
		click(main, R.id.left_drawer, "Clinics");
		assertTrue(content(main) instanceof MainClinicsFragment);
		// On Clinics the first screen-specific row, at index 5, is "Add Clinic".
		assertEquals("Add Clinic", titles(main, R.id.right_drawer).get(5));
		click(main, R.id.right_drawer, "Add Clinic");
		assertEquals(".AddClinic", started(main));
		click(main, R.id.left_drawer, "Jobs");
		assertTrue(content(main) instanceof MainJobCalendarFragment);

		String[][] right = { { "Profile", ".Profile" }, { "Settings", ".Settings" }, { "About", ".About" },
				{ "Search Job", ".SearchJob" }, { "Post Job", ".PostJob" } };
		for (String[] entry : right) {
			click(main, R.id.right_drawer, entry[0]);
			// The row title doubles as the assertion message, so a failure names the row that
			// started the wrong activity.
			assertEquals(entry[0], entry[1], started(main));
		}
		click(main, R.id.right_drawer, "Help");
		// With no browser registered, Help starts nothing and shows the not-available toast.
		assertNull(started(main));
		assertEquals(main.getString(R.string.app_not_available), ShadowToast.getTextOfLatestToast());
		browserFor("http://www.locumjobs.example");
		click(main, R.id.right_drawer, "Help");
		assertEquals("http://www.locumjobs.example", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void actionBarItemsSwitchScreensAndTheBadgeShowsTheUnreadCount() throws Exception
	{
		Main main = main(5);
		TextView badge = (TextView) main.findViewById(R.id.notif_count);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("5", badge.getText().toString());
		AppDelegate.setUnreadMsgCounter(prefs(), 0);
		// Rebuilding the options menu makes the badge read the count again; 0 hides it.
		main.supportInvalidateOptionsMenu();
		shadowOf(main.getMainLooper()).idle();
		assertEquals(View.GONE, ((TextView) main.findViewById(R.id.notif_count)).getVisibility());

		main.findViewById(R.id.action_message_view).performClick();
		shadowOf(main.getMainLooper()).idle();
		assertTrue(content(main) instanceof MainMessagesFragment);
		shadowOf(main).clickMenuItem(R.id.action_schedules);
		shadowOf(main.getMainLooper()).idle();
		assertTrue(content(main) instanceof MainSchedulesFragment);
		shadowOf(main).clickMenuItem(R.id.action_jobs);
		shadowOf(main.getMainLooper()).idle();
		assertTrue(content(main) instanceof MainJobCalendarFragment);
		shadowOf(main).clickMenuItem(R.id.action_messages);
		shadowOf(main.getMainLooper()).idle();
		assertTrue(content(main) instanceof MainMessagesFragment);

		shadowOf(main).clickMenuItem(R.id.action_home);
		assertTrue(settled(main, GravityCompat.START));
		shadowOf(main).clickMenuItem(R.id.action_more);
		// Opening the end drawer also closes the start drawer, as the next check shows.
		assertTrue(settled(main, GravityCompat.END));
		assertFalse(settled(main, GravityCompat.START));
		shadowOf(main).clickMenuItem(R.id.action_more);
		// A second press on "more" closes the end drawer.
		assertFalse(settled(main, GravityCompat.END));
	}

	@Test
	public void signOutAsksThenClearsThePrefsDeletesTheTokenAndShowsSignIn() throws Exception
	{
		Main main = main(0);
		String token = GoogleCloudMessaging.getInstance(main).register(AppDelegate.SENDER_ID);
		// The token is stored both on alice's server record and in the preferences, so sign-out
		// has to clear both.
		store.user("alice").pushTokens.add(token);
		AppDelegate.setRegistrationId(prefs(), token);

		click(main, R.id.right_drawer, "Sign Out");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(main.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// Cancelling leaves the stored sign-in as it was.
		assertEquals("alice", AppDelegate.getUsernameOrEmail(prefs()));

		click(main, R.id.right_drawer, "Sign Out");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Sign-out finishes in the background; peeking leaves the queued intent in place for
		// `next` to consume.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		next(SignIn.class);
		assertTrue(store.user("alice").pushTokens.isEmpty());
		assertEquals("", AppDelegate.getUsernameOrEmail(prefs()));
		assertEquals("", AppDelegate.getPassword(prefs()));
		// After sign-out the preferences hold empty strings, a user id of -1 and no user.
		assertEquals(-1, AppDelegate.getUserId(prefs()));
		assertEquals("", AppDelegate.getRegistrationId(prefs(), main));
		assertNull(AppDelegate.getUser(prefs()));
	}

	@Test
	public void aRotationWhileAScreenDownloadsLeavesNoDialogBehind() throws Exception
	{
		signIn(createUser("alice", "doctor"));
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup().visible();
		for (int position = 0; position < 4; position++) {
			// `at` is an effectively final copy of the loop index so the lambdas below can use it.
			int at = position;
			// Waits until the previous screen's loading dialog is gone, so the check after the
			// rotation only sees dialogs from this round.
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			// Clicks left-drawer row `at`, whose screen starts a download; the activity is
			// recreated while that request is held at the server.
			whileInFlight(() -> ((ListView) controller.get().findViewById(R.id.left_drawer)).performItemClick(null, at, at), controller::recreate);
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			// Goes over every dialog ever shown, including those of the activity that was
			// destroyed, and requires all of them to be closed.
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				assertFalse(at + ": " + dialog, dialog.isShowing());
			}
		}
	}
}
