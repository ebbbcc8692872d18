/*
 * Shows the user's job schedules in a list, with a spinner that picks all, expired or pending
 * jobs. onActivityCreated starts a DownloadJobTask. Its background step calls downloadJobs, which
 * fetches the jobs with a Basic-auth GET and sorts them into three static lists by comparing each
 * start time with now. When the task finishes, markJobDownloadTaskCompleted runs on the UI thread:
 * it closes the dialog and gives the adapter the selected list, or shows a toast.
 * mShownProgressDialog marks a running download and gates the spinner, onPause, onResume and
 * onActivityCreated.
 */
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

import sg.com.dordabex.locum.data.adapter.ScheduleAdapter;
import sg.com.dordabex.locum.model.LocumJob;
import sg.com.dordabex.locum.util.DordabexUtil;
import sg.com.dordabex.locum.util.NetworkUtil;

public class MainSchedulesFragment extends SherlockListFragment {

	/**
	 * Request code given to startActivityForResult in onListItemClick and matched in
	 * onActivityResult, so results for other request codes are ignored.
	 */
	private static final int ACTIVITY_OPEN = 21;

	/**
	 * Set in onAttach and used as the context for the dialogs, resources, network check and
	 * preferences, including from the background thread in downloadJobs.
	 */
	private Activity _activity;

	private View _fragmentView;

	private ScheduleAdapter adapter;
	private Spinner mScheduleType;

	/**
	 * Static, so every instance of this fragment shares these lists; downloadJobs replaces them on
	 * a background thread and markJobDownloadTaskCompleted reads them on the UI thread. After a
	 * successful download, mJobs holds every job and each job is also in exactly one of the other
	 * two.
	 */
	private static List<LocumJob> mJobs;
	private static List<LocumJob> mExpiredJobs;
	private static List<LocumJob> mPendingJobs;

	private DownloadJobTask mDownloadJobTask;
	/**
	 * Outcome of the last downloadJobs run: a success flag and, on failure, the reason put into
	 * the toast; both are reset at the start of each run.
	 */
	private boolean sJobDownloaded = false;
	private String sJobDownloadErrorMessage = "";
	/**
	 * True from onPreExecute until markJobDownloadTaskCompleted, marking a download in progress.
	 */
	private boolean mShownProgressDialog;
	private ProgressDialog mProgress;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The fragment instance, with its running task and flags, survives activity recreation, so
		// this method runs again for the new activity while mShownProgressDialog still reflects a
		// download started earlier.
		setRetainInstance(true);

		// Changes the default locale for the whole process, not only for this fragment.
		Locale.setDefault(Locale.ENGLISH);

		// All three start empty, so no list of an earlier screen or user is shown before a
		// download succeeds.
		mJobs = new ArrayList<LocumJob>();
		mExpiredJobs = new ArrayList<LocumJob>();
		mPendingJobs = new ArrayList<LocumJob>();
		adapter = new ScheduleAdapter(this.getActivity(),
				R.layout.main_schedule_item, mJobs);
		// The adapter starts on mJobs, which matches the spinner's first position, 0.
		getListView().setAdapter(adapter);

		// While a download from before a rotation still runs, onResume shows this dialog on the
		// new activity instead of a second download starting.
		mProgress = new ProgressDialog(_activity);
		mProgress.setMessage("Please wait...");

