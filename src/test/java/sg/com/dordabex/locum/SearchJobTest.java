/*
 * Tests the job search form, its ListSearchedJob results and the hand-off to ViewJob. The @Before
 * method seeds four jobs through REST posts as a clinic manager and books two of them. Each test
 * then submits SearchJob, builds ListSearchedJob from the intent it started, and reads the rows
 * back as pay amounts. Pay per hour is unique per job, so id() finds jobs by pay, and rows()
 * reduces a list to its pays in shown order, letting expectations state filtering and order at
 * once. Start times are counted from today in the system zone, so the timing and date filters
 * behave the same on any day.
 */
package sg.com.dordabex.locum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

public class SearchJobTest extends LocumTestCase
{
	/** Jobs by start: $30 North normal free, $60 North urgent booked by me, $45 West normal booked by eve, $80 West urgent free. */
	@Before
	public void postJobs() throws Exception
	{
		// The two clinics lie in different zones, which is what the zone filter separates.
		createUser("carol", "clinic manager");
		createUser("eve", "doctor");
		post("carol", "clinics", "{\"clinicname\":\"Sun Clinic\",\"addresszone\":\"North Region\"}");
		post("carol", "clinics", "{\"clinicname\":\"Moon Clinic\",\"addresszone\":\"West Region\"}");
		// Pay is sent in cents, so 3000 appears as "30" in rows().
		job("Sun Clinic", 2, 9, 0, 3000, "Family practice clinic");
		job("Sun Clinic", 3, 19, 1, 6000, "Evening aesthetics");
		job("Moon Clinic", 5, 14, 0, 4500, "Paediatric clinic");
		job("Moon Clinic", 7, 2, 1, 8000, "Weekend emergency");
		// The signed-in user books the 6000 job and another doctor books the 4500 one, which gives
		// the three booking states the row colours show.
		signIn(createUser("dan", "doctor"));
		post("dan", "job/" + id(6000) + "/book", "{}");
		post("eve", "job/" + id(4500) + "/book", "{}");
	}

	@Test
	public void zoneTimingFlagAndStatusNarrowTheResults()
	{
		SearchJob form = open();
		ListSearchedJob all = search(form);
		assertEquals("4 job(s)", all.getTitle().toString());
		assertEquals("30 60 45 80", rows(all));
		// Each entry gives spinner, position and expected pays in shown order. An empty
		// expectation resets that spinner to 0 without searching, so each spinner's group is
		// tested alone.
		String[][] picks = { // spinner, position, expected
				{ "zone", "3", "30 60" }, { "zone", "5", "45 80" }, { "zone", "0", "" },
				{ "flag", "2", "60 80" }, { "flag", "1", "30 45" }, { "flag", "0", "" },
				{ "status", "1", "30 80" }, { "status", "2", "60 45" }, { "status", "0", "" },
				{ "timing", "1", "30" }, { "timing", "2", "45" }, { "timing", "3", "60" }, { "timing", "4", "80" } };
		for (String[] p : picks) {
			// Any name other than zone, flag or status selects the timing spinner.
			int id = p[0].equals("zone") ? R.id.searchjob_zone : p[0].equals("flag") ? R.id.searchjob_flag
					: p[0].equals("status") ? R.id.searchjob_book_status : R.id.searchjob_timing;
			pick(form, id, Integer.parseInt(p[1]));
			if (p[2].length() != 0) {
				assertEquals(p[0] + p[1], p[2], rows(search(form)));
			}
		}
	}

