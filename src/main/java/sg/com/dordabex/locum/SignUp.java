/*
 * Runs the sign-up screen: it collects account details, checks them locally, posts them to a REST
 * backend, and on success saves the credentials and user to shared preferences, registers the
 * device for Google Cloud Messaging push, and opens Main. Three AsyncTasks do the network work.
 * The speciality download runs on every create, the username check runs on demand, and profile
 * creation runs on submit. Each task's doInBackground calls into the activity, which writes a
 * static success flag and error message; onPostExecute then reads those on the UI thread to update
 * the list or show toasts. All three tasks share mProgress and mShownProgressDialog, and the
 * profile and username tasks are handed to the next instance across configuration changes.
 */
package sg.com.dordabex.locum;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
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

import sg.com.dordabex.locum.data.task.LocumUserJsonReader;
import sg.com.dordabex.locum.model.LocumSpeciality;
import sg.com.dordabex.locum.model.LocumUser;
import sg.com.dordabex.locum.ui.MultiSpinner;
import sg.com.dordabex.locum.util.DordabexUtil;
import sg.com.dordabex.locum.util.NetworkUtil;

public class SignUp extends SherlockActivity {

	/**
	 * Dialog id passed to showDialog; onCreateDialog and updateDateTimeDisplay both switch on it.
	 */
	private static final int TAG_DOB_DIALOG = 0;

	/**
	 * Static result slots: background methods write a flag and message, and completion handlers
	 * read them on the UI thread. A false flag with an empty or null message produces the generic
	 * toast. Because they are static, a recreated activity instance sees the same values.
	 */
	private static boolean sUserNameValidRetrieved = false;
	private static String sUserNameValidErrorMessage = "";
	private static boolean sProfileCreated = false;
	private static String sProfileCreationErrorMessage = "";
	private static boolean sGCMRegistrationSuceed = false;
	private static String sGCMRegistrationErrorMessage = "";
	private static boolean sSpecialityDownloaded = false;
	private static String sDownloadSpecialityErrorMessage = "";

	/**
	 * Formats the date of birth as day-month-year, e.g. 5 March 1990 gives "05-03-1990". That text
	 * is sent unchanged as the dob field.
	 */
	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat simpleDateFormatter = new SimpleDateFormat(
			"dd-MM-yyyy");

	private EditText mUsername;
	private EditText mPassword;
	private EditText mFullname;
	private EditText mMCR;
	private EditText mEmail;
	private EditText mPhone;
	private EditText mDOB;
	private Spinner mGroup;
	private Button mSubmit;
	/**
	 * Each task instance can execute only once, so the click handlers create new ones. The
	 * instances created in onCreate exist so that onRetainNonConfigurationInstance always has
	 * non-null objects to detach.
	 */
	private CheckUserNameValidTask mCheckUserNameValidTask;
	private DownloadSpecialityTask mDownloadSpecialityTask;
	private CreateProfileTask mCreateProfileTask;

	/**
	 * Replaced by a new non-cancelable dialog in each task's onPreExecute, so it always refers to
	 * the most recently started task's dialog.
	 */
	private ProgressDialog mProgress;
	/**
	 * Filled by createAccount from the whoami call after a successful sign-up; markAsDone stores
	 * it in preferences.
	 */
	private LocumUser mUser;
	/**
	 * True while a task's progress dialog should be visible. The completion handlers do nothing
	 * unless it is set, and they clear it, so each result is acted on once. It is saved in the
	 * instance state so that onResume can show the dialog again.
	 */
	private boolean mShownProgressDialog;
	/**
	 * Date-of-birth parts in Calendar form (month is zero-based). They default to today and seed
	 * the date picker.
	 */
	private int mDOBDay;
	private int mDOBMonth;
	private int mDOBYear;

	private MultiSpinner mSpecialities;
	private ImageView mUsernameSelect;
	private ImageView mDOBSelect;

