/*
 * Shows one message passed in as JSON, rendering its subject, author, a friendly timestamp and its
 * BBCode body as HTML in a WebView. An unread inbox message is marked read on the server as soon
 * as the screen opens, and the delete button asks for confirmation before posting a delete
 * request. Both network calls run in AsyncTasks that call readMessage or deleteMessage on a
 * background thread; those methods write their outcome into static flags and error strings, which
 * the matching mark...TaskCompleted method reads on the UI thread. Across configuration changes
 * the tasks are detached and handed to the new instance through onRetainNonConfigurationInstance,
 * while flags saved in the bundle let onResume show again whichever dialog was open. A "readOnly"
 * extra in the result tells the caller whether the message's state changed.
 */
package sg.com.dordabex.locum;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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

import sg.com.dordabex.locum.model.LocumMessage;
import sg.com.dordabex.locum.util.DordabexUtil;
import sg.com.dordabex.locum.util.NetworkUtil;

/**
 * Single-message screen; it returns RESULT_OK only after a successful delete or a sent reply,
 * otherwise RESULT_CANCELED.
 */
public class ViewMessage extends SherlockActivity {

	private TextView mSubject;
	private WebView mText;

	private ImageView mAvatar;
	private ImageView mReplied;
	private TextView mAuthor;
	private TextView mTimestamp;
	private Button mDelete;

	/**
	 * Message on screen, from the intent extra "data" on a fresh start or from "mData" in saved
	 * state; when null, resetForm leaves the views empty and no request carries an id.
	 */
	private LocumMessage mMessage;

	/**
	 * Request code for the reply screen; onActivityResult reacts only to this value.
	 */
	private static final int ACTIVITY_REPLY_PM = 1;

	/**
	 * Shared formatters used only by resetForm on the UI thread; they follow the device's default
	 * locale and time zone.
	 */
	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("dd/MM/yy HH:mm");
	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat simpleDateOnlyFormatter = new SimpleDateFormat("dd/MM/yy");
	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat simpleTimeOnlyFormatter = new SimpleDateFormat("HH:mm");
	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat simpleMonthYearOnlyFormatter = new SimpleDateFormat("MMM yyyy");
	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat simpleDayOnlyFormatter = new SimpleDateFormat("d");

	/**
	 * Indexed by the day of month as printed by the "d" format, so valid indices run 1 to 31; for
	 * example 21 gives "st", 13 gives "th", 23 gives "rd".
	 */
	private static String[] suffixes =
		//      0     1     2     3     4     5     6     7     8     9
		{ "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th",
		//    10    11    12    13    14    15    16    17    18    19
		"th", "th", "th", "th", "th", "th", "th", "th", "th", "th",
		//    20    21    22    23    24    25    26    27    28    29
		"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th",
		//    30    31
		"th", "st" };

	/**
	 * Replaced by the retained instances after a configuration change, and by new instances
	 * whenever a task has to run.
	 */
	private ReadMessageTask mReadMessageTask;
	private DeleteMessageTask mDeleteMessageTask;

	private ProgressDialog mReadProgress;
	private ProgressDialog mDeleteProgress;

	private Dialog mDeleteConfirmationDialog;

	/**
	 * Record which dialog is on screen so onPause can dismiss it and onResume can show it again;
	 * they are also written to the saved state.
	 */
	private boolean mShownReadProgressDialog;
	private boolean mShownDeleteProgressDialog;
	private boolean mShownDeleteConfirmationDialog;

	/**
	 * Static so a result written by a task that outlives one activity instance is still readable
	 * by the next; sMessageReaded also decides the "readOnly" extra in onBackPressed.
	 */
	private static boolean sMessageReaded = false;
	private static boolean sMessageDeleted = false;

