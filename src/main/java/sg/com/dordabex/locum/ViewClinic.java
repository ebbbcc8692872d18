/*
 * Shows one clinic's details read-only and lets the user either edit it (registrar only, through
 * EditClinic) or unadd it from the server (everyone else). The clinic arrives as JSON in the
 * "data" extra, is decoded into mClinic, and is saved back to JSON when the instance state is
 * saved. An unadd click starts an UnaddClinicTask: onPreExecute shows a blocking dialog,
 * doInBackground calls unaddClinic, which writes the outcome into the two static fields, and
 * onPostExecute calls markAsDone on the attached screen, which reads them. Across a rotation the
 * task is detached, passed to the new instance as a one-element list, and reattached in onCreate.
 */
package sg.com.dordabex.locum;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;

import java.util.ArrayList;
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

import sg.com.dordabex.locum.model.LocumClinic;
import sg.com.dordabex.locum.util.DordabexUtil;
import sg.com.dordabex.locum.util.NetworkUtil;

public class ViewClinic extends SherlockActivity {
	/**
	 * Request code for the EditClinic launch; onActivityResult acts only on results carrying this
	 * code.
	 */
	private static final int ACTIVITY_EDIT = 1;

	private EditText mClinicname;
	private EditText mContact;
	private EditText mPhone;
	private EditText mAddress;
	private EditText mAddressZone;
	private Button mSubmit;
	private ImageView mClinicMap;

	/**
	 * Null when the screen was started without a "data" extra; resetForm then leaves every field
	 * empty and the Edit item keeps its menu default.
	 */
	private LocumClinic mClinic;

	private ProgressDialog mProgress;
	/**
	 * True from onPreExecute until markAsDone; it is saved in the instance state so that a
	 * recreated screen shows the dialog again in onResume.
	 */
	private boolean mShownProgressDialog;
	private UnaddClinicTask mUnaddClinicTask;