	@Test
	public void payAndKeywordsNarrowTheResultsAndBadPayIsRefused()
	{
		SearchJob form = open();
		EditText pay = (EditText) form.findViewById(R.id.searchjob_minimum_payperhour);
		// The letter makes the value invalid; the toast with no started activity and no dialog
		// shows it is refused before any request.
		pay.setText("4o");
		form.findViewById(R.id.searchjob_submit).performClick();
		shadowOf(form.getMainLooper()).idle();
		assertEquals("Please enter pay per hour in valid format", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		assertNull(ShadowDialog.getLatestDialog());

		pay.setText("45");
		// The minimum is inclusive: the 45 job stays while 30 drops out.
		assertEquals("60 45 80", rows(search(form)));
		pay.setText("");
		((EditText) form.findViewById(R.id.searchjob_query)).setText("PRACTICE clinic");
		// Matching ignores case; only the description containing both words matches.
		assertEquals("30", rows(search(form)));
		store.job(id(8000)).description = "Weekend A&E cover";
		((EditText) form.findViewById(R.id.searchjob_query)).setText("A&E");
		// The edited description must match a query with '&', so the keyword reaches the server
		// intact.
		assertEquals("80", rows(search(form)));
	}

	@Test
	public void datesOfOtherTimingBoundTheStartBothDaysIncluded()
	{
		SearchJob form = open();
		View dates = form.findViewById(R.id.searchjob_other_timing);
		assertEquals(View.GONE, dates.getVisibility());
		pick(form, R.id.searchjob_timing, 5);
		// The date panel shows only for timing position 5.
		assertEquals(View.VISIBLE, dates.getVisibility());
		pickDate(form, R.id.searchjob_start_date_select, 3);
		pickDate(form, R.id.searchjob_end_date_select, 5);
		// The start bound is 3 days ahead and the end bound 5 days ahead; the jobs starting on
		// those days (09:00 and 14:00 are excluded and included accordingly: 60 and 45) are both
		// kept, so each end day counts whole.
		assertEquals("60 45", rows(search(form)));

		EditText end = (EditText) form.findViewById(R.id.searchjob_end);
		// A long press opens a menu dialog whose first item clears the field.
		end.performLongClick();
		ListView menu = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		shadowOf(menu).populateItems();
		menu.performItemClick(menu.getChildAt(0), 0, 0);
		assertEquals("", end.getText().toString());
		// With only the start bound left, every job from day 3 onward is found.
		assertEquals("60 45 80", rows(search(form)));

		// Back to "Any Time": the hidden dates are cleared and no longer bound the search.
		pick(form, R.id.searchjob_timing, 0);
		assertEquals(View.GONE, dates.getVisibility());
		assertEquals("30 60 45 80", rows(search(form)));
	}

	@Test
	public void rowsShowBookingAndBadgesAndTheFilterBarNarrowsThem()
	{
		// Moves the last job's post date three days back, so it is the only row without the
		// freshness badge.
		store.job(id(8000)).postDate -= 3 * 86400;
		ListSearchedJob list = search(open());
		assertEquals(View.VISIBLE, list.findViewById(R.id.searchview).getVisibility());
		TextView info = (TextView) list.findViewById(R.id.searchinfo);
		assertEquals("Showing 4 out of 4", info.getText().toString());

		rows(list);
		ListView rows = list.getListView();
		// Expected backgrounds in row order: free LightGrey, booked by me DimGray, booked by
		// another DarkGoldenrod.
		int[] colours = { R.color.LightGrey, R.color.DimGray, R.color.DarkGoldenrod, R.color.LightGrey };
		for (int i = 0; i < 4; i++) {
			View row = rows.getChildAt(i);
			assertEquals("row " + i, list.getResources().getColor(colours[i]), ((ColorDrawable) row.getBackground()).getColor());
			// Only the flag-1 jobs, the odd rows, show the urgent badge.
			assertEquals("row " + i, i % 2 == 1, row.findViewById(R.id.urgentButton).getVisibility() == View.VISIBLE);
			assertEquals("row " + i, i != 3, row.findViewById(R.id.freshnessButton).getVisibility() == View.VISIBLE);
		}
		shadowOf(list).clickMenuItem(R.id.action_show_legend_searched_jobs);
		Dialog legend = ShadowDialog.getLatestDialog();
		assertTrue(legend.isShowing());
		// The legend's booked-by-me colour must equal row 1's background.
		assertEquals(((ColorDrawable) rows.getChildAt(1).getBackground()).getColor(),
				((ColorDrawable) legend.findViewById(R.id.legentBookedByMe).getBackground()).getColor());
		legend.findViewById(R.id.legendOk).performClick();

		EditText box = (EditText) list.findViewById(R.id.searchbox);
		box.setText("Clinic");
		// The bar filters asynchronously, by description and ignoring case, so only the two jobs
		// whose descriptions contain "clinic" remain.
		waitFor(() -> info.getText().toString().equals("Showing 2 out of 4"));
		assertEquals("30 45", rows(list));
		View clear = list.findViewById(R.id.btn_clearsearch);
		// The first click empties the box and restores all rows; a second click on the empty box
		// hides the bar.
		clear.performClick();
		assertEquals("", box.getText().toString());
		waitFor(() -> info.getText().toString().equals("Showing 4 out of 4"));
		assertEquals("30 60 45 80", rows(list));
		clear.performClick();
		assertEquals(View.GONE, list.findViewById(R.id.searchview).getVisibility());
	}

	@Test
	public void refreshAndAChangeInViewJobReloadTheListedJobs()
	{
		ListSearchedJob list = search(open());
		store.job(id(3000)).payPerHour = 3500;
		// A refresh fetches again, so the pay changed in the store appears.
		shadowOf(list).clickMenuItem(R.id.action_refresh_searched_jobs);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("35 60 45 80", rows(list));

		ListView rows = list.getListView();
		// Clicking a row starts ViewJob for a result, with the job as JSON in the data extra.
		rows.performItemClick(rows.getChildAt(2), 2, 2);
		Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(ViewJob.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getStringExtra("data").contains("\"id\":" + id(4500) + ","));
		store.job(id(4500)).payPerHour = 5000;
		// RESULT_OK with readOnly false makes the list reload and show the new pay.
		shadowOf(list).receiveResult(open, Activity.RESULT_OK, new Intent().putExtra("readOnly", false));
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("35 60 50 80", rows(list));
	}

	@Test
	public void aSearchAndARefreshRunningThroughARotationReachTheNewScreenAndAFailedRefreshSaysWhy()
	{
		ActivityController<SearchJob> form = Robolectric.buildActivity(SearchJob.class).setup().visible();
		// The form is recreated while the search request is pending; its started intent must still
		// be recorded on the application.
		whileInFlight(() -> form.get().findViewById(R.id.searchjob_submit).performClick(), form::recreate);
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent results = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityController<ListSearchedJob> list = Robolectric.buildActivity(ListSearchedJob.class, results).setup().visible();
		assertEquals("4 job(s)", list.get().getTitle().toString());

		store.job(id(3000)).payPerHour = 3500;
		// A refresh across a rotation must still update the new instance's rows and title.
		whileInFlight(() -> shadowOf(list.get()).clickMenuItem(R.id.action_refresh_searched_jobs), list::recreate);
		waitFor(() -> "4 job(s)".equals(list.get().getTitle().toString()));
		assertEquals("35 60 45 80", rows(list.get()));

		AppDelegate.setPassword(prefs(), "wrong");
		shadowOf(list.get()).clickMenuItem(R.id.action_refresh_searched_jobs);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// A failed refresh shows the HTTP status line as a toast.
		assertEquals("401 Unauthorized", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressOpensTheQuickActionWhoseItemOpensTheJob()
	{
		ListSearchedJob list = search(open());
		((EditText) list.findViewById(R.id.searchbox)).setText("emergency");
		waitFor(() -> rows(list).equals("80"));
		// The long press shows a popup whose first child is the "More" item.
		list.getListView().getChildAt(0).performLongClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		TextView more = (TextView) ((ViewGroup) popup.getContentView()).getChildAt(0);
		assertEquals("More", more.getText().toString());
		// It starts ViewJob, not for a result, and dismisses the popup.
		more.performClick();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ViewJob.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getStringExtra("data").contains("\"id\":" + id(8000) + ","));
		assertFalse(popup.isShowing());
	}

	private static SearchJob open()
	{
		return Robolectric.buildActivity(SearchJob.class).setup().visible().get();
	}

	private static void pick(Activity form, int spinner, int position)
	{
		((Spinner) form.findViewById(spinner)).setSelection(position);
		// Runs the selection listener's posted work before the caller continues.
		shadowOf(form.getMainLooper()).idle();
	}

	private static void pickDate(Activity form, int button, int days)
	{
		form.findViewById(button).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		LocalDate day = LocalDate.now().plusDays(days);
		// Months are zero-based in updateDate, hence the minus one; the day is today plus the
		// given offset.
		picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(form.getMainLooper()).idle();
	}

	private static ListSearchedJob search(SearchJob form)
	{
		form.findViewById(R.id.searchjob_submit).performClick();
		// Waits for the search request to finish starting the results screen, then next builds it
		// from that intent.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return next(ListSearchedJob.class);
	}

	/** The pay of each shown row in dollars, e.g. "30 60". */
	private static String rows(ListSearchedJob list)
	{
		ListView view = list.getListView();
		shadowOf(view).populateItems();
		StringBuilder pays = new StringBuilder();
		for (int i = 0; i < view.getChildCount(); i++) {
			String rate = ((TextView) view.getChildAt(i).findViewById(R.id.jobDurationAndRate)).getText().toString();
			// Takes the text after '$' in each row; rows are joined by spaces, and an empty list
			// gives "".
			pays.append(' ').append(rate.substring(rate.indexOf('$') + 1));
		}
		return pays.toString().trim();
	}

	private static <T extends View> T find(View view, Class<T> type)
	{
		// Depth-first search that returns the first view of the type, or null when none exists.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private int id(int payPerHour)
	{
		// Fails with NoSuchElementException when no job has that pay; the seeded pays are
		// distinct.
		return store.jobs().stream().filter(j -> j.payPerHour == payPerHour).findFirst().get().id;
	}

	private void job(String clinic, int inDays, int hour, int flag, int pay, String description) throws Exception
	{
		// Start is today plus inDays at the given hour, in epoch seconds; for example 2 and 9 give
		// 09:00 two days ahead, and the end falls 4 hours later, to match the 240-minute duration.
		long start = LocalDate.now().plusDays(inDays).atTime(hour, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
		post("carol", "jobs", "{\"contactname\":\"Carol\",\"contactphone\":\"6123\",\"clinicid\":" + store.clinic(clinic).id
				+ ",\"duration\":240,\"payperhour\":" + pay + ",\"description\":\"" + description + "\",\"starttime\":" + start
				+ ",\"endtime\":" + (start + 4 * 3600) + ",\"flag\":" + flag + "}");
	}

	/** Posts JSON to rest/api as the app does, with Basic auth (password "secret"). */
	private static void post(String user, String path, String json) throws Exception
	{
		// Integer division by 100 accepts any 2xx status, and the path labels a failure.
		assertEquals(path, 2, postAs(user, "api/" + path, json) / 100);
	}
}
