/*
 * Shows one locum job received as JSON, fills read-only fields from it, and lets the right user
 * book or cancel it through POST requests to a REST server. onCreate decodes the job from the
 * intent extras or the saved state, wires the click listeners, reattaches booking and cancel tasks
 * kept across a configuration change, draws the form with resetForm and starts a background
 * download of the clinic and booker. Each AsyncTask runs its network work off the main thread and
 * writes its outcome into a static flag and message pair. On completion it calls a matching mark
 * method, which dismisses the dialog and then finishes or shows a toast. The caller receives a
 * readOnly extra: false after a successful book, cancel or edit, and true after back or a
 * cancelled edit.
 */
package sg.com.dordabex.locum;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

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
import sg.com.dordabex.locum.data.task.LocumUserJsonReader;
import sg.com.dordabex.locum.model.LocumClinic;
import sg.com.dordabex.locum.model.LocumJob;
import sg.com.dordabex.locum.model.LocumUser;
import sg.com.dordabex.locum.util.DordabexUtil;
import sg.com.dordabex.locum.util.NetworkUtil;

public class ViewJob extends SherlockActivity {

	/**
	 * Static so the background thread and a recreated activity read the same outcome. bookJob
	 * writes this pair and markJobBookTaskCompleted reads it; an empty or null message means no
	 * detail, so a generic toast is shown.
	 */
	private static boolean sJobBooked = false;
	private static String sJobBookErrorMessage = "";

	/**
	 * Outcome of the last cancel request, written by cancelJob and read by
	 * markJobCancelTaskCompleted, with the same empty-message rule as the booking pair.
	 */
	private static boolean sJobCanceled = false;
	private static String sJobCancelErrorMessage = "";

	/**
	 * Outcome of the last clinic and booker download, written in DownloadInfoTask.doInBackground
	 * and read by markClinicDownloadTaskCompleted.
	 */
	private static boolean sInfoDownloaded = false;
	private static String sDownloadInfoErrorMessage = "";

	/**
	 * Shows the day name, then day-month-year, then 24-hour time; resetForm feeds it job times
	 * that are multiplied by 1000 to turn seconds into milliseconds.
	 */
	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat simpleDateFormatter = new SimpleDateFormat(
			"EEE, dd-MM-yyyy HH:mm");
	/**
	 * Keeps at most two decimals and drops trailing zeros, so 2.5 prints as "2.5" and 30.0 as
	 * "30".
	 */
	private static DecimalFormat simpleDecimalFormatter = new DecimalFormat(
			"#.##");

	/**
	 * Request code for EditJob, started from the edit menu item and matched in onActivityResult.
	 */
	private static final int ACTIVITY_EDIT = 1;

	private ImageView mBooker;
	private ImageView mClinicMap;
	private EditText mClinicName;
	private EditText mClinicAddress;
	private EditText mStartTimestamp;
	private EditText mEndTimestamp;
	private EditText mPayPerHour;
	private EditText mContact;
	private EditText mPhone;
	private EditText mDescription;
	private EditText mDuration;
	private EditText mStatus;
	private Button mBook;
	private Button mCancel;

	/**
	 * Filled by DownloadInfoTask on its background thread, then read on the main thread in
	 * markClinicDownloadTaskCompleted.
	 */
	private LocumClinic mJobClinic;
	/**
	 * Stays null until the download finds a booker; the booker view's click does nothing while it
	 * is null.
	 */
	private LocumUser mJobBooker;
	/**
	 * The job being shown, decoded with Gson from the "data" extra or from the saved "mData"
	 * string.
	 */
	private LocumJob mJob;

	@SuppressWarnings("deprecation")
	private ProgressDialog mProgress;
	private BookJobTask mBookJobTask;
	private CancelJobTask mCancelJobTask;
	private DownloadInfoTask mDownloadInfoTask;

	/**
	 * True while the booking or cancel dialog is up. It is saved in the bundle so onResume can
	 * show the dialog again, and the two mark methods act only while it is set.
	 */
	private boolean mShownProgressDialog;

