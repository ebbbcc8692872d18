/*
 * Activity that changes the user's password on the server. The options-menu action first compares
 * the typed old password with the stored one. If they match, it starts SaveProfileTask, whose
 * background thread calls saveProfile to POST the fullname, the phone number and the new password
 * as JSON with Basic authorization. The outcome goes into static fields, and onPostExecute calls
 * markAsDone on the attached activity, which dismisses the dialog and either finishes with
 * RESULT_OK or shows an error toast. Across configuration changes the task is detached, handed
 * over through onRetainNonConfigurationInstance and reattached in onCreate.
 */
package sg.com.dordabex.locum;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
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

import sg.com.dordabex.locum.model.LocumUser;
import sg.com.dordabex.locum.util.DordabexUtil;
import sg.com.dordabex.locum.util.NetworkUtil;

public class ChangePassword extends SherlockActivity
{
	private EditText mOldPassword;
	private EditText mNewPassword;
	
	/**
	 * Whether the saving dialog should be visible; it is saved across recreation so onResume can
	 * show a dialog again and markAsDone still acts.
	 */
	private boolean mShownProgressDialog;
	private ProgressDialog mProgress;
	/**
	 * Profile whose fullname and phone number are resent with the new password; it arrives as JSON
	 * in the data extra and is kept as JSON in the saved state.
	 */
	private LocumUser mUser;
	