	/**
	 * Empty means the failure came without any detail text.
	 */
	private static String sMessageReadErrorMessage = "";
	private static String sMessageDeleteErrorMessage = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.view_message);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(getString(R.string.form_viewmessage_title));

		// Restoring after the process or activity was recreated: the message comes from the JSON
		// written by onSaveInstanceState, not from the intent.
		if (savedInstanceState != null) {
			mMessage = new Gson().fromJson(savedInstanceState.getString("mData"), LocumMessage.class);
			mShownDeleteConfirmationDialog = savedInstanceState.getBoolean("mShownDeleteConfirmationDialog");
			mShownDeleteProgressDialog = savedInstanceState.getBoolean("mShownDeleteProgressDialog");
			mShownReadProgressDialog = savedInstanceState.getBoolean("mShownReadProgressDialog");

			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// A fresh launch clears the dialog flags and the static read flag, so a read
				// result left from a previous message does not leak into this screen's result.
				if (extras.containsKey("viewMessage")) {
					mShownDeleteConfirmationDialog = false;
					mShownDeleteProgressDialog = false;
					mShownReadProgressDialog = false;
					sMessageReaded = false;

					getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}

				if (extras.containsKey("data")) {
					Gson gson = new Gson();
					mMessage = gson.fromJson(extras.getString("data"), LocumMessage.class);

				}
			}
		}

		mSubject = (TextView) findViewById(R.id.viewmessage_subject);
		mText = (WebView) findViewById(R.id.viewmessage_text);

		mAvatar = (ImageView) findViewById(R.id.viewmessage_avatar);
		mReplied = (ImageView) findViewById(R.id.viewmessage_replied);
		mAuthor = (TextView) findViewById(R.id.viewmessage_author);
		mTimestamp = (TextView) findViewById(R.id.viewmessage_timestamp);

		mDelete = (Button) findViewById(R.id.viewmessage_delete);

		// Must follow the findViewById calls, because it writes into those views.
		resetForm();

		mDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before showing so onPause and onResume track the dialog.
				mShownDeleteConfirmationDialog = true;
				mDeleteConfirmationDialog.show();
			}
		});

		// The retained list holds the delete task at index 0 and the read task at index 1, the
		// order onRetainNonConfigurationInstance builds; reattaching makes their completion
		// callbacks reach this instance. Without a retained list, unstarted tasks are created.
		Object retained = getLastNonConfigurationInstance();
		if (retained instanceof List<?>){
			@SuppressWarnings("unchecked")
			List<Object> retainedList = (List<Object>) retained;
			Object retained0 = retainedList.get(0);
			if (retained0 instanceof DeleteMessageTask) {
				mDeleteMessageTask = (DeleteMessageTask) retained0;
				mDeleteMessageTask.setActivity(this);
			}
			Object retained1 = retainedList.get(1);
			if (retained1 instanceof ReadMessageTask) {
				mReadMessageTask = (ReadMessageTask) retained1;
				mReadMessageTask.setActivity(this);
			}

		}else{
			mReadMessageTask = new ReadMessageTask(this);
			mDeleteMessageTask = new DeleteMessageTask(this);
		}

		// Rebuilt for every activity instance because a dialog belongs to the window of the
		// activity that created it; onResume may show this new one.
		createDeleteConfirmationDialog();
		//check if message type is inbox & read status is false, then immediately call task
		if (mMessage != null && mMessage.getType() == 0 && mMessage.isReadStatus() == false) {
			// An AsyncTask can be executed only once, so a new instance is created rather than
			// reusing any task prepared above.
			mReadMessageTask = new ReadMessageTask(this);
			mReadMessageTask.execute();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		Log.e("onActivityResult", "requestCode = "+requestCode+"#resultCode = "+resultCode);

		// A reply sent (RESULT_OK) or abandoned (RESULT_CANCELED) closes this screen too, passing
		// the outcome on with "readOnly" false or true; other result codes leave the screen open.
		switch (requestCode) {
		case ACTIVITY_REPLY_PM:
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
			break;
		}
	}



	/**
	 * Detaching stops the retained tasks from holding the old activity while they keep running;
	 * onCreate reads the list back by index.
	 */
	public List<Object> onRetainNonConfigurationInstance() {
	    mDeleteMessageTask.detach();
	    mReadMessageTask.detach();
	    List<Object> list=new ArrayList<Object>();
	    list.add(mDeleteMessageTask);
	    list.add(mReadMessageTask);
	    return(list);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the message as JSON, including a read status updated after a successful read, so
		// restoring does not depend on the intent.
		outState.putString("mData", new Gson().toJson(mMessage));
		outState.putBoolean("mShownDeleteProgressDialog", mShownDeleteProgressDialog);
		outState.putBoolean("mShownDeleteConfirmationDialog", mShownDeleteConfirmationDialog);
		outState.putBoolean("mShownReadProgressDialog", mShownReadProgressDialog);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Dialogs are dismissed because a dialog still showing when its activity is destroyed
		// leaks its window; the flags stay set so onResume can show them again.
		if (mShownDeleteProgressDialog) {
			if (mDeleteProgress != null) {
				mDeleteProgress.dismiss();
			}
		}
		if (mShownDeleteConfirmationDialog) {
			if (mDeleteConfirmationDialog != null) {
				mDeleteConfirmationDialog.dismiss();
			}
		}
		if (mShownReadProgressDialog) {
			if (mReadProgress != null) {
				mReadProgress.dismiss();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reshows whatever onPause dismissed, using the dialog objects this instance created or
		// the progress dialogs its tasks created.
		if (mShownDeleteProgressDialog) {
			if (mDeleteProgress != null) {
				mDeleteProgress.show();
			}
		}
		if (mShownDeleteConfirmationDialog) {
			if (mDeleteConfirmationDialog != null) {
				mDeleteConfirmationDialog.show();
			}
		}
		if (mShownReadProgressDialog) {
			if (mReadProgress != null) {
				mReadProgress.show();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		getSupportMenuInflater().inflate(R.menu.view_message, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {

		Intent i;

		switch (item.getItemId()) {

		// The action bar home button takes the same path as back, with the same result extra.
		case android.R.id.home:
			onBackPressed();
			break;

		case R.id.action_reply_message:
			// The reply screen gets the author name under "data" plus the id, subject and text of
			// this message; its result comes back through onActivityResult.
			i = new Intent(this, SendMessage.class);
			i.putExtra("sendMessage", true);
			i.putExtra("data", mMessage.getAuthorName());
			i.putExtra("replyId", mMessage.getId());
			i.putExtra("replySubject", mMessage.getSubject());
			i.putExtra("replyText", mMessage.getText());
			startActivityForResult(i, ACTIVITY_REPLY_PM);
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// On platform versions below 7 the back key is routed to onBackPressed here; the event is
		// still passed on to the superclass afterwards.
		if (Integer.valueOf(android.os.Build.VERSION.SDK).intValue() < 7) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {
				this.onBackPressed();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		Intent mIntent = new Intent();
		// "readOnly" is false only when the mark-as-read request succeeded during this launch, so
		// the caller can tell the message changed state.
		mIntent.putExtra("readOnly", sMessageReaded ? false : true);
		setResult(RESULT_CANCELED, mIntent);
		finish();
	}

	private void showToast(String msg) {
		Toast error = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		error.show();
	}

	private void resetForm() {

		if (mMessage != null) {
			mSubject.setText(mMessage.getSubject());

			// Stored times are in seconds and multiplied by 1000 for Date; inbox messages (type 0)
			// use the received time, every other type the sent time.
			Date messageTime = new Date(
					(mMessage.getType() == 0 ? mMessage.getReceivedTime() : mMessage
							.getSentTime()) * 1000L);

			// For day 3 this builds "3rd" followed by a space and the month and year, such as
			// "3rd" plus the "MMM yyyy" text.
			int day = Integer.parseInt(simpleDayOnlyFormatter.format(messageTime));
			String dateStamp = day + suffixes[day] + " "
					+ simpleMonthYearOnlyFormatter.format(messageTime);

			String timeStamp = simpleTimeOnlyFormatter.format(messageTime);

			Date today = new Date();
			// Comparing formatted day strings treats any time on the current calendar day as
			// "Today", and the time is still appended, giving for example "Today 14:05".
			if (simpleDateOnlyFormatter.format(messageTime).equals(
					simpleDateOnlyFormatter.format(today))) {
				dateStamp = "Today";
			}

			mReplied.setVisibility(View.INVISIBLE);
			// The second call overrides the first, so the icon shows only when the message has
			// been replied to.
			mReplied.setVisibility(mMessage.isReplyStatus() ? View.VISIBLE : View.INVISIBLE);
			mAuthor.setText(mMessage.getAuthorName());
			mTimestamp.setText(dateStamp + " " + timeStamp);

			String html = DordabexUtil.getHTMLfromBBCode(mMessage.getText());

			// The asset base URL lets relative references in the generated HTML resolve to files
			// bundled in the app's assets.
			mText.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
		}
	}

	/**
	 * Every way of closing the dialog clears mShownDeleteConfirmationDialog so onResume will not
	 * reopen it; Yes starts a fresh delete task because a task cannot be executed twice.
	 */
	private void createDeleteConfirmationDialog() {
		final ViewMessage activity = this;

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					mShownDeleteConfirmationDialog = false;
					mDeleteMessageTask = new DeleteMessageTask(activity);
					mDeleteMessageTask.execute();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					mShownDeleteConfirmationDialog = false;
					mDeleteConfirmationDialog.dismiss();
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.dialog_delete_message))
				.setPositiveButton(getString(R.string.dialog_yes), dialogClickListener)
				.setNegativeButton(getString(R.string.dialog_no), dialogClickListener);

		// The back key is handled here so the flag is cleared as well; returning true consumes the
		// key, and other keys pass through.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					mShownDeleteConfirmationDialog = false;
					mDeleteConfirmationDialog.dismiss();

					return true;
				}
				else {
					return false;
				}
			}
		});
		mDeleteConfirmationDialog = builder.create();
	}

	/**
	 * Runs on the task's background thread and reports only through the static read fields; every
	 * exception is caught and turned into error text. It posts an empty JSON body with Basic
	 * authentication built from the stored profile credentials.
	 */
	void readMessage() {
		sMessageReaded = false;
		sMessageReadErrorMessage = "";

		// Without a connection no request is made and the fixed error text is reported.
		if(!NetworkUtil.isConnectedToInternet(getApplicationContext())){
			sMessageReaded = false;
			sMessageReadErrorMessage = "No Internet Connection";

		}else{
			try {
				SharedPreferences prefs = getApplicationContext().getSharedPreferences("dordabex_profile_prefs", 0);
				String usernameOrEmail = AppDelegate.getUsernameOrEmail(prefs);
				String password = AppDelegate.getPassword(prefs);

				String basePath = DordabexUtil.concatHostNameAndPort("server.example", "8080");
				String urlPath = "Locum/rest/api/inbox";
				String url = basePath + urlPath;
				if (mMessage != null) {
					// An id of 0 adds nothing, so the request then goes to the bare inbox path.
					if (mMessage.getId() != 0) {
						url = url + "/" + mMessage.getId() + "/read";
					}
				}

				HttpHeaders headers = new HttpHeaders();
				headers.setContentType(MediaType.APPLICATION_JSON);
				List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
				acceptableMediaTypes.add(MediaType.APPLICATION_JSON);
				headers.setAccept(acceptableMediaTypes);
				headers.set("Authorization", "Basic " + DordabexUtil.encodeUsernamePassword(usernameOrEmail, password));

				HttpEntity<String> requestEntity = new HttpEntity<String>("", headers);

				// Create a new RestTemplate instance
				RestTemplate restTemplate = new RestTemplate();
				restTemplate.setRequestFactory(new HttpComponentsClientHttpRequestFactory());
				// The String converter lets the response body be read as plain text whatever JSON
				// it holds.
				restTemplate.getMessageConverters().add(new StringHttpMessageConverter());

				ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.POST, requestEntity, String.class);

				HttpStatus statusCode = responseEntity.getStatusCode();
				String responseBody = responseEntity.getBody();

				// Only 200 OK counts as success; another non-error status such as 204 leaves the
				// flag false with its body as the error text.
				if (statusCode == HttpStatus.OK) {
					sMessageReaded = true;
					sMessageReadErrorMessage = "";
				} else {
					sMessageReaded = false;
					sMessageReadErrorMessage = responseBody;
				}

			}catch(HttpServerErrorException e){
				sMessageReaded = false;
				sMessageReadErrorMessage = e.getResponseBodyAsString();
			}catch(HttpClientErrorException e){
				sMessageReaded = false;
				sMessageReadErrorMessage = e.getResponseBodyAsString();
			}catch(ResourceAccessException e){
				sMessageReaded = false;
				sMessageReadErrorMessage = "Server is Unreachable";
			}catch(Exception e){
				sMessageReaded = false;
				sMessageReadErrorMessage = e.getMessage();
			}
		}
	}

	/**
	 * Same request shape as readMessage but reports through the static delete fields and chooses
	 * the path by message type.
	 */
	void deleteMessage() {
		sMessageDeleted = false;
		sMessageDeleteErrorMessage = "";

		if(!NetworkUtil.isConnectedToInternet(getApplicationContext())){
			sMessageDeleted = false;
			sMessageDeleteErrorMessage = "No Internet Connection";

		}else{
			try {
				SharedPreferences prefs = getApplicationContext().getSharedPreferences("dordabex_profile_prefs", 0);
				String usernameOrEmail = AppDelegate.getUsernameOrEmail(prefs);
				String password = AppDelegate.getPassword(prefs);

				String basePath = DordabexUtil.concatHostNameAndPort("server.example", "8080");
				String urlPath = "Locum/";

				if(mMessage!=null){
					// Type 0 uses the inbox path and any other type except -1 uses the sent path;
					// for example type 1 with id 42 gives the base plus
					// "Locum/rest/api/sent/42/delete". Type -1 or no message leaves just "Locum/".
					if(mMessage.getType() != -1){
						if(mMessage.getType() == 0){
							urlPath = urlPath+"rest/api/inbox";
						}else{
							urlPath = urlPath+"rest/api/sent";
						}
					}
				}
				String url = basePath + urlPath;
				if (mMessage != null) {
					if (mMessage.getId() != 0) {
						url = url + "/" + mMessage.getId() + "/delete";
					}
				}

				HttpHeaders headers = new HttpHeaders();
				headers.setContentType(MediaType.APPLICATION_JSON);
				List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
				acceptableMediaTypes.add(MediaType.APPLICATION_JSON);
				headers.setAccept(acceptableMediaTypes);
				headers.set("Authorization", "Basic " + DordabexUtil.encodeUsernamePassword(usernameOrEmail, password));

				HttpEntity<String> requestEntity = new HttpEntity<String>("", headers);

				// Create a new RestTemplate instance
				RestTemplate restTemplate = new RestTemplate();
				restTemplate.setRequestFactory(new HttpComponentsClientHttpRequestFactory());
				restTemplate.getMessageConverters().add(new StringHttpMessageConverter());

				ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.POST, requestEntity, String.class);

				HttpStatus statusCode = responseEntity.getStatusCode();
				String responseBody = responseEntity.getBody();

				if (statusCode == HttpStatus.OK) {
					sMessageDeleted = true;
					sMessageDeleteErrorMessage = "";
				} else {
					sMessageDeleted = false;
					sMessageDeleteErrorMessage = responseBody;
				}

			}catch(HttpServerErrorException e){
				sMessageDeleted = false;
				sMessageDeleteErrorMessage = e.getResponseBodyAsString();
			}catch(HttpClientErrorException e){
				sMessageDeleted = false;
				sMessageDeleteErrorMessage = e.getResponseBodyAsString();
			}catch(ResourceAccessException e){
				sMessageDeleted = false;
				sMessageDeleteErrorMessage = "Server is Unreachable";
			}catch(Exception e){
				sMessageDeleted = false;
				sMessageDeleteErrorMessage = e.getMessage();
			}
		}
	}

	/**
	 * Called on the UI thread after the read task ends; it acts only while the progress dialog
	 * flag is set. On success the local copy is marked read, so saved state carries the new
	 * status.
	 */
	void markMessageReadTaskCompleted() {
		if (mShownReadProgressDialog) {
			if (mReadProgress != null) {
				mReadProgress.dismiss();
			}
			mShownReadProgressDialog = false;
			if (!sMessageReaded) {
				if (sMessageReadErrorMessage != null && sMessageReadErrorMessage.length() != 0) {
					showToast("Unable to download message : " + sMessageReadErrorMessage);
				} else {
					showToast("Unable to download message");
				}
			} else {
				mMessage.setReadStatus(true);
			}
		}
	}
	/**
	 * After a successful delete the screen closes with RESULT_OK and "readOnly" false; a failure
	 * keeps the screen open and shows a toast.
	 */
	void markMessageDeleteTaskCompleted() {
		if (mShownDeleteProgressDialog) {
			if (mDeleteProgress != null) {
				mDeleteProgress.dismiss();
			}
			mShownDeleteProgressDialog = false;
			if (sMessageDeleted) {
				Intent mIntent = new Intent();
				mIntent.putExtra("readOnly", false);
				setResult(RESULT_OK, mIntent);
				finish();
			} else {
				if (sMessageDeleteErrorMessage != null && sMessageDeleteErrorMessage.length() != 0) {
					showToast("Unable to delete message : " + sMessageDeleteErrorMessage);
				} else {
					showToast("Unable to delete message");
				}
			}
		}
	}

	/**
	 * Keeps a reference to the activity that it drops on detach and regains through setActivity
	 * after a configuration change; the completed flag limits the completion callback to one call.
	 * If no activity is attached when it finishes, the result stays only in the static fields.
	 */
	private class DeleteMessageTask extends AsyncTask<Void, Void, Void> {

		private boolean completed;
		private ViewMessage activity = null;

		DeleteMessageTask(ViewMessage activity){
			attach(activity);
		}
		@Override
		protected Void doInBackground(Void... params) {
			// Cleared before the call so stale values from an earlier run are never read;
			// deleteMessage clears them again itself.
			sMessageDeleted = false;
			sMessageDeleteErrorMessage = "";
			activity.deleteMessage();
			return null;
		}
		@Override
		protected void onProgressUpdate(Void... unused) {
		}
		@Override
		protected void onPostExecute(Void unused) {
			if(!completed){
				completed = true;
				notifyActivityTaskCompleted();
			}
		}
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work; the flag lets pause and resume
			// manage the dialog, and it cannot be cancelled, so the user waits for the request.
			mShownDeleteProgressDialog = true;
			mDeleteProgress = new ProgressDialog(activity);
			mDeleteProgress.setMessage("Deleting message...");
			mDeleteProgress.setCancelable(false);
			mDeleteProgress.show();
		}

		/**
		 * Same effect as attach; onCreate uses it when reattaching a retained task.
		 */
		private void setActivity(ViewMessage activity){
			this.activity=activity;
		}

		void detach(){
			activity = null;
		}

		void attach(ViewMessage activity){
			this.activity = activity;
		}

		private void notifyActivityTaskCompleted(){
			if(activity!=null){
				activity.markMessageDeleteTaskCompleted();
			}
		}
	}

	/**
	 * Mirrors DeleteMessageTask for the mark-as-read request, ending in
	 * markMessageReadTaskCompleted.
	 */
	private class ReadMessageTask extends AsyncTask<Void, Void, Void> {

		private boolean completed;
		private ViewMessage activity = null;

		ReadMessageTask(ViewMessage activity){
			attach(activity);
		}
		@Override
		protected Void doInBackground(Void... params) {
			// Cleared before the call so stale values are never read; readMessage clears them
			// again itself.
			sMessageReaded = false;
			sMessageReadErrorMessage = "";
			activity.readMessage();
			return null;
		}
		@Override
		protected void onProgressUpdate(Void... unused) {
		}
		@Override
		protected void onPostExecute(Void unused) {
			if(!completed){
				completed = true;
				notifyActivityTaskCompleted();
			}
		}
		@Override
		protected void onPreExecute() {
			// The progress dialog is created with the attached activity, so the task must be
			// attached before it is executed.
			mShownReadProgressDialog = true;
			mReadProgress = new ProgressDialog(activity);
			mReadProgress.setMessage("Downloading message...");
			mReadProgress.setCancelable(false);
			mReadProgress.show();
		}

		private void setActivity(ViewMessage activity){
			this.activity=activity;
		}

		void detach(){
			activity = null;
		}

		void attach(ViewMessage activity){
			this.activity = activity;
		}

		private void notifyActivityTaskCompleted(){
			if(activity!=null){
				activity.markMessageReadTaskCompleted();
			}
		}
	}
}