	/**
	 * Static so that a result written on the worker thread can still be read by whichever
	 * ViewClinic instance the task is reattached to after a rotation.
	 */
	private static boolean sClinicUnadded = false;
	private static String sClinicUnaddingErrorMessage = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_clinic);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		setTitle(getString(R.string.action_view_clinic));

		// A fresh launch reads the extras, while a recreation restores the JSON written by
		// onSaveInstanceState instead.
		if (null == savedInstanceState) {
			Bundle extras = this.getIntent().getExtras();

			if (null != extras) {
				if (extras.containsKey("viewClinic")) {
					mShownProgressDialog = false;
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}
				String mData = extras.containsKey("data") ? extras.getString("data") : null;
				if (null != mData) {
					Gson gson = new Gson();
					mClinic = gson.fromJson(mData, LocumClinic.class);
				} 
			}
		} else {
			Gson gson = new Gson();
			String mData = savedInstanceState.getString("mData");
			mClinic = gson.fromJson(mData, LocumClinic.class);
			mShownProgressDialog = savedInstanceState.getBoolean("mShownProgressDialog");
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}


		// Placeholder dialog; onPreExecute replaces it with a non-cancelable one, but after a
		// recreation this one is what onResume shows while a request is still pending.
		mProgress = new ProgressDialog(this);
		mProgress.setMessage("Please wait...");

		mSubmit 	= (Button) findViewById(R.id.viewclinic_unadd);

		mClinicname 	= (EditText) findViewById(R.id.viewclinic_clinicname);
		mContact 		= (EditText) findViewById(R.id.viewclinic_contact);
		mPhone 			= (EditText) findViewById(R.id.viewclinic_phone);
		mAddress 		= (EditText) findViewById(R.id.viewclinic_clinicaddress);
		mAddressZone 	= (EditText) findViewById(R.id.viewclinic_address_zone);
		mClinicMap 		= (ImageView) findViewById(R.id.viewclinic_clinicmap);

		// Removing the key listener blocks typing, so these fields only display text.
		mClinicname.setKeyListener(null);
		mContact.setKeyListener(null);
		mPhone.setKeyListener(null);
		mAddress.setKeyListener(null);
		mPhone.setKeyListener(null);
		mAddressZone.setKeyListener(null);

		mClinicMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the clinic address in a maps application. The address is encoded, so a unit
				// number's "#" or a line break reaches the maps search as part of it.
				if(null != mAddress && mAddress.getText().toString().trim().length() != 0){
					// Example: the address "1 Main Rd,\n#02-01" becomes
					// geo:0,0?q=1%20Main%20Rd%2C%0A%2302-01.
					String geoUriString = String.format(Locale.US, "geo:0,0?q=%s", Uri.encode(mAddress.getText().toString().trim()));
					Log.e("MY URL = ", geoUriString);
					Intent geoIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(geoUriString));

					try
					{
						startActivity(geoIntent);
					}
					catch (ActivityNotFoundException e)
					{
						try{
							geoIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(geoUriString));
							startActivity(geoIntent);
						}
						catch (ActivityNotFoundException ee){
							showToast("Please install any maps application");
						}
					}

				}
			}
		});


		// Captured here because inside the anonymous listener "this" refers to the listener, not
		// to the activity.
		final ViewClinic activity = this;
		mSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A new task is made on each click because an AsyncTask can be executed only once;
				// it replaces the task created at the end of onCreate.
				mUnaddClinicTask = new UnaddClinicTask(activity);
        		mUnaddClinicTask.execute();
			}
		});

		// Non-null only when the screen is recreated after a configuration change, in which case
		// it holds the list built by onRetainNonConfigurationInstance with the task at index 0.
		Object data = getLastNonConfigurationInstance();

    	if (data instanceof List) {
            List<?> list = (List<?>) data;

            Object one = list.get(0);

            if (one instanceof UnaddClinicTask) {
            	mUnaddClinicTask = (UnaddClinicTask) one;
            	mUnaddClinicTask.setActivity(this);
            }
    	}
    	else {
    		// Creating a task even when none is running keeps mUnaddClinicTask non-null for the
    		// detach call in onRetainNonConfigurationInstance.
    		mUnaddClinicTask = new UnaddClinicTask(this);
    	}

		// resets the form
		resetForm();
	}

	/**
	 * A saved edit returns RESULT_OK with readOnly false, and a cancelled edit returns
	 * RESULT_CANCELED with readOnly true. Either way this screen closes and passes the result up,
	 * while any other result code leaves it open.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Log.e("onActivityResult", "requestCode = " + requestCode + "#resultCode = " + resultCode);
		switch (requestCode) {
		case (ACTIVITY_EDIT):
			Intent mIntent = new Intent();
			switch (resultCode) {
			case RESULT_OK:
				mIntent.putExtra("readOnly", false);
				setResult(RESULT_OK, mIntent);
				finish();
				break;
			case RESULT_CANCELED:
				mIntent.putExtra("readOnly", true);
				setResult(RESULT_CANCELED, mIntent);
				finish();
				break;
			}
		}
	}

	@Override
	public List<Object> onRetainNonConfigurationInstance() {
		// Detaching stops the task from calling back into the instance being destroyed; the task
		// keeps running and the new instance reattaches it in onCreate.
		mUnaddClinicTask.detach();

	    List<Object> list = new ArrayList<Object>();
	    list.add(mUnaddClinicTask);

	    return list;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		Gson gson = new Gson();
		// Storing the clinic as JSON lets onCreate rebuild the screen without the original intent
		// extras.
		outState.putString("mData", gson.toJson(mClinic));
		outState.putBoolean("mShownProgressDialog", mShownProgressDialog);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if(mShownProgressDialog && mProgress != null){
			mProgress.dismiss();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(mShownProgressDialog && mProgress != null){
			mProgress.show();
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.view_clinic, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    MenuItem editMenu = menu.findItem(R.id.action_edit_clinic);

		if (null != mClinic) {
		    SharedPreferences prefs = getApplicationContext().getSharedPreferences("dordabex_profile_prefs", 0);
			int userId = AppDelegate.getUserId(prefs);

			// The Edit item is visible only when the clinic's registrar equals the user id read
			// from the profile preferences.
			editMenu.setVisible(mClinic.getRegistrar() == userId);
		}
		
	    return super.onPrepareOptionsMenu(menu);
	}


	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean ok = true;
        switch (item.getItemId()) {
        case android.R.id.home:
        	onBackPressed();
        	break;
        case R.id.action_edit_clinic:
			// The clinic is sent as JSON under "data", with the editClinic flag; the outcome comes
			// back in onActivityResult under ACTIVITY_EDIT.
			Intent i = new Intent(this, EditClinic.class);
			i.putExtra("editClinic", true);
			Gson gson = new Gson();
			String mData = gson.toJson(mClinic);
			i.putExtra("data", mData);
    		startActivityForResult(i, ACTIVITY_EDIT);
            break;
        default:
            ok = super.onOptionsItemSelected(item);
            break;
        }
        return ok;
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// SDK is a string, so it is parsed before comparing. Below API level 7 the back key is
		// routed to onBackPressed here, and the zero repeat count makes a held key fire it only
		// once.
		if((Integer.valueOf(android.os.Build.VERSION.SDK)).intValue() < 7) {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				onBackPressed();
			}
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	public void onBackPressed() {
		// Unlike the paths in onActivityResult, this result carries no readOnly extra, only the
		// "isOK" string.
		Bundle bundle = new Bundle();
		bundle.putString("isOK", "you canceled viewing clinic");
		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		setResult(RESULT_CANCELED, mIntent);
		finish();
	}

	private void showToast(String msg) {
		Toast error = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		error.show();
	}

	/**
	 * Joins street, country and code, skipping blank parts. Example: street "1 Main St", blank
	 * country, code "123456" gives "1 Main St,\n123456,\n", which is trimmed and loses its last
	 * comma to become "1 Main St,\n123456".
	 */
	private void resetForm() {
		if(null != mClinic){
			mClinicname.setText(mClinic.getClinicname());
			mContact.setText(mClinic.getContactName());
			mPhone.setText(mClinic.getPhoneNumber());
			mAddressZone.setText(mClinic.getAddressZone());

			String address = "";
			if(null != mClinic.getAddressStreet() && mClinic.getAddressStreet().trim().length() != 0) {
				address += mClinic.getAddressStreet() + ",\n";
			}
			if(null != mClinic.getAddressCountry() && mClinic.getAddressCountry().trim().length() != 0) {
				address += mClinic.getAddressCountry() + ",\n";
			}
			if(null != mClinic.getAddressCode() && mClinic.getAddressCode().trim().length() != 0) {
				address += mClinic.getAddressCode() + ",\n";
			}

			address = address.trim();
			if(address.endsWith(",")){
				address = address.substring(0, address.length() - 1);
			}
			mAddress.setText(address);

		    SharedPreferences prefs = getApplicationContext().getSharedPreferences("dordabex_profile_prefs", 0);
			int userId = AppDelegate.getUserId(prefs);

			if (null != mClinic) {
				// The reverse of the Edit item: the registrar does not see Unadd, and every other
				// user does.
				mSubmit.setVisibility(mClinic.getRegistrar() == userId? View.GONE : View.VISIBLE);
			}
		}
	}

	/**
	 * Runs on the UI thread from onPostExecute. The mShownProgressDialog guard makes a call with
	 * no pending request do nothing, and a success reports RESULT_OK with readOnly false, the same
	 * as a saved edit.
	 */
	void markAsDone() {
		if (mShownProgressDialog) {
			if(null != mProgress){
				mProgress.dismiss();
			}

			mShownProgressDialog = false;

			if (sClinicUnadded) {
				showToast("Clinic unadded!");
				Intent mIntent = new Intent();
				mIntent.putExtra("readOnly", false);
				setResult(RESULT_OK, mIntent);
				finish();
			}
			else if(null != sClinicUnaddingErrorMessage && sClinicUnaddingErrorMessage.length() != 0) {
				showToast("Unable to unadd clinic : " + sClinicUnaddingErrorMessage);
			}
			else{
				showToast("Unable to unadd clinic");
			}
		}
	}

	/**
	 * As an inner class the task also refers to the ViewClinic that constructed it; activity is a
	 * separate, swappable reference used only to deliver the result.
	 */
	private class UnaddClinicTask extends AsyncTask<Void, Void, Void> {
		private ViewClinic activity 	= null;
		/**
		 * Set on the first onPostExecute, so markAsDone is requested at most once per task.
		 */
		private boolean completed;

		UnaddClinicTask(ViewClinic acti) {
			attach(acti);
		}

		// can use UI thread here
		protected void onPreExecute() {
			mShownProgressDialog = true;

			// Built on the attached activity and made non-cancelable, so the back key cannot
			// dismiss it while the request runs.
			mProgress = new ProgressDialog(activity);
			mProgress.setMessage("Unadding clinic...");
			mProgress.setCancelable(false);

			mProgress.show();
		}

		// automatically done on worker thread (separate from UI thread)
		protected Void doInBackground(final Void... args) {
			// Cleared before the request so that a result from an earlier run is never reported
			// for this one.
			sClinicUnadded 	= false;
			sClinicUnaddingErrorMessage 	= "";

			// This runs on the worker thread, so unaddClinic must not touch views. It is the screen
			// the unadd was asked on; activity is null while a rotation hands the task over.
			unaddClinic();

			return(null);
		}

		protected void onProgressUpdate(Void... unused) {}

		protected void onPostExecute(Void unused) {
			// this method may be called even if the underlying activity was destroyed in the
			// interim; hence, we need to delegate to the activity instance
			// only if it still exists
			if(!completed) {
				completed = true;
				notifyActivityTaskCompleted();
			}
		}

		void detach() {
			activity = null;
		}

		void attach(ViewClinic acti) {
			this.activity = acti;
		}

		private void notifyActivityTaskCompleted() {
			if (null != activity) {
				activity.markAsDone();
			}
		}

		/**
		 * Same effect as attach; onCreate uses it to rebind a retained task to the new screen.
		 */
		private void setActivity(ViewClinic acti) {
			this.activity = acti;
		}
	}

	/**
	 * The outcome is left in the statics. The flag is true only on HTTP 200; otherwise the message
	 * is "No Internet Connection", the response or error body, "Server is Unreachable", or the
	 * exception message.
	 */
	private void unaddClinic() {
		sClinicUnadded = false;
		sClinicUnaddingErrorMessage = "";
		
		if(!NetworkUtil.isConnectedToInternet(getApplicationContext())){
			sClinicUnadded = false;
			sClinicUnaddingErrorMessage = "No Internet Connection";
		}
		else {
			try {
				SharedPreferences prefs = getApplicationContext().getSharedPreferences("dordabex_profile_prefs", 0);
				String username = AppDelegate.getUsernameOrEmail(prefs);
				String password = AppDelegate.getPassword(prefs);
	
				String hostNameAndPort = DordabexUtil.concatHostNameAndPort("service.example", "8080");
	
				String applicationName = "Locum/rest/api/clinic";
	
				String unaddClinicUrl = hostNameAndPort + applicationName;
	
				// The id segment is appended only for a non-zero id, so id 42 gives a path ending
				// in Locum/rest/api/clinic/42/unadd.
				if (mClinic.getId() != 0) {
					unaddClinicUrl += "/" + mClinic.getId() + "/unadd";
				}
	
				HttpHeaders requestHeaders = new HttpHeaders();
				requestHeaders.setContentType(MediaType.APPLICATION_JSON);
	
				// Set the accept header
				List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
				acceptableMediaTypes.add(MediaType.APPLICATION_JSON);
				requestHeaders.setAccept(acceptableMediaTypes);
	
				// Populate the headers in an HttpEntity object to use for the request
				String auth = DordabexUtil.encodeUsernamePassword(username, password);
				// The stored credentials are sent with the request in the Authorization header
				// under the Basic scheme.
				requestHeaders.set("Authorization", "Basic " + auth);
				// The POST body is an empty string; the request carries only these headers.
				HttpEntity<String> requestEntity = new HttpEntity<String>("", requestHeaders);
	
				// Create a new RestTemplate instance
				RestTemplate restTemplate = new RestTemplate();
	
				restTemplate.setRequestFactory(new HttpComponentsClientHttpRequestFactory());
				// The String converter is added so that the response body can be read as a String.
				restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
	
				// RestTemplate's default error handler throws on 4xx and 5xx statuses, so the else
				// branch below only sees other non-200 codes, such as 201 or 204.
				ResponseEntity<String> response = restTemplate.exchange(unaddClinicUrl, HttpMethod.POST, requestEntity, String.class);
	
				HttpStatus statusCode = response.getStatusCode();
				String message = response.getBody();
	
				if(statusCode == HttpStatus.OK){
					sClinicUnadded 	= true;
					sClinicUnaddingErrorMessage 	= "";
				}
				else {
					sClinicUnadded 	= false;
					sClinicUnaddingErrorMessage 	= message;
				}
			}
			catch (HttpServerErrorException hsee) {
				sClinicUnadded 	= false;
				sClinicUnaddingErrorMessage 	= hsee.getResponseBodyAsString();
			} 
			catch (HttpClientErrorException hcee) {
				
				sClinicUnadded 	= false;
				sClinicUnaddingErrorMessage 	= hcee.getResponseBodyAsString();
			}
			catch (ResourceAccessException e) {
				sClinicUnadded 	= false;
				sClinicUnaddingErrorMessage 	= "Server is Unreachable";
			}
			catch (Exception e) {
				sClinicUnadded 	= false;
				sClinicUnaddingErrorMessage 	= e.getMessage();
			} 
		}
	}

}
