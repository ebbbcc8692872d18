/*
 * Collects a clinic's name, contact, phone, address and zone, can look up an existing clinic by
 * name to prefill and lock those fields, and then posts the clinic to a REST service. Two
 * AsyncTask inner classes run the network calls, checkClinicname and addClinic, on a background
 * thread. Results come back through static flag and message fields, which the task's UI-thread
 * completion code reads. mShownProgressDialog is set when a task starts and cleared when its
 * result is handled; it also drives showing and hiding the dialog across pause and resume. Across
 * a configuration change, the tasks are detached and returned as a two-element list (add task
 * first, check task second), which onCreate reattaches in the same order.
 */
package sg.com.dordabex.locum;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;

import java.util.ArrayList;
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

import sg.com.dordabex.locum.data.adapter.ClinicNameSuggestionAdapter;
import sg.com.dordabex.locum.model.LocumClinic;
import sg.com.dordabex.locum.util.DordabexUtil;
import sg.com.dordabex.locum.util.NetworkUtil;

public class AddClinic extends SherlockActivity {
	private ProgressDialog mProgress;
	/**
	 * Set by either task's onPreExecute and cleared once the result is handled; it is also saved
	 * in the instance state bundle. Both result handlers do nothing while it is false.
	 */
	private boolean mShownProgressDialog;
	private Button mSubmit;
	private AutoCompleteTextView mClinicname;
	private ImageView mClinicnameSelect;
	private EditText mContact;
	private EditText mPhone;
	private EditText mAddressStreet;
	private EditText mAddressCity;
	private EditText mAddressState;
	private EditText mAddressCountry;
	private EditText mAddressPostalCode;
	private Spinner mAddressZone;

	/**
	 * Replaced by the lookup button on each tap; a fresh one is also created in onCreate so that
	 * onRetainNonConfigurationInstance always has a non-null task to detach.
	 */
	private CheckClinicNameTask mCheckClinicNameValidTask;
	private AddClinicTask mAddClinicTask;
	/**
	 * These result fields are written on the background thread and read in onPostExecute on the UI
	 * thread. Because they are static, a result written while one activity instance is attached
	 * can be read by the instance that replaces it after a rotation.
	 */
	private static boolean sClinicNameRetrieved = false;
	private static String sClinicNameErrorMessage = "";
	private static boolean sClinicAdded = false;
	private static String sClinicAddingErrorMessage = "";
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		final AddClinic activity = this;
		setContentView(R.layout.add_clinic);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.setTitle(getString(R.string.action_add_clinic));

		mProgress = new ProgressDialog(this);
		mProgress.setMessage("Please wait...");

		mSubmit = (Button) findViewById(R.id.addclinic_submit);
		mClinicname = (AutoCompleteTextView) findViewById(R.id.addclinic_clinicname);
		mClinicname.setAdapter(new ClinicNameSuggestionAdapter(this, mClinicname.getText().toString()));
		mContact = (EditText) findViewById(R.id.addclinic_contact);
		mPhone = (EditText) findViewById(R.id.addclinic_phone);
		mAddressStreet = (EditText) findViewById(R.id.addclinic_address_street);
		mAddressCity = (EditText) findViewById(R.id.addclinic_address_city);
		mAddressState = (EditText) findViewById(R.id.addclinic_address_state);
		mAddressCountry = (EditText) findViewById(R.id.addclinic_address_country);
		mAddressPostalCode = (EditText) findViewById(R.id.addclinic_address_code);
		mAddressCity.setText("Singapore");
		mAddressState.setText("Singapore");
		mAddressCountry.setText("Singapore");
		mAddressCity.setVisibility(View.GONE);
		mAddressState.setVisibility(View.GONE);
		mAddressCountry.setVisibility(View.GONE);