		// False means no download is running, so one starts now.
		if (!mShownProgressDialog) {
			mDownloadJobTask = new DownloadJobTask(this);
			mDownloadJobTask.execute();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		Log.e("onActivityResult", "requestCode = " + requestCode + "#"
				+ "resultCode = " + resultCode);

		switch (requestCode) {
		case ACTIVITY_OPEN:

			// A missing extra counts as read-only, so a refresh happens only when the opened
			// screen sends false.
			boolean readOnly = intent.getBooleanExtra("readOnly", true);

			// Cancelled and OK results are handled the same way: only the read-only flag decides
			// whether to download again.
			switch (resultCode) {
			case Activity.RESULT_CANCELED:
				if (!readOnly) {
					// Refresh Job After Updates
					mDownloadJobTask = new DownloadJobTask(this);
					mDownloadJobTask.execute();
				}

				break;
			case Activity.RESULT_OK:
				if (!readOnly) {
					// Refresh Job After Updates
					mDownloadJobTask = new DownloadJobTask(this);
					mDownloadJobTask.execute();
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

		// Lets the fragment take part in the action bar menu, though onOptionsItemSelected handles
		// no items.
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

		_fragmentView = inflater.inflate(R.layout.main_schedule_fragment,
				container, false);

		if (_fragmentView == null) {
			return null;
		} else {

			// The order of this array must match the positions the listener and
			// markJobDownloadTaskCompleted use: 0 for all jobs, 1 for expired, any other for
			// pending.
			String[] items = _activity.getResources().getStringArray(
					R.array.scheduletypes_array);

			mScheduleType = (Spinner) _fragmentView
					.findViewById(R.id.schedule_type);

			// Create an ArrayAdapter using the string array and a default
			// spinner layout
			ArrayAdapter<CharSequence> scheduleTypeAdapter = new ArrayAdapter<CharSequence>(
					_activity, android.R.layout.simple_spinner_item, items);
			// Specify the layout to use when the list of choices appears
			scheduleTypeAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Apply the adapter to the spinner
			mScheduleType.setAdapter(scheduleTypeAdapter);
			mScheduleType
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parentView,
								View selectedItemView, int position, long id) {
							// 0 is all jobs, 1 is expired, and any higher position is pending.
							// While a download fills the lists, markJobDownloadTaskCompleted shows
							// the selected one when it is done.
							if (position != -1 && !mShownProgressDialog) {
								if (position == 0) {
									adapter.setItems(mJobs);
									adapter.notifyDataSetChanged();
								} else if (position == 1) {
									adapter.setItems(mExpiredJobs);
									adapter.notifyDataSetChanged();
								} else {
									adapter.setItems(mPendingJobs);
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
		// Returns false for every item, so normal menu handling goes on elsewhere.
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
		LocumJob job = adapter.getSubItems().get(position);

		// The position indexes the adapter's current sub-list, the one the spinner selected, not
		// mJobs. The job is sent to ViewJob as JSON in the data extra.
		Intent i = new Intent(getSherlockActivity(), ViewJob.class);
		i.putExtra("viewJob", true);

		Gson gson = new Gson();
		String json = gson.toJson(job);
		i.putExtra("data", json);

		startActivityForResult(i, ACTIVITY_OPEN);
	}

	private void showToast(String msg) {
		Toast error = Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
		error.show();
	}

	/**
	 * Runs downloadJobs off the UI thread. It shows a progress dialog before the download and
	 * calls markJobDownloadTaskCompleted on the UI thread after it.
	 */
	private class DownloadJobTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Guards onPostExecute so the completion callback fires at most once per task.
		 */
		private boolean completed;
		private MainSchedulesFragment fragment = null;

		DownloadJobTask(MainSchedulesFragment f) {
			attach(f);
		}

		@Override
		protected Void doInBackground(Void... params) {
			sJobDownloaded = false;
			sJobDownloadErrorMessage = "";

			fragment.downloadJobs();

			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(Void result) {
			if (!completed) {
				completed = true;
				notifyActivityTaskCompleted();
			}
		}

		@Override
		protected void onPreExecute() {
			// Set first, so the spinner listener stops swapping lists and
			// markJobDownloadTaskCompleted accepts the callback. The user cannot cancel the
			// dialog, so it stays until the download ends or onPause dismisses it.
			mShownProgressDialog = true;
			mProgress = new ProgressDialog(_activity);
			mProgress.setMessage("Downloading schedules...");
			mProgress.setCancelable(false);
			mProgress.show();
		}

		void attach(MainSchedulesFragment f) {
			this.fragment = f;
		}

		private void notifyActivityTaskCompleted() {
			if (null != fragment) {
				fragment.markJobDownloadTaskCompleted();
			}
		}
	}

	/**
	 * Runs on the background thread and never touches views; it reports only through the static
	 * lists and the two result fields.
	 */
	private void downloadJobs() {
		sJobDownloaded = false;
		sJobDownloadErrorMessage = "";
		// A new list, so the one the adapter shows is not touched off the UI thread and stays
		// shown if the download fails.
		mJobs = new ArrayList<LocumJob>();

		// Without a connection no request is made, and the expired and pending lists keep their
		// earlier contents.
		if (!NetworkUtil.isConnectedToInternet(_activity)) {

			sJobDownloaded = false;
			sJobDownloadErrorMessage = "No Internet Connection";

		} else {

			try {

				// Mode 0 is MODE_PRIVATE. The stored user name or email and the password build the
				// Basic authorization header below.
				SharedPreferences prefs = _activity.getSharedPreferences(
						"dordabex_profile_prefs", 0);

				String username = AppDelegate.getUsernameOrEmail(prefs);
				String password = AppDelegate.getPassword(prefs);

				String url = DordabexUtil.concatHostNameAndPort(
						"api.example", "8080");

				url += "Locum/rest/api/jobschedules";

				// Set the Request Header
				HttpHeaders headers = new HttpHeaders();
				headers.setContentType(MediaType.APPLICATION_JSON);
				List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
				acceptableMediaTypes.add(MediaType.APPLICATION_JSON);
				headers.setAccept(acceptableMediaTypes);
				headers.set(
						"Authorization",
						"Basic "
								+ DordabexUtil.encodeUsernamePassword(username,
										password));

				HttpEntity<String> entity = new HttpEntity<>("", headers);
				// A new template for each call, backed by the HttpComponents request factory; the
				// added String converter makes exchange return the body as raw JSON text for Gson.
				RestTemplate restTemplate = new RestTemplate();
				restTemplate
						.setRequestFactory(new HttpComponentsClientHttpRequestFactory());
				// Add the String Message Converter
				restTemplate.getMessageConverters().add(
						new StringHttpMessageConverter());

				// Make the HTTP GET request, reading the response as a String
				ResponseEntity<String> responseEntity = restTemplate.exchange(
						url, HttpMethod.GET, entity, String.class);

				// The default error handler throws on 4xx and 5xx responses, so this check only
				// sees other codes, and any status other than 200 puts the body into the error
				// message.
				HttpStatus statusCode = responseEntity.getStatusCode();
				String response = responseEntity.getBody();

				// Split the returned jobs into expired and pending
				if (statusCode == HttpStatus.OK) {

					Type listType = new TypeToken<ArrayList<LocumJob>>() {
					}.getType();
					ArrayList<LocumJob> allList = new Gson().fromJson(response,
							listType);
					mJobs = new ArrayList<LocumJob>();
					mExpiredJobs = new ArrayList<LocumJob>();
					mPendingJobs = new ArrayList<LocumJob>();

					// Every job goes into mJobs, and its start time puts it in either expired or
					// pending. The long literal keeps the multiplication from wrapping at int
					// range. For example, a start of 90 seconds becomes 90000 milliseconds after
					// the epoch, which is before now, so that job is expired. A start exactly
					// equal to now counts as pending, because before is strict.
					for (LocumJob job : allList) {
						mJobs.add(job);
						
						// Read again for each job, so jobs in one loop are compared with slightly
						// different moments.
						Date date = new Date();
						// Start time is in seconds
						Date jobDate = new Date(job.getStartTime() * 1000L);
						
						if(jobDate.before(date)) {
							mExpiredJobs.add(job);
						} else {
							mPendingJobs.add(job);
						}
					}

					sJobDownloaded = true;
					sJobDownloadErrorMessage = "";

				} else {

					sJobDownloaded = false;
					sJobDownloadErrorMessage = response;
				}

			} catch (HttpServerErrorException e) {
				// Server and client error responses give their body text as the reason. An
				// unreachable host gives a fixed text, and any other exception gives its message,
				// which may be null.
				sJobDownloaded = false;
				sJobDownloadErrorMessage = e.getResponseBodyAsString();
			} catch (HttpClientErrorException e) {
				sJobDownloaded = false;
				sJobDownloadErrorMessage = e.getResponseBodyAsString();
			} catch (ResourceAccessException e) {
				sJobDownloaded = false;
				sJobDownloadErrorMessage = "Server is Unreachable";
			} catch (Exception e) {
				sJobDownloaded = false;
				sJobDownloadErrorMessage = e.getMessage();
			}
		}
	}

	/**
	 * Called on the UI thread by DownloadJobTask.onPostExecute. It acts only while
	 * mShownProgressDialog is set and then clears it, so a repeated call does nothing and the
	 * spinner listener swaps lists again.
	 */
	void markJobDownloadTaskCompleted() {
		if (mShownProgressDialog) {

			if (null != mProgress) {
				mProgress.dismiss();
			}

			mShownProgressDialog = false;

			if (sJobDownloaded) {
				// Shows the list the spinner selects, with the same mapping as the listener: 0 is
				// all jobs, 1 is expired, any other position is pending.
				if (mScheduleType.getSelectedItemPosition() == 0) {
					adapter.setItems(mJobs);
					adapter.notifyDataSetChanged();
				} else if (mScheduleType.getSelectedItemPosition() == 1) {
					adapter.setItems(mExpiredJobs);
					adapter.notifyDataSetChanged();
				} else {
					adapter.setItems(mPendingJobs);
					adapter.notifyDataSetChanged();
				}
			} else if (getActivity() != null) {
				// Nothing is shown once the fragment has left its activity. A null or empty
				// reason falls back to the plain message.
				if (sJobDownloadErrorMessage != null
						&& sJobDownloadErrorMessage.length() != 0) {
					showToast("Unable to download schedules : " + sJobDownloadErrorMessage);
				} else {
					showToast("Unable to download schedules");
				}
			}
		}
	}
}