	////////////////////////////////////////////////////////////
	// Life Cycle
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.change_password);
        
        getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.form_change_password_title));
		
		// Default dialog; a running task replaces it with its own in onPreExecute, and after
		// recreation this one is what onResume shows.
		mProgress = new ProgressDialog(this);
		mProgress.setMessage("Please wait...");
	  
		mOldPassword = (EditText) findViewById(R.id.change_password_old);
		mNewPassword = (EditText) findViewById(R.id.change_password_new);
        
        if(savedInstanceState != null)
        {
        	mShownProgressDialog = savedInstanceState.getBoolean("mShownProgressDialog");
        	mUser = new Gson().fromJson(savedInstanceState.getString("data"), LocumUser.class);
        }
        else
        {
        	Bundle extras = getIntent().getExtras();
    		if(extras != null)
    		{
    			if(extras.containsKey("changePassword"))
    			{
    				mShownProgressDialog = false;
    			}
    			if(extras.containsKey("data"))
    			{
    				mUser = new Gson().fromJson(extras.getString("data"), LocumUser.class);
    			}
    		}
        }
        
        
        // A task retained by the previous instance is reattached so that its onPostExecute reaches
        // this instance; otherwise an idle task is created, which the save action replaces anyway.
        Object retained = getLastNonConfigurationInstance();
		if (retained instanceof List)
		{
			Object retained0 = ((List) retained).get(0);
			if (retained0 instanceof SaveProfileTask)
			{
				mSaveProfileTask = (SaveProfileTask) retained0;
				mSaveProfileTask.setActivity(this);
			}
		}
		else
		{
			mSaveProfileTask = new SaveProfileTask(this);
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
    	super.onActivityResult(requestCode, resultCode, data);
    }
	
	///////////////////////////////////////////////////
	// Config Change
	@Override
	public List<Object> onRetainNonConfigurationInstance()
	{
		// Detaching first stops the task from calling markAsDone on the instance being destroyed;
		// the next instance reattaches it in onCreate.
		mSaveProfileTask.detach();
		List<Object> list = new ArrayList<Object>();
		list.add(mSaveProfileTask);
		return list;
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("mShownProgressDialog", mShownProgressDialog);     
		outState.putString("data", new Gson().toJson(mUser));
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		// The dialog is dismissed while the window goes away; onResume shows it again if the save
		// is still marked as running.
		if((mShownProgressDialog) && (mProgress != null)) 
		{
			mProgress.dismiss();
		}
	}
	
	@Override
    protected void onResume() 
	{
		super.onResume();
		if((mShownProgressDialog) && (mProgress != null))
		{
			mProgress.show();
		}
	}
	
	///////////////////////////////////////////////////
	// Menu
	// Called when the menu button is pressed.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{ 
		getSupportMenuInflater().inflate(R.menu.change_password, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean result = true;
		switch (item.getItemId()) 
		{
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.action_change_password: // Save Profile
				// Old password must match the saved one before saving
				SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppDelegate.PROFILE_PREFS_NAME, 0);
				String password = AppDelegate.getPassword(prefs);
				String oldPassword = mOldPassword.getText().toString();
				// Compares against the stored password, which is "" when none is stored, so in
				// that case an empty old-password field matches.
				if(!password.equals(oldPassword))
				{
					showToast(getString(R.string.form_change_password_wrong));
				}
				else
				{
					// A fresh task is created for each save because an AsyncTask can be executed
					// only once.
					mSaveProfileTask = new SaveProfileTask(this);
					mSaveProfileTask.execute();
				}
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{  
		// Build.VERSION.SDK holds the API level as a string; for values below 7 the first,
		// non-repeated back press is routed to onBackPressed here, and super.onKeyDown still runs
		// afterwards.
		if(Integer.valueOf(Build.VERSION.SDK) < 7) // below API level 7
		{
			if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) 
			{  
				onBackPressed();
			}
		}
	    return super.onKeyDown(keyCode, event);
	}  
	
	@Override
	public void onBackPressed() 
	{
		Intent mIntent = new Intent();
        mIntent.putExtra("readOnly", true);
        // RESULT_CANCELED with readOnly true tells the caller nothing changed; a successful save
        // instead returns RESULT_OK with readOnly false.
        setResult(RESULT_CANCELED, mIntent); // Do nothing
        finish();
	}
	
	/////////////////////////////////////////////////
	// Widget
	private void showToast(String msg)
	{
		Toast error = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		error.show();
	}

	
	///////////////////////////////////////////////
	// AsyncTask
	// Static
	private static String sProfileSavingErrorMessage = "";
	private static boolean sProfileSaved = false;
	
	// Instance
	private SaveProfileTask mSaveProfileTask;
	
	/**
	 * As an inner class, onPreExecute writes the progress fields of the enclosing instance that
	 * created it, while activity is the instance to notify and can be swapped by detach and
	 * attach.
	 */
	private class SaveProfileTask extends AsyncTask<Void, Void, Void>
	{
		private ChangePassword activity = null;
		private boolean completed;
		
		SaveProfileTask(ChangePassword activity)
		{
			attach(activity);
		}
		
		@Override
		protected void onPreExecute()
		{
			// The flag is set before the dialog is shown so that onPause, onResume and markAsDone
			// see the save as in progress.
			mShownProgressDialog = true;
			mProgress = new ProgressDialog(activity);
			mProgress.setMessage("Changing password...");
			mProgress.setCancelable(false);
			mProgress.show();
		}
		
		@Override
		protected Void doInBackground(Void... unused)
		{
			sProfileSaved = false;
			sProfileSavingErrorMessage = "";
			// saveProfile runs on the background thread and writes its outcome into the static
			// fields reset just above.
			activity.saveProfile();
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... unused)
		{
			// Do nothing
		}
		
		@Override
		protected void onPostExecute(Void unused)
		{
			// The completed guard limits notification to one call; if activity is null at that
			// moment, markAsDone is not called.
			if (!completed)
			{
				completed = true;
				notifyActivityTaskCompleted();
			}
		}
		
		void detach()
		{
			activity = null;
		}
		
		void attach(ChangePassword activity)
		{
			this.activity = activity;
		}
		
		private void notifyActivityTaskCompleted()
		{
			if (null != activity)
			{
				activity.markAsDone();
			}
		}
		
		private void setActivity(ChangePassword activity)
		{
			this.activity = activity;
		}
	}
	
	void markAsDone()
	{
		// Acts only while a save is marked in progress, so a call after completion does nothing.
		if(mShownProgressDialog)
		{
			if(mProgress != null)
			{
				mProgress.dismiss();
			}
			mShownProgressDialog = false;
			
			if(sProfileSaved) // Saved succesfully
			{
				Intent mIntent = new Intent();
	            mIntent.putExtra("readOnly", false);
	            setResult(RESULT_OK, mIntent);
		        finish();
			}
			else
			{
				// A null message, as from an exception without one, gets the plain toast; an
				// unreachable server instead shows "Unable to change password : Server is
				// Unreachable".
				if(sProfileSavingErrorMessage == null || sProfileSavingErrorMessage.length() == 0)
				{
					showToast("Unable to change password");
				}
				else
				{
					showToast("Unable to change password : " + sProfileSavingErrorMessage);
				}
			}
		}
	}
	
	///////////////////
	private void saveProfile()
	{
		sProfileSaved = false;
		sProfileSavingErrorMessage = "";

		// Without connectivity no request is made, and the outcome is set directly.
		if(!NetworkUtil.isConnectedToInternet(getApplicationContext()))
		{
			// Do not bother making any request
			sProfileSaved = false;
			sProfileSavingErrorMessage = "No Internet Connection";
		}
		else // Has connectivity
		{
			try
			{
				// Prepare saved credentials
				SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppDelegate.PROFILE_PREFS_NAME, 0);
				String usernameOrEmail = AppDelegate.getUsernameOrEmail(prefs);
				// The stored credentials, not the new password, authenticate the request; the
				// stored password is replaced only after a 200 response.
				String password = AppDelegate.getPassword(prefs);
				int userId = AppDelegate.getUserId(prefs);
				
				// Prepare form data
				String newPassword = mNewPassword.getText().toString();
				
				// Form URL
				String base = DordabexUtil.concatHostNameAndPort(AppDelegate.SERVER_URL, AppDelegate.SERVER_PORT);
				String app = AppDelegate.SERVER_APP+"/rest/api/user";
				String url = base + app;
				// -1 means no stored id: with an id of 42 the path ends in rest/api/user/42,
				// otherwise it ends in rest/api/user.
				if(userId != -1)
				{
					url += "/"+userId;
				}
				
				// Form body
				JSONObject json = new JSONObject();
				// The server receives the unchanged fullname and phone number together with the
				// new password in one JSON body.
				json.put("fullname", mUser.getFullname());
				json.put("phonenumber", mUser.getPhoneNumber());
				json.put("password", newPassword); // New Password
		
			    /* Set the Content-Type header */
			    HttpHeaders headers = new HttpHeaders();
			    headers.setContentType(MediaType.APPLICATION_JSON);
			    List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
			    acceptableMediaTypes.add(MediaType.APPLICATION_JSON);
			    headers.setAccept(acceptableMediaTypes);
		
			    // Form Authorization
			    /* Basic HTTP Authentication with Base64 Encoded 'Basic username:password' */
			    headers.set("Authorization", "Basic " + DordabexUtil.encodeUsernamePassword(usernameOrEmail, password));
			    HttpEntity<String> requestEntity = new HttpEntity<String>(json.toString(), headers);
			    
			    RestTemplate restTemplate = new RestTemplate();
				restTemplate.setRequestFactory(new HttpComponentsClientHttpRequestFactory());
				// Adds a converter for String bodies, matching the String request entity and the
				// String.class response type.
				restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
				
				// Make HTTP request
				ResponseEntity<String> responseEntity = 
						restTemplate.exchange(url, HttpMethod.POST, requestEntity, String.class);
				
				// Get HTTP response and status code
				HttpStatus statusCode = responseEntity.getStatusCode();
				String responseBody = responseEntity.getBody();
				
				// Any status other than 200 that does not throw counts as a failure, with the
				// response body as the message.
				if (statusCode == HttpStatus.OK)
				{ // 200 OK, Password is changed succesfully
					sProfileSaved = true;
					sProfileSavingErrorMessage = "";
					AppDelegate.setPassword(prefs, mNewPassword.getText().toString()); // Save new password
				}
				else // Not 200 OK, unsuccessful operation
				{
					sProfileSaved = false;
					sProfileSavingErrorMessage = responseBody;
				}
			}
			catch(HttpServerErrorException e)
			{
				// 5xx Server Error
				sProfileSaved = false;
				// 4xx and 5xx responses throw instead of returning, so their bodies are read from
				// the exception.
				sProfileSavingErrorMessage = e.getResponseBodyAsString();
			}
			catch(HttpClientErrorException e)
			{
				// 4xx Client Error
				sProfileSaved = false;
				sProfileSavingErrorMessage = e.getResponseBodyAsString();
			}
			catch (ResourceAccessException e)
			{
				// Could not reach server
				sProfileSaved = false;
				// Connection failures get a fixed message; any other exception falls to the last
				// catch, whose getMessage may be null.
				sProfileSavingErrorMessage = "Server is Unreachable";
			}
			catch (Exception e)
			{
				sProfileSaved = false;
				sProfileSavingErrorMessage = e.getMessage();
			}
		}
	}
}
