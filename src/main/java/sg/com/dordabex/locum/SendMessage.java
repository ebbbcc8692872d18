/*
 * Composes a private message, optionally as a reply, and posts it to the server's sendmessage REST
 * endpoint on a background thread. onCreate fills the fields from saved state or intent extras and
 * reattaches a SendMessageTask kept across a configuration change. The send menu item validates
 * the fields and executes a new task, whose doInBackground calls sendMessage; that method leaves
 * its outcome in the static sMessageSent and sMessageSendErrorMessage fields. onPostExecute then
 * calls markMessageSendTaskCompleted, which on success returns RESULT_OK with readOnly=false to
 * the caller and finishes. Every way out of the screen sets a result carrying a readOnly extra.
 */
package sg.com.dordabex.locum;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.text.SimpleDateFormat;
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

import sg.com.dordabex.locum.util.DordabexUtil;
import sg.com.dordabex.locum.util.NetworkUtil;

public class SendMessage extends SherlockActivity {

	private static final int ACTIVITY_SEND_PM = 1;

	private ProgressDialog mProgress;
	private SendMessageTask mSendMessageTask;

	private boolean mShownProgressDialog;
	private String mRecipientUsername;
	private String mRepliedSubject;
	private String mRepliedText;
	/**
	 * Id of the message being replied to, sent as replyid; -1 is set for a new message.
	 */
	private int mReplyToMsgId;

	private EditText mRecipients;
	private EditText mSubject;
	private EditText mText;

	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("EEE, dd-MM-yyyy HH:mm");
	private static boolean sMessageSent = false;
	private static String sMessageSendErrorMessage = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// show send message activity
		setContentView(R.layout.send_message);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(getString(R.string.form_sendmessage_title));

		if (savedInstanceState != null) {
			// if screen orientation changes - use local saved activity state
			mRecipientUsername = savedInstanceState.getString("mData");
			mShownProgressDialog = savedInstanceState.getBoolean("mShownProgressDialog");

			mReplyToMsgId = savedInstanceState.getInt("mReplyId");
			mRepliedSubject = savedInstanceState.getString("mRepliedSubject");
			mRepliedText = savedInstanceState.getString("mRepliedText");

			// keep the soft keyboard hidden
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		} else {

			// obtaining data passed from activity/fragment
			Bundle extras = getIntent().getExtras();
			if (extras != null) {

				// The new-message default is set first, and a replyId extra checked further down
				// overrides it, so an intent with both keys and replyId 42 sends replyid 42.
				if (extras.containsKey("sendMessage")) {
					// set value to default for new message
					mReplyToMsgId = -1; // represents a new PM !!!

					mShownProgressDialog = false;

					// keep the soft keyboard hidden
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}

				if (extras.containsKey("data")) {
					mRecipientUsername = extras.getString("data");
				}

				if (extras.containsKey("replySubject")) {
					mRepliedSubject = extras.getString("replySubject");
				}

				if (extras.containsKey("replyText")) {
					mRepliedText = extras.getString("replyText");
				}

				if (extras.containsKey("replyId")) {
					mReplyToMsgId = extras.getInt("replyId");
				}
			}
		}

		// re-attach this activity to previously retained send message task if screen orientation changes
		Object retained = getLastNonConfigurationInstance();
		if (retained instanceof List<?>) {
			Object retained0 = ((List<?>) retained).get(0);
			if (retained0 instanceof SendMessageTask) {
				this.mSendMessageTask = (SendMessageTask) retained0;
				this.mSendMessageTask.setActivity(this);
			}
		} else {
			this.mSendMessageTask = new SendMessageTask(this);
		}

		this.mRecipients = (EditText) findViewById(R.id.sendmessage_recipient);
		this.mSubject = (EditText) findViewById(R.id.sendmessage_subject);
		this.mText = (EditText) findViewById(R.id.sendmessage_text);

		if (mRecipientUsername != null && mRecipientUsername.length() != 0) {
			mRecipients.setText(mRecipientUsername);
		}

		if (mRepliedSubject != null && mRepliedSubject.length() != 0) {
			// A reply gets a "re: " prefix, e.g. subject Shift becomes "re: Shift", and the
			// original text wrapped in [quote] tags with the cursor moved past it.
			mSubject.setText("re: " + mRepliedSubject);
		}