	/**
	 * Kept parallel to the MultiSpinner items: index i of the spinner's selected array refers to
	 * element i of this list.
	 */
	private List<LocumSpeciality> mDownloadedSpecialities;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.signup);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.form_signup_title));

		mProgress = new ProgressDialog(this);
		mProgress.setMessage("Please wait...");

		mSubmit = (Button) findViewById(R.id.signup_submit);
		mUsername = (EditText) findViewById(R.id.signup_username);
		mPassword = (EditText) findViewById(R.id.signup_password);
		mFullname = (EditText) findViewById(R.id.signup_fullname);
		mMCR = (EditText) findViewById(R.id.signup_mcr);
		mEmail = (EditText) findViewById(R.id.signup_email);
		mPhone = (EditText) findViewById(R.id.signup_phone);
		mDOB = (EditText) findViewById(R.id.signup_dob);

		// The spinner starts empty and markSpecialityDownloadTaskCompleted fills it through
		// refreshItems. The listener does nothing because createAccount reads the selection
		// directly with getSelected.
		mDownloadedSpecialities = new ArrayList<LocumSpeciality>();
		ArrayList<String> specialityNames = new ArrayList<String>();
		mSpecialities = (MultiSpinner) findViewById(R.id.signup_specialities);
		mSpecialities.setItems(specialityNames,
				getString(R.string.form_signup_specialities_all),
				new MultiSpinner.MultiSpinnerListener() {
					public void onItemsSelected(boolean[] selected) {
					}
				});
		mGroup = (Spinner) findViewById(R.id.signup_group);
		// Create an ArrayAdapter using the string array and a default spinner
		// layout
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(this, R.array.groups_array,
						android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		mGroup.setAdapter(adapter);
		// Shows MCR and specialities only for the first group; any other position hides both
		// inputs and their labels.
		mGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				TextView mMCRLabel = (TextView) findViewById(R.id.signup_mcr_label);
				TextView mSpecialityLabel = (TextView) findViewById(R.id.signup_specialities_label);
				// MCR and specialities only apply to the first group (doctor)
				if (pos == 0) {
					mMCR.setVisibility(View.VISIBLE);
					mMCRLabel.setVisibility(View.VISIBLE);
					mSpecialities.setVisibility(View.VISIBLE);
					mSpecialityLabel.setVisibility(View.VISIBLE);
				} else {
					mMCR.setVisibility(View.GONE);
					mMCRLabel.setVisibility(View.GONE);
					mSpecialities.setVisibility(View.GONE);
					mSpecialityLabel.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		mUsernameSelect = (ImageView) findViewById(R.id.signup_username_select);
		// Captured because inside the anonymous listeners `this` is the listener, not the
		// activity.
		final SignUp signUp = this;
		mUsernameSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed before the length check, so whitespace-only input counts as empty and no
				// request is sent.
				if (mUsername.getText().toString().trim().length() == 0) {
					showToast("Please enter username");
				} else {
					mCheckUserNameValidTask = new CheckUserNameValidTask(signUp);
					mCheckUserNameValidTask.execute();
				}
			}
		});
		// A null key listener makes the field read-only, so the date can only be entered through
		// the picker.
		mDOB.setKeyListener(null);
		final Calendar cal = Calendar.getInstance();
		mDOBYear = cal.get(Calendar.YEAR);
		mDOBMonth = cal.get(Calendar.MONTH);
		mDOBDay = cal.get(Calendar.DAY_OF_MONTH);
		mDOBSelect = (ImageView) findViewById(R.id.signup_dob_select);
		mDOBSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(TAG_DOB_DIALOG);
			}
		});
		mSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order and stop at the first failure with a toast. For example, a
				// blank name is reported even if the email is also bad. MCR is required only for
				// group position 0. Password, phone and date of birth are not checked before
				// sending.
				if (mFullname.getText().toString().trim().length() == 0) {
					showToast("Please enter full name");
				} else if (mGroup.getSelectedItemPosition() == 0
						&& mMCR.getText().toString().trim().length() == 0) {
					showToast("Please enter MCR");
				} else if (mEmail.getText().toString().trim().length() == 0) {
					showToast("Please enter email address");
				} else if (!DordabexUtil.isEmailValid(mEmail.getText().toString()
						.trim())) {
					showToast("Please enter valid email");
				} else if (mUsername.getText().toString().trim().length() == 0) {
					showToast("Please enter username");
				} else if (!DordabexUtil.isUsernameValid(mUsername.getText()
						.toString().trim())) {
					showToast("Please enter valid username");
				} else {
					mCreateProfileTask = new CreateProfileTask(signUp);
					mCreateProfileTask.execute();
				}
			}
		});

		// On recreation the dialog flag comes from saved state; on a fresh launch with a "signUp"
		// extra it is explicitly false.
		if (savedInstanceState != null) {
			mShownProgressDialog = savedInstanceState
					.getBoolean("mShownProgressDialog");
		} else {
				Bundle extras = getIntent().getExtras();
				if (extras != null) {
					if (extras.containsKey("signUp")) {
						mShownProgressDialog = false;
					}
				}
		}

		// The retained list holds the profile task at index 0 and the username task at index 1,
		// the same order onRetainNonConfigurationInstance adds them. Each is reattached to this
		// new instance.
		Object retained = getLastNonConfigurationInstance();
		if (retained instanceof List<?>) {
			Object retained0 = ((List<?>) retained).get(0);
			Object retained1 = ((List<?>) retained).get(1);
			if (retained0 instanceof CreateProfileTask) {
				mCreateProfileTask = (CreateProfileTask) retained0;
				mCreateProfileTask.setActivity(this);
			}
			if (retained1 instanceof CheckUserNameValidTask) {
				mCheckUserNameValidTask = (CheckUserNameValidTask) retained1;
				mCheckUserNameValidTask.setActivity(this);
			}
		} else {
			mCreateProfileTask = new CreateProfileTask(this);
			mCheckUserNameValidTask = new CheckUserNameValidTask(this);
		}

		// Not retained, so the speciality list is downloaded again on every create, including
		// after a rotation.
		mDownloadSpecialityTask = new DownloadSpecialityTask(this);
		mDownloadSpecialityTask.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public List<Object> onRetainNonConfigurationInstance() {
		// Detaching before handing the tasks over means they hold no reference to the instance
		// being destroyed until onCreate reattaches them.
		mCreateProfileTask.detach();
		mCheckUserNameValidTask.detach();
		List<Object> list = new ArrayList<Object>();
		list.add(mCreateProfileTask);
		list.add(mCheckUserNameValidTask);
		return list;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("mShownProgressDialog", mShownProgressDialog);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The dialog is dismissed while paused. The flag stays set, so onResume shows the same
		// dialog again if the task is still running.
		if (mShownProgressDialog && mProgress != null) {
			mProgress.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mShownProgressDialog && mProgress != null) {
			mProgress.show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		boolean consumed = false;
		// The action-bar home item is handled as a back press, which goes to Welcome.
		if (itemId == android.R.id.home) {
			onBackPressed();
			consumed = true;
		} else {
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Build.VERSION.SDK is a string parsed to an int. Below 7, the first back key press is
		// sent to onBackPressed here and the event is still passed to super.
		if (Integer.valueOf(Build.VERSION.SDK) < 7) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {
				this.onBackPressed();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// Back always starts Welcome and does not call finish, so this activity is not ended here.
		Intent backIntent = new Intent(getApplicationContext(),
				Welcome.class);
		this.startActivity(backIntent);
	}

	private void showToast(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Builds a midnight Date from the stored parts. For example, year 1990, month 2, day 5 becomes
	 * 5 March because Calendar months are zero-based, and is shown as "05-03-1990".
	 */
	private void updateDateTimeDisplay(int id) {
		Date datetime = new GregorianCalendar(mDOBYear, mDOBMonth, mDOBDay, 0,
				0).getTime();
		switch (id) {
		case TAG_DOB_DIALOG:
			mDOB.setText(simpleDateFormatter.format(datetime));
			break;
		default:
			// Nothing
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case TAG_DOB_DIALOG:
			// The framework calls onCreateDialog once per id and reuses the dialog afterwards, so
			// the picker's starting date comes from the fields at first use.
			dialog = new DatePickerDialog(this,
					new DatePickerDialog.OnDateSetListener() {
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							// monthOfYear is zero-based, matching how GregorianCalendar reads
							// mDOBMonth.
							mDOBYear = year;
							mDOBMonth = monthOfYear;
							mDOBDay = dayOfMonth;
							updateDateTimeDisplay(TAG_DOB_DIALOG);
						}
					}, mDOBYear, mDOBMonth, mDOBDay);
			break;
		default:
			// Nothing
		}
		return dialog;
	}

	/**
	 * Called on the UI thread when the profile task finishes. The push-registration toast is
	 * checked first and separately. After a failed sign-up the registration flag is false with an
	 * empty message (except when there is no internet), so the generic registration toast also
	 * appears.
	 */
	void markAsDone() {
		if (mShownProgressDialog) {
			if (mProgress != null) {
				mProgress.dismiss();
			}
			mShownProgressDialog = false;
			if (!sGCMRegistrationSuceed) {
				if (sGCMRegistrationErrorMessage != null
						&& sGCMRegistrationErrorMessage.length() != 0) {
					showToast("Unable to register for google cloud service : "
							+ sGCMRegistrationErrorMessage);
				} else {
					showToast("Unable to register for google cloud service");
				}
			}
			if (sProfileCreated) {
				// Uses the same private preferences file as createAccount, which stores the push
				// registration id there.
				SharedPreferences prefs = getApplicationContext()
						.getSharedPreferences("dordabex_profile_prefs",
								Context.MODE_PRIVATE);
				AppDelegate.setUsernameOrEmail(prefs, mUsername.getText()
						.toString());
				AppDelegate.setPassword(prefs, mPassword.getText().toString());
				AppDelegate.setUserId(prefs, mUser.getId());
				AppDelegate.setUser(prefs, mUser);

				Intent mainIntent = new Intent(getApplicationContext(),
						Main.class);
				this.startActivity(mainIntent);
			} else {
				if (sProfileCreationErrorMessage != null
						&& sProfileCreationErrorMessage.length() != 0) {
					showToast("Unable to sign up : "
							+ sProfileCreationErrorMessage);
				} else {
					showToast("Unable to sign up");
				}
			}
		}
	}

	private class CheckUserNameValidTask extends
			AsyncTask<Void, Void, Void> {
		/**
		 * Ensures notifyActivityTaskCompleted runs at most once for this task.
		 */
		private boolean completed;
		private SignUp activity = null;

		CheckUserNameValidTask(SignUp activity) {
			attach(activity);
		}

		@Override
		protected Void doInBackground(Void... unused) {
			// These values are overwritten right away, because checkUsername resets both before
			// doing anything.
			sUserNameValidRetrieved = true;
			sUserNameValidErrorMessage = "";
			// Runs on the background thread and reads the username field from there.
			activity.checkUsername();
			return (null);
		}

		@Override
		protected void onProgressUpdate(Void... unused) {
			// Nothing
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
			// onPreExecute runs on the UI thread before doInBackground. The dialog is made
			// non-cancelable, so the user waits for the result.
			mShownProgressDialog = true;
			mProgress = new ProgressDialog(activity);
			mProgress.setMessage("Checking username availability");
			mProgress.setCancelable(false);
			mProgress.show();
		}

		private void setActivity(SignUp activity) {
			this.activity = activity;
		}

		void detach() {
			activity = null;
		}

		void attach(SignUp activity) {
			this.activity = activity;
		}

		/**
		 * Reads the enclosing SignUp's fields directly, not the attached activity. The "Not
		 * available" message set by checkUsername maps to its own toast, and any other message is
		 * appended to the generic failure text.
		 */
		private void notifyActivityTaskCompleted() {
			if (mShownProgressDialog) {
				if (mProgress != null) {
					mProgress.dismiss();
				}
				mShownProgressDialog = false;
				if (sUserNameValidRetrieved) {
					showToast("Username is available");
				} else {
					if (sUserNameValidErrorMessage != null
							&& sUserNameValidErrorMessage.length() != 0) {
						if (sUserNameValidErrorMessage.trim().equalsIgnoreCase(
								"Not available")) {
							showToast("Username is not available");
						} else {
							showToast("Unable to check username availability : "
									+ sUserNameValidErrorMessage);
						}
					} else {
						showToast("Unable to check username availability");
					}
				}
			}
		}
	}

	/**
	 * POSTs {"username": ...} as JSON. Only a 200 response whose trimmed body equals "Available"
	 * (ignoring case) marks the name as free. Any other 200 body is recorded as "Not available".
	 */
	private void checkUsername() {
		sUserNameValidRetrieved = false;
		sUserNameValidErrorMessage = "";
		if (!NetworkUtil.isConnectedToInternet(getApplicationContext())) {
			sUserNameValidRetrieved = false;
			sUserNameValidErrorMessage = "No Internet Connection";
		} else {
			try {
				String userName = mUsername.getText().toString();
				// The endpoint path is appended to this base with no separator added here.
				String baseURL = DordabexUtil.concatHostNameAndPort("api.example", "8080"); 
				String url = baseURL + "Locum/rest/signup/checkUserName";
				JSONObject json = new JSONObject();
				json.put("username", userName);
				HttpHeaders headers = new HttpHeaders();
				headers.setContentType(MediaType.APPLICATION_JSON);
				List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
				acceptableMediaTypes.add(MediaType.APPLICATION_JSON);
				headers.setAccept(acceptableMediaTypes);
				HttpEntity<String> requestEntity = new HttpEntity<String>(
						json.toString(), headers);
				// A new RestTemplate is built for each call. The string converter lets the
				// response body be read as raw text for the comparisons below.
				RestTemplate restTemplate = new RestTemplate();
				restTemplate
						.setRequestFactory(new HttpComponentsClientHttpRequestFactory());
				restTemplate.getMessageConverters().add(
						new StringHttpMessageConverter());
				ResponseEntity<String> responseEntity = restTemplate.exchange(
						url, HttpMethod.POST, requestEntity, String.class);
				HttpStatus statusCode = responseEntity.getStatusCode();
				String responseBody = responseEntity.getBody();
				// RestTemplate's default error handler throws for 4xx and 5xx, so this else branch
				// only sees other non-error statuses and uses their body as the message.
				if (statusCode == HttpStatus.OK) {
					if (responseBody.trim().equalsIgnoreCase("Available")) {
						sUserNameValidRetrieved = true;
						sUserNameValidErrorMessage = "";
					} else {
						sUserNameValidRetrieved = false;
						sUserNameValidErrorMessage = "Not available";
					}
				} else {
					sUserNameValidRetrieved = false;
					sUserNameValidErrorMessage = responseBody;
				}
			} catch (HttpServerErrorException httpServerErrorException) {
				sUserNameValidRetrieved = false;
				sUserNameValidErrorMessage = httpServerErrorException
						.getResponseBodyAsString();
			} catch (HttpClientErrorException httpClientErrorException) {
				sUserNameValidRetrieved = false;
				sUserNameValidErrorMessage = httpClientErrorException
						.getResponseBodyAsString();
			} catch (ResourceAccessException resourceAccessException) {
				sUserNameValidRetrieved = false;
				sUserNameValidErrorMessage = "Server is Unreachable";
			} catch (Exception exp) {
				sUserNameValidRetrieved = false;
				sUserNameValidErrorMessage = exp.getMessage();
			}
		}
	}

	private class CreateProfileTask extends
			AsyncTask<Void, Void, Void> {
		/**
		 * Guards against notifying twice for the same execution.
		 */
		private boolean completed;
		private SignUp activity = null;

		CreateProfileTask(SignUp activity) {
			attach(activity);
		}

		@Override
		protected Void doInBackground(Void... unused) {
			// Cleared here and again in createAccount, so stale results from an earlier attempt
			// are never read.
			sProfileCreated = false;
			sProfileCreationErrorMessage = "";
			sGCMRegistrationSuceed = false;
			sGCMRegistrationErrorMessage = "";
			activity.createAccount();
			return (null);
		}

		@Override
		protected void onProgressUpdate(Void... unused) {
			// Nothing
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
			mShownProgressDialog = true;
			mProgress = new ProgressDialog(activity);
			mProgress.setMessage("Creating account...");
			mProgress.setCancelable(false);
			mProgress.show();
		}

		private void setActivity(SignUp activity) {
			this.activity = activity;
		}

		void detach() {
			activity = null;
		}

		void attach(SignUp activity) {
			this.activity = activity;
		}

		private void notifyActivityTaskCompleted() {
			// If the task finishes while detached, markAsDone is not called and no result is
			// shown.
			if (activity != null) {
				activity.markAsDone();
			}
		}
	}

	/**
	 * Performs the full sign-up on the background thread: POST the profile, fetch the created
	 * user, then register for push only if the profile was created. Each stage records its outcome
	 * in the static flags that markAsDone reads.
	 */
	private void createAccount() {
		sProfileCreated = false;
		sProfileCreationErrorMessage = "";
		sGCMRegistrationSuceed = false;
		sGCMRegistrationErrorMessage = "";
		// Without a connection, both messages are set, so markAsDone shows a registration toast
		// and a sign-up toast.
		if (!NetworkUtil.isConnectedToInternet(getApplicationContext())) {
			sProfileCreated = false;
			sProfileCreationErrorMessage = "No Internet Connection";
			sGCMRegistrationSuceed = false;
			sGCMRegistrationErrorMessage = "No Internet Connection";
		} else {
			try {
				String userName = mUsername.getText().toString();
				String password = mPassword.getText().toString();
				String fullName = mFullname.getText().toString();
				String email = mEmail.getText().toString();
				String mcr = mMCR.getText().toString();
				String e164phonenumber = mPhone.getText().toString();
				String dob = mDOB.getText().toString();
				String groupname = "";
				// ArrayAdapter item ids equal positions, so id 0 is the first group and is sent as
				// "doctor"; every other choice is sent as "clinic manager".
				long position = mGroup.getSelectedItemId();
				if (position == 0) {
					groupname = "doctor";
				} else {
					groupname = "clinic manager";
				}
				String baseURL = DordabexUtil.concatHostNameAndPort(
						"api.example",
						"8080");
				String url = baseURL
						+ "Locum/rest/signup";
				JSONObject json = new JSONObject();
				json.put("username", userName);
				json.put("password", password);
				json.put("fullname", fullName);
				// The MCR text is sent under the key "ic2". It is sent for both groups, even when
				// the field is hidden.
				json.put("ic2", mcr);
				json.put("email", email);
				json.put("phonenumber", e164phonenumber);
				json.put("dob", dob);
				json.put("groupname", groupname);
				// For doctors this becomes the selected names joined by commas in brackets. For
				// example, selections true, false, true over A, B, C give "[A,C]", and no
				// selection gives "[]". Other groups send an empty string. The value is a JSON
				// string, not an array.
				String specialitiesId = "";
				// Specialities are only sent for doctors
				if (position == 0) {
					boolean[] selected = mSpecialities.getSelected();
					Log.e("selected length", selected.length + "");
					Log.e("mDownloadedSpecialities.size()",
							mDownloadedSpecialities.size() + "");
					// Depends on the spinner's selected array lining up index for index with
					// mDownloadedSpecialities.
					for (int i = 0; i < selected.length; i++) {
						if (selected[i]) {
							specialitiesId += mDownloadedSpecialities.get(i)
									.getName() + ",";
						}
					}
					// Removes the trailing comma added after the last selected name.
					if (specialitiesId.endsWith(",")) {
						specialitiesId = specialitiesId.substring(0,
								specialitiesId.length() - 1);
					}
					specialitiesId = "[" + specialitiesId + "]";
				}
				Log.e("specialitiesId", specialitiesId);
				json.put("specialities", specialitiesId);

				HttpHeaders headers = new HttpHeaders();
				headers.setContentType(MediaType.APPLICATION_JSON);
				List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
				acceptableMediaTypes.add(MediaType.APPLICATION_JSON);
				headers.setAccept(acceptableMediaTypes);
				HttpEntity<String> requestEntity = new HttpEntity<String>(
						json.toString(), headers);
				RestTemplate restTemplate = new RestTemplate();
				restTemplate
						.setRequestFactory(new HttpComponentsClientHttpRequestFactory());
				restTemplate.getMessageConverters().add(
						new StringHttpMessageConverter());
				ResponseEntity<String> responseEntity = restTemplate.exchange(
						url, HttpMethod.POST, requestEntity, String.class);
				HttpStatus statusCode = responseEntity.getStatusCode();
				String responseBody = responseEntity.getBody();
				// Only 201 Created counts as success. The new user is then fetched with the same
				// credentials. An exception thrown by whoami is caught below and reported as a
				// sign-up failure.
				if (statusCode == HttpStatus.CREATED) {
					sProfileCreated = true;
					sProfileCreationErrorMessage = "";
					LocumUserJsonReader reader = new LocumUserJsonReader(userName,
							password);
					mUser = reader.whoami();
				} else {
					sProfileCreated = false;
					sProfileCreationErrorMessage = responseBody;
				}
			} catch (HttpServerErrorException httpServerErrorException) {
				sProfileCreated = false;
				sProfileCreationErrorMessage = httpServerErrorException
						.getResponseBodyAsString();
			} catch (HttpClientErrorException httpClientErrorException) {
				sProfileCreated = false;
				sProfileCreationErrorMessage = httpClientErrorException
						.getResponseBodyAsString();
			} catch (ResourceAccessException resourceAccessException) {
				sProfileCreated = false;
				sProfileCreationErrorMessage = "Server is Unreachable";
			} catch (Exception exp) {
				sProfileCreated = false;
				sProfileCreationErrorMessage = exp.getMessage();
			}

			// Push registration is attempted only after the profile has been created.
			if (sProfileCreated) {
				if (checkPlayServices()) {
					GoogleCloudMessaging gcm = GoogleCloudMessaging
							.getInstance(this);
					SharedPreferences prefs = getApplicationContext()
							.getSharedPreferences("dordabex_profile_prefs",
									Context.MODE_PRIVATE);
					// A stored registration id is reused. Registration and the backend call happen
					// only when none is stored or it is blank.
					String regId = AppDelegate.getRegistrationId(prefs, this);

					if (regId == null || regId.trim().length() == 0) {
						try {
							// gcm.register blocks, which is acceptable here because this runs on
							// the background thread.
							regId = gcm.register("YOUR_GCM_SENDER_ID");
							String userNameOrEmail = mUsername.getText()
									.toString();
							String userPassword = mPassword.getText()
									.toString();
							String baseURL = DordabexUtil.concatHostNameAndPort(
									"api.example",
									"8080");
							String url = baseURL
									+ "Locum/rest/api/pushnotifications";
							JSONObject json = new JSONObject();
							json.put("token", regId);
							json.put("devicetype", "android");
							HttpHeaders headers = new HttpHeaders();
							headers.setContentType(MediaType.APPLICATION_JSON);
							List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
							acceptableMediaTypes
									.add(MediaType.APPLICATION_JSON);
							headers.setAccept(acceptableMediaTypes);
							// Authenticates with Basic auth using the credentials just signed up
							// with; the encoded value follows the "Basic " prefix.
							headers.set("Authorization", "Basic "
									+ DordabexUtil.encodeUsernamePassword(
											userNameOrEmail, userPassword));
							HttpEntity<String> requestEntity = new HttpEntity<String>(
									json.toString(), headers);
							RestTemplate restTemplate = new RestTemplate();
							restTemplate
									.setRequestFactory(new HttpComponentsClientHttpRequestFactory());
							restTemplate
									.getMessageConverters()
									.add(new StringHttpMessageConverter());
							ResponseEntity<String> responseEntity = restTemplate
									.exchange(url, HttpMethod.POST,
											requestEntity, String.class);
							HttpStatus statusCode = responseEntity
									.getStatusCode();
							String responseBody = responseEntity.getBody();
							// The id is saved only when the backend returns 200, so any other
							// outcome leaves nothing stored and the next attempt registers again.
							if (statusCode == HttpStatus.OK) {
								sGCMRegistrationSuceed = true;
								sGCMRegistrationErrorMessage = "";
								AppDelegate.setRegistrationId(prefs, regId);
							} else {
								sGCMRegistrationSuceed = false;
								sGCMRegistrationErrorMessage = responseBody;
							}
						} catch (HttpServerErrorException httpServerErrorException) {
							sGCMRegistrationSuceed = false;
							sGCMRegistrationErrorMessage = httpServerErrorException
									.getResponseBodyAsString();
						} catch (HttpClientErrorException httpClientErrorException) {
							sGCMRegistrationSuceed = false;
							sGCMRegistrationErrorMessage = httpClientErrorException
									.getResponseBodyAsString();
						} catch (ResourceAccessException resourceAccessException) {
							sGCMRegistrationSuceed = false;
							sGCMRegistrationErrorMessage = "Server is Unreachable";
						} catch (Exception e) {
							sGCMRegistrationSuceed = false;
							sGCMRegistrationErrorMessage = e.getMessage();
						}
					} else {
						// An already stored id counts as success without contacting the backend.
						sGCMRegistrationSuceed = true;
						sGCMRegistrationErrorMessage = "";
					}
				} else {
					sGCMRegistrationSuceed = false;
					sGCMRegistrationErrorMessage = "Device is not supported";
				}
			}
		}
	}

	/**
	 * Returns true only for ConnectionResult.SUCCESS. When the error is user-recoverable, the Play
	 * Services error dialog is also shown, but the result is still false.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						AppDelegate.PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			return false;
		}
		return true;
	}

	/**
	 * Unlike the other tasks this one is neither detached nor retained; onCreate starts a new one
	 * every time.
	 */
	private class DownloadSpecialityTask extends
			AsyncTask<Void, Void, Void> {
		private boolean completed;
		private SignUp activity = null;

		DownloadSpecialityTask(SignUp activity) {
			attach(activity);
		}

		@Override
		protected Void doInBackground(Void... unused) {
			sSpecialityDownloaded = false;
			sDownloadSpecialityErrorMessage = "";
			if (!NetworkUtil.isConnectedToInternet(getApplicationContext())) {
				sSpecialityDownloaded = false;
				sDownloadSpecialityErrorMessage = "No Internet Connection";
			} else {
				try {
					// The list is reset before the request. A non-200 response leaves it empty but
					// is still marked as downloaded below.
					mDownloadedSpecialities = new ArrayList<LocumSpeciality>();
					String baseURL = DordabexUtil.concatHostNameAndPort(
							"api.example",
							"8080");
					String url = baseURL
							+ "Locum/rest/signup/specialities";
					HttpHeaders headers = new HttpHeaders();
					headers.setContentType(MediaType.APPLICATION_JSON);
					List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
					acceptableMediaTypes.add(MediaType.APPLICATION_JSON);
					headers.setAccept(acceptableMediaTypes);
					HttpEntity<String> requestEntity = new HttpEntity<String>(
							"", headers);
					RestTemplate restTemplate = new RestTemplate();
					restTemplate
							.setRequestFactory(new HttpComponentsClientHttpRequestFactory());
					restTemplate.getMessageConverters().add(
							new StringHttpMessageConverter());
					ResponseEntity<String> responseEntity = restTemplate
							.exchange(url, HttpMethod.GET, requestEntity,
									String.class);
					HttpStatus statusCode = responseEntity.getStatusCode();
					if (statusCode == HttpStatus.OK) {
						String responseBody = responseEntity.getBody();

						Type listType = new TypeToken<ArrayList<LocumSpeciality>>() {
						}.getType();
						// Gson parses the JSON array body into LocumSpeciality objects, using the
						// TypeToken to keep the generic element type.
						mDownloadedSpecialities = new Gson()
								.fromJson(responseBody, listType);
					}
					Log.e("#mDownloadedSpecialities.size() = ",
							mDownloadedSpecialities.size() + "");
					// Reached on every path that does not throw, including a non-200 response with
					// an empty list.
					sSpecialityDownloaded = true;
				} catch (Exception exp) {
					// All failures land here and leave the flag false; the exception's message is
					// shown in the toast.
					sDownloadSpecialityErrorMessage = exp.getMessage();
				}
			}
			return (null);
		}

		@Override
		protected void onProgressUpdate(Void... unused) {
			// Nothing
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
			mShownProgressDialog = true;
			// Replaces whatever dialog another task may have set in mProgress.
			mProgress = new ProgressDialog(activity);
			mProgress.setMessage("Downloading speciality list...");
			mProgress.setCancelable(false);
			mProgress.show();
		}

		void attach(SignUp activity) {
			this.activity = activity;
		}

		private void notifyActivityTaskCompleted() {
			if (activity != null) {
				activity.markSpecialityDownloadTaskCompleted();
			}
		}
	}

	/**
	 * Called on the UI thread when the download task completes. The names are rebuilt in download
	 * order, so spinner index i still matches mDownloadedSpecialities index i when createAccount
	 * maps selections back to names.
	 */
	void markSpecialityDownloadTaskCompleted() {
		if (mShownProgressDialog) {
			if (mProgress != null) {
				mProgress.dismiss();
			}
			mShownProgressDialog = false;
			if (sSpecialityDownloaded) {
				ArrayList<String> specialityNames = new ArrayList<String>();
				specialityNames.clear();
				for (LocumSpeciality s : mDownloadedSpecialities) {
					specialityNames.add(s.getName());
				}
				mSpecialities.refreshItems(specialityNames,
						getString(R.string.form_signup_specialities_all));
			} else {
				if (sDownloadSpecialityErrorMessage != null
						&& sDownloadSpecialityErrorMessage.length() != 0) {
					showToast("Unable to download speciality list : "
							+ sDownloadSpecialityErrorMessage);
				} else {
					showToast("Unable to download speciality list");
				}
			}
		}
	}

}
