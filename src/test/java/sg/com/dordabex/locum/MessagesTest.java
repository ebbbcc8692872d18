/*
 * Drives the messaging screens end to end under Robolectric against the test server's store. Each
 * test creates users, signs in, and goes through SendMessage, the messages fragment inside Main,
 * and ViewMessage, then checks both the widgets and the store's Message records. The helpers build
 * activities, fill the send form, click list rows and hand a finished child's result back to the
 * activity that started it. The main field holds the Main built by the latest openMessages call,
 * so fragment, badge, delete and back all act on that screen, and openMessages must run before any
 * of them. settle follows each asynchronous step, so assertions only read results after the
 * progress dialog has gone.
 */
package sg.com.dordabex.locum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import locum.server.Store;
import sg.com.dordabex.locum.data.adapter.MessageAdapter;
import sg.com.dordabex.locum.model.LocumMessage;

/** Messages: send, inbox and sent lists, the unread badge, view, reply and delete. */
public class MessagesTest extends LocumTestCase
{
	/**
	 * Replaced on every openMessages call, so a ListView taken from an earlier call still belongs
	 * to the old screen while the helpers read the new one.
	 */
	private Main main;

	@Test
	public void messageToTwoUsersLandsUnreadInBothInboxesAndInTheSentList() throws Exception
	{
		createUser("bob", "doctor");
		createUser("carol", "doctor");
		signIn(createUser("alice", "doctor"));
		// submit overwrites the recipient field with the second argument, so the message goes to
		// both names split at the semicolon, whatever the data extra prefilled.
		SendMessage send = send("bob", "bob;carol", "Shift", "Can you cover?");

		assertEquals("Message sent!", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
		// The default of true makes this fail when the readOnly extra is missing, not only when it
		// is true.
		assertFalse(shadowOf(send).getResultIntent().getBooleanExtra("readOnly", true));
		for (String name : new String[] { "bob", "carol" }) {
			// Each recipient gets exactly one inbox copy, stored as type 0 and unread.
			assertEquals(1, store.messagesOf(name).size());
			Store.Message m = store.messagesOf(name).get(0);
			assertEquals(0, m.type);
			assertFalse(m.readStatus);
			assertEquals("alice", m.authorName);
			assertEquals("Can you cover?", m.text);
		}
		Store.Message sent = store.messagesOf("alice").get(0);
		// The sender keeps a single copy of type 1, which serves as the sent-list entry.
		assertEquals(1, sent.type);
		assertEquals("Shift", sent.subject);
	}

	@Test
	public void aMessageSentWhileTheScreenRotatesIsReportedOnTheNewScreen() throws Exception
	{
		createUser("bob", "doctor");
		signIn(createUser("alice", "doctor"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendMessage.class).putExtra("sendMessage", true);
		// The controller is kept because the activity is recreated mid-send and the new instance
		// is only reachable through controller.get().
		ActivityController<SendMessage> controller = Robolectric.buildActivity(SendMessage.class, intent).setup().visible();
		SendMessage send = controller.get();
		((EditText) send.findViewById(R.id.sendmessage_recipient)).setText("bob");
		((EditText) send.findViewById(R.id.sendmessage_subject)).setText("Shift");
		((EditText) send.findViewById(R.id.sendmessage_text)).setText("Can you cover?");
		// The recreate runs while the send request is still pending, so the outcome must reach the
		// recreated activity rather than the discarded send instance.
		whileInFlight(() -> shadowOf(send).clickMenuItem(R.id.action_send_message), controller::recreate);
		// Waits on the current instance, since the old one never receives the result.
		waitFor(() -> controller.get().isFinishing());

		assertEquals("Message sent!", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
	}

	@Test
	public void inboxShowsUnreadInBoldAndTheBadgeAndOpeningOneShowsItsBbCodeMarksItReadAndLowersTheBadge() throws Exception
	{
		Store.User bob = createUser("bob", "doctor");
		signIn(createUser("alice", "doctor"));
		send("bob", "bob", "Shift", "[b]Urgent[/b] [quote]Can you cover?[/quote]");
		send("bob", "bob", "Pay", "Rates");
		// Moves the Pay message's received time, stored in seconds and hence the division by 1000,
		// into the past so its row shows a full date instead of "Today". GregorianCalendar uses
		// the local zone, so the expected text holds in any time zone.
		message("bob", "Pay").receivedTime = new GregorianCalendar(2024, Calendar.MARCH, 3, 9, 5).getTimeInMillis() / 1000;
		ListView list = openMessages(bob);

		// The badge and the stored unread counter both count the two unread messages.
		assertEquals("2", badge().getText().toString());
		assertEquals(View.VISIBLE, badge().getVisibility());
		assertEquals(2, AppDelegate.getUnreadMsgCounter(prefs()));
		TextView subject = row(list, 1).findViewById(R.id.messageSubject);
		assertEquals("Shift", subject.getText().toString());
		// An unread row shows its subject in bold.
		assertEquals(Typeface.BOLD, subject.getTypeface().getStyle());
		assertEquals("alice", ((TextView) row(list, 1).findViewById(R.id.messageAuthor)).getText().toString());
		// A message received today shows "Today" plus hours and minutes.
		assertTrue(((TextView) row(list, 1).findViewById(R.id.messageTimestamp)).getText().toString().matches("Today \\d\\d:\\d\\d"));

		assertEquals("3rd Mar 2024 09:05", ((TextView) row(list, 0).findViewById(R.id.messageTimestamp)).getText().toString());

		ViewMessage view = open(list, 1, ViewMessage.class);
		// The body is rendered as HTML in a WebView, so the last loadDataWithBaseURL call holds
		// the BBCode turned into tags.
		String html = shadowOf((WebView) view.findViewById(R.id.viewmessage_text)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<b>Urgent</b>") && html.contains("<blockquote>Can you cover?</blockquote>"));
		// Opening marks only the opened message read; the other keeps its unread flag.
		assertTrue(message("bob", "Shift").readStatus);
		assertFalse(message("bob", "Pay").readStatus);

		// The back press finishes the viewer, which back requires before it hands the result on.
		view.onBackPressed();
		back(view, main);
		// Once the viewer's result reaches Main, the badge drops from 2 to 1.
		assertEquals("1", badge().getText().toString());
		subject = row(list, 1).findViewById(R.id.messageSubject);
		// A null typeface also counts as normal style.
		assertTrue(subject.getTypeface() == null || subject.getTypeface().getStyle() == Typeface.NORMAL);

		((MessageAdapter) list.getAdapter()).getFilter().filter("pay");
		// Filtering runs asynchronously, so the test waits for the count. The lower-case "pay"
		// still matches "Pay", so the filter ignores case.
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("Pay", ((LocumMessage) list.getItemAtPosition(0)).getSubject());
	}

	@Test
	public void replyReachesTheSenderQuotedAndMarksTheOriginalReplied() throws Exception
	{
		Store.User bob = createUser("bob", "doctor");
		signIn(createUser("alice", "doctor"));
		send("bob", "bob", "Shift", "Can you cover?");
		ListView list = openMessages(bob);
		ViewMessage view = open(list, 0, ViewMessage.class);

		shadowOf(view).clickMenuItem(R.id.action_reply_message);
		// The reply screen opens with the original author as recipient, a prefilled subject, and
		// the original text wrapped in a quote.
		SendMessage reply = next(SendMessage.class);
		assertEquals("alice", ((EditText) reply.findViewById(R.id.sendmessage_recipient)).getText().toString());
		EditText text = (EditText) reply.findViewById(R.id.sendmessage_text);
		// Keeps the prefilled subject and appends to the prefilled text, so the stored reply holds
		// the quote followed by the new words.
		submit(reply, "alice", ((EditText) reply.findViewById(R.id.sendmessage_subject)).getText().toString(), text.getText() + " Yes.");
		assertTrue(reply.isFinishing());

		Store.Message received = message("alice", "re: Shift");
		assertEquals(0, received.type);
		assertEquals("bob", received.authorName);
		assertEquals("[quote]Can you cover?[/quote] Yes.", received.text);
		// Replying flags the replier's own inbox copy of the original as replied.
		assertTrue(message("bob", "Shift").replyStatus);
		// Results travel back one level at a time, first reply to viewer and then viewer to Main;
		// only then does the row show the replied marker.
		back(reply, view);
		back(view, main);
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.messageReplied).getVisibility());
	}

	@Test
	public void sendChecksRefuseBeforeAnyCallAndAnUnknownRecipientIsTold() throws Exception
	{
		signIn(createUser("alice", "doctor"));
		createUser("bob", "doctor");
		createUser("carol", "doctor");

		// Each row holds recipient, subject, text and the expected toast. A single space counts as
		// empty, and a comma between names is refused. The unknown name is reported with the
		// server's message, and the known name in that same case receives nothing either.
		String[][] cases = { { " ", "Shift", "Hi", "Please enter recipient" },
				{ "bob,carol", "Shift", "Hi", "Please separate multiple user names with a semi-colon ';'" },
				{ "bob", " ", "Hi", "Please enter subject" }, { "bob", "Shift", " ", "Please enter text" },
				{ "bob;zed", "Shift", "Hi", "Unable to send message : Unknown recipient: zed" } };
		for (String[] c : cases) {
			SendMessage send = send("bob", c[0], c[1], c[2]);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
			// The form stays open after every refusal, so the user can correct it.
			assertFalse(send.isFinishing());
		}
		// An empty store proves that even the case mixing a known and an unknown recipient stored
		// no copy for anyone.
		assertTrue(store.messages().isEmpty());
	}

	@Test
	public void deletingRemovesOnlyThatCopyFromInboxOrSentList() throws Exception
	{
		Store.User bob = createUser("bob", "doctor");
		createUser("carol", "doctor");
		Store.User alice = createUser("alice", "doctor");
		signIn(alice);
		// One send creates an inbox copy for each of the two recipients plus a sent copy for the
		// author.
		send("bob", "bob;carol", "Shift", "Can you cover?");

		ListView list = openMessages(bob);
		// Deleting one recipient's copy leaves the other recipient's copy in place.
		delete(open(list, 0, ViewMessage.class));
		assertTrue(store.messagesOf("bob").isEmpty());
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(1, store.messagesOf("carol").size());

		list = openMessages(alice);
		((Spinner) fragment().getView().findViewById(R.id.message_type)).setSelection(1);
		// Lays the rows out again after the switch so row 0 reflects the sent list.
		shadowOf(list).populateItems();
		assertEquals("Shift", ((TextView) row(list, 0).findViewById(R.id.messageSubject)).getText().toString());
		// Deleting the sent copy leaves the remaining recipient's inbox copy in place.
		delete(open(list, 0, ViewMessage.class));
		assertTrue(store.messagesOf("alice").isEmpty());
		assertEquals(1, store.messagesOf("carol").size());
	}

	@Test
	public void aFailedDownloadKeepsTheInboxShownAndShowsNoEarlierUsersSentMessages() throws Exception
	{
		Store.User bob = createUser("bob", "doctor");
		Store.User alice = createUser("alice", "doctor");
		signIn(alice);
		send("bob", "bob", "Shift", "Can you cover?");
		ListView list = openMessages(bob);
		ViewMessage view = open(list, 0, ViewMessage.class);
		view.onBackPressed();
		// The wrong stored password makes the reload after the viewer returns fail.
		AppDelegate.setPassword(prefs(), "wrong");
		back(view, main);
		assertEquals("Unable to download messages : Wrong user name or password", ShadowToast.getTextOfLatestToast());
		// After the failure the list keeps the one message it already showed.
		assertEquals(1, list.getAdapter().getCount());

		// Loads the author's lists first, so stale sent messages could leak into the next user's
		// screen.
		openMessages(alice);
		signIn(bob);
		AppDelegate.setPassword(prefs(), "wrong");
		// A fresh Main for a different user whose downloads fail must not show the earlier user's
		// sent messages.
		main = Robolectric.buildActivity(Main.class).setup().visible().get();
		main.getWindow().getDecorView().findViewById(R.id.action_message_view).performClick();
		settle();
		((Spinner) fragment().getView().findViewById(R.id.message_type)).setSelection(1);
		assertEquals(0, fragment().getListView().getAdapter().getCount());
	}

	/**
	 * Deletes the message on the open viewer: it clicks delete, confirms the alert with its
	 * positive button, waits, expects RESULT_OK, then returns the result to main so the list
	 * reloads.
	 */
	private void delete(ViewMessage view)
	{
		view.findViewById(R.id.viewmessage_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
		back(view, main);
	}

	/**
	 * Returns the owner's first copy with that subject. It throws AssertionError, so a missing
	 * message fails the test and names both the owner and the subject.
	 */
	private Store.Message message(String owner, String subject)
	{
		for (Store.Message m : store.messagesOf(owner)) {
			if (m.subject.equals(subject)) {
				return m;
			}
		}
		throw new AssertionError("no message " + subject + " for " + owner);
	}

	/**
	 * Signs in as the user, builds a fresh Main, opens the messages view from its action and waits
	 * for the download. main must be replaced here because later helpers read the fragment and
	 * badge from it.
	 */
	private ListView openMessages(Store.User user)
	{
		signIn(user);
		main = Robolectric.buildActivity(Main.class).setup().visible().get();
		main.getWindow().getDecorView().findViewById(R.id.action_message_view).performClick();
		settle();
		ListView list = fragment().getListView();
		shadowOf(list).populateItems();
		return list;
	}

	private MainMessagesFragment fragment()
	{
		// The messages fragment sits in content_frame; any other fragment there makes this cast
		// fail.
		return (MainMessagesFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private TextView badge()
	{
		return (TextView) main.getWindow().getDecorView().findViewById(R.id.notif_count);
	}

	/**
	 * Populates first so the child views exist before getChildAt reads one.
	 */
	private static View row(ListView list, int position)
	{
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	/** Clicks a row and returns the activity it opened. */
	private <T extends Activity> T open(ListView list, int position, Class<T> type)
	{
		// The row's position is also passed as its id.
		list.performItemClick(row(list, position), position, position);
		T activity = next(type);
		settle();
		return activity;
	}

	/** Hands the finished child's result to the activity that started it, as Android would. */
	private static void back(Activity child, Activity parent)
	{
		assertTrue(child.isFinishing());
		// Taking the started intent consumes it, so each started child can be answered only once.
		Intent started = shadowOf(parent).getNextStartedActivityForResult().intent;
		// Passes the child's own result code and data, just as the framework would when the child
		// finishes.
		shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		settle();
	}

	/** Waits until no progress dialog shows. */
	private static void settle()
	{
		// Returns at once when the latest dialog is not a ProgressDialog or none exists at all.
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
	}

	private SendMessage send(String data, String to, String subject, String text)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendMessage.class);
		// The sendMessage flag and the data extra are what the app's callers supply; submit then
		// overwrites the form fields.
		intent.putExtra("sendMessage", true);
		intent.putExtra("data", data);
		SendMessage send = Robolectric.buildActivity(SendMessage.class, intent).setup().visible().get();
		return submit(send, to, subject, text);
	}

	private static SendMessage submit(SendMessage send, String to, String subject, String text)
	{
		((EditText) send.findViewById(R.id.sendmessage_recipient)).setText(to);
		((EditText) send.findViewById(R.id.sendmessage_subject)).setText(subject);
		((EditText) send.findViewById(R.id.sendmessage_text)).setText(text);
		// Returns the activity even when sending is refused, so callers can check the toast,
		// isFinishing or the result.
		shadowOf(send).clickMenuItem(R.id.action_send_message);
		settle();
		return send;
	}
}
