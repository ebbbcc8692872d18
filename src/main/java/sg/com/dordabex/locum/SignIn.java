/*
 * An Android sign-in screen that checks a username was typed, then runs a background task to post
 * the credentials as a form to a Spring Security login endpoint and load the user through
 * LocumUserJsonReader. After a successful login it registers with Google Cloud Messaging if no
 * registration id is stored yet, and posts the token to a push-notification endpoint using Basic
 * auth. The background work reports back through static result fields, which
 * notifyActivityTaskCompleted reads on the UI thread to show toasts, save the credentials and user
 * to shared preferences, and open Main. The task is carried across configuration changes with
 * detach and setActivity, and a saved flag decides whether the progress dialog is shown again on
 * resume.
 */
package sg.com.dordabex.locum;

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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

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
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

import sg.com.dordabex.locum.data.task.LocumUserJsonReader;
import sg.com.dordabex.locum.model.LocumUser;
import sg.com.dordabex.locum.util.DordabexUtil;
import sg.com.dordabex.locum.util.NetworkUtil;

public class SignIn extends SherlockActivity {

	/**
	 * True from onPreExecute until notifyActivityTaskCompleted clears it; it is saved in the
	 * instance state, and onPause and onResume read it to hide or re-show the dialog.
	 */
	private boolean mShownProgressDialog;
	/**
	 * Replaced on every submit because an AsyncTask can execute only once; it is handed to the
	 * next activity instance on a configuration change.
	 */
	private SignInTask mSignInTask;
	private ProgressDialog mProgress;
	private EditText mUsernameOrEmail;
	private EditText mPassword;
	private Button mSubmit;
	/**
	 * Set by signIn on the background thread after a successful login and read on the UI thread
	 * when the task completes; being static, a recreated activity sees it too.
	 */
	private static LocumUser mUser;
	/**
	 * These result fields are written by signIn in the background and read in
	 * notifyActivityTaskCompleted; being static, they survive activity recreation.
	 */
	private static boolean sSignInSuceed = false;
	private static String sSignInErrorMessage = "";
	private static boolean sGCMRegistrationSuceed = false;
	private static String sGCMRegistrationErrorMessage = "";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signin);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.form_signin_title));
		
		// A default dialog, so onPause and onResume never find it null; onPreExecute swaps in a
		// new one that cannot be cancelled.
		mProgress = new ProgressDialog(this);
		mProgress.setMessage("Please wait...");
		mSubmit = (Button)findViewById(R.id.signin_submit);
		mUsernameOrEmail = (EditText) findViewById(R.id.signin_username_or_email);
		mPassword = (EditText) findViewById(R.id.signin_password);
		TextView mforgotPassword = (TextView)findViewById(R.id.signin_footer);
		
		mforgotPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), ForgotPassword.class);
				intent.putExtra("forgotPassword", "true");
				startActivity(intent);
			}
		});
		
		final SignIn activity = this;
		mSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only the username is checked; an empty password is still submitted.
				if(mUsernameOrEmail.getText().toString().trim().length() == 0) {
			        showToast("Please enter username");
			    } else {
			    	mSignInTask = new SignInTask(activity);
					mSignInTask.execute();
			    }
			}
		});
		
		// A restored flag takes priority; on a fresh start, a "signIn" extra in the intent forces
		// the flag to false.
		if(savedInstanceState != null) {
			mShownProgressDialog = savedInstanceState.getBoolean("mShownProgressDialog");
        }
		
		else {
			Bundle extras = getIntent().getExtras();
		    if(extras != null) {
		    	if (extras.containsKey("signIn")){
		    		mShownProgressDialog = false;
		    	}
		    }
		}
		
        // Holds the list built by onRetainNonConfigurationInstance, whose first element is the
        // running task.
        final Object retained = getLastNonConfigurationInstance();
		
		if(retained instanceof List) {
			List components = (List) retained;
			Object retainedObject = components.get(0);
			
			if(retainedObject instanceof SignInTask) {
				mSignInTask = (SignInTask)retainedObject;
				// Reattaches the surviving task, so its completion callback reaches this instance
				// instead of the destroyed one.
				mSignInTask.setActivity(this);
			}
		}
		
		else {
			// Creates an unexecuted task, so onRetainNonConfigurationInstance always has a task to
			// detach.
			mSignInTask = new SignInTask(this);
		}

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public List<Object> onRetainNonConfigurationInstance() {
		// Drops the task's reference to the outgoing activity; while it is detached,
		// notifyActivityTaskCompleted does nothing.
		mSignInTask.detach();
		List<Object> list = new ArrayList<Object>();
		list.add(mSignInTask);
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

		// Dismissed here to avoid holding the window while paused; onResume shows it again while
		// the flag is still set.
		if(mShownProgressDialog && mProgress != null) {
			mProgress.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
			
		if(mShownProgressDialog && mProgress != null) {
			mProgress.show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) { //when the user select the action bar application icon
			onBackPressed();
			return true;
		}
		else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The SDK string is parsed as a number; below 7, a first (non-repeated) back key press is
		// routed to onBackPressed here.
		if (Integer.valueOf(android.os.Build.VERSION.SDK) < 7) { 
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				onBackPressed();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Back opens Welcome and does not call finish, so this screen stays on the stack.
	 */
	@Override
	public void onBackPressed() {

		//create the new intent
		Intent backIntent = new Intent(getApplicationContext(), Welcome.class);

		//now start this activity
		startActivity(backIntent);
	}
	
	private void showToast(String msg) {
		final Toast error = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		error.show();
	}
	
	/**
	 * Runs on the task's background thread and leaves its outcome only in the static fields. All
	 * four are reset first, so any path that never reaches an assignment reports failure.
	 */
	private void signIn() {
		
		sSignInSuceed = false;
		sSignInErrorMessage = "";
		sGCMRegistrationSuceed = false;
		sGCMRegistrationErrorMessage = "";
		
		// With no connection both messages are set, so the user sees two toasts: a cloud-service
		// failure toast, then "Unable to sign in : No Internet Connection".
		if (!NetworkUtil.isConnectedToInternet(getApplicationContext())) {
			sSignInSuceed = false;
			sSignInErrorMessage = "No Internet Connection";
			sGCMRegistrationSuceed = false;
			sGCMRegistrationErrorMessage = "No Internet Connection";
		} else { 
			String userNameOrEmail = "";
			String userPassword = "";

			try {
				userNameOrEmail = mUsernameOrEmail.getText().toString();
				userPassword = mPassword.getText().toString();
				
				String base = DordabexUtil.concatHostNameAndPort("portal.example", "8080");
				String app = "Locum/j_spring_security_check";
				String url = base + app;
				
				// j_username and j_password are the form parameter names read by Spring Security
				// form login.
				MultiValueMap<String, Object> map = new LinkedMultiValueMap<String, Object>();
				map.add("j_username", userNameOrEmail);
			    map.add("j_password", userPassword);
				
				HttpHeaders headers = new HttpHeaders();
	            headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
	            HttpEntity<Object> requestEntity = new HttpEntity<Object>(map, headers);
	            
	            RestTemplate restTemplate = new RestTemplate();
	            HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
	            restTemplate.setRequestFactory(requestFactory);
	            // The form converter is added to the defaults so the MultiValueMap body is written
	            // URL-encoded.
	            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
	            restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
				
	            ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.POST, requestEntity, String.class);
	            HttpStatus statusCode = responseEntity.getStatusCode();
	            String responseBody = responseEntity.getBody();

				if (statusCode == HttpStatus.OK) {
					// A wrong password comes back as a 200 response whose body contains
					// "loginAttempts". The whole body is kept and parsed later: for example,
					// "loginAttempts=2" becomes the toast "Wrong password. Login attempts: 2".
					if (responseBody.contains("loginAttempts")) {
						sSignInSuceed = false;
						sSignInErrorMessage = responseBody;
					} else {
						sSignInSuceed = true;
						sSignInErrorMessage = "";
						
						LocumUserJsonReader locumUserJsonReader = new LocumUserJsonReader(userNameOrEmail, userPassword);
						// A second call with the same credentials loads the user. If it throws,
						// the general catch below turns the result back into a sign-in failure.
						mUser = locumUserJsonReader.whoami();
					}
				} else {
					sSignInSuceed = false;
					sSignInErrorMessage = responseBody;
				}
			} catch (HttpServerErrorException e) {
				sSignInSuceed = false;
				sSignInErrorMessage = e.getResponseBodyAsString();
			} catch (HttpClientErrorException exception) {
				sSignInSuceed = false;
				sSignInErrorMessage = exception.getResponseBodyAsString();
			} catch (ResourceAccessException exception) {
				sSignInSuceed = false;
				sSignInErrorMessage = "Server is Unreachable";
			} catch (Exception exception) {
				sSignInSuceed = false;
				sSignInErrorMessage = exception.getMessage();
			}
			
			// Registration is attempted only after a login succeeds. After a failed login
			// sGCMRegistrationSuceed keeps its reset value of false, so a cloud-service toast
			// appears before the sign-in error.
			if (sSignInSuceed) {
				if (checkPlayServices()) {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
					SharedPreferences registrationPrefs = getApplicationContext().getSharedPreferences(
							"dordabex_profile_prefs", Context.MODE_PRIVATE);
					String regId = AppDelegate.getRegistrationId(registrationPrefs, this);

					// A stored id counts as success with no network call; only a missing or blank
					// id triggers registration.
					if (regId == null || regId.trim().length() == 0) {
						String projectNumber = "YOUR_GCM_SENDER_ID";

						try {
							// gcm.register blocks on network I/O, which is why this work runs
							// inside doInBackground.
							regId = gcm.register(projectNumber);

							userNameOrEmail = mUsernameOrEmail.getText().toString();
							userPassword = mPassword.getText().toString();
							
							String base = DordabexUtil.concatHostNameAndPort("portal.example", "8080");
							String app = "Locum/rest/api/pushnotifications";
							String url = base + app;

							JSONObject json = new JSONObject();

							json.put("token", regId);
							json.put("devicetype", "android");

							HttpHeaders headers = new HttpHeaders();
							headers.setContentType(MediaType.APPLICATION_JSON);
							List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
							acceptableMediaTypes.add(MediaType.APPLICATION_JSON);
							headers.setAccept(acceptableMediaTypes);
							// The token endpoint uses Basic auth with the same credentials just
							// accepted by the form login.
							headers.set("Authorization", "Basic " + DordabexUtil.encodeUsernamePassword(userNameOrEmail, userPassword));

							HttpEntity<String> requestEntity = new HttpEntity<String>(json.toString(), headers);

							RestTemplate restTemplate = new RestTemplate();
							HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
							restTemplate.setRequestFactory(requestFactory);
							restTemplate.getMessageConverters().add(new StringHttpMessageConverter());

							ResponseEntity<String> responseEntity = restTemplate.exchange(url,
									HttpMethod.POST, requestEntity, String.class);
							HttpStatus statusCode = responseEntity.getStatusCode();
							String responseBody = responseEntity.getBody();

							if (statusCode == HttpStatus.OK) {
								sGCMRegistrationSuceed = true;
								sGCMRegistrationErrorMessage = "";
								Log.e("ALOHA", "ANJRIT regId registered");

								// Persist the regID - no need to register
								// again.
								AppDelegate.setRegistrationId(registrationPrefs, regId);
							} else {
								// A non-OK status leaves the id unsaved, so the next successful
								// sign-in tries registering again.
								sGCMRegistrationSuceed = false;
								sGCMRegistrationErrorMessage = responseBody;
							}
						} catch (HttpServerErrorException e) {
							sGCMRegistrationSuceed = false;
							sGCMRegistrationErrorMessage = e.getResponseBodyAsString();
						} catch (HttpClientErrorException exception) {
							sGCMRegistrationSuceed = false;
							sGCMRegistrationErrorMessage = exception.getResponseBodyAsString();
						} catch (ResourceAccessException exception) {
							sGCMRegistrationSuceed = false;
							sGCMRegistrationErrorMessage = "Server is Unreachable";
						} catch (Exception exception) {
							sGCMRegistrationSuceed = false;
							sGCMRegistrationErrorMessage = exception.getMessage();
						}
					} else {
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
     * Called from the background thread inside signIn. When the error is user-recoverable, the
     * resolution dialog is posted to the UI thread; either way it returns false, and signIn then
     * reports "Device is not supported".
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // signIn runs on the task's thread: the dialog is shown on the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        GooglePlayServicesUtil.getErrorDialog(resultCode, SignIn.this, AppDelegate.PLAY_SERVICES_RESOLUTION_REQUEST).show();
                    }
                });
            }
            return false;
        }
        return true;
    }
	
	/**
	 * onPreExecute sets the progress fields of the activity that created the task, while
	 * completion handling uses whichever activity is currently attached.
	 */
	private class SignInTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Ensures the completion handling runs at most once.
		 */
		private boolean completed;
		private SignIn activity = null;

		SignInTask(SignIn activityParam) {
			attach(activityParam);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// These values are overwritten at once, because signIn resets every flag to false
			// before doing any work.
			sSignInSuceed = true;
			sSignInErrorMessage = "";
			sGCMRegistrationSuceed = true;
			sGCMRegistrationErrorMessage = "";
			signIn();
			return(null);
		}

		@Override
		protected void onProgressUpdate(Void... item) {

		}

		@Override
		protected void onPostExecute(Void result) {
			if(!completed) {
				completed = true;
				notifyActivityTaskCompleted();
			}
		}

		@Override
		protected void onPreExecute() {
			mShownProgressDialog = true;
			// Built on the attached activity and made non-cancelable, so the user cannot dismiss
			// it while the request is running.
			mProgress = new ProgressDialog(activity);
			mProgress.setMessage("Signing in");
			mProgress.setCancelable(false);
			mProgress.show();
		}

		private void setActivity(SignIn activityParam) {
			this.activity = activityParam;
		}

		void detach() {
			activity = null;
		}

		void attach(SignIn activityParam) {
			this.activity = activityParam;
		}

		private void notifyActivityTaskCompleted() {
			// The work is skipped when the task is detached or the flag is already false, which
			// keeps toasts and navigation from repeating.
			if(activity != null && activity.mShownProgressDialog) {
				if(activity.mProgress != null) {
					activity.mProgress.dismiss();
				}
				
				activity.mShownProgressDialog = false;
				
				// The cloud-service toast is shown before the sign-in result, and it is shown on
				// every path where registration did not succeed.
				if (!sGCMRegistrationSuceed) {
					if (sGCMRegistrationErrorMessage != null && sGCMRegistrationErrorMessage.length() != 0) {
						activity.showToast("Unable to register for google cloud service : " +  sGCMRegistrationErrorMessage);
					} else {
						activity.showToast("Unable to register for google cloud service");
					}
				}
				
				if (sSignInSuceed) {
					// The typed credentials are read again from the attached activity's fields and
					// stored in the same preferences file that holds the registration id.
					SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("dordabex_profile_prefs", Context.MODE_PRIVATE);	
					AppDelegate.setUsernameOrEmail(prefs, activity.mUsernameOrEmail.getText().toString());
					AppDelegate.setPassword(prefs, activity.mPassword.getText().toString());
					// mUser is the static value set by whoami in the background. It is not null on
					// this path, because whoami returning normally is what leaves sSignInSuceed
					// true.
					AppDelegate.setUserId(prefs, mUser.getId());
					AppDelegate.setUser(prefs, mUser);
					
					//create the new intent
					Intent i = new Intent(activity.getApplicationContext(), Main.class);
					
					//now start this activity
					activity.startActivity(i);

				} else {
					if (sSignInErrorMessage != null && sSignInErrorMessage.length() != 0) {
						// Strips the "loginAttempts=" prefix and shows what is left as the attempt
						// count.
						if (sSignInErrorMessage.trim().contains("loginAttempts")) {
							String loginAttempts = sSignInErrorMessage.replace("loginAttempts=", "");
							activity.showToast("Wrong password. Login attempts: " +  loginAttempts);
						} else {
							activity.showToast("Unable to sign in : " + sSignInErrorMessage);
						}
					} else {
						activity.showToast("Unable to sign in");
					}
				}
			}
		}
	}
}
