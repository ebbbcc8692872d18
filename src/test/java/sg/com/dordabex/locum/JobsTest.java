/*
 * Drives the job screens under Robolectric against the test Store: posting from Main or PostJob,
 * editing, booking, cancelling, deleting, and Main's calendar and schedules views. Most tests
 * first run manager(), which creates mona, posts Alpha Clinic and Beta Clinic through the server,
 * and signs her in. seedJob then adds jobs at Beta Clinic from 09:00 to 17:00 local time. Several
 * tests recreate an activity while whileInFlight holds its server call, checking that the result
 * reaches the new screen and that the new screen loads its clinics again. Times are epoch seconds
 * in the default zone, so the one test that moves that zone restores it.
 */
package sg.com.dordabex.locum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.google.gson.Gson;

import locum.server.Store;
import sg.com.dordabex.locum.data.adapter.JobCalendarAdapter;
import sg.com.dordabex.locum.model.LocumJob;
import sg.com.dordabex.locum.ui.NavDrawerItem;

public class JobsTest extends LocumTestCase
{
	/**
	 * DAY is the two-digit day, month and year the schedule titles show. MONTH, in English, is the
	 * calendar title.
	 */
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yy"), MONTH = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH);
	/**
	 * Set by manager() or by a test that creates mona. clinicB is Beta Clinic's id once addClinics
	 * has run, and 0 before that.
	 */
	private Store.User mona;
	private int clinicB;

	@Test
	public void postedJobsShowOnTheirDaysInTheCalendarAndTheManagersSchedules() throws Exception
	{
		manager();
		Main main = main();
		// Days 10 and 20 of the current month both sit in the calendar Main opens on.
		LocalDate first = LocalDate.now().withDayOfMonth(10), second = first.withDayOfMonth(20);
		// The pay 32.55 is stored as 3255, in cents. No duration is typed, yet 480 minutes, the 8
		// hours from 09:00 to 17:00, reaches the Store.
		post(main, "Beta Clinic", first, "32.55");
		post(main, "Alpha Clinic", second, "50");

		// Jobs come back in posting order, so index 0 is the Beta Clinic job. Its contact Ben was
		// filled in from the clinic.
		Store.Job job = store.jobs().get(0);
		assertEquals(clinicB, job.clinic);
		assertEquals("Ben", job.contactName);
		assertEquals(3255, job.payPerHour);
		assertEquals(480, job.duration);
		assertEquals(epoch(first, 9), job.startTime);

		GridView grid = calendar(main);
		// The marks appear once the calendar's job download finishes, and the following day has
		// none.
		waitFor(() -> marked(grid, first) && marked(grid, second));
		assertFalse(marked(grid, first.plusDays(1)));

		ListView rows = schedules(main, 2);
		// mona's schedules list both jobs. The first row is the earlier Beta Clinic job, with its
		// status in the title and the hours, pay and state in the subtitle.
		assertEquals("POSTED: " + first.format(DAY) + " 09:00 to 17:00: Beta Clinic", row(rows, 0, R.id.scheduleTitle));
		assertEquals("8 hr @ $32.55 (pending)", row(rows, 0, R.id.scheduleSubtitle));
	}

	@Test
	public void postIsRefusedWithoutClinicWithEndBeforeStartOrDurationNotInHalfHours() throws Exception
	{
		mona = createUser("mona", "clinic manager");
		signIn(mona);
		PostJob post = Robolectric.buildActivity(PostJob.class).setup().visible().get();
		// With no clinics yet, the form is refused before anything else is checked.
		post.findViewById(R.id.postjob_submit).performClick();
		assertEquals("Please add clinic first", ShadowToast.getTextOfLatestToast());

		addClinics();
		// A new PostJob is built after adding clinics, since the first one had none to offer.
		post = Robolectric.buildActivity(PostJob.class).setup().visible().get();
		Spinner clinic = (Spinner) post.findViewById(R.id.postjob_clinic);
		waitFor(() -> clinic.getCount() == 2);
		// A start of 14:00 and an end of 09:00 on the same day is refused as an end before the
		// start.
		pick(post, R.id.postjob_start_time_select, null, 14);
		pick(post, R.id.postjob_end_time_select, null, 9);
		type(post, R.id.postjob_duration, "5");
		type(post, R.id.postjob_payperhour, "50");
		post.findViewById(R.id.postjob_submit).performClick();
		assertEquals("Please enter end time greater than start time", ShadowToast.getTextOfLatestToast());

		pick(post, R.id.postjob_end_time_select, null, 18);
		// With the times valid, 1.25 hours is refused because durations go in steps of 0.5.
		type(post, R.id.postjob_duration, "1.25");
		post.findViewById(R.id.postjob_submit).performClick();
		assertEquals("Please enter duration in interval of 0.5", ShadowToast.getTextOfLatestToast());
		// Idling lets any posted work run, so the empty Store shows no task was sent.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(store.jobs().isEmpty());
	}