		if (mRepliedText != null && mRepliedText.length() != 0) {
			mText.setText("[quote]" + mRepliedText + "[/quote]");
			mText.setSelection(mText.getText().length());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Log.e("onActivityResult", "requestCode = " + requestCode + "#" + "resultCode = " + resultCode);

		switch (requestCode) {
		case ACTIVITY_SEND_PM:

			// ACTIVITY_SEND_PM results are passed straight on to this activity's caller with the
			// matching readOnly flag, and this screen closes too; other result codes leave it
			// open.
			Intent mIntent = new Intent();

			switch (resultCode) {
			case Activity.RESULT_OK:
				mIntent.putExtra("readOnly", false); // marker indicating that the data has changed and should be updated
				setResult(Activity.RESULT_OK, mIntent);
				finish();
				break;

			case Activity.RESULT_CANCELED:
				mIntent.putExtra("readOnly", true);
				setResult(Activity.RESULT_CANCELED, mIntent);
				finish();
				break;
			}
			break;
		}
	}

	@Override
	public List<Object> onRetainNonConfigurationInstance() {
		// Detaching clears the task's activity so a completion during the configuration change
		// does not call into the instance being destroyed; the new instance reattaches it in
		// onCreate.
		mSendMessageTask.detach();

		List<Object> list = new ArrayList<Object>();
		list.add(mSendMessageTask);

		return list;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// save data on screen orientation changes
		outState.putString("mData", mRecipientUsername);
		// mShownProgressDialog is kept so that after recreation markMessageSendTaskCompleted still
		// reports the result of a send started before the change.
		outState.putBoolean("mShownProgressDialog", mShownProgressDialog);

		outState.putInt("mReplyId", mReplyToMsgId);
		outState.putString("mRepliedSubject", mRepliedSubject);
		outState.putString("mRepliedText", mRepliedText);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides the dialog while paused and onResume shows it again while a send is in flight;
		// mProgress stays null in an instance that has not executed a task itself, so nothing is
		// shown there.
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
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.send_message, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			result = true;
			break;

		case R.id.action_send_message:
			// Checks run in this order and stop at the first failure, e.g. recipients "ann, ben"
			// get the semicolon hint before subject or text is looked at. Only a passing form
			// creates and executes a new task, and the item counts as handled either way.
			if (mRecipients.getText().toString().trim().length() == 0) {
				showToast("Please enter recipient");
			} else if (mRecipients.getText().toString().trim().contains(",")) {
				showToast("Please separate multiple user names with a semi-colon ';'");
			} else if (mSubject.getText().toString().trim().length() == 0) {
				showToast("Please enter subject");
			} else if (mText.getText().toString().trim().length() == 0) {
				showToast("Please enter text");
			} else {
				// Trigger task to send the message
				mSendMessageTask = new SendMessageTask(this);
				mSendMessageTask.execute();
			}
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (Integer.valueOf(Build.VERSION.SDK).intValue() < 7) {
			// handle back key button click
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				onBackPressed();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onBackPressed() {
		Intent mIntent = new Intent();
		mIntent.putExtra("readOnly", true);
		setResult(Activity.RESULT_CANCELED, mIntent);
		finish();
	}

	/**
	 * Display toast message.
	 */
	private void showToast(String msg) {
		Toast error = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		error.show();
	}

	/**
	 * Send message to the recipients as specified in the text fields.
	 */
	private void sendMessage() {
		sMessageSent = false;
		sMessageSendErrorMessage = "";

		if (!NetworkUtil.isConnectedToInternet(getApplicationContext())) {
			sMessageSent = false;
			sMessageSendErrorMessage = "No Internet Connection";

		} else {
			try {
				String recipients = mRecipients.getText().toString();
				String subject = mSubject.getText().toString();
				String text = mText.getText().toString();

				// get stored credentials
				SharedPreferences prefs = getApplicationContext().getSharedPreferences("dordabex_profile_prefs", MODE_PRIVATE);
				String usernameOrEmail = AppDelegate.getUsernameOrEmail(prefs);
				String password = AppDelegate.getPassword(prefs);

				String baseUrl = DordabexUtil.concatHostNameAndPort("site.example", "8080");
				String apiUrl = "Locum/rest/api/sendmessage";
				String url = baseUrl + apiUrl;

				JSONObject json = new JSONObject();
				json.put("subject", subject);
				json.put("text", text);
				json.put("to", recipients);
				json.put("bcc", "");
				json.put("replyid", mReplyToMsgId); // ID of the message replied to, -1 for a new message

				HttpHeaders headers = new HttpHeaders();
				headers.setContentType(MediaType.APPLICATION_JSON);
				List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
				acceptableMediaTypes.add(MediaType.APPLICATION_JSON);
				headers.setAccept(acceptableMediaTypes);
				headers.set("Authorization", "Basic " + DordabexUtil.encodeUsernamePassword(usernameOrEmail, password));

				HttpEntity<String> requestEntity = new HttpEntity<String>(json.toString(), headers);

				RestTemplate restTemplate = new RestTemplate();
				restTemplate.setRequestFactory(new HttpComponentsClientHttpRequestFactory());
				restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
				ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.POST, requestEntity, String.class);

				HttpStatus statusCode = responseEntity.getStatusCode();
				String responseBody = responseEntity.getBody();

				// Only 201 Created counts as sent; any other status returned without an exception
				// puts the response body into the error message.
				if (statusCode == HttpStatus.CREATED) {
					sMessageSent = true;
					sMessageSendErrorMessage = "";
				} else {
					sMessageSent = false;
					sMessageSendErrorMessage = responseBody;
				}

			} catch (HttpServerErrorException e) {
				sMessageSent = false;
				sMessageSendErrorMessage = e.getResponseBodyAsString();

			} catch (HttpClientErrorException e) {
				sMessageSent = false;
				sMessageSendErrorMessage = e.getResponseBodyAsString();

			} catch (ResourceAccessException e) {
				sMessageSent = false;
				sMessageSendErrorMessage = "Server is Unreachable";

			} catch (Exception e) {
				sMessageSent = false;
				sMessageSendErrorMessage = e.getMessage();
			}
		}
	}

	/**
	 * Mark Message Send Task Completed.
	 */
	void markMessageSendTaskCompleted() {
		// Acts only while mShownProgressDialog is set and clears it, so a completion is reported
		// once. Success shows a toast, returns RESULT_OK with readOnly=false and finishes; failure
		// keeps the form as typed and shows the error text in a toast when there is one.
		if (mShownProgressDialog) {
			if (mProgress != null) {
				mProgress.dismiss();
			}
			mShownProgressDialog = false;

			if (sMessageSent) {

				showToast("Message sent!");
				Intent mIntent = new Intent();
				mIntent.putExtra("readOnly", false); // marker indicating that the data has changed and should be updated
				setResult(Activity.RESULT_OK, mIntent);
				finish();

			} else {
				if (sMessageSendErrorMessage != null && sMessageSendErrorMessage.length() != 0) {
					showToast("Unable to send message : " + sMessageSendErrorMessage);
				} else {
					showToast("Unable to send message");
				}
			}
		}
	}

	/**
	 * A background task that will be run on a separate thread to send a message.
	 */
	private class SendMessageTask extends AsyncTask<Void, Void, Void> {
		private SendMessage activity = null;
		private boolean completed;

		SendMessageTask(SendMessage activity) {
			attach(activity);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Resets the shared flags, then calls sendMessage on the attached activity from the
			// background thread.
			sMessageSent = false;
			sMessageSendErrorMessage = "";
			activity.sendMessage();
			return (null);
		}

		@Override
		protected void onProgressUpdate(Void... unused) {
		};

		@Override
		protected void onPostExecute(Void unused) {
			if (!completed) {
				completed = true;
				notifyActivityTaskCompleted();
			}
		}

		@Override
		protected void onPreExecute() {
			// Display progress dialog
			mShownProgressDialog = true;
			mProgress = new ProgressDialog(activity);
			mProgress.setMessage("Sending message...");
			mProgress.setCancelable(false);
			mProgress.show();
		}

		/**
		 * setActivity and attach both just store the reference, and detach clears it so that
		 * notifyActivityTaskCompleted skips the callback.
		 */
		private void setActivity(SendMessage activity) {
			this.activity = activity;
		}

		void detach() {
			this.activity = null;
		}

		void attach(SendMessage activity) {
			this.activity = activity;
		}

		private void notifyActivityTaskCompleted() {
			if (activity != null) {
				activity.markMessageSendTaskCompleted();
			}
		}
	}
}
