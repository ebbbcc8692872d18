/*
 * Shows one locum job in an edit form, checks the entries, and saves or deletes the job through a
 * REST service, with a background download of the user's clinics filling the clinic spinner.
 * onCreate fills the form from the job carried as JSON in the intent or in saved state, then
 * starts the download. Save runs the form checks in onOptionsItemSelected before a SaveJobTask
 * posts the form as JSON; delete passes through a confirmation dialog to a DeleteJobTask. Each
 * task writes its outcome to a static flag and message pair, and its onPostExecute calls the
 * matching mark*Completed method, which closes the progress dialog and either finishes with
 * RESULT_OK or shows a toast. Save and delete tasks are handed to the next instance across a
 * configuration change, and the mShown* flags let dialogs be dismissed and reshown across pause
 * and resume.
 */
package sg.com.dordabex.locum;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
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
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;

import java.text.DecimalFormat;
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
import sg.com.dordabex.locum.model.LocumJob;
import sg.com.dordabex.locum.model.LocumUser;
import sg.com.dordabex.locum.util.DordabexUtil;
import sg.com.dordabex.locum.util.NetworkUtil;

public class EditJob extends SherlockActivity {
	private EditText mContact;
	private EditText mPayPerHour;
	private EditText mPhone;
	private EditText mDescription;
	private EditText mDuration;
	private EditText mStartTimestamp;
	private EditText mEndTimestamp;
	/**
	 * Built once per onCreate by createDeleteConfirmationDialog; the delete button only shows it.
	 */
	private Dialog mDeleteConfirmationDialog;
	private Spinner mClinic;
	private ArrayAdapter<String> mClinicAdapter;
	private Spinner mJobFlag;
	/**
	 * Each SaveJobTask.onPreExecute replaces this with a new dialog. The one built in onCreate is
	 * what onResume reshows after a recreation that restored mShownProgressDialog as true while a
	 * handed-over save runs.
	 */
	private ProgressDialog mProgress;
	private ProgressDialog mDeleteProgress;
	/**
	 * Created only in DownloadInfoTask.onPreExecute, so it is null until the first download
	 * starts; onPause and onResume check for that.
	 */
	private ProgressDialog mDownloadProgress;

	private SaveJobTask mSaveJobTask;
	private DeleteJobTask mDeleteJobTask;
	/**
	 * Not handed over in onRetainNonConfigurationInstance; every onCreate makes and runs a new
	 * one.
	 */
	private DownloadInfoTask mDownloadInfoTask;

	/**
	 * Written on the background thread and read in onPostExecute. Being static, they outlive the
	 * activity instance, so an instance that received a running task after a rotation reads that
	 * task's outcome. Each run clears its pair before doing any work.
	 */
	private static boolean sJobDeleted = false;
	private static String sJobDeleteErrorMessage = "";
	private static boolean sJobSaved = false;
	private static String sJobSaveErrorMessage = "";
	private static boolean sInfoDownloaded = false;
	private static String sDownloadInfoErrorMessage = "";

	/**
	 * These record which dialogs are open. onPause dismisses them, onResume shows them again, and
	 * all but the download's, which each onCreate starts again, are kept in the saved-state
	 * bundle. The mark*Completed methods act only while the matching flag is true.
	 */
	private boolean mShownProgressDialog;
	private boolean mShownDeleteProgressDialog;
	private boolean mShownDeleteConfirmationDialog;
	private boolean mShownDownloadProgressDialog;

	/**
	 * Parsed with Gson from the "data" extra or the "mData" saved string. It stays null when
	 * neither is present; then resetForm leaves the form empty and both request URLs carry no job
	 * id.
	 */
	private LocumJob mJob;
	/**
	 * Filled by the download from mJob's clinic id; only its id is used, to find the spinner
	 * position of the job's clinic.
	 */
	private LocumClinic mJobClinic;
	/**
	 * The clinic spinner's last selected position, -1 before the download selects the job's
	 * clinic. That first selection keeps the job's own contact; a later change is the user's.
	 */
	private int mClinicPosition = -1;
	/**
	 * The adapter's names are added in this list's order, so a spinner position indexes this list
	 * directly. It starts empty, and the download replaces it with the fetched list.
	 */
	private List<LocumClinic> mAddedClinics;

	/**
	 * Ids passed to showDialog; onCreateDialog and updateDateTimeDisplay switch on the same
	 * values.
	 */
	private static final int TAG_START_DATE_DIALOG = 0;
	private static final int TAG_START_TIME_DIALOG = 1;
	private static final int TAG_END_DATE_DIALOG = 2;
	private static final int TAG_END_TIME_DIALOG = 3;
	/**
	 * The picked date parts, with the month 0-based as in Calendar.MONTH and DatePickerDialog.
	 * postJob builds the request times from these fields, not from the text shown in the timestamp
	 * boxes.
	 */
	private int mStartHour;
	private int mStartMinute;
	private int mStartYear;
	private int mStartMonth;
	private int mStartDay;
	private int mEndHour;
	private int mEndMinute;
	private int mEndYear;
	private int mEndMonth;
	private int mEndDay;
	private ImageView mStartDate;
	private ImageView mEndDate;
	private ImageView mStartTime;
	private ImageView mEndTime;
	private Button mDelete;