	/**
	 * The info download's own dialog and flag, so that a booking or cancel handed over by a
	 * rotation and the new download each report their result.
	 */
	@SuppressWarnings("deprecation")
	private ProgressDialog mDownloadProgress;
	private boolean mShownDownloadProgressDialog;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_job);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.setTitle(getString(R.string.action_view_job));

		// On recreation the job comes back from the JSON written in onSaveInstanceState.
		// mJobBooker is not restored here and waits for the new download.
		if (savedInstanceState != null) {
			mJob = new Gson().fromJson(savedInstanceState.getString("mData"),
					LocumJob.class);
			mShownProgressDialog = savedInstanceState
					.getBoolean("mShownProgressDialog");

			this.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		} else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// "viewJob" only hides the soft keyboard; the job itself arrives under "data".
				// Without "data", mJob stays null, resetForm draws nothing, and the download's
				// exception is caught and reported by toast.
				if (extras.containsKey("viewJob")) {
					mShownProgressDialog = false;

					this.getWindow()
							.setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}

				if (extras.containsKey("data")) {
					String strJson = extras.getString("data");
					mJob = new Gson().fromJson(strJson, LocumJob.class);
					mJobBooker = null;
				}

			}
		}

		// A placeholder dialog so onPause and onResume never see null. The booking and cancel
		// tasks replace it in onPreExecute.
		mProgress = new ProgressDialog(this);
		mProgress.setMessage("Please wait...");

		mBook = (Button) findViewById(R.id.viewjob_book);
		mCancel = (Button) findViewById(R.id.viewjob_cancel);
		mBooker = (ImageView) findViewById(R.id.viewjob_booker);
		mClinicMap = (ImageView) findViewById(R.id.viewjob_clinicmap);
		mClinicName = (EditText) findViewById(R.id.viewjob_clinicname);
		mClinicAddress = (EditText) findViewById(R.id.viewjob_clinicaddress);
		mStartTimestamp = (EditText) findViewById(R.id.viewjob_start);
		mEndTimestamp = (EditText) findViewById(R.id.viewjob_end);
		mPayPerHour = (EditText) findViewById(R.id.viewjob_payperhour);
		mContact = (EditText) findViewById(R.id.viewjob_contact);
		mPhone = (EditText) findViewById(R.id.viewjob_phone);
		mDescription = (EditText) findViewById(R.id.viewjob_description);
		mDuration = (EditText) findViewById(R.id.viewjob_duration);
		mStatus = (EditText) findViewById(R.id.viewjob_status);

		// Removing the key listeners makes the EditTexts read-only while they still show and
		// select text.
		mClinicName.setKeyListener(null);
		mClinicAddress.setKeyListener(null);
		mStartTimestamp.setKeyListener(null);
		mEndTimestamp.setKeyListener(null);
		mEndTimestamp.setKeyListener(null);
		mPayPerHour.setKeyListener(null);
		mContact.setKeyListener(null);
		mPhone.setKeyListener(null);
		mDescription.setKeyListener(null);
		mDuration.setKeyListener(null);
		mStatus.setKeyListener(null);

		
		mClinicMap.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens a maps app only for a non-empty address. The "geo:0,0?q=" form asks the
				// app to search for the address text, encoded so a "#" or a line break stays in it.
				if (mClinicAddress != null
						&& mClinicAddress.getText().toString().trim().length() != 0) {
					String url = String.format(Locale.US, "geo:0,0?q=%s",
							Uri.encode(mClinicAddress.getText().toString().trim()));

					Log.e("MY URL = ", url);

					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));

					// If no activity takes the geo intent, one more start is tried before the
					// toast asks for a maps application.
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						try {
							Intent unrestrictedIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(unrestrictedIntent);
						} catch (ActivityNotFoundException innerEx) {
							showToast("Please install any maps application");
						}
					}
				}
			}
		});
		
		// Kept as a final local so the anonymous listeners below can pass the activity on, since
		// inside them "this" is the listener.
		final ViewJob activity = this;

		mBook.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new task on each click, because an AsyncTask can be executed only once. It
				// replaces the idle or retained task set in onCreate.
				mBookJobTask = new BookJobTask(activity);
				mBookJobTask.execute();
			}

		});

		mCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mCancelJobTask = new CancelJobTask(activity);
				mCancelJobTask.execute();
			}

		});

		// resetForm shows this view only to the poster of a booked job. A tap opens ViewUser with
		// the booker as JSON once the download has set mJobBooker.
		mBooker.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mJobBooker != null) {
					Intent i = new Intent(activity, ViewUser.class);
					i.putExtra("viewUser", true);
					i.putExtra("data", new Gson().toJson(mJobBooker));
					startActivity(i);
				}
			}

		});

		// onRetainNonConfigurationInstance stores the booking task at index 0 and the cancel task
		// at index 1. Reattaching them lets a task that finishes after a rotation report to the
		// new screen.
		Object retained = getLastNonConfigurationInstance();
		if (retained instanceof List<?>) {

			Object retainedBookJobTask = ((List<?>) retained).get(0);
			if (retainedBookJobTask instanceof BookJobTask) {
				mBookJobTask = (BookJobTask) retainedBookJobTask;
				mBookJobTask.setActivity(this);
			}

			Object retainedCancelJobTask = ((List<?>) retained).get(1);
			if (retainedCancelJobTask instanceof CancelJobTask) {
				mCancelJobTask = (CancelJobTask) retainedCancelJobTask;
				mCancelJobTask.setActivity(this);
			}
		} else {
			// Idle tasks, so that onRetainNonConfigurationInstance can detach both without null
			// checks.
			mBookJobTask = new BookJobTask(this);
			mCancelJobTask = new CancelJobTask(this);
		}

		// Both buttons start hidden. resetForm then shows at most one of them, because Book needs
		// an unbooked job and Cancel a booked one.
		mBook.setVisibility(View.GONE);
		mCancel.setVisibility(View.GONE);

		resetForm();

		// This task is not retained, so every creation, a rotation included, downloads the clinic
		// and booker again.
		mDownloadInfoTask = new DownloadInfoTask(this);
		mDownloadInfoTask.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Log.e("onActivityResult", "requestCode = " + requestCode
				+ "#resultCode = " + resultCode);

		Intent mIntent = null;
		// Only EditJob results are handled. A save or a cancelled edit both finish this screen,
		// passing readOnly false with RESULT_OK or true with RESULT_CANCELED; other result codes
		// leave it open.
		switch (requestCode) {
		case ACTIVITY_EDIT:
			mIntent = new Intent();
			switch (resultCode) {
			case Activity.RESULT_OK:
				mIntent.putExtra("readOnly", false);
				setResult(RESULT_OK, mIntent);
				finish();
				break;
			case Activity.RESULT_CANCELED:
				mIntent.putExtra("readOnly", true);
				setResult(RESULT_CANCELED, mIntent);
				finish();
				break;
			}
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The job is stored in the same JSON form used in the extras and is read back under
		// "mData" in onCreate.
		outState.putString("mData", new Gson().toJson(mJob));
		outState.putBoolean("mShownProgressDialog", mShownProgressDialog);
	}

	@Override
	public List<Object> onRetainNonConfigurationInstance() {
		// Detaching stops a running task from calling into the activity being destroyed, until
		// onCreate reattaches it. The order of the two adds must match the indexes read in
		// onCreate.
		mBookJobTask.detach();
		mCancelJobTask.detach();

		List<Object> list = new ArrayList<Object>();
		list.add(mBookJobTask);
		list.add(mCancelJobTask);

		return list;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Dismissing on pause keeps a dialog from outliving the window. onResume shows it again
		// while its flag is set.
		if (mShownProgressDialog) {
			if (mProgress != null) {
				mProgress.dismiss();
			}
		}
		if (mShownDownloadProgressDialog && mDownloadProgress != null) {
			mDownloadProgress.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mShownProgressDialog) {
			if (mProgress != null) {
				mProgress.show();
			}
		}
		if (mShownDownloadProgressDialog && mDownloadProgress != null) {
			mDownloadProgress.show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.view_job, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem actionEdit = menu.findItem(R.id.action_edit_job);

		// The edit item shows only when the stored user id equals the job's poster id. With no
		// job, the item keeps the visibility set in the menu resource.
		if (mJob != null) {
			// Get the current user profile
			SharedPreferences sharedPref = getApplicationContext()
					.getSharedPreferences("dordabex_profile_prefs",
							Context.MODE_PRIVATE);
			int id = AppDelegate.getUserId(sharedPref);

			actionEdit.setVisible((mJob.getPoster() == id));
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent i = null;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			handled = true;
			break;
		case R.id.action_edit_job:
			i = new Intent(this, EditJob.class);
			i.putExtra("editJob", true);
			i.putExtra("data", new Gson().toJson(mJob));
			startActivityForResult(i, ACTIVITY_EDIT);
			handled = true;
			break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Below this SDK level the back key is routed to onBackPressed here so that the readOnly
		// result is set. A repeat count of zero makes a held key act once, and super still handles
		// the key afterwards.
		int sdk = Integer.valueOf(android.os.Build.VERSION.SDK); // deprecated

		if (sdk < Build.VERSION_CODES.ECLAIR_MR1) {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				onBackPressed();
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// Back always reports RESULT_CANCELED with readOnly true.
		Intent mIntent = new Intent();
		mIntent.putExtra("readOnly", true);

		setResult(RESULT_CANCELED, mIntent);
		finish();
	}

	private void showToast(String msg) {
		Toast error = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		error.show();
	}

	/**
	 * Draws the job's own fields and picks which buttons show; the clinic name and address are
	 * filled later by markClinicDownloadTaskCompleted. Nothing happens while mJob is null.
	 */
	private void resetForm() {
		if (mJob != null) {

			// The L suffix makes the multiplication long, so second counts past the int range of
			// milliseconds do not wrap.
			mStartTimestamp.setText(simpleDateFormatter.format(new Date(mJob
					.getStartTime() * 1000L))
					+ " ");
			mEndTimestamp.setText(simpleDateFormatter.format(new Date(mJob
					.getEndTime() * 1000L))
					+ " ");
			// The stored duration is divided by 60 before formatting: 150 gives "2.5" followed by
			// the unit string.
			mDuration.setText(simpleDecimalFormatter.format((double) mJob
					.getDuration() / 60.0)
					+ " "
					+ getString(R.string.form_viewjob_duration_time_unit));
			// Pay is divided by 100: 4550 gives "45.5" and 3000 gives "30".
			mPayPerHour.setText(simpleDecimalFormatter.format((double) mJob
					.getPayPerHour() / 100.0) + "");
			mContact.setText(mJob.getContactName());
			mPhone.setText(mJob.getContactPhone());
			mDescription.setText(mJob.getDescription());
			
			// A booker id of 0 means nobody has booked the job.
			if (mJob.getBooker() == 0) {
				mStatus.setText("Available");
			} else {
				mStatus.setText("Booked");
			}
			
			// Get the current user profile
			SharedPreferences sharedPref = getApplicationContext()
					.getSharedPreferences("dordabex_profile_prefs",
							Context.MODE_PRIVATE);
			LocumUser user = AppDelegate.getUser(sharedPref);

			// Only a first group of 3 can see Book (unbooked job) or Cancel (job booked by this
			// user); groups 4 and any other hide both buttons.
			if (user.getGroups()[0] == 3) {
				if (mJob.getBooker() == 0) {
					mBook.setVisibility(View.VISIBLE);
					mCancel.setVisibility(View.GONE);
				} else if (mJob.getBooker() == user.getId()) {
					mBook.setVisibility(View.GONE);
					mCancel.setVisibility(View.VISIBLE);
				} else {
					mBook.setVisibility(View.GONE);
					mCancel.setVisibility(View.GONE);
				}
			} else if (user.getGroups()[0] == 4) {
				mBook.setVisibility(View.GONE);
				mCancel.setVisibility(View.GONE);

			} else {
				mBook.setVisibility(View.GONE);
				mCancel.setVisibility(View.GONE);
			}

			// The poster of the job cannot book it; once booked, the poster
			// can see the booker and cancel the booking

			if (mJob.getPoster() == user.getId()) {
				mBook.setVisibility(View.GONE);

				if (mJob.getBooker() == 0) {
					mBooker.setVisibility(View.GONE);
				} else {
					mBooker.setVisibility(View.VISIBLE);
					mCancel.setVisibility(View.VISIBLE);
				}
			} else {
				mBooker.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Runs on the main thread from CancelJobTask.onPostExecute. Clearing the flag stops onPause
	 * and onResume from handling a dialog that is already gone, and a second call does nothing.
	 * Success finishes with RESULT_OK and readOnly false.
	 */
	void markJobCancelTaskCompleted() {
		if (mShownProgressDialog) {
			if (mProgress != null) {
				mProgress.dismiss();
			}
			mShownProgressDialog = false;

			if (sJobCanceled) {
				Intent mIntent = new Intent();
				mIntent.putExtra("readOnly", false);

				setResult(RESULT_OK, mIntent);
				finish();
			} else {
				if (sJobCancelErrorMessage != null
						&& sJobCancelErrorMessage.length() != 0) {
					showToast("Unable to cancel booked job : "
							+ sJobCancelErrorMessage);
				} else {
					showToast("Unable to cancel booked job");
				}
			}
		}
	}

	/**
	 * Same steps as the cancel handler, but it reads the booking outcome; success finishes this
	 * screen and failure leaves it open with a toast.
	 */
	void markJobBookTaskCompleted() {
		if (mShownProgressDialog) {
			if (mProgress != null) {
				mProgress.dismiss();
			}
			mShownProgressDialog = false;

			if (sJobBooked) {
				Intent mIntent = new Intent();
				mIntent.putExtra("readOnly", false);

				setResult(RESULT_OK, mIntent);
				finish();
			} else {
				if (sJobBookErrorMessage != null
						&& sJobBookErrorMessage.length() != 0) {
					showToast("Unable to book job : " + sJobBookErrorMessage);
				} else {
					showToast("Unable to book job");
				}
			}
		}
	}

	/**
	 * Joins street, country and code, each non-blank one followed by ",\n", then trims and drops
	 * the last comma. For example, street "A St" and code "123456" give "A St,\n123456,\n", which
	 * trims to "A St,\n123456," and ends as "A St,\n123456". With all three blank the address
	 * field is set empty.
	 */
	void markClinicDownloadTaskCompleted() {
		if (mShownDownloadProgressDialog) {
			if (mDownloadProgress != null) {
				mDownloadProgress.dismiss();
			}
			mShownDownloadProgressDialog = false;

			if (sInfoDownloaded) {
				if (mJobClinic != null) {

					String clinicAddress = "";

					if (mJobClinic.getAddressStreet() != null
							&& mJobClinic.getAddressStreet().trim().length() != 0) {
						clinicAddress += mJobClinic.getAddressStreet() + ",\n";
					}

					if (mJobClinic.getAddressCountry() != null
							&& mJobClinic.getAddressCountry().trim().length() != 0) {
						clinicAddress += mJobClinic.getAddressCountry() + ",\n";
					}

					if (mJobClinic.getAddressCode() != null
							&& mJobClinic.getAddressCode().trim().length() != 0) {
						clinicAddress += mJobClinic.getAddressCode() + ",\n";
					}

					clinicAddress = clinicAddress.trim();
					if (clinicAddress.endsWith(",")) {
						clinicAddress = clinicAddress.substring(0,
								clinicAddress.length() - 1);
					}

					mClinicName.setText(mJobClinic.getClinicname());
					mClinicAddress.setText(clinicAddress);
				}
			} else {
				if (sDownloadInfoErrorMessage != null
						&& sDownloadInfoErrorMessage.length() != 0) {
					showToast("Unable to download job information : "
							+ sDownloadInfoErrorMessage);
				} else {
					showToast("Unable to download job information");
				}
			}
		}
	}

	/**
	 * Runs on BookJobTask's background thread. It starts by resetting the outcome, so a failure at
	 * any step leaves sJobBooked false with a message.
	 */
	private void bookJob() {

		sJobBooked = false;
		sJobBookErrorMessage = "";

		if (!NetworkUtil.isConnectedToInternet(getApplicationContext())) {
			sJobBooked = false;
			sJobBookErrorMessage = "No Internet Connection";

		} else {
			try {
				// Get the current user profile
				SharedPreferences sharedPref = getApplicationContext()
						.getSharedPreferences("dordabex_profile_prefs",
								Context.MODE_PRIVATE);
				// The credentials come from the same preferences file that onPrepareOptionsMenu
				// and resetForm read.
				String username = AppDelegate.getUsernameOrEmail(sharedPref);
				String password = AppDelegate.getPassword(sharedPref);

				String server_url = DordabexUtil.concatHostNameAndPort(
						"jobs-server.example", "8080");
				String resource_url = "Locum/rest/api/job";
				String full_url = server_url + resource_url;

				// For job id 42 the path gains "/42/book". With id 0 the request goes to the bare
				// resource path.
				if (mJob.getId() != 0) {
					full_url = full_url + "/" + mJob.getId() + "/book";
				}

				HttpHeaders headers = new HttpHeaders();
				headers.setContentType(MediaType.APPLICATION_JSON);
				List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
				acceptableMediaTypes.add(MediaType.APPLICATION_JSON);
				headers.setAccept(acceptableMediaTypes);
				// Basic authentication built from the stored username or email and password,
				// encoded by DordabexUtil.
				headers.set("Authorization", "Basic "
						+ DordabexUtil.encodeUsernamePassword(username, password));

				// The body is empty; the job id and the action are carried in the URL alone.
				HttpEntity<String> requestEntity = new HttpEntity<String>("",
						headers);

				RestTemplate restTemplate = new RestTemplate();
				restTemplate
						.setRequestFactory(new HttpComponentsClientHttpRequestFactory());
				// The string converter lets the response body be read as text, so it can become
				// the error message.
				restTemplate.getMessageConverters().add(
						new StringHttpMessageConverter());

				ResponseEntity<String> responseEntity = restTemplate.exchange(
						full_url, HttpMethod.POST, requestEntity, String.class);

				HttpStatus statusCode = responseEntity.getStatusCode();
				String responseMessage = responseEntity.getBody();

				// RestTemplate's default error handler throws for 4xx and 5xx, so this else branch
				// only sees other non-200 statuses, such as 201, and uses their body as the
				// message.
				if (statusCode == HttpStatus.OK) {
					sJobBooked = true;
					sJobBookErrorMessage = "";
				} else {
					sJobBooked = false;
					sJobBookErrorMessage = responseMessage;
				}

			} catch (HttpServerErrorException e) {
				sJobBooked = false;
				sJobBookErrorMessage = e.getResponseBodyAsString();
			} catch (HttpClientErrorException e) {
				sJobBooked = false;
				sJobBookErrorMessage = e.getResponseBodyAsString();
			} catch (ResourceAccessException e) {
				sJobBooked = false;
				sJobBookErrorMessage = "Server is Unreachable";
			} catch (Exception e) {
				sJobBooked = false;
				sJobBookErrorMessage = e.getMessage();
			}
		}
	}

	/**
	 * Mirrors bookJob but posts to "/{id}/cancel" and writes the cancel outcome pair.
	 */
	private void cancelJob() {

		sJobCanceled = false;
		sJobCancelErrorMessage = "";

		if (!NetworkUtil.isConnectedToInternet(getApplicationContext())) {
			sJobCanceled = false;
			sJobCancelErrorMessage = "No Internet Connection";

		} else {
			try {
				// Get the current user profile
				SharedPreferences sharedPref = getApplicationContext()
						.getSharedPreferences("dordabex_profile_prefs",
								Context.MODE_PRIVATE);
				String username = AppDelegate.getUsernameOrEmail(sharedPref);
				String password = AppDelegate.getPassword(sharedPref);

				String server_url = DordabexUtil.concatHostNameAndPort(
						"jobs-server.example", "8080");
				String resource_url = "Locum/rest/api/job";
				String full_url = server_url + resource_url;

				// For job id 42 the path gains "/42/cancel".
				if (mJob.getId() != 0) {
					full_url = full_url + "/" + mJob.getId() + "/cancel";
				}

				HttpHeaders headers = new HttpHeaders();
				headers.setContentType(MediaType.APPLICATION_JSON);
				List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
				acceptableMediaTypes.add(MediaType.APPLICATION_JSON);
				headers.setAccept(acceptableMediaTypes);
				headers.set("Authorization", "Basic "
						+ DordabexUtil.encodeUsernamePassword(username, password));

				HttpEntity<String> requestEntity = new HttpEntity<String>("",
						headers);

				RestTemplate restTemplate = new RestTemplate();
				restTemplate
						.setRequestFactory(new HttpComponentsClientHttpRequestFactory());
				restTemplate.getMessageConverters().add(
						new StringHttpMessageConverter());

				ResponseEntity<String> responseEntity = restTemplate.exchange(
						full_url, HttpMethod.POST, requestEntity, String.class);

				HttpStatus statusCode = responseEntity.getStatusCode();
				String responseMessage = responseEntity.getBody();

				// As in bookJob, only 200 counts as success; 4xx and 5xx arrive through the
				// catches below.
				if (statusCode == HttpStatus.OK) {
					sJobCanceled = true;
					sJobCancelErrorMessage = "";
				} else {
					sJobCanceled = false;
					sJobCancelErrorMessage = responseMessage;
				}

			} catch (HttpServerErrorException e) {
				sJobCanceled = false;
				sJobCancelErrorMessage = e.getResponseBodyAsString();
			} catch (HttpClientErrorException e) {
				sJobCanceled = false;
				sJobCancelErrorMessage = e.getResponseBodyAsString();
			} catch (ResourceAccessException e) {
				sJobCanceled = false;
				sJobCancelErrorMessage = "Server is Unreachable";
			} catch (Exception e) {
				sJobCanceled = false;
				sJobCancelErrorMessage = e.getMessage();
			}
		}
	}

	// ////////////////////////////////
	// //// Private Class //////////
	// ////////////////////////////////

	@SuppressWarnings("deprecation")
	private class BookJobTask extends AsyncTask<Void, Void, Void> {
		/**
		 * The screen that is told the result; it is null between detach and setActivity, and a
		 * completion in that gap is dropped. completed makes the notification happen at most once.
		 */
		private ViewJob activity = null;
		private boolean completed = false;

		BookJobTask(ViewJob activity) {
			attach(activity);
		}

		@Override
		protected Void doInBackground(Void... unused) {

			// Cleared before the request so an earlier run's success is never read for this one.
			sJobBooked = false;
			sJobBookErrorMessage = "";

			// The screen the booking was asked on; activity is null while a rotation hands the
			// task over.
			bookJob();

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

			// Runs on the main thread before doInBackground and replaces the placeholder dialog.
			// Setting the flag first is what lets markJobBookTaskCompleted act, and a
			// non-cancelable dialog keeps back from closing it.
			mShownProgressDialog = true;
			mProgress = new ProgressDialog(activity);
			mProgress.setMessage("Booking job...");
			mProgress.setCancelable(false);
			mProgress.show();
		}

		private void setActivity(ViewJob activity) {
			this.activity = activity;
		}

		void detach() {
			activity = null;
		}

		void attach(ViewJob activity) {
			this.activity = activity;
		}

		private void notifyActivityTaskCompleted() {
			if (activity != null) {
				activity.markJobBookTaskCompleted();
			}
		}
	}

	@SuppressWarnings("deprecation")
	private class CancelJobTask extends AsyncTask<Void, Void, Void> {
		private ViewJob activity = null;
		private boolean completed = false;

		CancelJobTask(ViewJob activity) {
			attach(activity);
		}

		@Override
		protected Void doInBackground(Void... unused) {

			sJobCanceled = false;
			sJobCancelErrorMessage = "";

			// The screen the cancel was asked on; activity is null while a rotation hands the task
			// over.
			cancelJob();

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

			// Sets the shared flag and dialog that markJobCancelTaskCompleted later clears.
			mShownProgressDialog = true;
			mProgress = new ProgressDialog(activity);
			mProgress.setMessage("Canceling job...");
			mProgress.setCancelable(false);
			mProgress.show();
		}

		private void setActivity(ViewJob activity) {
			this.activity = activity;
		}

		void detach() {
			activity = null;
		}

		void attach(ViewJob activity) {
			this.activity = activity;
		}

		private void notifyActivityTaskCompleted() {
			if (activity != null) {
				activity.markJobCancelTaskCompleted();
			}
		}
	}

	@SuppressWarnings("deprecation")
	private class DownloadInfoTask extends AsyncTask<Void, Void, Void> {
		private ViewJob activity = null;
		private boolean completed = false;

		DownloadInfoTask(ViewJob activity) {
			attach(activity);
		}

		@Override
		protected Void doInBackground(Void... params) {

			sInfoDownloaded = false;
			sDownloadInfoErrorMessage = "";

			// The network check and the reads both set the outcome pair, so a missing connection
			// ends with a toast and no request.
			if (!NetworkUtil.isConnectedToInternet(getApplicationContext())) {
				sInfoDownloaded = false;
				sDownloadInfoErrorMessage = "No Internet Connection";

			} else {
				try {
					// Get the current user profile
					SharedPreferences sharedPref = getSharedPreferences(
							"dordabex_profile_prefs", Context.MODE_PRIVATE);
					String username = AppDelegate
							.getUsernameOrEmail(sharedPref);
					String password = AppDelegate.getPassword(sharedPref);

					// Reading Clinic Information
					LocumClinicJsonReader clinicReader = new LocumClinicJsonReader(
							username, password);
					// The clinic is fetched by the job's clinic id, and the booker only when the
					// job has one.
					mJobClinic = clinicReader.getClinic(mJob.getClinic());

					if (mJob.getBooker() != 0) {
						// Reading Booker Information
						LocumUserJsonReader userReader = new LocumUserJsonReader(
								username, password);
						mJobBooker = userReader.getUser(mJob.getBooker());
					}

					// Set only after every read returns; any exception from a reader leaves it
					// false and keeps the exception's message.
					sInfoDownloaded = true;

				} catch (Exception e) {
					sInfoDownloaded = false;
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

			// Uses its own dialog and flag, apart from the booking and cancel pair, so both can be
			// on screen and each is dismissed by its own handler.
			mShownDownloadProgressDialog = true;
			mDownloadProgress = new ProgressDialog(activity);
			mDownloadProgress.setMessage("Downloading info...");
			mDownloadProgress.setCancelable(false);
			mDownloadProgress.show();
		}

		void attach(ViewJob activity) {
			this.activity = activity;
		}

		/**
		 * Unlike the other tasks, the activity here is set once in the constructor and never
		 * cleared.
		 */
		private void notifyActivityTaskCompleted() {
			if (activity != null) {
				activity.markClinicDownloadTaskCompleted();
			}
		}
	}
}
