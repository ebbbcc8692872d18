/*
 * Lets a user post a locum job. A form picks one of the user's clinics, a start and end through
 * date and time pickers, a duration, an hourly pay, a contact and a job flag; submission validates
 * the form and sends it as JSON by HTTP POST with Basic authentication. On creation a background
 * download fetches the user's clinics into mAddedClinics, and their names fill the clinic spinner
 * in the same order, so spinner positions index that list. Submission runs PostJobTask, which
 * calls postJob off the main thread. Both tasks record their outcome in static fields and report
 * back through markJobPostTaskCompleted or markClinicDownloadTaskCompleted, each of which acts
 * only while its progress flag is set. Across a rotation the post task is handed to the new
 * instance through onRetainNonConfigurationInstance, while the progress flag and the picked times
 * travel in the saved bundle.
 */
package sg.com.dordabex.locum;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

import sg.com.dordabex.locum.data.task.LocumClinicJsonReader;
import sg.com.dordabex.locum.model.LocumClinic;
import sg.com.dordabex.locum.model.LocumUser;
import sg.com.dordabex.locum.util.DordabexUtil;
import sg.com.dordabex.locum.util.NetworkUtil;

/**
 * Extends the ActionBarSherlock activity so the action bar's home button can act as up, which
 * onOptionsItemSelected handles.
 */
public class PostJob extends SherlockActivity {

	private Spinner mClinic;

	/**
	 * Holds only clinic names for mClinic; the clinic objects stay in mAddedClinics at the same
	 * positions.
	 */
	private ArrayAdapter<String> mClinicAdapter;

	private EditText mContact;

	private EditText mPhone;

	private EditText mPayPerHour;

	private EditText mDescription;

	private EditText mDuration;

	/**
	 * Filled from the jobflags_array resource. postJob sends the selected position itself as the
	 * flag, or -1 when nothing is selected.
	 */
	private Spinner mJobFlag;

	/**
	 * Read-only text showing the picked start. updateDateTimeDisplay writes it and its long-press
	 * menu clears it. Submission requires it to be non-empty and parseable by simpleDateFormatter.
	 */
	private EditText mStartTimestamp;

	private EditText mEndTimestamp;

	private Button mSubmit;

	/**
	 * Clinics fetched by DownloadClinicTask, empty until the download finishes. Submission is
	 * refused while it is empty, and postJob takes the selected clinic's id from it.
	 */
	private List<LocumClinic> mAddedClinics;

	/**
	 * Dialog ids passed to showDialog and onCreateDialog. updateDateTimeDisplay also switches on
	 * them to know which side was picked.
	 */
	private static final int TAG_START_DATE_DIALOG = 0;

	private static final int TAG_START_TIME_DIALOG = 1;

	private static final int TAG_END_DATE_DIALOG = 2;

	private static final int TAG_END_TIME_DIALOG = 3;

	private ImageView mStartDate;

	private ImageView mStartTime;

	private ImageView mEndDate;

	private ImageView mEndTime;

	/**
	 * Start and end are kept as separate fields, with months zero-based as in Calendar and
	 * DatePicker. postJob builds the request times from these fields, not from the texts.
	 */
	private int mStartYear;

	private int mStartMonth;

	private int mStartDay;

	private int mStartHour;

	private int mStartMinute;

	private int mEndYear;

	private int mEndMonth;

	private int mEndDay;

	private int mEndHour;

	private int mEndMinute;

	/** For Processing Dialog **/
	private ProgressDialog mProgress;

	/**
	 * True while the post task's progress dialog is meant to be visible. Its completion handler
	 * does nothing unless it is set.
	 */
	private boolean mShownProgressDialog;

	/**
	 * The clinic download's own dialog and flag, so that a post handed over by a rotation and the
	 * new download each report their result.
	 */
	private ProgressDialog mDownloadProgress;

	private boolean mShownDownloadProgressDialog;

	private PostJobTask mPostJobTask;

	private DownloadClinicTask mDownloadClinicTask;

	/**
	 * Outcome of the last post. It is static so that the instance replacing this one after a
	 * rotation can read what a task started here wrote. It is written in the background and read
	 * in the completion handler.
	 */
	private static boolean sJobPosted = false;

