package sg.com.dordabex.locum;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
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

import sg.com.dordabex.locum.data.adapter.MessageAdapter;
import sg.com.dordabex.locum.model.LocumMessage;
import sg.com.dordabex.locum.util.DordabexUtil;
import sg.com.dordabex.locum.util.NetworkUtil;

/**
 * List fragment of the user's messages. The spinner shows the inbox at position 0 and sent
 * messages at any other position. Both lists are fetched again when the activity is created,
 * unless a download from before a rotation still runs, and after an editable message view returns.
 */
public class MainMessagesFragment extends SherlockListFragment {

	/**
	 * Request code for ViewMessage. onActivityResult only reacts to this code.
	 */
	private static final int ACTIVITY_OPEN = 31;

	private Activity _activity;

	private View _fragmentView;

	private MessageAdapter adapter;
	private Spinner mMessageType;

	/**
	 * Static, so all instances of this fragment share these lists. A download replaces them with
	 * new lists rather than filling them in place, so the adapter is handed the list again
	 * afterwards.
	 */
	private static List<LocumMessage> mInboxMessages;
	private static List<LocumMessage> mSentMessages;

	private DownloadMessageTask mDownloadMessageTask;
	private boolean sMessageDownloaded = false;
	private String sMessageDownloadErrorMessage = "";
	private boolean mShownProgressDialog;
	private ProgressDialog mProgress;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Retained so the running task and its fragment reference outlive activity recreation.
		setRetainInstance(true);

		Locale.setDefault(Locale.ENGLISH);

		// Both start empty, so no list of an earlier screen or user is shown before a download
		// succeeds.
		mInboxMessages = new ArrayList<LocumMessage>();
		mSentMessages = new ArrayList<LocumMessage>();
		adapter = new MessageAdapter(this.getActivity(),
				R.layout.main_message_item, mInboxMessages);
		getListView().setAdapter(adapter);

		// While a download from before a rotation still runs, onResume shows this dialog on the
		// new activity instead of a second download starting.
		mProgress = new ProgressDialog(_activity);
		mProgress.setMessage("Please wait...");