	@Test
	public void aPostWhileTheScreenRotatesIsToldOnTheNewScreenWhichGetsTheClinicsToo() throws Exception
	{
		manager();
		// the end equals the start, which passes the form and which the server refuses
		ActivityController<PostJob> controller = postJob(LocalDate.now().plusDays(3), 9);
		PostJob post = controller.get();
		// The recreate runs while the submit's call is held. The new instance must then show the
		// server's refusal and load both clinics.
		whileInFlight(() -> post.findViewById(R.id.postjob_submit).performClick(), controller::recreate);
		Spinner clinic = (Spinner) controller.get().findViewById(R.id.postjob_clinic);
		waitFor(() -> ShadowToast.showedToast("Unable to post job : The end must be after the start") && clinic.getCount() == 2);
	}

	@Test
	public void aJobSubmittedJustBeforeTheScreenRotatesIsPostedAsFilledIn() throws Exception
	{
		manager();
		LocalDate day = LocalDate.now().plusDays(3);
		ActivityController<PostJob> controller = postJob(day, 17);
		// the tap's background step waits, as behind another task, until the screen has rotated
		List<Runnable> queued = new ArrayList<Runnable>();
		// overrideExecutor makes the tap's background step land in the list instead of running.
		// Passing null puts the normal executor back before the rotation.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		controller.get().findViewById(R.id.postjob_submit).performClick();
		ShadowPausedAsyncTask.overrideExecutor(null);
		controller.recreate();
		// The captured step runs only after recreate, and it must still post the job as filled in
		// on the old screen: start 09:00 at Beta Clinic.
		new Thread(queued.get(0)).start();
		waitFor(() -> controller.get().isFinishing());
		assertEquals(epoch(day, 9), store.jobs().get(0).startTime);
		assertEquals(clinicB, store.jobs().get(0).clinic);
	}

	@Test
	public void anEditSavedWhileTheScreenRotatesIsToldOnTheNewScreenWhichGetsTheClinicsToo() throws Exception
	{
		manager();
		ActivityController<EditJob> controller = editing(seedJob(LocalDate.now().plusDays(2)));
		EditJob edit = controller.get();
		pick(edit, R.id.editjob_end_time_select, null, 9); // the start's hour, which the server refuses
		whileInFlight(() -> shadowOf(edit).clickMenuItem(R.id.action_save_job), controller::recreate);
		Spinner clinic = (Spinner) controller.get().findViewById(R.id.editjob_clinic);
		waitFor(() -> ShadowToast.showedToast("Unable to save job : The end must be after the start") && clinic.getCount() == 2);
		// Position 1, Beta Clinic, the job's own clinic, is still selected after the reload.
		assertEquals(1, clinic.getSelectedItemPosition());
	}

	@Test
	public void aBookingWhileTheScreenRotatesIsToldOnTheNewScreenWhichShowsTheClinicAsItIsNow() throws Exception
	{
		Store.User dora = createUser("dora", "doctor");
		manager();
		Store.Job job = seedJob(LocalDate.now().plusDays(2));
		// The intent carries the job as it was before dora's booking, so the screen first shows it
		// as free.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewJob.class).putExtra("viewJob", true).putExtra("data", new Gson().toJson(job));
		// dora books through the server, so dave's tap below is refused.
		assertEquals(200, postAs(dora.username, "api/job/" + job.id + "/book", ""));
		signIn(createUser("dave", "doctor"));
		ActivityController<ViewJob> controller = Robolectric.buildActivity(ViewJob.class, intent).setup().visible();
		ViewJob view = controller.get();
		waitFor(() -> text(view, R.id.viewjob_clinicname).equals("Beta Clinic"));
		whileInFlight(() -> view.findViewById(R.id.viewjob_book).performClick(), () -> {
			// Renaming the clinic during the rotation shows that the new screen fetches the clinic
			// again rather than reusing the old name.
			store.clinic("Beta Clinic").clinicname = "Beta Medical";
			controller.recreate();
		});
		waitFor(() -> ShadowToast.showedToast("Unable to book job : This job is already booked") && text(controller.get(), R.id.viewjob_clinicname).equals("Beta Medical"));
	}