		mAddressZone = (Spinner) findViewById(R.id.addclinic_address_zone);
		ArrayAdapter<CharSequence> regionAdapter = ArrayAdapter.createFromResource(this, R.array.regions_array,
				android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		regionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		mAddressZone.setAdapter(regionAdapter);

		mClinicnameSelect = (ImageView) findViewById(R.id.addclinic_clinicname_select);
		// A blank or whitespace-only name only shows a toast. Otherwise a new lookup task starts,
		// and it reads the name from the view itself when it runs.
		mClinicnameSelect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mClinicname.getText().toString().trim().length() == 0) {
					showToast("Please enter clinic name");
				} else {
					mCheckClinicNameValidTask = new CheckClinicNameTask(activity);
					mCheckClinicNameValidTask.execute();
				}

			}
		});
		// Fields are checked in order: name, contact, phone. The address is rejected only when all
		// five address fields are blank after trimming. For example, a blank street with postal
		// code "123456" passes.
		mSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mClinicname.getText().toString().trim().length() == 0) {
					showToast("Please enter clinic name");
				} else if (mContact.getText().toString().trim().length() == 0) {
					showToast("Please enter contact name");
				} else if (mPhone.getText().toString().trim().length() == 0) {
					showToast("Please enter phone number");
				} else if (mAddressStreet.getText().toString().trim().length() == 0
						&& mAddressCity.getText().toString().trim().length() == 0
						&& mAddressState.getText().toString().trim().length() == 0
						&& mAddressCountry.getText().toString().trim().length() == 0
						&& mAddressPostalCode.getText().toString().trim().length() == 0) {
					showToast("Please enter the address");
				} else {
					mAddClinicTask = new AddClinicTask(activity);
					mAddClinicTask.execute();
				}

			}

		});
		// restore instance state
		if (savedInstanceState != null) {

			// After recreation, onResume shows the dialog built above with "Please wait...",
			// because the task's own dialog belonged to the old instance.
			mShownProgressDialog = savedInstanceState.getBoolean("mShownProgressDialog");
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				if (extras.containsKey("signUp")) {
					mShownProgressDialog = false;
				}
			}
		}
		// The list layout matches onRetainNonConfigurationInstance: index 0 is the add task and
		// index 1 is the check task. setActivity points each task's result delivery at this new
		// instance.
		Object retained = getLastNonConfigurationInstance();
		if (retained instanceof List) {

			Object retained0 = ((List) retained).get(0);
			Object retained1 = ((List) retained).get(1);
			if (retained0 instanceof AddClinicTask) {
				mAddClinicTask = (AddClinicTask) retained0;
				mAddClinicTask.setActivity(this);
			}
			if (retained1 instanceof CheckClinicNameTask) {

				mCheckClinicNameValidTask = (CheckClinicNameTask) retained1;
				mCheckClinicNameValidTask.setActivity(this);
			}
		} else {
			mAddClinicTask = new AddClinicTask(this);
			mCheckClinicNameValidTask = new CheckClinicNameTask(this);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Both tasks are detached before being handed over, so a task that finishes in between finds a
	 * null activity and skips its result handling.
	 */
	public List<java.lang.Object> onRetainNonConfigurationInstance() {

		mAddClinicTask.detach();
		mCheckClinicNameValidTask.detach();
		List<java.lang.Object> list = new ArrayList<java.lang.Object>();
		list.add(mAddClinicTask);
		list.add(mCheckClinicNameValidTask);
		return list;

	}

	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		outState.putBoolean("mShownProgressDialog", mShownProgressDialog);
	}

	/**
	 * Hiding the dialog on pause and showing it again on resume keeps it in step with the
	 * activity's visibility while a task is still running.
	 */
	protected void onPause() {

		super.onPause();

		if (mShownProgressDialog) {
			if (mProgress != null) {
				mProgress.dismiss();
			}
		}
	}

	protected void onResume() {

		super.onResume();

		if (mShownProgressDialog) {
			if (mProgress != null) {
				mProgress.show();
			}
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// The action bar's home/up item behaves exactly like the back key, returning a cancelled
		// result.
		case android.R.id.home:
			onBackPressed();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// for older versions, fake onBackPressed
		if (Integer.valueOf(android.os.Build.VERSION.SDK).intValue() < 7) {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				onBackPressed();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onBackPressed() {
		
		// The caller can tell a cancel apart from success by either the result code or the
		// readOnly extra; markAsDone sends RESULT_OK with readOnly false.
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
	 * Runs on the UI thread when AddClinicTask finishes. The flag is cleared before the result is
	 * handled, so a second call does nothing. On success the activity finishes. On failure a toast
	 * shows the stored message, or a generic text when the message is null or empty
	 * (ex.getMessage() can return null).
	 */
	void markAsDone() {

		if (mShownProgressDialog) {
			if (mProgress != null) {
				mProgress.dismiss();
			}
			mShownProgressDialog = false;

			if (sClinicAdded) {
				showToast("Clinic added!");
				Intent mIntent = new Intent();
				mIntent.putExtra("readOnly", false);
				setResult(RESULT_OK, mIntent);
				finish();

			} else {

				if (sClinicAddingErrorMessage == null || sClinicAddingErrorMessage.length() == 0) {
					showToast("Unable to add clinic");
				} else {
					showToast("Unable to add clinic : " + sClinicAddingErrorMessage);
				}

			}

		}

	}

	/**
	 * Calls the outer activity's addClinic in the background. The completed flag makes sure the
	 * activity is notified at most once per task.
	 */
	private class AddClinicTask extends AsyncTask<Void, Void, Void> {

	    private AddClinic activity = null;
	    private boolean completed;

	    AddClinicTask(AddClinic activity) {
	      attach(activity);
	    }

	    @Override
	    protected Void doInBackground(Void... unused) {
	    	// Results are reset before the call; addClinic resets them again itself.
	    	sClinicAdded = false;
	    	sClinicAddingErrorMessage = "";
	    	activity.addClinic();
	      return(null);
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
	    	// As an inner class, it writes mShownProgressDialog and mProgress of the activity that
	    	// constructed it. After a rotation that may not be the activity currently attached.
	    	// The dialog is non-cancelable, so it stays up until the result is handled.
	    	mShownProgressDialog = true;
	    	mProgress = new ProgressDialog(activity);
			mProgress.setMessage("Adding clinic...");
			mProgress.setCancelable(false);
			mProgress.show();
	    }

	    private void setActivity(AddClinic activity) {
	      this.activity = activity;
	    }

	    void detach() {
	      activity = null;
	    }

	    void attach(AddClinic activity) {
	      this.activity = activity;
	    }

	    /**
	     * A detached task (activity null) finishes silently, and the static result fields keep its
	     * outcome.
	     */
	    private void notifyActivityTaskCompleted() {
	      if (null != activity) {
	        activity.markAsDone();
	      }
	    }
	}

	/**
	 * Runs on the background thread and fetches a clinic by name with an authenticated GET. It
	 * returns the parsed clinic, or null on any failure, and records the outcome in the two static
	 * fields. Success needs both HTTP 200 and a non-null parse. Gson returns null for an empty
	 * body, which leaves the flag false with an empty message, so the user sees the generic toast.
	 * Any other status stores the raw body as the message.
	 */
	private LocumClinic checkClinicname() {

		LocumClinic locumClinic = null;
		sClinicNameRetrieved = false;
		sClinicNameErrorMessage = "";
		
		if (!NetworkUtil.isConnectedToInternet(getApplicationContext())) { // no
																			// internet
			sClinicNameRetrieved = false;
			sClinicNameErrorMessage = "No Internet Connection";
			locumClinic = null;
		} else {

			try {

				String clinicName = mClinicname.getText().toString();

				// Mode 0 is Context.MODE_PRIVATE. The stored username or email and the password
				// are sent as Basic credentials on every request.
				SharedPreferences pref = getApplicationContext().getSharedPreferences(
						"dordabex_profile_prefs", 0);
				String usernameOrEmail = AppDelegate.getUsernameOrEmail(pref);
				String password = AppDelegate.getPassword(pref);

				String baseUrl = DordabexUtil
						.concatHostNameAndPort("clinic-api.example", "8080");
				baseUrl = baseUrl + "Locum/rest/api/clinic/name/";
				// The name goes into the path as the "clinicName" variable, which the template
				// encodes. A blank name leaves the URL ending at "name/".
				if (clinicName != null && clinicName.trim().length() != 0) {
					baseUrl = baseUrl + "{clinicName}";
				}

				HttpHeaders headers = new HttpHeaders();
				headers.setContentType(MediaType.APPLICATION_JSON);
				List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
				acceptableMediaTypes.add(MediaType.APPLICATION_JSON);
				headers.setAccept(acceptableMediaTypes);

				headers.set("Authorization", "Basic "
						+ DordabexUtil.encodeUsernamePassword(usernameOrEmail, password));

				// The GET carries an empty body with a JSON content type, and asks for JSON back
				// through the Accept header.
				HttpEntity<String> requestEntity = new HttpEntity<String>("", headers);

				RestTemplate restTemplate = new RestTemplate();
				// The HttpComponents request factory replaces the default one, and a String
				// converter is appended so the body is read as text for Gson.
				restTemplate.setRequestFactory(new HttpComponentsClientHttpRequestFactory());
				restTemplate.getMessageConverters().add(new StringHttpMessageConverter());

				// clinicName fills the {clinicName} variable when it was added. With a blank name
				// the template has no variable, and the extra argument is not used.
				ResponseEntity<String> responseEntity = restTemplate.exchange(baseUrl, HttpMethod.GET, requestEntity,
						String.class, clinicName);

				HttpStatus statusCode = responseEntity.getStatusCode();
				String responseBody = responseEntity.getBody();

				if (statusCode == HttpStatus.OK) {
					try {

						Gson gson = new Gson();
						locumClinic = gson.fromJson(responseBody, LocumClinic.class);
						if (locumClinic != null) {
							sClinicNameRetrieved = true;
							sClinicNameErrorMessage = "";
						}

					} catch (Exception e) {
						sClinicNameRetrieved = false;
						sClinicNameErrorMessage = "Not available";
					}

				} else {
					sClinicNameRetrieved = false;
					sClinicNameErrorMessage = responseBody;
				}

			} catch (HttpServerErrorException hse) {
				sClinicNameRetrieved = false;
				sClinicNameErrorMessage = hse.getResponseBodyAsString();
			} catch (HttpClientErrorException hce) {
				sClinicNameRetrieved = false;
				sClinicNameErrorMessage = hce.getResponseBodyAsString();
			} catch (ResourceAccessException rae) {
				sClinicNameRetrieved = false;
				sClinicNameErrorMessage = "Server is Unreachable";
			} catch (Exception ex) {
				sClinicNameRetrieved = false;
				sClinicNameErrorMessage = ex.getMessage();
			}
		}

		return locumClinic;
	}

	/**
	 * Holds the parsed clinic in locumClinic between the background call and the UI-thread update.
	 * The completed flag limits the form update to one per task.
	 */
	private class CheckClinicNameTask extends AsyncTask<Void, Void, Void> {
		private AddClinic activity = null;
		private boolean completed;
		private LocumClinic locumClinic = null;

		CheckClinicNameTask(AddClinic activity) {
			attach(activity);
		}

		@Override
		protected Void doInBackground(Void... unused) {
			// Setting the flag true here has no lasting effect, because checkClinicname sets it
			// back to false before doing any work.
			sClinicNameRetrieved = true;
			sClinicNameErrorMessage = "";
			locumClinic = activity.checkClinicname();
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
			mShownProgressDialog = true;
			mProgress = new ProgressDialog(activity);
			mProgress.setMessage("Getting clinic detail");
			mProgress.setCancelable(false);
			mProgress.show();
		}

		private void setActivity(AddClinic activity) {
			this.activity = activity;
		}

		void detach() {
			activity = null;
		}

		void attach(AddClinic activity) {
			this.activity = activity;
		}

		private void notifyActivityTaskCompleted() {

			// Every field is re-enabled first, so locks left by an earlier lookup are cleared.
			// Only a successful lookup fills the fields and locks them again. On failure, the
			// fields keep their current text and stay editable.
			if (activity != null && activity.mShownProgressDialog) {
				if (activity.mProgress != null) {
					activity.mProgress.dismiss();
				}

				activity.mShownProgressDialog = false;

				activity.mAddressStreet.setEnabled(true);
				activity.mAddressCity.setEnabled(true);
				activity.mAddressState.setEnabled(true);
				activity.mAddressCountry.setEnabled(true);
				activity.mAddressPostalCode.setEnabled(true);
				activity.mContact.setEnabled(true);
				activity.mPhone.setEnabled(true);
				activity.mAddressZone.setEnabled(true);

				if (sClinicNameRetrieved) {

					if (locumClinic != null) {
						activity.mAddressStreet.setText(locumClinic.getAddressStreet());
						activity.mAddressCity.setText(locumClinic.getAddressCity());
						activity.mAddressState.setText(locumClinic.getAddressState());
						activity.mAddressCountry.setText(locumClinic.getAddressCountry());
						activity.mAddressPostalCode.setText(locumClinic.getAddressCode());
						activity.mContact.setText(locumClinic.getContactName());
						activity.mPhone.setText(locumClinic.getPhoneNumber());
						ArrayAdapter<CharSequence> regionAdapter = (ArrayAdapter<CharSequence>) activity.mAddressZone
								.getAdapter();
						// The zone is matched against the spinner's resource array by
						// ArrayAdapter.getPosition, which uses equals on the string.
						int position = regionAdapter.getPosition(locumClinic.getAddressZone());

						// getPosition returns -1 when the returned zone is not in the list. Any
						// position from 0 up to the last entry changes the spinner selection.
						if (position >= 0 && position < activity.mAddressZone.getAdapter().getCount()) {
							activity.mAddressZone.setSelection(position);
						}

						// Locking the prefilled fields leaves only the clinic name editable. A
						// later lookup unlocks them again.
						activity.mAddressStreet.setEnabled(false);
						activity.mAddressCity.setEnabled(false);
						activity.mAddressState.setEnabled(false);
						activity.mAddressCountry.setEnabled(false);
						activity.mAddressPostalCode.setEnabled(false);
						activity.mContact.setEnabled(false);
						activity.mPhone.setEnabled(false);
						activity.mAddressZone.setEnabled(false);

					}

				} else {

					if (sClinicNameErrorMessage == null || sClinicNameErrorMessage.length() == 0) {
						activity.showToast("Unable to get clinic detail");
					} else {
						activity.showToast("Unable to get clinic detail : " + sClinicNameErrorMessage);
					}

				}

			}

		}
	}

	/**
	 * Runs on the background thread. It reads every form field, sends them as a JSON object with
	 * lowercase keys in an authenticated POST, and records the outcome in sClinicAdded and
	 * sClinicAddingErrorMessage for markAsDone. Only HTTP 201 CREATED counts as success. For
	 * example, a 200 OK reply sets sClinicAdded false, and its body appears in the toast as
	 * "Unable to add clinic : <body>".
	 */
	private void addClinic() {
		sClinicAdded = false;
		sClinicAddingErrorMessage = "";
		if (!NetworkUtil.isConnectedToInternet(getApplicationContext())) { // no
																			// internet
			sClinicAdded = false;
			sClinicAddingErrorMessage = "No Internet Connection";
		} else {

			try {

				String clinicName = mClinicname.getText().toString();
				String clinicAddressStreet = mAddressStreet.getText().toString();
				String clinicAddressCity = mAddressCity.getText().toString();
				String clinicAddressState = mAddressState.getText().toString();
				String clinicAddressCountry = mAddressCountry.getText().toString();
				String clinicAddressCode = mAddressPostalCode.getText().toString();
				// The zone is sent as the selected spinner label, the same text that a lookup
				// matches back with getPosition.
				String clinicAddressZone = mAddressZone.getSelectedItem().toString();
				String contactName = mContact.getText().toString();
				String phone = mPhone.getText().toString();

				SharedPreferences pref = getApplicationContext().getSharedPreferences(
						"dordabex_profile_prefs", 0);
				String usernameOrEmail = AppDelegate.getUsernameOrEmail(pref);
				String password = AppDelegate.getPassword(pref);

				String baseUrl = DordabexUtil
						.concatHostNameAndPort("clinic-api.example", "8080");
				baseUrl = baseUrl + "Locum/rest/api/clinics";

				// JSONObject.put can throw JSONException; that lands in the final catch, which
				// uses its message.
				JSONObject clinicRequestJson = new JSONObject();
				clinicRequestJson.put("clinicname", clinicName);
				clinicRequestJson.put("addressstreet", clinicAddressStreet);
				clinicRequestJson.put("addresscity", clinicAddressCity);
				clinicRequestJson.put("addressstate", clinicAddressState);
				clinicRequestJson.put("addresscountry", clinicAddressCountry);
				clinicRequestJson.put("addresscode", clinicAddressCode);
				clinicRequestJson.put("addresszone", clinicAddressZone);
				clinicRequestJson.put("contactname", contactName);
				clinicRequestJson.put("phonenumber", phone);

				HttpHeaders headers = new HttpHeaders();
				headers.setContentType(MediaType.APPLICATION_JSON);
				List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
				acceptableMediaTypes.add(MediaType.APPLICATION_JSON);
				headers.setAccept(acceptableMediaTypes);

				headers.set("Authorization", "Basic "
						+ DordabexUtil.encodeUsernamePassword(usernameOrEmail, password));

				// Unlike the lookup, the body here is the serialized JSON object, sent with a JSON
				// content type.
				HttpEntity<String> requestEntity = new HttpEntity<String>(clinicRequestJson.toString(), headers);

				RestTemplate restTemplate = new RestTemplate();
				restTemplate.setRequestFactory(new HttpComponentsClientHttpRequestFactory());
				restTemplate.getMessageConverters().add(new StringHttpMessageConverter());

				ResponseEntity<String> responseEntity = restTemplate.exchange(baseUrl, HttpMethod.POST, requestEntity,
						String.class);

				HttpStatus statusCode = responseEntity.getStatusCode();
				String responseBody = responseEntity.getBody();

				if (statusCode == HttpStatus.CREATED) {
					sClinicAdded = true;
					sClinicAddingErrorMessage = "";
				} else {
					sClinicAdded = false;
					sClinicAddingErrorMessage = responseBody;
				}

			} catch (HttpServerErrorException hse) {
				sClinicAdded = false;
				sClinicAddingErrorMessage = hse.getResponseBodyAsString();
			} catch (HttpClientErrorException hce) {
				sClinicAdded = false;
				sClinicAddingErrorMessage = hce.getResponseBodyAsString();
			} catch (ResourceAccessException rae) {
				sClinicAdded = false;
				sClinicAddingErrorMessage = "Server is Unreachable";
			} catch (Exception ex) {
				sClinicAdded = false;
				sClinicAddingErrorMessage = ex.getMessage();
			}
		}

	}
}