		if (!mShownProgressDialog) {
			mDownloadMessageTask = new DownloadMessageTask(this);
			mDownloadMessageTask.execute();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		Log.e("onActivityResult", "requestCode = " + requestCode + "#"
				+ "resultCode = " + resultCode);

		switch (requestCode) {
		case ACTIVITY_OPEN:

			// "readOnly" defaults to true, so a result without that extra never triggers a
			// refresh.
			boolean readOnly = intent.getBooleanExtra("readOnly", true);

			switch (resultCode) {
			// Both result codes are handled the same way. Only a message opened as editable can
			// have changed server data, so only that case downloads again.
			case Activity.RESULT_CANCELED:
				if (!readOnly) {
					// Refresh Message After Updates
					mDownloadMessageTask = new DownloadMessageTask(this);
					mDownloadMessageTask.execute();
				}

				break;
			case Activity.RESULT_OK:
				if (!readOnly) {
					// Refresh Message After Updates
					mDownloadMessageTask = new DownloadMessageTask(this);
					mDownloadMessageTask.execute();
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		this._activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		_fragmentView = inflater.inflate(R.layout.main_message_fragment,
				container, false);

		if (_fragmentView == null) {
			return null;
		} else {

			String[] items = _activity.getResources().getStringArray(
					R.array.messagetypes_array);

			mMessageType = (Spinner) _fragmentView
					.findViewById(R.id.message_type);

			// Create an ArrayAdapter using the string array and a default
			// spinner layout
			ArrayAdapter<CharSequence> messageTypeAdapter = new ArrayAdapter<CharSequence>(
					_activity, android.R.layout.simple_spinner_item, items);
			// Specify the layout to use when the list of choices appears
			messageTypeAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Apply the adapter to the spinner
			mMessageType.setAdapter(messageTypeAdapter);
			mMessageType
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parentView,
								View selectedItemView, int position, long id) {
							// Position 0 is the inbox. Every other position shows sent messages.
							// While a download fills the lists, markMessageDownloadTaskCompleted shows
							// the selected one when it is done.
							if (position != -1 && !mShownProgressDialog) {
								if (position == 0) {
									adapter.setItems(mInboxMessages);
									adapter.notifyDataSetChanged();
								} else {
									adapter.setItems(mSentMessages);
									adapter.notifyDataSetChanged();
								}
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parentView) {
						}

					});

			return _fragmentView;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The dialog goes with the activity; onResume shows it again while the download runs.
		if (mShownProgressDialog && mProgress != null) {
			mProgress.dismiss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mShownProgressDialog && mProgress != null) {
			mProgress.show();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Get the item that was clicked
		LocumMessage message = adapter.getSubItems().get(position);

		Intent i = new Intent(getSherlockActivity(), ViewMessage.class);
		i.putExtra("viewMessage", true);

		// The message is passed to ViewMessage as a JSON string under "data".
		Gson gson = new Gson();
		String json = gson.toJson(message);
		i.putExtra("data", json);

		startActivityForResult(i, ACTIVITY_OPEN);
	}

	private void showToast(String msg) {
		Toast error = Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
		error.show();
	}

	/**
	 * Downloads off the UI thread. The dialog is shown in onPreExecute, and the result is applied
	 * on the UI thread in onPostExecute.
	 */
	private class DownloadMessageTask extends AsyncTask<Void, Void, Void> {

		private boolean completed;
		private MainMessagesFragment fragment = null;

		DownloadMessageTask(MainMessagesFragment f) {
			attach(f);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Reset before the work so a success from an earlier run is never reported for this
			// one.
			sMessageDownloaded = false;
			sMessageDownloadErrorMessage = "";

			fragment.downloadMessages();

			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(Void result) {
			// completed ensures the fragment receives the result at most once.
			if (!completed) {
				completed = true;
				notifyActivityTaskCompleted();
			}
		}

		@Override
		protected void onPreExecute() {
			// Marks the dialog as belonging to a running download. markMessageDownloadTaskCompleted
			// ignores calls while this is false.
			mShownProgressDialog = true;
			mProgress = new ProgressDialog(_activity);
			mProgress.setMessage("Downloading messages...");
			// Not cancellable, so the list cannot be used while the messages are being replaced.
			mProgress.setCancelable(false);
			mProgress.show();
		}

		void attach(MainMessagesFragment f) {
			this.fragment = f;
		}

		private void notifyActivityTaskCompleted() {
			if (null != fragment) {
				fragment.markMessageDownloadTaskCompleted();
			}
		}
	}

	/**
	 * Runs on the background thread. sMessageDownloaded is true only when the server answers 200.
	 * Every other path leaves a reason in sMessageDownloadErrorMessage.
	 */
	private void downloadMessages() {
		sMessageDownloaded = false;
		sMessageDownloadErrorMessage = "";
		// A new list, so the one the adapter shows is not touched off the UI thread and stays
		// shown if the download fails.
		mInboxMessages = new ArrayList<LocumMessage>();

		// Checked first so no request is attempted offline. The text becomes the toast's reason.
		if (!NetworkUtil.isConnectedToInternet(_activity)) {

			sMessageDownloaded = false;
			sMessageDownloadErrorMessage = "No Internet Connection";

		} else {

			try {

				SharedPreferences prefs = _activity.getSharedPreferences(
						"dordabex_profile_prefs", 0);

				String username = AppDelegate.getUsernameOrEmail(prefs);
				String password = AppDelegate.getPassword(prefs);

				String url = DordabexUtil.concatHostNameAndPort(
						"api.example", "8080");

				url += "Locum/rest/api/message/all";

				// Set the Request Header
				HttpHeaders headers = new HttpHeaders();
				headers.setContentType(MediaType.APPLICATION_JSON);
				List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
				acceptableMediaTypes.add(MediaType.APPLICATION_JSON);
				headers.setAccept(acceptableMediaTypes);
				// Credentials come from the stored profile prefs and are sent as a Basic
				// Authorization header.
				headers.set(
						"Authorization",
						"Basic "
								+ DordabexUtil.encodeUsernamePassword(username,
										password));

				HttpEntity<String> entity = new HttpEntity<>("", headers);
				RestTemplate restTemplate = new RestTemplate();
				restTemplate
						.setRequestFactory(new HttpComponentsClientHttpRequestFactory());
				// Add the String Message Converter
				restTemplate.getMessageConverters().add(
						new StringHttpMessageConverter());

				// Make the HTTP GET request, reading the response as a String
				ResponseEntity<String> responseEntity = restTemplate.exchange(
						url, HttpMethod.GET, entity, String.class);

				HttpStatus statusCode = responseEntity.getStatusCode();
				String response = responseEntity.getBody();

				// Split the returned messages into inbox and sent
				if (statusCode == HttpStatus.OK) {

					Type listType = new TypeToken<ArrayList<LocumMessage>>() {
					}.getType();
					ArrayList<LocumMessage> allList = new Gson().fromJson(
							response, listType);
					// New lists replace the static ones. The adapter keeps the old list until
					// markMessageDownloadTaskCompleted hands it the new one.
					mInboxMessages = new ArrayList<LocumMessage>();
					mSentMessages = new ArrayList<LocumMessage>();
					
					for (LocumMessage m : allList) {
						// Type 0 is an inbox message. Any other value counts as sent.
						if (m.getType() == 0) {
							mInboxMessages.add(m);
						} else {
							mSentMessages.add(m);
						}
					}

					sMessageDownloaded = true;
					sMessageDownloadErrorMessage = "";

				} else {

					sMessageDownloaded = false;
					// RestTemplate throws for 4xx and 5xx by default, so only other non-200 codes
					// reach here. The body, possibly null, becomes the reason.
					sMessageDownloadErrorMessage = response;
				}

			} catch (HttpServerErrorException e) {
				sMessageDownloaded = false;
				// For 4xx and 5xx the server's response body becomes the toast text.
				sMessageDownloadErrorMessage = e.getResponseBodyAsString();
			} catch (HttpClientErrorException e) {
				sMessageDownloaded = false;
				sMessageDownloadErrorMessage = e.getResponseBodyAsString();
			} catch (ResourceAccessException e) {
				sMessageDownloaded = false;
				// I/O failures such as a refused connection or timeout end up here.
				sMessageDownloadErrorMessage = "Server is Unreachable";
			} catch (Exception e) {
				sMessageDownloaded = false;
				// Catches anything else, including a failure while parsing. getMessage() may be
				// null, which gives the toast without a reason.
				sMessageDownloadErrorMessage = e.getMessage();
			}
		}
	}

	/**
	 * Called on the UI thread from onPostExecute. Clearing mShownProgressDialog makes any repeated
	 * call do nothing.
	 */
	void markMessageDownloadTaskCompleted() {
		if (mShownProgressDialog) {

			if (null != mProgress) {
				mProgress.dismiss();
			}

			mShownProgressDialog = false;

			if (sMessageDownloaded) {
				// Applies the same position rule as the spinner listener to the freshly downloaded
				// lists.
				if (mMessageType.getSelectedItemPosition() == 0) {
					adapter.setItems(mInboxMessages);
					adapter.notifyDataSetChanged();
				} else {
					adapter.setItems(mSentMessages);
					adapter.notifyDataSetChanged();
				}
				
				//Update the number of unread message
				int counter = 0;
				
				// Counts unread inbox messages only. For example, 5 inbox messages with 2 read
				// gives 3.
				if(null != mInboxMessages) {
					for(LocumMessage m : mInboxMessages) {
						if(!m.isReadStatus()) {
							counter++;
						}
					}
				}
				
				// The activity may be gone when the task finishes. In that case the count is
				// neither stored nor shown.
				if (this.getSherlockActivity() != null) {
					// Store the unread message count
					SharedPreferences prefs = getSherlockActivity()
							.getSharedPreferences(
									"dordabex_profile_prefs", 0);

					// Kept in the profile prefs, then the options menu is invalidated so the
					// action bar redraws with the new count.
					AppDelegate.setUnreadMsgCounter(prefs, counter);
					
					//Update the action bar
					this.getSherlockActivity().supportInvalidateOptionsMenu();
				}
				
			} else if (this.getSherlockActivity() != null) {
				// As above, nothing is shown once the activity is gone. A null or empty reason
				// falls back to the plain message.
				if (sMessageDownloadErrorMessage != null
						&& sMessageDownloadErrorMessage.length() != 0) {
					showToast("Unable to download messages : " + sMessageDownloadErrorMessage);
				} else {
					showToast("Unable to download messages");
				}
			}
		}
	}
}