	@Test
	public void postAndEditKeepThePickedTimesThroughARotation() throws Exception
	{
		manager();
		LocalDate day = LocalDate.now().plusDays(3);
		ActivityController<PostJob> post = postJob(day, 17);
		// The picked 09:00 and 17:00 survive recreate and reach the Store.
		post.recreate();
		waitFor(() -> ((Spinner) post.get().findViewById(R.id.postjob_clinic)).getCount() == 2);
		post.get().findViewById(R.id.postjob_submit).performClick();
		waitFor(() -> post.get().isFinishing());
		Store.Job job = store.jobs().get(0);
		assertEquals(epoch(day, 9), job.startTime);
		assertEquals(epoch(day, 17), job.endTime);

		ActivityController<EditJob> edit = editing(job);
		// The edited end of 18:00 likewise survives a rotation before saving.
		pick(edit.get(), R.id.editjob_end_time_select, null, 18);
		edit.recreate();
		waitFor(() -> ((Spinner) edit.get().findViewById(R.id.editjob_clinic)).getCount() == 2);
		shadowOf(edit.get()).clickMenuItem(R.id.action_save_job);
		waitFor(() -> edit.get().isFinishing());
		assertEquals(epoch(day, 18), store.job(job.id).endTime);
	}

	@Test
	public void doctorBooksAFreeJobNoOtherDoctorCanBookItAndTheBookerCancels() throws Exception
	{
		Store.User dora = createUser("dora", "doctor");
		Store.User dave = createUser("dave", "doctor");
		manager();
		Store.Job job = seedJob(LocalDate.now().plusDays(2));
		String free = new Gson().toJson(job);

		signIn(dora);
		ViewJob view = viewJob(free);
		waitFor(() -> text(view, R.id.viewjob_clinicname).equals("Beta Clinic"));
		assertEquals("1 Beta Road,\nSingapore,\n123456", text(view, R.id.viewjob_clinicaddress));
		// A free job shows as Available, with its clinic's address joined by a comma and a line
		// break.
		assertEquals("Available", text(view, R.id.viewjob_status));
		view.findViewById(R.id.viewjob_book).performClick();
		waitFor(view::isFinishing);
		assertEquals(dora.id, store.job(job.id).booker);
		// In dora's schedules the subtitle shows 5000 cents as $50 and ends in a space with no
		// state text after it.
		assertEquals("8 hr @ $50 ", row(schedules(main(), 1), 0, R.id.scheduleSubtitle));

		signIn(dave);
		// dave sees the job as booked, so the book button is hidden. The stale free JSON still
		// offers the button, and the server refuses that booking.
		ViewJob booked = viewJob(new Gson().toJson(store.job(job.id)));
		assertEquals("Booked", text(booked, R.id.viewjob_status));
		assertEquals(View.GONE, booked.findViewById(R.id.viewjob_book).getVisibility());
		viewJob(free).findViewById(R.id.viewjob_book).performClick();
		waitFor(() -> "Unable to book job : This job is already booked".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(dora.id, store.job(job.id).booker);

		signIn(mona);
		ListView rows = schedules(main(), 1);
		// The poster's subtitle names the booker. The poster's view offers cancel and opens the
		// booker's profile.
		assertEquals("8 hr @ $50 (booked by dora Tan)", row(rows, 0, R.id.scheduleSubtitle));
		rows.performItemClick(null, 0, 0);
		ViewJob own = next(ViewJob.class);
		assertEquals(View.VISIBLE, own.findViewById(R.id.viewjob_cancel).getVisibility());
		waitFor(() -> text(own, R.id.viewjob_clinicname).equals("Beta Clinic"));
		own.findViewById(R.id.viewjob_booker).performClick();
		// ViewUser receives the booker as JSON in its data extra.
		assertTrue(next(ViewUser.class).getIntent().getStringExtra("data").contains("\"username\":\"dora\""));

		signIn(dora);
		ViewJob mine = viewJob(new Gson().toJson(store.job(job.id)));
		assertEquals(View.GONE, mine.findViewById(R.id.viewjob_book).getVisibility());
		mine.findViewById(R.id.viewjob_cancel).performClick();
		waitFor(mine::isFinishing);
		// The booker's cancel leaves 0 as the booker, which shows the job as free again.
		assertEquals(0, store.job(job.id).booker);
	}

	@Test
	public void posterEditsThePayThenDeletesTheJobAfterConfirming() throws Exception
	{
		manager();
		Store.Job job = seedJob(LocalDate.now().plusDays(2));
		// Only the local copy changes, so the screen starts from a contact that differs from the
		// clinic's Ben.
		job.contactName = "Dr Own"; // not Beta Clinic's contact
		ViewJob view = viewJob(new Gson().toJson(job));
		EditJob edit = editJob(view);
		type(edit, R.id.editjob_payperhour, "32.55");
		shadowOf(edit).clickMenuItem(R.id.action_save_job);
		waitFor(edit::isFinishing);
		// Saving keeps that contact and the start time. Only the pay changes, to 3255 cents.
		assertEquals(3255, store.job(job.id).payPerHour);
		assertEquals("Dr Own", store.job(job.id).contactName);
		assertEquals(job.startTime, store.job(job.id).startTime);
		// Handing the edit's result to ViewJob finishes it with readOnly false, the same result
		// that makes Main reload in the calendar test.
		shadowOf(view).receiveResult(new Intent(view, EditJob.class), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertTrue(view.isFinishing());
		assertFalse(shadowOf(view).getResultIntent().getBooleanExtra("readOnly", true));

		EditJob again = editJob(viewJob(new Gson().toJson(store.job(job.id))));
		assertEquals("32.55", text(again, R.id.editjob_payperhour));
		assertEquals("Dr Own", text(again, R.id.editjob_contact));
		((Spinner) again.findViewById(R.id.editjob_clinic)).setSelection(0);
		// Choosing Alpha Clinic, position 0, replaces the contact with Alpha's Aln once the main
		// looper has run the selection.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Aln", text(again, R.id.editjob_contact));
		// Delete goes through a confirmation whose positive button removes the job.
		again.findViewById(R.id.editjob_submit).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(again::isFinishing);
		assertTrue(store.jobs().isEmpty());
	}

	@Test
	public void arrowsMoveTheMonthWithItsMarksAndAChangeInADaysListReloadsIt() throws Exception
	{
		manager();
		// The job on day 12 of this month is marked at first. The one a month later is not marked
		// until next is pressed.
		LocalDate day = LocalDate.now().withDayOfMonth(12), later = day.plusMonths(1);
		Store.Job job = seedJob(day);
		seedJob(later);
		Main main = main();
		GridView grid = calendar(main);
		TextView title = (TextView) main.findViewById(R.id.title);
		waitFor(() -> marked(grid, day));
		assertFalse(marked(grid, later));

		main.findViewById(R.id.next).performClick();
		waitFor(() -> marked(grid, later));
		assertEquals(later.format(MONTH), title.getText().toString());
		assertFalse(marked(grid, day));
		main.findViewById(R.id.previous).performClick();
		waitFor(() -> marked(grid, day));
		main.findViewById(R.id.previous).performClick();
		// Pressing previous twice shows the month before. The dialog check makes sure that load
		// has finished before next is pressed.
		waitFor(() -> title.getText().toString().equals(day.minusMonths(1).format(MONTH)) && !ShadowDialog.getLatestDialog().isShowing());
		main.findViewById(R.id.next).performClick();
		waitFor(() -> marked(grid, day));

		// dayString holds the grid's days as ISO text, so indexOf gives a date's position in the
		// grid.
		int at = JobCalendarAdapter.dayString.indexOf(day.toString());
		grid.performItemClick(grid.getAdapter().getView(at, null, grid), at, at);
		Intent list = shadowOf(main).getNextStartedActivity();
		assertEquals(ListSearchedJob.class.getName(), list.getComponent().getClassName());
		// The day's jobs are passed to ListSearchedJob as a JSON array whose first element is this
		// job.
		assertTrue(list.getStringExtra("data").startsWith("[{\"id\":" + job.id + ","));
		// The job is deleted on the server alone. A readOnly false result then makes Main reload
		// and drop the mark.
		assertEquals(200, postAs(mona.username, "api/job/" + job.id + "/delete", ""));
		shadowOf(main).receiveResult(list, Activity.RESULT_OK, new Intent().putExtra("readOnly", false));
		waitFor(() -> !marked(grid, day));
	}

	@Test
	public void schedulesSplitIntoExpiredAndPending() throws Exception
	{
		manager();
		// The past job is two days ago and the future one two days ahead.
		LocalDate past = LocalDate.now().minusDays(2), future = past.plusDays(4);
		seedJob(past);
		seedJob(future);
		Main main = main();
		ListView rows = schedules(main, 2);
		Spinner type = (Spinner) main.findViewById(R.id.schedule_type);
		// Type position 1 lists only the expired job, and position 2 only the pending one.
		type.setSelection(1);
		waitFor(() -> rows.getAdapter().getCount() == 1);
		assertTrue(row(rows, 0, R.id.scheduleTitle).contains(past.format(DAY)));
		assertEquals(epoch(past, 9), ((LocumJob) rows.getItemAtPosition(0)).getStartTime());
		type.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(row(rows, 0, R.id.scheduleTitle).contains(future.format(DAY)));
		assertEquals(epoch(future, 9), ((LocumJob) rows.getItemAtPosition(0)).getStartTime());
	}

	@Test
	public void aFailedSchedulesDownloadKeepsTheRowsShownAndShowsNoEarlierUsersJobs() throws Exception
	{
		manager();
		seedJob(LocalDate.now().minusDays(2));
		Main main = main();
		ListView rows = schedules(main, 1);
		rows.performItemClick(null, 0, 0);
		Intent view = shadowOf(main).getNextStartedActivity();
		AppDelegate.setPassword(prefs(), "wrong");
		// The returned result asks for a reload, which now fails authentication.
		shadowOf(main).receiveResult(view, Activity.RESULT_OK, new Intent().putExtra("readOnly", false));
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Unable to download schedules : Wrong user name or password", ShadowToast.getTextOfLatestToast());
		// The failed download keeps the one row already shown.
		assertEquals(1, rows.getAdapter().getCount());

		signIn(createUser("dora", "doctor"));
		AppDelegate.setPassword(prefs(), "wrong");
		main = main();
		shadowOf(main).clickMenuItem(R.id.action_schedules);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		((Spinner) main.findViewById(R.id.schedule_type)).setSelection(1);
		// dora's own download fails too. Her expired list must stay empty rather than show mona's
		// job.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ((MainSchedulesFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView().getAdapter().getCount());
	}

	@Test
	public void defaultStartMinuteRoundsToTheHalfHourOrTheNextFullHour() throws Exception
	{
		signIn(createUser("mona", "clinic manager"));
		TimeZone saved = TimeZone.getDefault();
		PostJob.contextMenuTypeDate.clone(); // PostJob's static date formatter keeps the usual zone
		try {
			// minute now, then the hour, minute and day offset the start pickers open on
			for (int[] c : new int[][] { { 10, 23, 0, 0 }, { 20, 23, 30, 0 }, { 40, 23, 30, 0 }, { 50, 0, 0, 1 } }) {
				ZonedDateTime utc = ZonedDateTime.now(ZoneOffset.UTC);
				// The offset is chosen so the local clock reads 23:c[0] right now, and adding then
				// removing 720 keeps it between -12 and +12 hours. At 14:05 UTC with c[0] of 10,
				// it is 1380 + 10 - 840 - 5 = 545 minutes, so local time is 23:10.
				int offset = Math.floorMod(23 * 60 + c[0] - utc.getHour() * 60 - utc.getMinute() + 720, 1440) - 720;
				ZoneOffset zone = ZoneOffset.ofTotalSeconds(offset * 60);
				TimeZone.setDefault(TimeZone.getTimeZone(zone));
				LocalDate today = LocalDate.now(zone);
				PostJob post = Robolectric.buildActivity(PostJob.class).setup().visible().get();
				post.findViewById(R.id.postjob_start_time_select).performClick();
				ShadowTimePickerDialog time = shadowOf((TimePickerDialog) ShadowDialog.getLatestDialog());
				// Minutes 10 and 50 go to the nearer full hour, and 20 and 40 to the half hour.
				// From 23:50 that gives 00:00 a day later, so the date picker opens on tomorrow.
				assertEquals(c[1] + ":" + c[2], time.getHourOfDay() + ":" + time.getMinute());
				post.findViewById(R.id.postjob_start_date_select).performClick();
				ShadowDatePickerDialog date = shadowOf((DatePickerDialog) ShadowDialog.getLatestDialog());
				assertEquals(today.plusDays(c[3]).getDayOfMonth(), date.getDayOfMonth());
			}
		} finally {
			// The default zone is put back even when an assertion fails, since epoch() and later
			// tests read it.
			TimeZone.setDefault(saved);
		}
	}

	private void manager() throws Exception
	{
		// mona must exist before addClinics, which posts as her, and she signs in last.
		mona = createUser("mona", "clinic manager");
		addClinics();
		signIn(mona);
	}

	private static Main main()
	{
		return Robolectric.buildActivity(Main.class).setup().visible().get();
	}

	private void addClinics() throws Exception
	{
		for (String name : new String[] { "Alpha", "Beta" }) {
			// Each contact is the first two letters plus n, so Alpha gives Aln and Beta gives Ben.
			// The body sets no zone.
			assertEquals(201, postAs(mona.username, "api/clinics", "{\"clinicname\":\"" + name + " Clinic\",\"addressstreet\":\"1 " + name
					+ " Road\",\"addresscountry\":\"Singapore\",\"addresscode\":\"123456\",\"contactname\":\"" + name.substring(0, 2) + "n\",\"phonenumber\":\"6123\"}"));
		}
		clinicB = store.clinic("Beta Clinic").id;
	}

	private Store.Job seedJob(LocalDate day) throws Exception
	{
		// Every seeded job is at Beta Clinic, 480 minutes from 09:00 to 17:00, at 5000 cents an
		// hour. The newest job, last in the Store, is returned.
		assertEquals(201, postAs(mona.username, "api/jobs", "{\"contactname\":\"Ben\",\"contactphone\":\"6123\",\"clinicid\":" + clinicB
				+ ",\"duration\":480,\"payperhour\":5000,\"description\":\"GP\",\"starttime\":" + epoch(day, 9)
				+ ",\"endtime\":" + epoch(day, 17) + ",\"flag\":0}"));
		return store.jobs().get(store.jobs().size() - 1);
	}

	private static long epoch(LocalDate day, int hour)
	{
		// Gives the seconds since the epoch for that hour on that day in the default zone, the
		// unit the Store keeps.
		return day.atTime(hour, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
	}

	/** Post job from the right drawer, filled in as a user would. */
	private void post(Main main, String clinicName, LocalDate day, String pay)
	{
		ListView right = (ListView) main.findViewById(R.id.right_drawer);
		for (int i = 0; i < right.getCount(); i++) {
			if (((NavDrawerItem) right.getItemAtPosition(i)).getTitle().equals(main.getString(R.string.action_post_job))) {
				right.performItemClick(null, i, i);
			}
		}
		// The activity is built from the intent Main started, so receiveResult below can match it
		// to Main's request.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		PostJob post = Robolectric.buildActivity(PostJob.class, intent).setup().visible().get();
		Spinner clinic = (Spinner) post.findViewById(R.id.postjob_clinic);
		waitFor(() -> clinic.getCount() == 2);
		for (int i = 0; i < 2; i++) {
			if (clinic.getItemAtPosition(i).equals(clinicName)) {
				clinic.setSelection(i);
			}
		}
		// The contact is filled in from the chosen clinic, so Beta Clinic gives Ben.
		String contact = clinicName.substring(0, 2) + "n";
		waitFor(() -> text(post, R.id.postjob_contact).equals(contact));
		pick(post, R.id.postjob_start_date_select, day, 0);
		pick(post, R.id.postjob_start_time_select, null, 9);
		pick(post, R.id.postjob_end_time_select, null, 17);
		type(post, R.id.postjob_payperhour, pay);
		post.findViewById(R.id.postjob_submit).performClick();
		waitFor(post::isFinishing);
		shadowOf(main).receiveResult(intent, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
	}

	/** Post job filled in for the day from 09:00 to the end hour, with Beta Clinic. */
	private ActivityController<PostJob> postJob(LocalDate day, int end)
	{
		ActivityController<PostJob> controller = Robolectric.buildActivity(PostJob.class).setup().visible();
		PostJob post = controller.get();
		Spinner clinic = (Spinner) post.findViewById(R.id.postjob_clinic);
		waitFor(() -> clinic.getCount() == 2);
		// Position 1 is Beta Clinic, following the order addClinics posted them in.
		clinic.setSelection(1);
		pick(post, R.id.postjob_start_date_select, day, 0);
		pick(post, R.id.postjob_start_time_select, null, 9);
		pick(post, R.id.postjob_end_time_select, null, end);
		type(post, R.id.postjob_duration, "8");
		type(post, R.id.postjob_payperhour, "50");
		return controller;
	}

	/** Sets a date (day given) or a time (hour given) in the picker that the icon opens. */
	private static void pick(Activity activity, int icon, LocalDate day, int hour)
	{
		activity.findViewById(icon).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months count from 0, hence the -1. Times are always set on the hour.
		if (day != null) {
			((DatePickerDialog) dialog).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		} else {
			((TimePickerDialog) dialog).updateTime(hour, 0);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs what the OK click posts, so the screen shows the choice before the next
		// step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void type(Activity activity, int id, String text)
	{
		((EditText) activity.findViewById(id)).setText(text);
	}

	private ViewJob viewJob(String json)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewJob.class).putExtra("viewJob", true).putExtra("data", json);
		ViewJob view = Robolectric.buildActivity(ViewJob.class, intent).setup().visible().get();
		// A non-empty clinic name shows that the screen's clinic lookup has finished.
		waitFor(() -> text(view, R.id.viewjob_clinicname).length() > 0);
		return view;
	}

	/** Edit job opened on the job, its clinics downloaded. */
	private static ActivityController<EditJob> editing(Store.Job job)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditJob.class).putExtra("editJob", true).putExtra("data", new Gson().toJson(job));
		ActivityController<EditJob> controller = Robolectric.buildActivity(EditJob.class, intent).setup().visible();
		waitFor(() -> ((Spinner) controller.get().findViewById(R.id.editjob_clinic)).getCount() == 2);
		return controller;
	}

	private EditJob editJob(ViewJob view)
	{
		shadowOf(view).clickMenuItem(R.id.action_edit_job);
		EditJob edit = next(EditJob.class);
		Spinner clinic = (Spinner) edit.findViewById(R.id.editjob_clinic);
		// Selection 1 shows the job's clinic, Beta, has been applied to the downloaded list.
		waitFor(() -> clinic.getCount() == 2 && clinic.getSelectedItemPosition() == 1);
		return edit;
	}

	private static GridView calendar(Main main)
	{
		// Idling first lets Main attach its calendar fragment's view.
		shadowOf(Looper.getMainLooper()).idle();
		return ((MainJobCalendarFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getView().findViewById(R.id.gridview);
	}

	private static boolean marked(GridView grid, LocalDate day)
	{
		int position = JobCalendarAdapter.dayString.indexOf(day.toString());
		// A date missing from dayString gives -1 and counts as unmarked. Each check builds a fresh
		// cell from the adapter.
		return position != -1 && grid.getAdapter().getView(position, null, grid).findViewById(R.id.calendar_item_mark).getVisibility() == View.VISIBLE;
	}

	private static ListView schedules(Main main, int count)
	{
		shadowOf(main).clickMenuItem(R.id.action_schedules);
		shadowOf(Looper.getMainLooper()).idle();
		ListView rows = ((MainSchedulesFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView();
		// Rows plus a closed dialog together show the schedules download has finished.
		waitFor(() -> rows.getAdapter().getCount() == count && !ShadowDialog.getLatestDialog().isShowing());
		return rows;
	}

	private static String row(ListView rows, int position, int id)
	{
		// A new row view comes from the adapter, so the text can be read without laying the list
		// out.
		return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(id)).getText().toString();
	}
}