	/**
	 * Index 0 matches case 0 in createTimestampContextMenuDialog, which clears the box.
	 */
	public static final String[] contextMenuTypeDate = { "Clear" };

	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("EEE, dd-MM-yyyy HH:mm");
	/**
	 * Up to two decimals with no trailing zeros: 90 minutes / 60 gives "1.5", 3255 / 100 gives
	 * "32.55", and 3000 / 100 gives "30".
	 */
	private static DecimalFormat simpleDecimalFormatter = new DecimalFormat("#.##");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_job);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(getString(R.string.action_edit_job));

		mProgress = new ProgressDialog(this);
		mProgress.setMessage("Please wait...");

		mDeleteProgress = new ProgressDialog(this);
		mDeleteProgress.setMessage("Please wait...");

		// This button opens the delete confirmation; it does not save.
		mDelete = (Button) findViewById(R.id.editjob_submit);
		mStartTimestamp = (EditText) findViewById(R.id.editjob_start);
		mEndTimestamp = (EditText) findViewById(R.id.editjob_end);
		mPayPerHour = (EditText) findViewById(R.id.editjob_payperhour);
		mContact = (EditText) findViewById(R.id.editjob_contact);
		mPhone = (EditText) findViewById(R.id.editjob_phone);
		mDescription = (EditText) findViewById(R.id.editjob_description);
		mDuration = (EditText) findViewById(R.id.editjob_duration);

		// With no key listener the box cannot be typed into, so its text comes only from the
		// pickers or from the long-press clear menu.
		mStartTimestamp.setKeyListener(null);
		mStartTimestamp.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// A new menu dialog is built on each long press. Returning false leaves the long
				// click unconsumed, so the view's own long-click handling still runs.
				createTimestampContextMenuDialog(mStartTimestamp).show();
				return false;
			}
		});

		mEndTimestamp.setKeyListener(null);
		mEndTimestamp.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				createTimestampContextMenuDialog(mEndTimestamp).show();
				return false;
			}
		});

		mAddedClinics = new ArrayList<LocumClinic>();
		ArrayList<String> clinicNames = new ArrayList<String>();
		mClinic = (Spinner) findViewById(R.id.editjob_clinic);
		mClinicAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, clinicNames);
		mClinic.setAdapter(mClinicAdapter);

		mClinic.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				if (position != -1) {
					// Keeps get() inside the list, since the adapter and mAddedClinics are filled
					// at different times.
					if (position < mAddedClinics.size()) {
						LocumClinic currentClinic = mAddedClinics.get(position);
						// Contact and phone are overwritten only when a position was recorded
						// before and the new one differs. Going from position 0 to 2 fills in
						// clinic 2's contact; reselecting the same position leaves the fields
						// alone.
						if (currentClinic != null && mClinicPosition != -1 && position != mClinicPosition) {
							mContact.setText(currentClinic.getContactName());
							mPhone.setText(currentClinic.getPhoneNumber());
						}
					}
				}
				// Recorded even when nothing was filled, so the next change compares against it.
				mClinicPosition = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		// Flag positions come from the resource array. resetForm selects the job's flag as a
		// position, and postJob sends the selected position as the flag.
		mJobFlag = (Spinner) findViewById(R.id.editjob_flag);
		ArrayAdapter<CharSequence> flagAdapter = ArrayAdapter.createFromResource(this, R.array.jobflags_array,
				android.R.layout.simple_spinner_item);
		flagAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mJobFlag.setAdapter(flagAdapter);

		// initialize with the current time
		final Calendar c = Calendar.getInstance();
		mStartHour = c.get(Calendar.HOUR_OF_DAY);
		mStartMinute = c.get(Calendar.MINUTE);
		mStartYear = c.get(Calendar.YEAR);
		mStartMonth = c.get(Calendar.MONTH);
		mStartDay = c.get(Calendar.DAY_OF_MONTH);
		mEndHour = c.get(Calendar.HOUR_OF_DAY);
		mEndMinute = c.get(Calendar.MINUTE);
		mEndYear = c.get(Calendar.YEAR);
		mEndMonth = c.get(Calendar.MONTH);
		mEndDay = c.get(Calendar.DAY_OF_MONTH);

		//
		// start date and time
		//
		mStartDate = (ImageView) findViewById(R.id.editjob_start_date_select);
		mStartDate.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDialog(TAG_START_DATE_DIALOG);
			}
		});

		mStartTime = (ImageView) findViewById(R.id.editjob_start_time_select);
		mStartTime.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDialog(TAG_START_TIME_DIALOG);
			}
		});

		//
		// end date and time
		//
		mEndDate = (ImageView) findViewById(R.id.editjob_end_date_select);
		mEndDate.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDialog(TAG_END_DATE_DIALOG);
			}
		});

		mEndTime = (ImageView) findViewById(R.id.editjob_end_time_select);
		mEndTime.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDialog(TAG_END_TIME_DIALOG);
			}
		});

		mDelete.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				// Set before showing, so onPause and onResume know to dismiss and reshow the
				// confirmation.
				mShownDeleteConfirmationDialog = true;
				mDeleteConfirmationDialog.show();
			}
		});

		// After a restart, the dialog flags and the job come from the bundle. On a first start,
		// they come from the intent extras.
		if (savedInstanceState != null) {
			mShownProgressDialog = savedInstanceState.getBoolean("mShownProgressDialog");
			mShownDeleteProgressDialog = savedInstanceState.getBoolean("mShownDeleteProgressDialog");
			mShownDeleteConfirmationDialog = savedInstanceState.getBoolean("mShownDeleteConfirmationDialog");
			mJob = new Gson().fromJson(savedInstanceState.getString("mData"), LocumJob.class);
		} else {
			Bundle bundle = this.getIntent().getExtras();
			if (bundle != null) {
				// The "editJob" extra starts with no dialogs marked shown and keeps the soft
				// keyboard hidden.
				if (bundle.containsKey("editJob")) {
					mShownProgressDialog = false;
					mShownDeleteProgressDialog = false;
					mShownDeleteConfirmationDialog = false;
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}
				if (bundle.containsKey("data")) {
					mJob = new Gson().fromJson(bundle.getString("data"), LocumJob.class);
				}
			}
		}

		// Runs before the picked values are restored, so on a restart the user's picks win over
		// the job's times.
		resetForm();
		// After a restart the start and end the user picked come back in place of the job's.
		if (savedInstanceState != null) {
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
		}

		// Holds whatever onRetainNonConfigurationInstance returned for the previous instance, or
		// null on a fresh start. Index 0 is the save task and index 1 the delete task, matching
		// the order they are added there.
		Object retained = getLastNonConfigurationInstance();
		if (retained instanceof List<?>) {
			Object retained0 = ((List<?>) retained).get(0);
			if (retained0 instanceof SaveJobTask) {
				mSaveJobTask = (SaveJobTask) retained0;
				// Reattaching lets a task that is still running report to this instance in
				// onPostExecute.
				mSaveJobTask.setActivity(this);
			}
			Object retained1 = ((List<?>) retained).get(1);
			if (retained1 instanceof DeleteJobTask) {
				mDeleteJobTask = (DeleteJobTask) retained1;
				mDeleteJobTask.setActivity(this);
			}
		} else {
			// These are created but not run; a save or a confirmed delete replaces them with a
			// fresh task that runs.
			mSaveJobTask = new SaveJobTask(this);
			mDeleteJobTask = new DeleteJobTask(this);
		}
		// Rebuilt on every creation so onResume can reshow it when mShownDeleteConfirmationDialog
		// came back true from the bundle.
		createDeleteConfirmationDialog();

		mDownloadInfoTask = new DownloadInfoTask(this);
		mDownloadInfoTask.execute();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public List<Object> onRetainNonConfigurationInstance() {
		// Detached first so a task that finishes during the handover does not call into the
		// instance being destroyed; the next onCreate attaches it again.
		mSaveJobTask.detach();
		mDeleteJobTask.detach();
		List<Object> list = new ArrayList<Object>();
		list.add(mSaveJobTask);
		list.add(mDeleteJobTask);
		return list;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("mShownProgressDialog", mShownProgressDialog);
		outState.putBoolean("mShownDeleteProgressDialog", mShownDeleteProgressDialog);
		outState.putBoolean("mShownDeleteConfirmationDialog", mShownDeleteConfirmationDialog);
		outState.putString("mData", (new Gson()).toJson(mJob));
		// The picked start and end build the request, so they are kept with the texts they fill.
		outState.putIntArray("mPicked", new int[] { mStartYear, mStartMonth, mStartDay, mStartHour, mStartMinute,
				mEndYear, mEndMonth, mEndDay, mEndHour, mEndMinute });
	}

	@Override
	protected void onPause() {
		super.onPause(); // Always call the superclass method first
		// Flags are left set, so onResume shows the same dialogs again.
		if (mShownProgressDialog && mProgress != null) {
			mProgress.dismiss();
		}
		if (mShownDeleteProgressDialog && mDeleteProgress != null) {
			mDeleteProgress.dismiss();
		}
		if (mShownDeleteConfirmationDialog && mDeleteConfirmationDialog != null) {
			mDeleteConfirmationDialog.dismiss();
		}
		if (mShownDownloadProgressDialog && mDownloadProgress != null) {
			mDownloadProgress.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume(); // Always call the superclass method first
		if (mShownProgressDialog && mProgress != null) {
			mProgress.show();
		}
		if (mShownDeleteProgressDialog && mDeleteProgress != null) {
			mDeleteProgress.show();
		}
		if (mShownDeleteConfirmationDialog && mDeleteConfirmationDialog != null) {
			mDeleteConfirmationDialog.show();
		}
		if (mShownDownloadProgressDialog && mDownloadProgress != null) {
			mDownloadProgress.show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.edit_job, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			// The up button leaves the screen the same way as back, with RESULT_CANCELED.
			onBackPressed();
			break;
		case R.id.action_save_job:
			// The checks run in this order, and the first failure shows a toast and breaks before
			// any request is made. The clinic list is empty until a download succeeds, so saving
			// is refused until then.
			if (mAddedClinics != null) {
				if (mAddedClinics.size() == 0) {
					showToast("Please add clinic first");
					break;
				}
			}
			if (mStartTimestamp.getText().toString().trim().length() == 0) {
				showToast("Please enter start time");
				break;
			}
			if (mEndTimestamp.getText().toString().trim().length() == 0) {
				showToast("Please enter end time");
				break;
			}
			if (mDuration.getText().toString().trim().length() == 0) {
				showToast("Please enter duration (in hours)");
				break;
			}
			try {
				// parse needs only a leading match, so the trailing space resetForm appends does
				// not stop parsing.
				Date start = simpleDateFormatter.parse(mStartTimestamp.getText().toString());
				Date end = simpleDateFormatter.parse(mEndTimestamp.getText().toString());
				Log.e("start", simpleDateFormatter.format(start));
				Log.e("end", simpleDateFormatter.format(end));
				// Equal start and end pass; only a start strictly after the end is refused.
				if (start.after(end)) {
					showToast("Please enter end time greater than start time");
					break;
				}
			} catch (ParseException e) {
				showToast("Please enter start and end time in valid format");
				break;
			}
			try {
				double duration = Double.parseDouble(mDuration.getText().toString());
				// Hours times 100 must be a multiple of 50: "1.5" gives 150 and passes, while
				// "1.25" gives 125, which leaves 25 and is refused. Digits beyond hundredths are
				// dropped by the cast.
				int factor = (int) (100 * duration);
				if (factor % 50 != 0) {
					showToast("Please enter duration in interval of 0.5");
					break;
				}
			} catch (NumberFormatException e) {
				showToast("Please enter duration in valid format");
				break;
			}
			if (mPayPerHour.getText().toString().trim().length() == 0) {
				showToast("Please enter pay per hour");
				break;
			}
			try {
				// Parsed only to check the format; postJob reads the text again to build the
				// amount.
				Double.parseDouble(mPayPerHour.getText().toString());
			} catch (NumberFormatException e) {
				showToast("Please enter pay per hour in valid format");
				break;
			}
			if (mContact.getText().toString().trim().length() == 0) {
				showToast("Please enter contact name");
				break;
			}
			if (mPhone.getText().toString().trim().length() == 0) {
				showToast("Please enter phone number");
				break;
			}
			// A new task for each save, since an AsyncTask can run only once.
			mSaveJobTask = new SaveJobTask(this);
			mSaveJobTask.execute();
			break;
		default:
			retValue = super.onOptionsItemSelected(item);
			break;
		}

		return retValue;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Below API level 7, this method calls onBackPressed for the back key; from level 7 on,
		// that call is left to the platform.
		if (Integer.valueOf(Build.VERSION.SDK).intValue() < 7) {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				onBackPressed();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		Intent mIntent = new Intent();
		// "readOnly" true with RESULT_CANCELED tells the caller nothing changed; saves and deletes
		// send false with RESULT_OK.
		mIntent.putExtra("readOnly", true);
		setResult(RESULT_CANCELED, mIntent);
		finish();
	}

	/**
	 * Does nothing when mJob is null, leaving the form empty and the pickers at the current time.
	 */
	private void resetForm() {
		if (mJob != null) {
			// initialize with the job's start and end time
			Calendar startTime = Calendar.getInstance();
			// The job's times are in seconds, so they are multiplied by 1000 for Date; postJob
			// divides by 1000 going back.
			startTime.setTime(new Date(mJob.getStartTime() * 1000L));
			mStartHour = startTime.get(Calendar.HOUR_OF_DAY);
			mStartMinute = startTime.get(Calendar.MINUTE);
			mStartYear = startTime.get(Calendar.YEAR);
			mStartMonth = startTime.get(Calendar.MONTH);
			mStartDay = startTime.get(Calendar.DAY_OF_MONTH);
			Calendar endTime = Calendar.getInstance();
			endTime.setTime(new Date(mJob.getEndTime() * 1000L));
			mEndHour = endTime.get(Calendar.HOUR_OF_DAY);
			mEndMinute = endTime.get(Calendar.MINUTE);
			mEndYear = endTime.get(Calendar.YEAR);
			mEndMonth = endTime.get(Calendar.MONTH);
			mEndDay = endTime.get(Calendar.DAY_OF_MONTH);
			//
			// initialize form
			//
			mStartTimestamp.setText(simpleDateFormatter.format(new Date(mJob.getStartTime() * 1000L)) + " ");
			mEndTimestamp.setText(simpleDateFormatter.format(new Date(mJob.getEndTime() * 1000L)) + " ");
			// The stored duration is in minutes and the box shows hours: 90 becomes "1.5".
			mDuration.setText(simpleDecimalFormatter.format(mJob.getDuration() / 60.0) + "");
			// The stored pay is in hundredths: 3255 becomes "32.55".
			mPayPerHour.setText(simpleDecimalFormatter.format(mJob.getPayPerHour() / 100.0) + "");
			mContact.setText(mJob.getContactName());
			mPhone.setText(mJob.getContactPhone());
			mDescription.setText(mJob.getDescription());
			mJobFlag.setSelection(mJob.getFlag());
		}
	}

	private void updateDateTimeDisplay(int id) {
		// Both dates are rebuilt from the fields; the id only chooses which box to update.
		Date startdatetime = new GregorianCalendar(mStartYear, mStartMonth, mStartDay, mStartHour, mStartMinute).getTime();
		Date enddatetime = new GregorianCalendar(mEndYear, mEndMonth, mEndDay, mEndHour, mEndMinute).getTime();

		switch (id) {
		case TAG_START_DATE_DIALOG:
		case TAG_START_TIME_DIALOG:

			mStartTimestamp.setText(simpleDateFormatter.format(startdatetime));

			// When the end box is empty, the end fields copy the start, so the end pickers open at
			// the picked start.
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

			// The duration is filled in only when the box is empty and the end is after the start,
			// using the whole-hour difference from DordabexUtil.getDateDiffInHour.
			if (mDuration.getText().toString().trim().length() == 0) {
				if (enddatetime.after(startdatetime)) {
					mDuration.setText(DordabexUtil.getDateDiffInHour(startdatetime, enddatetime) + "");
				}
			}

			break;
		}
	}

	/**
	 * Builds a one-item list dialog over the given box; picking "Clear" empties that box, which
	 * makes the save checks ask for it again.
	 */
	private Dialog createTimestampContextMenuDialog(final EditText editText) {
		ListView labelTypeList = new ListView(this);
		ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, R.id.text1, contextMenuTypeDate);
		final AlertDialog.Builder builder;
		final Dialog contextMenuDialog;
		builder = new AlertDialog.Builder(this);
		builder.setInverseBackgroundForced(true);
		builder.setView(labelTypeList);
		contextMenuDialog = builder.create();

		labelTypeList.setAdapter(modeAdapter);
		labelTypeList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Dismissed before acting, so the dialog closes for any item picked.
				contextMenuDialog.dismiss();
				switch (position) {
				case 0:
					editText.setText("");
					break;
				default:
					break;
				}
			}
		});

		return contextMenuDialog;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case TAG_START_DATE_DIALOG:
			dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					mStartYear = year;
					mStartMonth = monthOfYear;
					mStartDay = dayOfMonth;
					updateDateTimeDisplay(TAG_START_DATE_DIALOG);
				}
			}, mStartYear, mStartMonth, mStartDay);
			break;
		case TAG_START_TIME_DIALOG:
			dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					mStartHour = hourOfDay;
					mStartMinute = minute;
					updateDateTimeDisplay(TAG_START_TIME_DIALOG);
				}
			}, mStartHour, mStartMinute, false);
			break;
		case TAG_END_DATE_DIALOG:
			dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					mEndYear = year;
					mEndMonth = monthOfYear;
					mEndDay = dayOfMonth;
					updateDateTimeDisplay(TAG_END_DATE_DIALOG);
				}
			}, mEndYear, mEndMonth, mEndDay);
			break;
		case TAG_END_TIME_DIALOG:
			dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					mEndHour = hourOfDay;
					mEndMinute = minute;
					updateDateTimeDisplay(TAG_END_TIME_DIALOG);
				}
			}, mEndHour, mEndMinute, false);
			break;
		}
		return dialog;
	}

	/**
	 * Both buttons share one listener and switch on which. Clearing mShownDeleteConfirmationDialog
	 * on every exit keeps onResume from reopening a dialog the user has closed.
	 */
	private void createDeleteConfirmationDialog() {
		final EditJob activity = this;
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					mShownDeleteConfirmationDialog = false;
					// A new task per confirmation, since an AsyncTask can run only once. The
					// dialog button closes the dialog on its own.
					mDeleteJobTask = new DeleteJobTask(activity);
					mDeleteJobTask.execute();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					mShownDeleteConfirmationDialog = false;
					mDeleteConfirmationDialog.dismiss();
					break;
				}
			}
		};

		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.dialog_delete_job)).setPositiveButton(getString(R.string.dialog_yes), dialogClickListener)
				.setNegativeButton(getString(R.string.dialog_no), dialogClickListener);
		builder.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean retValue = false;
				// Only the back key is consumed; other keys reach the dialog's default handling.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					mShownDeleteConfirmationDialog = false;
					mDeleteConfirmationDialog.dismiss();
					retValue = true;
				}
				return retValue;
			}
		});

		mDeleteConfirmationDialog = builder.create();
	}

	private void showToast(String msg) {
		Toast error = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		error.show();
	}

	/**
	 * Acts only when this instance showed the delete progress, which after a handover comes from
	 * the flag restored in onCreate.
	 */
	void markJobDeleteTaskCompleted() {
		if (mShownDeleteProgressDialog) {
			if (mDeleteProgress != null) {
				mDeleteProgress.dismiss();
			}
			mShownDeleteProgressDialog = false;

			// On success, the screen finishes with RESULT_OK. On failure, it stays open with a
			// toast that adds the server's message when there is one.
			if (sJobDeleted) {
				Intent mIntent = new Intent();
				mIntent.putExtra("readOnly", false);
				setResult(RESULT_OK, mIntent);
				finish();
			} else {
				if (sJobDeleteErrorMessage == null || sJobDeleteErrorMessage.length() == 0) {
					showToast("Unable to delete job");
				} else {
					showToast("Unable to delete job : " + sJobDeleteErrorMessage);
				}
			}
		}
	}

	/**
	 * Uses mProgress and mShownProgressDialog; the clinic download has a dialog and flag of its
	 * own, so a save handed over by a rotation and the new download both report.
	 */
	void markJobSavedTaskCompleted() {
		if (mShownProgressDialog) {
			if (mProgress != null) {
				mProgress.dismiss();
			}
			mShownProgressDialog = false;

			// Same outcome handling as the delete: finish with RESULT_OK on success, or stay open
			// and show a toast.
			if (sJobSaved) {
				Intent mIntent = new Intent();
				mIntent.putExtra("readOnly", false);
				setResult(RESULT_OK, mIntent);
				finish();
			} else {
				if (sJobSaveErrorMessage == null || sJobSaveErrorMessage.length() == 0) {
					showToast("Unable to save job");
				} else {
					showToast("Unable to save job : " + sJobSaveErrorMessage);
				}
			}
		}
	}

	void markClinicDownloadTaskCompleted() {
		if (mShownDownloadProgressDialog) {
			if (mDownloadProgress != null) {
				mDownloadProgress.dismiss();
			}
			mShownDownloadProgressDialog = false;

			if (sInfoDownloaded) {

				// i walks the list and j records the position whose id equals the job's clinic;
				// for ids 4, 7 and 9 with a job clinic of 7, j ends as 1.
				int i = 0;
				int j = -1;
				// Cleared first, so the names always mirror the list just downloaded.
				mClinicAdapter.clear();

				for (LocumClinic clinic : mAddedClinics) {
					mClinicAdapter.add(clinic.getClinicname());
					if (mJobClinic != null) {
						if (clinic.getId() == mJobClinic.getId()) {
							j = i;
						}

					}
					i++;
				}

				mClinicAdapter.notifyDataSetChanged();

				// j stays -1 when there is no job clinic or no id matches, and the spinner keeps
				// its default selection.
				if (j != -1) {
					mClinic.setSelection(j);
				}
			} else {
				if (sDownloadInfoErrorMessage == null || sDownloadInfoErrorMessage.length() == 0) {
					showToast("Unable to download info");
				} else {
					showToast("Unable to download info : " + sDownloadInfoErrorMessage);
				}
			}
		}
	}

	/**
	 * Runs postJob off the UI thread and reports back to whichever activity is attached when it
	 * finishes.
	 */
	private class SaveJobTask extends AsyncTask<Void, Void, Void> {

		private EditJob activity = null;
		private boolean completed;

		SaveJobTask(EditJob activity) {
			attach(activity);
		}

		@Override
		protected Void doInBackground(Void... unused) {
			sJobSaved = false;
			sJobSaveErrorMessage = "";
			// The screen the save was asked on, whose form holds the job; activity is null while a
			// rotation hands the task over.
			postJob();
			return (null);
		}

		@Override
		protected void onProgressUpdate(Void... unused) {
		}

		@Override
		protected void onPostExecute(Void unused) {
			// completed keeps the report to a single call per task.
			if (!completed) {
				completed = true;
				notifyActivityTaskCompleted();
			}
		}

		@Override
		protected void onPreExecute() {
			// The flag is set before showing so onPause and onResume track this dialog. The dialog
			// is built on the attached activity.
			mShownProgressDialog = true;
			mProgress = new ProgressDialog(activity);
			mProgress.setMessage("Saving job...");
			mProgress.setCancelable(false);
			mProgress.show();
		}

		/**
		 * Does the same as attach; onCreate uses it when taking over a retained task.
		 */
		private void setActivity(EditJob activity) {
			this.activity = activity;
		}

		void detach() {
			this.activity = null;
		}

		void attach(EditJob activity) {
			this.activity = activity;
		}

		private void notifyActivityTaskCompleted() {
			if (null != activity) {
				activity.markJobSavedTaskCompleted();
			}
		}
	}

	/**
	 * Builds the job JSON from the form and posts it, leaving the outcome in sJobSaved and
	 * sJobSaveErrorMessage.
	 */
	private void postJob() {
		sJobSaved = false;
		sJobSaveErrorMessage = "";

		if (!NetworkUtil.isConnectedToInternet(getApplicationContext())) {
			sJobSaved = false;
			sJobSaveErrorMessage = "No Internet Connection";
		} else {
			try {
				int clinicId = -1;
				// clinicId stays -1 when nothing is selected or the position lies outside the
				// list.
				int position = mClinic.getSelectedItemPosition();
				if(position != -1){
					if(position < mAddedClinics.size()){
						LocumClinic currentClinic = mAddedClinics.get(position);
						if(currentClinic != null){
							clinicId = currentClinic.getId();
						}
					}
				}
				int rflag = -1;
				// The flag position is sent as is, or -1 when nothing is selected.
				int pflag = mJobFlag.getSelectedItemPosition();
				if(pflag != -1){
					rflag = pflag;
				}
				String description = mDescription.getText().toString();
				// Request times come from the picked fields, not from the text in the boxes.
				Date startdatetime = new GregorianCalendar(mStartYear, mStartMonth, mStartDay, mStartHour, mStartMinute).getTime();
				Date enddatetime = new GregorianCalendar(mEndYear, mEndMonth, mEndDay, mEndHour, mEndMinute).getTime();
				String contactName = mContact.getText().toString();
				String contactPhone = mPhone.getText().toString();
				long duration = -1;
				try {
					// Hours become whole minutes, so "1.5" gives 90. A parse failure leaves -1.
					duration = (int) (Double.parseDouble(mDuration.getText().toString()) * 60);
				} catch (Exception e) {
				}
				int payperhour = -1;
				try {
					// The amount becomes exact hundredths, so 32.55 gives 3255, and intValue cuts
					// further digits. It stays -1 if parsing fails.
					payperhour = new java.math.BigDecimal(mPayPerHour.getText().toString()).movePointRight(2).intValue();
				} catch (NumberFormatException ex) {
				}

				// Credentials are read from the same preferences file the download task uses.
				SharedPreferences profilePrefs = getApplicationContext().getSharedPreferences("dordabex_profile_prefs", 0);
				String username = AppDelegate.getUsernameOrEmail(profilePrefs);
				String password = AppDelegate.getPassword(profilePrefs);

				// A job with a nonzero id posts to ".../job/<id>"; otherwise the post goes to
				// ".../job" with no id.
				String url = DordabexUtil.concatHostNameAndPort("jobs-api.example", "8080") + "Locum/rest/api/job";
				if (mJob != null) {
					if(mJob.getId() != 0){
						url = url + "/" + mJob.getId();
					}
				}

				JSONObject json = new JSONObject();
				json.put("contactname", contactName);
				json.put("contactphone", contactPhone);
				json.put("clinicid", clinicId);
				json.put("duration", duration);
				json.put("payperhour", payperhour);
				json.put("description", description);
				// Epoch milliseconds are divided by 1000 to give the seconds the job model uses.
				json.put("starttime", startdatetime.getTime() / 1000L);
				json.put("endtime", enddatetime.getTime() / 1000L);
				json.put("flag", rflag);

				HttpHeaders headers = new HttpHeaders();
				headers.setContentType(MediaType.APPLICATION_JSON);
				List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
				acceptableMediaTypes.add(MediaType.APPLICATION_JSON);
				headers.setAccept(acceptableMediaTypes);
				// Every request carries HTTP Basic credentials, encoded by
				// DordabexUtil.encodeUsernamePassword.
				headers.set("Authorization", "Basic " + DordabexUtil.encodeUsernamePassword(username, password));

				HttpEntity<String> request = new HttpEntity<String>(json.toString(), headers);

				RestTemplate restTemplate = new RestTemplate();
				restTemplate.setRequestFactory(new HttpComponentsClientHttpRequestFactory());
				// The string converter handles the JSON text body and reads the response as a
				// String.
				restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
				// POST is used both with and without a job id in the URL.
				ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.POST, request, String.class);

				HttpStatus statusCode = responseEntity.getStatusCode();
				String responseBody = responseEntity.getBody();

				// Only a 200 counts as saved; any other returned status keeps the response body as
				// the message.
				if (statusCode == HttpStatus.OK) {
					sJobSaved = true;
					sJobSaveErrorMessage = "";

				} else {
					sJobSaved = false;
					sJobSaveErrorMessage = responseBody;
				}

			} catch (HttpServerErrorException ex) {
				sJobSaved = false;
				sJobSaveErrorMessage = ex.getResponseBodyAsString();
			} catch (HttpClientErrorException ex) {
				sJobSaved = false;
				sJobSaveErrorMessage = ex.getResponseBodyAsString();
			} catch (ResourceAccessException ex) {
				sJobSaved = false;
				sJobSaveErrorMessage = "Server is Unreachable";
			} catch (Exception ex) {
				sJobSaved = false;
				sJobSaveErrorMessage = ex.getMessage();
			}
		}
	}

	/**
	 * Loads the user's clinics and the job's current clinic. Any exception leaves sInfoDownloaded
	 * false with the exception's message, which "Unable to download info" then shows.
	 */
	private class DownloadInfoTask extends AsyncTask<Void, Void, Void> {

		private EditJob activity = null;
		private boolean completed;

		DownloadInfoTask(EditJob activity) {
			attach(activity);
		}

		@Override
		protected Void doInBackground(Void... unused) {
			// Cleared first so a failure never reports a previous run's result.
			sInfoDownloaded = false;
			sDownloadInfoErrorMessage = "";
			if (!NetworkUtil.isConnectedToInternet(getApplicationContext())) {
				sInfoDownloaded = false;
				sDownloadInfoErrorMessage = "No Internet Connection";
			} else {
				try {
					SharedPreferences profilePrefs = getSharedPreferences("dordabex_profile_prefs", 0);
					String username = AppDelegate.getUsernameOrEmail(profilePrefs);
					String password = AppDelegate.getPassword(profilePrefs);
					LocumUser user = AppDelegate.getUser(profilePrefs);

					LocumClinicJsonReader clinicReader = new LocumClinicJsonReader(username, password);

					// The list is replaced here, but the adapter is rebuilt only in
					// markClinicDownloadTaskCompleted.
					mAddedClinics = clinicReader.searchClinicAddedBy(user.getId());
					
					Log.e("#mAddedClinics.size() = ", mAddedClinics.size()+"");
					
					if(mJob != null){
						// Only fetched when a job is being edited; otherwise mJobClinic stays null
						// and no spinner position is preselected.
						mJobClinic = clinicReader.getClinic(mJob.getClinic());
					}

					// Set only after every call above has returned without an exception.
					sInfoDownloaded = true;
				} catch (Exception e) {
					sDownloadInfoErrorMessage = e.getMessage();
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
			// Not retained across a rotation; each new instance shows its own dialog for its own
			// download.
			mShownDownloadProgressDialog = true;
			mDownloadProgress = new ProgressDialog(activity);
			mDownloadProgress.setMessage("Downloading info...");
			mDownloadProgress.setCancelable(false);
			mDownloadProgress.show();
		}

		void attach(EditJob activity) {
			this.activity = activity;
		}

		private void notifyActivityTaskCompleted() {
			if (null != activity) {
				activity.markClinicDownloadTaskCompleted();
			}
		}
	}

	/**
	 * Runs deleteJob off the UI thread and reports to whichever activity is attached when it
	 * finishes.
	 */
	private class DeleteJobTask extends AsyncTask<Void, Void, Void> {

		private EditJob activity = null;
		private boolean completed;

		DeleteJobTask(EditJob activity) {
			attach(activity);
		}

		@Override
		protected Void doInBackground(Void... unused) {
			sJobDeleted = false;
			sJobDeleteErrorMessage = "";
			// The screen the delete was asked on; activity is null while a rotation hands the task
			// over.
			deleteJob();
			return (null);
		}

		@Override
		protected void onProgressUpdate(Void... unused) {
		}

		@Override
		protected void onPostExecute(Void unused) {
			// completed keeps the report to a single call per task.
			if (!completed) {
				completed = true;
				notifyActivityTaskCompleted();
			}
		}

		@Override
		protected void onPreExecute() {
			// The flag is set before showing so onPause and onResume can dismiss and reshow this
			// dialog.
			mShownDeleteProgressDialog = true;
			mDeleteProgress = new ProgressDialog(activity);
			mDeleteProgress.setMessage("Deleting job...");
			mDeleteProgress.setCancelable(false);
			mDeleteProgress.show();
		}

		private void setActivity(EditJob activity) {
			this.activity = activity;
		}

		void detach() {
			this.activity = null;
		}

		void attach(EditJob activity) {
			this.activity = activity;
		}

		private void notifyActivityTaskCompleted() {
			if (null != activity) {
				activity.markJobDeleteTaskCompleted();
			}
		}
	}

	/**
	 * Posts a delete request for mJob and leaves the outcome in sJobDeleted and
	 * sJobDeleteErrorMessage.
	 */
	private void deleteJob() {
		sJobDeleted = false;
		sJobDeleteErrorMessage = "";

		if (!NetworkUtil.isConnectedToInternet(getApplicationContext())) {
			sJobDeleted = false;
			sJobDeleteErrorMessage = "No Internet Connection";
		} else {
			try {
				SharedPreferences profilePrefs = getApplicationContext().getSharedPreferences("dordabex_profile_prefs", 0);
				String username = AppDelegate.getUsernameOrEmail(profilePrefs);
				String password = AppDelegate.getPassword(profilePrefs);

				String url = DordabexUtil.concatHostNameAndPort("jobs-api.example", "8080") + "Locum/rest/api/job";
				if (mJob != null) {
					// The "/<id>/delete" suffix is added only for a job with a nonzero id;
					// otherwise the bare job URL is posted to.
					if(mJob.getId() != 0){
						url = url + "/" + mJob.getId() + "/delete";
					}
				}

				HttpHeaders headers = new HttpHeaders();
				headers.setContentType(MediaType.APPLICATION_JSON);
				List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
				acceptableMediaTypes.add(MediaType.APPLICATION_JSON);
				headers.setAccept(acceptableMediaTypes);
				headers.set("Authorization", "Basic " + DordabexUtil.encodeUsernamePassword(username, password));

				// The request body is empty; the job to delete is named only in the URL.
				HttpEntity<String> request = new HttpEntity<String>("", headers);

				RestTemplate restTemplate = new RestTemplate();
				restTemplate.setRequestFactory(new HttpComponentsClientHttpRequestFactory());
				restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
				ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.POST, request, String.class);

				HttpStatus statusCode = responseEntity.getStatusCode();
				String responseBody = responseEntity.getBody();

				// Only a 200 counts as deleted; other statuses keep the response body as the
				// message.
				if (statusCode == HttpStatus.OK) {
					sJobDeleted = true;
					sJobDeleteErrorMessage = "";

				} else {
					sJobDeleted = false;
					sJobDeleteErrorMessage = responseBody;
				}

			} catch (HttpServerErrorException ex) {
				sJobDeleted = false;
				sJobDeleteErrorMessage = ex.getResponseBodyAsString();
			} catch (HttpClientErrorException ex) {
				sJobDeleted = false;
				sJobDeleteErrorMessage = ex.getResponseBodyAsString();
			} catch (ResourceAccessException ex) {
				sJobDeleted = false;
				sJobDeleteErrorMessage = "Server is Unreachable";
			} catch (Exception ex) {
				sJobDeleted = false;
				sJobDeleteErrorMessage = ex.getMessage();
			}
		}
	}
}