	private static String sJobPostErrorMessage = "";

	/**
	 * Same pattern for the clinic download: it becomes true only once the list has been fetched
	 * and stored.
	 */
	private static boolean sClinicDownloaded = false;

	private static String sDownloadClinicErrorMessage = "";

	/**
	 * Entries of the long-press menu on the timestamp fields; position 0 clears the field.
	 */
	public static final String[] contextMenuTypeDate = { "Clear" };

	/**
	 * Shared pattern of weekday, day-month-year and 24-hour time. It formats picked times for
	 * display and parses the texts back at submission.
	 */
	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat simpleDateFormatter = new SimpleDateFormat(
			"EEE, dd-MM-yyyy HH:mm");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_job);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(getString(R.string.action_post_job));

		mProgress = new ProgressDialog(this);
		mProgress.setMessage("Please wait...");

		mSubmit = (Button) findViewById(R.id.postjob_submit);
		mStartTimestamp = (EditText) findViewById(R.id.postjob_start);
		mEndTimestamp = (EditText) findViewById(R.id.postjob_end);
		mPayPerHour = (EditText) findViewById(R.id.postjob_payperhour);
		mContact = (EditText) findViewById(R.id.postjob_contact);
		mPhone = (EditText) findViewById(R.id.postjob_phone);
		mDescription = (EditText) findViewById(R.id.postjob_description);
		mDuration = (EditText) findViewById(R.id.postjob_duration);

		// Without a key listener the field cannot be typed into, so its text comes only from the
		// pickers or is cleared from the menu.
		mStartTimestamp.setKeyListener(null);
		mStartTimestamp.setOnLongClickListener(new View.OnLongClickListener() {

			public boolean onLongClick(View arg0) {
				// Returning false leaves the long click unconsumed.
				createTimestampContextMenuDialog(mStartTimestamp).show();
				return false;
			}
		});
		mEndTimestamp.setKeyListener(null);
		mEndTimestamp.setOnLongClickListener(new View.OnLongClickListener() {

			public boolean onLongClick(View arg0) {
				createTimestampContextMenuDialog(mEndTimestamp).show();
				return false;
			}
		});

		mAddedClinics = new ArrayList<LocumClinic>();
		ArrayList<String> clinicNames = new ArrayList<String>();
		mClinic = (Spinner) findViewById(R.id.postjob_clinic);
		mClinicAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item, clinicNames);
		// Apply the adapter to the spinner
		mClinic.setAdapter(mClinicAdapter);

		mClinic.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				
				// Ignores positions that have no downloaded clinic behind them. A valid pick
				// overwrites contact and phone with that clinic's details, replacing anything
				// typed.
				if (position != -1 && position < mAddedClinics.size()) {
					LocumClinic currentClinic = mAddedClinics.get(position);
					if (currentClinic != null) {
						mContact.setText(currentClinic.getContactName());
						mPhone.setText(currentClinic.getPhoneNumber());
					}
				}
			}

			public void onNothingSelected(AdapterView<?> parentView) {
				
			}
		});

		mJobFlag = (Spinner) findViewById(R.id.postjob_flag);
		ArrayAdapter<CharSequence> flagAdapter = ArrayAdapter
				.createFromResource(this, R.array.jobflags_array,
						android.R.layout.simple_spinner_item);
		// Layout to use when the list of choices appears
		flagAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		mJobFlag.setAdapter(flagAdapter);

		// Get current date time
		final Calendar c = Calendar.getInstance();
		// Start and end both begin at the current time; the start is then rounded below and the
		// end copied from it.
		mStartHour = c.get(Calendar.HOUR_OF_DAY);
		mStartMinute = c.get(Calendar.MINUTE);
		mStartYear = c.get(Calendar.YEAR);
		mStartMonth = c.get(Calendar.MONTH);
		mStartDay = c.get(Calendar.DATE);
		mEndHour = c.get(Calendar.HOUR_OF_DAY);
		mEndMinute = c.get(Calendar.MINUTE);
		mEndYear = c.get(Calendar.YEAR);
		mEndMonth = c.get(Calendar.MONTH);
		mEndDay = c.get(Calendar.DATE);

		// Rounds the default start minute: 0 to 14 becomes 0, 15 to 44 becomes 30 and 45 to 59
		// becomes the next full hour, so 10:20 becomes 10:30, 10:50 becomes 11:00 and 23:50 becomes
		// 00:00 of the next day.
		if (mStartMinute >= 0 && mStartMinute < 15) {
			mStartMinute = 0;
		} else if (mStartMinute >= 15 && mStartMinute < 30) {
			mStartMinute = 30;
		} else if (mStartMinute >= 30 && mStartMinute < 45) {
			mStartMinute = 30;
		} else if (mStartMinute >= 45 && mStartMinute < 60) {
			mStartMinute = 0;
			Calendar newCalendar = Calendar.getInstance();
			// Adding an hour to the current instant, rather than incrementing the hour field, lets
			// the hour wrap and the year, month and day follow it across midnight or a month end.
			newCalendar.setTime(new Date(c.getTime().getTime() + 60 * 60 * 1000));
			mStartHour = newCalendar.get(Calendar.HOUR_OF_DAY);
			mStartYear = newCalendar.get(Calendar.YEAR);
			mStartMonth = newCalendar.get(Calendar.MONTH);
			mStartDay = newCalendar.get(Calendar.DATE);
		}
		// The end starts equal to the rounded start, so the end pickers open on the same moment.
		mEndMinute = mStartMinute;
		mEndHour = mStartHour;
		mEndYear = mStartYear;
		mEndMonth = mStartMonth;
		mEndDay = mStartDay;

		mStartDate = (ImageView) findViewById(R.id.postjob_start_date_select);
		mStartDate.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showDialog(TAG_START_DATE_DIALOG);
			}
		});
		mStartTime = (ImageView) findViewById(R.id.postjob_start_time_select);
		mStartTime.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showDialog(TAG_START_TIME_DIALOG);
			}
		});
		mEndDate = (ImageView) findViewById(R.id.postjob_end_date_select);
		mEndDate.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showDialog(TAG_END_DATE_DIALOG);
			}
		});
		mEndTime = (ImageView) findViewById(R.id.postjob_end_time_select);
		mEndTime.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showDialog(TAG_END_TIME_DIALOG);
			}
		});

		// Captured for the click listener, where this would refer to the listener itself.
		final PostJob activity = this;

		mSubmit.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("SimpleDateFormat")
			public void onClick(View v) {

				// VALIDATION STARTS
				if (mAddedClinics != null && mAddedClinics.size() == 0) {
					showToast("Please add clinic first");
					return;
				}

				if (mStartTimestamp.getText().toString().trim().length() == 0) {
					showToast("Please enter start time");
					return;
				}

				if (mEndTimestamp.getText().toString().trim().length() == 0) {
					showToast("Please enter end time");
					return;
				}

				if (mDuration.getText().toString().trim().length() == 0) {
					showToast("Please enter duration (in hours)");
					return;
				}

				// The texts are parsed only to check their order; the request is built from the
				// picked fields. Equal start and end pass, because after is strict.
				Date start = null;
				Date end = null;
				try {
					start = simpleDateFormatter.parse(mStartTimestamp.getText()
							.toString());
					end = simpleDateFormatter.parse(mEndTimestamp.getText()
							.toString());
					Log.e("start", simpleDateFormatter.format(start));
					Log.e("end", simpleDateFormatter.format(end));
					if (start.after(end)) {
						showToast("Please enter end time greater than start time");
						return;
					}
				} catch (ParseException e) {
					showToast("Please enter start and end time in valid format");
					return;
				}

				if (mPayPerHour.getText().toString().trim().length() == 0) {
					showToast("Please enter pay per hour");
					return;
				}

				try {
					double duration = Double.parseDouble(mDuration.getText()
							.toString());
					// Hundredths of an hour must be a multiple of 50: 1.5 gives 150 and passes,
					// while 1.25 gives 125 and is refused. The int cast drops any digits beyond
					// hundredths.
					int parts = (int) (duration * 100);
					if (parts % 50 != 0) {
						showToast("Please enter duration in interval of 0.5");
						return;
					}
				} catch (NumberFormatException e) {
					showToast("Please enter duration in valid format");
					return;
				}
				try {
					// Only checks that the pay parses; postJob converts it again.
					Double.parseDouble(mPayPerHour.getText().toString());
				} catch (NumberFormatException e) {
					showToast("Please enter pay per hour in valid format");
					return;
				}

				if (mContact.getText().toString().trim().length() == 0) {
					showToast("Please enter contact name");
					return;
				}

				if (mPhone.getText().toString().trim().length() == 0) {
					showToast("Please enter phone number");
					return;
				}

				// VALIDATION ENDS

				mPostJobTask = new PostJobTask(activity);
				mPostJobTask.execute();
			}
		});

		// After recreation the saved flag decides whether onResume shows the progress dialog
		// again, and the picked start and end come back.
		if (savedInstanceState != null) {
			mShownProgressDialog = savedInstanceState
					.getBoolean("mShownProgressDialog");
			// Indexes 0 to 4 hold the start year, month, day, hour and minute, and 5 to 9 hold the
			// same for the end, in the order onSaveInstanceState writes them.
			int[] picked = savedInstanceState.getIntArray("mPicked");
			mStartYear = picked[0];
			mStartMonth = picked[1];
			mStartDay = picked[2];
			mStartHour = picked[3];
			mStartMinute = picked[4];
			mEndYear = picked[5];
			mEndMonth = picked[6];
			mEndDay = picked[7];
			mEndHour = picked[8];
			mEndMinute = picked[9];
		} else {
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// On a fresh launch with a postJob extra the progress flag starts cleared.
				if (extras.containsKey("postJob")) {
					mShownProgressDialog = false;
				}
			}
		}
		// A List here is what onRetainNonConfigurationInstance returned before a rotation. Its
		// first element is the running post task, which is rebound so that its completion reaches
		// this instance. Otherwise an unstarted task is made so that mPostJobTask is set.
		Object retained = getLastNonConfigurationInstance();
		if (retained instanceof List) {
			retained = ((List<?>) retained).get(0);
			if (retained instanceof PostJobTask) {
				mPostJobTask = (PostJobTask) retained;
				mPostJobTask.setActivity(this);
			}
		} else {
			mPostJobTask = new PostJobTask(this);
		}

		// The clinic list is fetched again on every creation, rotations included. The spinner
		// stays empty until the fetch completes.
		mDownloadClinicTask = new DownloadClinicTask(this);
		mDownloadClinicTask.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Called before the Activity is recreated on a configuration change. The
	 * post task is detached and handed over to the next Activity instance.
	 */
	@Override
	public List<Object> onRetainNonConfigurationInstance() {
		// Clears the task's reference to this instance until the next instance attaches itself in
		// onCreate.
		mPostJobTask.detach();
		List<Object> list = new ArrayList<Object>();
		list.add(mPostJobTask);
		return (list);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("mShownProgressDialog", mShownProgressDialog);
		// The picked start and end build the request, so they are kept with the texts they fill.
		outState.putIntArray("mPicked", new int[] { mStartYear, mStartMonth, mStartDay, mStartHour, mStartMinute,
				mEndYear, mEndMonth, mEndDay, mEndHour, mEndMinute });
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Each dialog is dismissed while paused and shown again in onResume as long as its flag is
		// still set.
		if (mShownProgressDialog && mProgress != null) {
			mProgress.dismiss();
		}
		if (mShownDownloadProgressDialog && mDownloadProgress != null) {
			mDownloadProgress.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mShownProgressDialog && mProgress != null) {
			mProgress.show();
		}
		if (mShownDownloadProgressDialog && mDownloadProgress != null) {
			mDownloadProgress.show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// The action bar's home button behaves like back, returning a cancelled result.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Build.VERSION.SDK is a string and is parsed here. Only below level 7 is the back key
		// routed to onBackPressed by hand, and the event still goes on to the superclass.
		if (Integer.valueOf(Build.VERSION.SDK) < 7) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {
				// this will call onBackPressed() that we are overriding
				onBackPressed();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {

		// readOnly true with RESULT_CANCELED tells the caller nothing was posted. A successful
		// post returns RESULT_OK with readOnly false instead.
		Intent mIntent = new Intent();
		mIntent.putExtra("readOnly", true);

		setResult(RESULT_CANCELED, mIntent);

		// close this activity
		finish();
	}

	/**
	 * Update Date/Time display
	 */
	private void updateDateTimeDisplay(int id) {
		// Both moments are rebuilt from the fields on each call, so the start case sees the
		// current end and the end case sees the current start.
		Date startdatetime = new GregorianCalendar(mStartYear, mStartMonth,
				mStartDay, mStartHour, mStartMinute).getTime();
		Date enddatetime = new GregorianCalendar(mEndYear, mEndMonth, mEndDay,
				mEndHour, mEndMinute).getTime();
		switch (id) {
		case TAG_START_DATE_DIALOG:
		case TAG_START_TIME_DIALOG:
			mStartTimestamp.setText(simpleDateFormatter.format(startdatetime));

			// While the end text is empty, the end fields follow the start so the end pickers open
			// on it. The end text itself is not written here.
			if (mEndTimestamp.getText().toString().trim().length() == 0) {
				mEndYear = mStartYear;
				mEndMonth = mStartMonth;
				mEndDay = mStartDay;
				mEndHour = mStartHour;
				mEndMinute = mStartMinute;
			}

			break;
		case TAG_END_DATE_DIALOG:
		case TAG_END_TIME_DIALOG:

			mEndTimestamp.setText(simpleDateFormatter.format(enddatetime));

			// Duration is filled only when its field is empty and the end is strictly after the
			// start, so a typed duration is left alone.
			if (mDuration.getText().toString().trim().length() == 0) {
				// AUTO POPULATE duration field
				if (enddatetime.after(startdatetime)) {
					mDuration.setText(""
							+ DordabexUtil.getDateDiffInHour(startdatetime,
									enddatetime));
				}

			}

			break;
		}
	}

	// ---------- Timestamp Context Menu ----------//

	private Dialog createTimestampContextMenuDialog(final EditText editText) {
		// Builds a one-entry list dialog, Clear, for the long-pressed field. A new dialog is built
		// on each long press.
		final ListView labelTypeList = new ListView(this);
		ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(this,
				R.layout.simple_list_item_1, R.id.text1, contextMenuTypeDate);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setInverseBackgroundForced(true);
		builder.setView(labelTypeList);

		final Dialog contextMenuDialog = builder.create();

		labelTypeList.setAdapter(modeAdapter);
		labelTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The dialog closes before acting. Clearing empties the text only; the picked
				// fields keep their values, and the empty text blocks submission until a picker
				// sets it again.
				contextMenuDialog.dismiss();
				switch (position) {
				case 0: // Clear button pressed
					editText.setText("");
					break;
				}
			}
		});

		return contextMenuDialog;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Android creates each managed dialog once per id and reuses it afterwards. The initial
		// date or time passed here therefore applies only the first time that picker is shown.
		Dialog dialog = null;
		switch (id) {
		case TAG_START_DATE_DIALOG:
			dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

						public void onDateSet(DatePicker view, int year,
								int month, int day) {
							mStartYear = year;
							mStartMonth = month;
							mStartDay = day;
							updateDateTimeDisplay(TAG_START_DATE_DIALOG);
						}
					}, mStartYear, mStartMonth, mStartDay);
			break;
		case TAG_START_TIME_DIALOG:
			// The false argument asks for a 12-hour clock in both time pickers.
			dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

						public void onTimeSet(TimePicker view, int hourOfDay,
								int minute) {
							mStartHour = hourOfDay;
							mStartMinute = minute;
							updateDateTimeDisplay(TAG_START_TIME_DIALOG);
						}
					}, mStartHour, mStartMinute, false);
			break;
		case TAG_END_DATE_DIALOG:
			dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

						public void onDateSet(DatePicker view, int year,
								int month, int day) {
							mEndYear = year;
							mEndMonth = month;
							mEndDay = day;
							updateDateTimeDisplay(TAG_END_DATE_DIALOG);
						}
					}, mEndYear, mEndMonth, mEndDay);
			break;
		case TAG_END_TIME_DIALOG:
			dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

						public void onTimeSet(TimePicker view, int hourOfDay,
								int minute) {
							mEndHour = hourOfDay;
							mEndMinute = minute;
							updateDateTimeDisplay(TAG_END_TIME_DIALOG);
						}
					}, mEndHour, mEndMinute, false);
			break;
		}
		return dialog;
	}

	private void showToast(String msg) {
		// Uses the long duration for validation messages and results alike.
		Toast error = Toast.makeText(PostJob.this, msg, Toast.LENGTH_LONG);
		error.show();
	}

	/**
	 * Acts only while the progress flag is set, and clears the flag before showing the outcome, so
	 * a second call does nothing. Success returns RESULT_OK and closes the screen. Failure shows
	 * the server's or the exception's message when there is one and keeps the form open for
	 * another try.
	 */
	void markJobPostTaskCompleted() {
		if (mShownProgressDialog) {
			if (mProgress != null) {
				mProgress.dismiss();
			}
			mShownProgressDialog = false;
			if (sJobPosted) {
				showToast("Job posted!");
				
				Intent mIntent = new Intent();
				mIntent.putExtra("readOnly", false);
				
				setResult(RESULT_OK, mIntent);
				// close this activity
				finish();
			} else {
				if (sJobPostErrorMessage != null
						&& sJobPostErrorMessage.length() != 0) {
					showToast("Unable to post job" + " : "
							+ sJobPostErrorMessage);
				} else {
					showToast("Unable to post job");
				}
			}
		}
	}

	/**
	 * Refills the spinner's names from mAddedClinics in list order, so each spinner position
	 * indexes the same clinic. On failure the spinner keeps what it held and a toast explains why.
	 */
	void markClinicDownloadTaskCompleted() {
		if (mShownDownloadProgressDialog) {
			if (mDownloadProgress != null) {
				mDownloadProgress.dismiss();
			}
			mShownDownloadProgressDialog = false;
			if (sClinicDownloaded) {
				mClinicAdapter.clear();
				for (LocumClinic clinic : mAddedClinics) {
					mClinicAdapter.add(clinic.getClinicname());
				}
				mClinicAdapter.notifyDataSetChanged();
			} else {
				if (sDownloadClinicErrorMessage != null
						&& sDownloadClinicErrorMessage.length() != 0) {
					showToast("Unable to download clinic list" + " : "
							+ sDownloadClinicErrorMessage);
				} else {
					showToast("Unable to download clinic list");
				}
			}
		}
	}
	
    /**
     * Runs on PostJobTask's background thread and reports only through sJobPosted and
     * sJobPostErrorMessage. It resets both first so an earlier outcome cannot carry into this
     * attempt.
     */
    private void postJob() {
        sJobPosted = false;
        sJobPostErrorMessage = "";

        // Without a connection nothing is sent, and the message names the reason.
        if (!NetworkUtil
                .isConnectedToInternet(getApplicationContext())) {
            sJobPosted = false;
            sJobPostErrorMessage = "No Internet Connection";
        } else {
            try {
                
                // Sent as -1 when no downloaded clinic is selected.
                int clinicId = -1;
                int position = mClinic.getSelectedItemPosition();
                if (position != -1 && position < mAddedClinics.size()) {
                	LocumClinic currentClinic = mAddedClinics.get(position);
					if (currentClinic != null) {
						clinicId = currentClinic.getId();
					}
				}
                int spinnerValue = -1;
                int selectedPosition = mJobFlag.getSelectedItemPosition();
                if (selectedPosition != -1) {
                	spinnerValue = selectedPosition;
                }
                String description = mDescription.getText().toString();
                Date startdatetime = new GregorianCalendar(mStartYear, mStartMonth,
		    			mStartDay, mStartHour, mStartMinute).getTime();
		        Date enddatetime = new GregorianCalendar(mEndYear, mEndMonth, mEndDay,
		    			mEndHour, mEndMinute).getTime();
                String contactName = mContact.getText().toString();
                String phone = mPhone.getText().toString();
                // Duration goes out in whole minutes, so 1.5 hours becomes 90. It stays -1 if the
                // text does not parse.
                long duration = -1;
                try {
                	duration = (int)(Double.parseDouble(mDuration.getText()
					.toString()) * 60);
                } catch (Exception e) {
                	
                }
                int payperhour = -1;
                try {
                	// The pay is sent in exact hundredths, further digits cut, so 32.55 gives 3255.
                	// If parsing fails it stays -1.
                	payperhour = new java.math.BigDecimal(mPayPerHour
        					.getText().toString()).movePointRight(2).intValue();
                } catch (NumberFormatException e) {

        		}
                
                // Credentials come from the same profile preferences the clinic download reads,
                // and they end up in a Basic Authorization header.
                SharedPreferences prefs = getApplicationContext().getSharedPreferences(
        				"dordabex_profile_prefs", 0);
        		String usernameOrEmail = AppDelegate.getUsernameOrEmail(prefs);
        		String password = AppDelegate.getPassword(prefs);
                
                String urlHostName = "jobs-server.example";
                String urlHostPort = "8080";
                String urlHostAddress = DordabexUtil
                        .concatHostNameAndPort(urlHostName, urlHostPort);

                String resourcePath = "Locum/rest/api/jobs";
                // DordabexUtil joins the host and port, and the resource path is appended directly
                // after.
                String url = urlHostAddress + resourcePath;

                JSONObject object = new JSONObject();
                object.put("contactname", contactName);
                object.put("contactphone", phone);
                object.put("clinicid", clinicId);
                object.put("duration", duration);
                object.put("payperhour", payperhour);
                object.put("description", description);
                // Times are sent as whole seconds since the epoch, with milliseconds dropped.
                object.put("starttime", startdatetime.getTime() / 1000);
                object.put("endtime", enddatetime.getTime() / 1000);
                object.put("flag", spinnerValue);
                
                HttpHeaders headers = new HttpHeaders();
                headers.setContentType(MediaType.APPLICATION_JSON);
                List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
                acceptableMediaTypes.add(MediaType.APPLICATION_JSON);
                headers.setAccept(acceptableMediaTypes);
                headers.set("Authorization",
                        "Basic "
                                + DordabexUtil.encodeUsernamePassword(
                                        usernameOrEmail,
                                        password));
                HttpEntity<String> requestEntity = new HttpEntity<String>(
                        object.toString(), headers);

                // Create a new RestTemplate instance
                RestTemplate restTemplate = new RestTemplate();
                // Connections go through the Apache HttpComponents request factory. The string
                // converter added below lets the body be sent and read as a plain String.
                restTemplate.setRequestFactory(new HttpComponentsClientHttpRequestFactory());

                // Add the String Message converter
                restTemplate.getMessageConverters().add(
                        new StringHttpMessageConverter());

                ResponseEntity<String> responseEntity = null;
                responseEntity = restTemplate.exchange(url, HttpMethod.POST,
                        requestEntity, String.class);

                HttpStatus status = responseEntity.getStatusCode();
                String result = responseEntity.getBody();
                // Only 201 Created counts as posted. Any other status that does not throw makes
                // the response body the message.
                if (status == HttpStatus.CREATED) {
                    sJobPosted = true;
                    sJobPostErrorMessage = "";
                } else {
                    sJobPosted = false;
                    sJobPostErrorMessage = result;
                }

            } catch (HttpServerErrorException ex) {
                // Error statuses thrown by RestTemplate carry the server's body, which becomes the
                // message shown to the user.
                sJobPosted = false;
                sJobPostErrorMessage = ex
                        .getResponseBodyAsString();
                
            } catch (HttpClientErrorException ex) {
                sJobPosted = false;
                sJobPostErrorMessage = ex
                        .getResponseBodyAsString();
            } catch (ResourceAccessException ex) {
                // Connection failures get a fixed message rather than the exception's text.
                sJobPosted = false;
                sJobPostErrorMessage = "Server is Unreachable";
            } catch (Exception e) {
                sJobPosted = false;
                sJobPostErrorMessage = e.getMessage();
                
            }
        }
    }

	/**
	 * Runs postJob in the background and forwards its outcome to whichever instance is attached
	 * when it finishes. It moves between instances through detach and setActivity.
	 */
	private class PostJobTask extends AsyncTask<Void, Void, Void> {

		private boolean completed;
		private PostJob activity = null;

		PostJobTask(PostJob activity) {
			attach(activity);
		}

		@Override
		protected Void doInBackground(Void... unused) {
			sJobPosted = false;
			sJobPostErrorMessage = "";
			// The screen the job was submitted on, whose form holds it; activity is null while a
			// rotation hands the task over.
			postJob();
			return (null);
		}

		@Override
		protected void onProgressUpdate(Void... unused) {

		}

		@Override
		protected void onPostExecute(Void unused) {
			// completed makes the notification happen at most once for each task.
			if (!completed) {
				completed = true;
				notifyActivityTaskCompleted();
			}
		}

		@Override
		protected void onPreExecute() {
			// Setting this flag lets markJobPostTaskCompleted act and lets onResume show the
			// dialog again. A fresh, non-cancellable dialog replaces the one made in onCreate,
			// using the attached activity as its context.
			mShownProgressDialog = true;
			mProgress = new ProgressDialog(activity);
			mProgress.setMessage("Posting job...");
			mProgress.setCancelable(false);
			mProgress.show();
		}

		private void setActivity(PostJob activity) {
			this.activity = activity;
		}

		void detach() {
			activity = null;
		}

		void attach(PostJob activity) {
			this.activity = activity;
		}

		/**
		 * Does nothing while no instance is attached.
		 */
		private void notifyActivityTaskCompleted() {
			if (activity != null) {
				activity.markJobPostTaskCompleted();
			}
		}
	}

	/**
	 * Fetches the clinics the signed-in user added and hands them to the form. It has no detach
	 * method, so it keeps the instance that created it.
	 */
	private class DownloadClinicTask extends AsyncTask<Void, Void, Void> {

		private boolean completed;
		private PostJob activity = null;

		DownloadClinicTask(PostJob activity) {
			attach(activity);
		}

		@Override
		protected Void doInBackground(Void... unused) {
			sClinicDownloaded = false;
			sDownloadClinicErrorMessage = "";

			// Uses the outer activity's context for the connection check and for the preferences.
			if (!NetworkUtil.isConnectedToInternet(getApplicationContext())) {
				sClinicDownloaded = false;
				sDownloadClinicErrorMessage = "No Internet Connection";
			} else {
				try {
					SharedPreferences prefs = getSharedPreferences(
							"dordabex_profile_prefs", 0);
					String usernameOrEmail = AppDelegate
							.getUsernameOrEmail(prefs);
					String password = AppDelegate.getPassword(prefs);
					LocumUser user = AppDelegate.getUser(prefs);

					LocumClinicJsonReader reader = new LocumClinicJsonReader(
							usernameOrEmail, password);

					// The result replaces mAddedClinics as a whole. The spinner is updated later,
					// on the main thread, in markClinicDownloadTaskCompleted.
					mAddedClinics = reader.searchClinicAddedBy(user.getId());
					Log.e("#mAddedClinics.size() = ", ""  + mAddedClinics.size());
					// If any step above throws, the flag stays false and the failure toast gives
					// the exception's message.
					sClinicDownloaded = true;
				} catch (Exception e) {
					sDownloadClinicErrorMessage = e.getMessage();
				}
			}
			return (null);
		}

		@Override
		protected void onProgressUpdate(Void... unused) {

		}

		@Override
		protected void onPostExecute(Void unused) {
			if (!completed) {
				completed = true;
				notifyActivityTaskCompleted();
			}
		}

		@Override
		protected void onPreExecute() {
			// Mirrors PostJobTask but with its own flag and dialog, so a download and a post can
			// be pending together.
			mShownDownloadProgressDialog = true;
			mDownloadProgress = new ProgressDialog(activity);
			mDownloadProgress.setMessage("Downloading clinic list...");
			mDownloadProgress.setCancelable(false);
			mDownloadProgress.show();
		}

		void attach(PostJob activity) {
			this.activity = activity;
		}

		/**
		 * Does nothing when no instance is attached.
		 */
		private void notifyActivityTaskCompleted() {
			if (activity != null) {
				activity.markClinicDownloadTaskCompleted();
			}
		}
	}
}
