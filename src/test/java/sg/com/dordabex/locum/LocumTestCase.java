/*
 * Gives each screen test a freshly reset in-process server and helpers that act as the app's user
 * would. The helpers sign up accounts over HTTP, put a signed-in user into the shared preferences,
 * and pump the main looper until background work finishes. They can also hold a request at the
 * server while a test changes the screen, and open whichever activity the app started. Every
 * account uses the password "secret", so the sign-up body, the Basic credentials and the stored
 * sign-in all agree.
 */
package sg.com.dordabex.locum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.Gson;

import locum.server.LocumServer;
import locum.server.Store;
import sg.com.dordabex.locum.model.LocumUser;

/**
 * Runs each test against a fresh replacement server, and drives screens as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LocumTestCase
{
	/**
	 * The reset server's data, which tests read to check what requests changed; `whileInFlight`
	 * also locks on it to hold requests at the server.
	 */
	protected Store store;

	/**
	 * Runs before every test so that users, tokens and other records never carry over from an
	 * earlier test.
	 */
	@Before
	public void startServer()
	{
		LocumServer server = LocumServer.start();
		server.reset();
		store = server.store;
	}

	protected static SharedPreferences prefs()
	{
		// Mode 0 is private mode; this is the same preferences file the app reads, so values
		// written here are what the app sees at start-up.
		return RuntimeEnvironment.getApplication().getSharedPreferences(AppDelegate.PROFILE_PREFS_NAME, 0);
	}

	/** Creates an account through the server's sign-up call: group "doctor" or "clinic manager". */
	protected Store.User createUser(String username, String group) throws Exception
	{
		// The username is pasted into the JSON unescaped and also builds the full name and email;
		// the specialities field is sent as a string holding an empty JSON array.
		String body = "{\"username\":\"" + username + "\",\"password\":\"secret\",\"fullname\":\"" + username + " Tan\","
				+ "\"ic2\":\"M123\",\"email\":\"" + username + "@mail.example\",\"phonenumber\":\"91234567\","
				+ "\"dob\":\"01-01-1980\",\"groupname\":\"" + group + "\",\"specialities\":\"[]\"}";
		// Sign-up is sent without credentials; anything other than 201 fails the test before the
		// store is read.
		assertEquals(201, postAs(null, "signup", body));
		return store.user(username);
	}

	/** POSTs JSON to /Locum/rest/{path}, as the named user (password "secret") unless null; the reply's status. */
	protected static int postAs(String username, String path, String json) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL("http://api.example:8080/Locum/rest/" + path).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json");
		// A null username sends no Authorization header, so the request reaches the server
		// anonymously.
		if (username != null) {
			connection.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString((username + ":secret").getBytes(StandardCharsets.UTF_8)));
		}
		try (OutputStream out = connection.getOutputStream()) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		// Returns the status only and never reads the body, so error statuses come back as numbers
		// for the test to assert on.
		return connection.getResponseCode();
	}

	protected static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Stores a user in the prefs as SignIn does after a sign-in (password "secret"). */
	protected static void signIn(Store.User user)
	{
		SharedPreferences prefs = prefs();
		AppDelegate.setUsernameOrEmail(prefs, user.username);
		AppDelegate.setPassword(prefs, "secret");
		AppDelegate.setUserId(prefs, user.id);
		Gson gson = new Gson();
		// The Gson round trip turns the server's record into the app's model by matching field
		// names; fields that LocumUser lacks are dropped.
		AppDelegate.setUser(prefs, gson.fromJson(gson.toJson(user), LocumUser.class));
	}

	/** Idles the main looper until the condition holds, letting background tasks finish. */
	protected static void waitFor(BooleanSupplier condition)
	{
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling before each check runs the callbacks that finished background tasks have
			// posted, so a condition that is already true returns on the first pass.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				// `fail` throws an AssertionError, which ends the loop about 10 seconds after
				// entry.
				fail("Timed out waiting");
			}
			try {
				// The short sleep gives background threads time to progress between idles.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Runs start, which sends a request, and holds the server until that request has arrived and
	 * step has run: the request is in flight through step (a screen rotation, say).
	 */
	protected void whileInFlight(Runnable start, Runnable step)
	{
		// While the test holds the store's monitor, a server thread that needs the store has to
		// wait, which freezes the request in mid-flight.
		synchronized (store) {
			start.run();
			int lock = System.identityHashCode(store);
			// Done when any thread's lock info names the store, meaning a server thread is blocked
			// on it and the request has arrived.
			waitFor(() -> {
				for (ThreadInfo thread : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false)) {
					if (thread.getLockInfo() != null && thread.getLockInfo().getIdentityHashCode() == lock) {
						return true;
					}
				}
				return false;
			});
			// Runs while the lock is still held; leaving the block then lets the held request
			// complete.
			step.run();
		}
	}

	/** The next activity that the app started, which must be of the given type, now created and shown. */
	protected static <T extends Activity> T next(Class<T> type)
	{
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity was started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Passing the intent delivers its extras to the new activity; the activity is then
		// created, resumed and made visible.
		return Robolectric.buildActivity(type, intent).setup().visible().get();
	}
}
