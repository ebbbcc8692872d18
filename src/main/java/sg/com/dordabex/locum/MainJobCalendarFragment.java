/*
 * Shows a month calendar grid marking the days that hold jobs fetched from the REST jobs endpoint,
 * and opens a tapped day's jobs in ListSearchedJob. Navigation changes month, and refreshCalendar
 * rebuilds the grid days and starts SearchJobTask. Its worker thread runs searchJob, which asks
 * for jobs from the first of the displayed month to the first of the next and stores them in mJobs
 * with a success flag and message. markJobDownloadTaskCompleted then turns each job's start time
 * into a yyyy-MM-dd string in items for the adapter. While mShownProgressDialog is set, month
 * changes and refreshes are ignored, and the lifecycle methods keep a single dialog across a
 * rotation.
 */
package sg.com.dordabex.locum;

import android.annotation.SuppressLint;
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
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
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

import sg.com.dordabex.locum.data.adapter.JobCalendarAdapter;
import sg.com.dordabex.locum.model.LocumJob;
import sg.com.dordabex.locum.util.DordabexUtil;
import sg.com.dordabex.locum.util.NetworkUtil;

public class MainJobCalendarFragment extends SherlockFragment {
	private View _fragmentView;
	/**
	 * month drives the grid, the title and the date range searchJob requests.
	 */
	public GregorianCalendar month, itemmonth;// calendar instances.

	public JobCalendarAdapter adapter;// adapter instance
	/**
	 * One yyyy-MM-dd string per fetched job, duplicates included, rebuilt by
	 * markJobDownloadTaskCompleted.
	 */
	public ArrayList<String> items; // container to store calendar items

	private SearchJobTask mSearchJobTask;
	private boolean sJobSearched = false;
	private String sJobSearchErrorMessage = "";
	/**
	 * Must produce the same text as JobCalendarAdapter.dayString entries, because the item click
	 * handler compares the two; Locale.US keeps the digits ASCII whatever the default locale is.
	 */
	private DateFormat df = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
	private Activity _activity;
	/**
	 * Null before the first fetch, while a fetch runs (searchJob clears it on the worker thread)
	 * and after a failed one.
	 */
	private List<LocumJob> mJobs;

	private ProgressDialog mProgress;
	private boolean mShownProgressDialog;
	/**
	 * Request code for ListSearchedJob; onActivityResult acts only on results that carry it.
	 */
	private static final int ACTIVITY_JOB_VIEW_DAY = 11;

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setRetainInstance(true);
		Locale.setDefault(Locale.ENGLISH);
		// The retained instance keeps its month and the days of its jobs for the new grid.
		if (month == null) {
			month = (GregorianCalendar) GregorianCalendar.getInstance();
			itemmonth = (GregorianCalendar) month.clone();
			items = new ArrayList<String>();
		}
		// A new adapter is built for each activity but is given the retained month and items
		// objects, so the shown month and the marked days survive a rotation.
		adapter = new JobCalendarAdapter(_activity, month);
		adapter.setItems(items);

		GridView gridview = (GridView) getView().findViewById(R.id.gridview);
		gridview.setAdapter(adapter);

		TextView title = (TextView) getView().findViewById(R.id.title);

		title.setText(android.text.format.DateFormat.format("MMMM yyyy", month));
		// Tapping the title refetches the current month without moving it.
		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshCalendar();
			}

		});

		RelativeLayout previous = (RelativeLayout) getView().findViewById(R.id.previous);

		previous.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPreviousMonth();
				refreshCalendar();
			}
		});
		
		RelativeLayout next = (RelativeLayout) getView().findViewById(R.id.next);
		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setNextMonth();
				refreshCalendar();
			}
		});

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				((JobCalendarAdapter) parent.getAdapter()).setSelected(v);
				String selectedGridDate = JobCalendarAdapter.dayString
						.get(position);
				// Takes the third '-' part and strips its leading zeros, so a cell ending in "-05"
				// gives "5" and parseInt gets 5.
				String gridvalueString =  selectedGridDate.split("-")[2].replaceFirst("^0*",""); 

				int gridvalue = Integer.parseInt(gridvalueString);
				// a day of the previous or next month shown in the grid switches the month
				if ((gridvalue > 10) && (position < 8)) {
					setPreviousMonth();
					refreshCalendar();
				} else if ((gridvalue < 7) && (position > 28)) {
					setNextMonth();
					refreshCalendar();
				}
				((JobCalendarAdapter) parent.getAdapter()).setSelected(v);
				// Read once: a search started above sets mJobs to null on its worker thread.
				List<LocumJob> jobs = mJobs;
				if( jobs != null && jobs.size() != 0){
					List<LocumJob> nodes = new ArrayList<LocumJob>();
					for (LocumJob job : jobs) {
						// Start times are in seconds, hence the multiplication by 1000; the long
						// literal keeps the product in long range.
						Date startTime = new Date(job.getStartTime() * 1000L);
						String itemValue = df.format(startTime.getTime());
						if (itemValue.equalsIgnoreCase(selectedGridDate)) {
							nodes.add(job);
						}
					}
					// nodes is never null here; an empty list means the tapped day has no jobs, so
					// nothing opens.
					if(nodes == null || nodes.size() == 0){
						return;
					}
					Intent i = new Intent(_activity, ListSearchedJob.class);
					i.putExtra("listJobs", true);
					i.putExtra("data", new Gson().toJson(nodes));
					startActivityForResult(i, ACTIVITY_JOB_VIEW_DAY);
				}
			}
		});
		
		mProgress = new ProgressDialog(_activity);
		mProgress.setMessage("Please wait...");
		// With the instance retained, jobs already loaded are reused; a null list, after a failure
		// or on first start, triggers a fetch. While a fetch from before a rotation still runs,
		// onResume shows this dialog on the new activity instead of a second fetch starting.
		if(mJobs == null && !mShownProgressDialog){
			mSearchJobTask = new SearchJobTask(this);
			mSearchJobTask.execute();
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent intent ) {
		super.onActivityResult(requestCode, resultCode, intent );
		Log.e( "onActivityResult", "requestCode = "+requestCode + "#resultCode = "+ resultCode );
		switch( requestCode ) {
		case( ACTIVITY_JOB_VIEW_DAY ): {
			// readOnly defaults to true, so only a result that reports false refetches the month;
			// OK and CANCELED are handled alike.
			boolean readOnly = intent.getBooleanExtra("readOnly", true);
			switch(resultCode) {
	            case Activity.RESULT_OK: {
	            	if(!readOnly){
		            	mSearchJobTask = new SearchJobTask(MainJobCalendarFragment.this);
		            	mSearchJobTask.execute();
	            	}
	            	break;
	            }
	            
	            case Activity.RESULT_CANCELED: {
	            	if(!readOnly){
		            	mSearchJobTask = new SearchJobTask(MainJobCalendarFragment.this);
		            	mSearchJobTask.execute();
	            	}
	            	break;
	            }	            
	        }
			break;	
		}
		}
	}


	@Override
	public void onPause() {
		super.onPause();
		// The dialog goes with the activity; onResume shows it again while the fetch runs.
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
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		_activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		_fragmentView = inflater.inflate(R.layout.main_job_calendar_fragment,
				container, false);
		return (_fragmentView != null) ? _fragmentView : null;
	}

	protected void setNextMonth() {
		// Ignored while a fetch runs, so the month being fetched cannot change before its results
		// arrive.
		if(!mShownProgressDialog){
			// In the last month the year advances and the month wraps to the first, on day 1;
			// otherwise add keeps the day of month, clamped to the new month's length, e.g. 31
			// becomes 30. Only the month and year are used later.
			if (month.get(GregorianCalendar.MONTH) == month
					.getActualMaximum(GregorianCalendar.MONTH)) {
				month.set((month.get(GregorianCalendar.YEAR) + 1),
						month.getActualMinimum(GregorianCalendar.MONTH), 1);
			} else {
				month.add(GregorianCalendar.MONTH, 1);
			}
		}
	}

	protected void setPreviousMonth() {
		if(!mShownProgressDialog){
			// Mirror of setNextMonth: the first month wraps to the last month of the previous
			// year, on day 1.
			if (month.get(GregorianCalendar.MONTH) == month
					.getActualMinimum(GregorianCalendar.MONTH)) {
				month.set((month.get(GregorianCalendar.YEAR) - 1),
						month.getActualMaximum(GregorianCalendar.MONTH), 1);
			} else {
				month.add(GregorianCalendar.MONTH, -1);
			}
		}
	}

	protected void showToast(String string) {
		Toast.makeText(_activity, string, Toast.LENGTH_SHORT).show();
	}

	public void refreshCalendar() {
		// The grid days are rebuilt at once, but the marked days only follow when the new
		// SearchJobTask completes; execute merely queues the task, so the title updates before the
		// fetch runs.
		if(!mShownProgressDialog){
			TextView title = (TextView) getView().findViewById(R.id.title);
	
			adapter.refreshDays();
			adapter.notifyDataSetChanged();
	
			mSearchJobTask = new SearchJobTask(this);
			mSearchJobTask.execute();
			title.setText(android.text.format.DateFormat.format("MMMM yyyy", month));
		}
	}
	
	void markJobDownloadTaskCompleted(){
		if( mShownProgressDialog ){
			if (mProgress != null) {
				mProgress.dismiss();
			}
			
			mShownProgressDialog = false;
			
			// On success items is cleared and refilled even when mJobs is empty, so a month
			// without jobs shows no marks; on failure items is left as it was and the grid keeps
			// its old marks.
			if( sJobSearched ){
				// clear the search result
				items.clear();
				if(mJobs != null && mJobs.size() != 0){
					for (LocumJob job : mJobs) {
						Date startTime = new Date(job.getStartTime() * 1000L);
						String itemValue = df.format(startTime.getTime());
						items.add(itemValue);
					}
				}
				adapter.setItems(items);
				adapter.notifyDataSetChanged();
			} else{
				// A null or empty message gives the generic toast without a suffix.
				if(sJobSearchErrorMessage == null || sJobSearchErrorMessage.length() == 0){
					showToast("Unable to search job");
				} else {
					showToast("Unable to search job : " + sJobSearchErrorMessage);
				}
			}
		}
	}
	
	/**
	 * Non-static inner class: onPreExecute writes the fragment's fields directly, and completed
	 * makes onPostExecute forward to markJobDownloadTaskCompleted only once.
	 */
	private class SearchJobTask extends AsyncTask<Void, Void, Void> {
		private MainJobCalendarFragment fragment = null;
		private boolean completed;
		
		SearchJobTask(MainJobCalendarFragment fragment){
            attach(fragment);
        }
		
		@Override
		protected Void doInBackground(Void... params) {
			sJobSearched = false;
			sJobSearchErrorMessage = "";
			fragment.searchJob();
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(Void result) {
			if( !completed ){
				completed = true;
				notifyActivityTaskCompleted();
			}
		}
		
		@Override
		protected void onPreExecute() {
			// Set on the UI thread before doInBackground starts, which blocks month navigation and
			// refreshes; setCancelable(false) stops the back key closing the dialog.
			mShownProgressDialog = true;
			mProgress = new ProgressDialog(_activity);
			mProgress.setMessage("Downloading jobs...");
			mProgress.setCancelable(false);
			mProgress.show();
		}
		
		void attach(MainJobCalendarFragment fragment){
            this.fragment = fragment;
        }
		
		private void notifyActivityTaskCompleted(){
            if (fragment != null) {
                fragment.markJobDownloadTaskCompleted();
            }
        }
	}
	
	
	/**
	 * The unlocalised SimpleDateFormat below uses the default locale, which onActivityCreated sets
	 * to English. The method runs on the worker thread and leaves mJobs, sJobSearched and
	 * sJobSearchErrorMessage for markJobDownloadTaskCompleted.
	 */
	@SuppressLint("SimpleDateFormat")
	private void searchJob() {
		sJobSearched = false;
		sJobSearchErrorMessage = "";
		// Cleared first, so any failure leaves mJobs null and onActivityCreated fetches again
		// after a rotation.
		mJobs = null;

		if( !NetworkUtil.isConnectedToInternet(_activity) ){
			sJobSearched = false;
			sJobSearchErrorMessage = "No Internet Connection";
		} else {
			try{
				SharedPreferences prefs = _activity.getSharedPreferences( "dordabex_profile_prefs", 0 );
				String usernameOrEmail = AppDelegate.getUsernameOrEmail(prefs);
				String password = AppDelegate.getPassword(prefs);

				String hostnameAndPort = DordabexUtil.concatHostNameAndPort("server.example", "8080");

				String hostnameRestApiRoot = "Locum/rest/api/";
				String restUrl = hostnameAndPort + hostnameRestApiRoot + "jobs";

				DateFormat simpleDateFormatterForServer = new SimpleDateFormat("dd-MM-yyyy");

				// first day of the displayed month
				GregorianCalendar startTimeStamp = (GregorianCalendar) GregorianCalendar.getInstance();
				// The calendar starts from now and takes month, year and day 1 from month; the
				// time of day stays the current one, but only the dd-MM-yyyy date reaches the
				// query.
				startTimeStamp.set(GregorianCalendar.MONTH, month.get(GregorianCalendar.MONTH));
				startTimeStamp.set(GregorianCalendar.YEAR, month.get(GregorianCalendar.YEAR));;
				startTimeStamp.set(GregorianCalendar.DATE, month.getActualMinimum(GregorianCalendar.DATE));
				if(startTimeStamp != null){
					Date start = startTimeStamp.getTime();
							
					String queryString = "";
					if(restUrl.contains("?")){
						queryString = "&";
					} else {
						queryString = "?";
					}
					// The base URL has no '?', so this adds "?startFrom=01-MM-yyyy" and the end
					// date below is joined with '&'.
					restUrl += queryString + "startFrom=" + simpleDateFormatterForServer.format(start);
				}
				
				// first day of the following month
				GregorianCalendar endTimeStamp = (GregorianCalendar) GregorianCalendar.getInstance();
				endTimeStamp.set(GregorianCalendar.MONTH, month.get(GregorianCalendar.MONTH));
				endTimeStamp.set(GregorianCalendar.YEAR, month.get(GregorianCalendar.YEAR));;
				endTimeStamp.set(GregorianCalendar.DATE, month.getActualMinimum(GregorianCalendar.DATE));
				// The last month rolls over to the first month of the next year; otherwise the
				// month is incremented. For example, a displayed November ends at the first of
				// December, and a December ends at the first of the next January.
				if (startTimeStamp.get(GregorianCalendar.MONTH) == startTimeStamp.getActualMaximum(GregorianCalendar.MONTH)) {
					endTimeStamp.set((startTimeStamp.get(GregorianCalendar.YEAR) + 1), startTimeStamp.getActualMinimum(GregorianCalendar.MONTH), 1);
				} else {
					endTimeStamp.set(GregorianCalendar.MONTH,startTimeStamp.get(GregorianCalendar.MONTH) + 1);
				}
				if(endTimeStamp != null){
					Date end = endTimeStamp.getTime();
					String queryString = "";
					if(restUrl.contains("?")){
						queryString = "&";
					} else {
						queryString = "?";
					}
					restUrl += queryString + "startUntil=" + simpleDateFormatterForServer.format(end);
				}
				
				HttpHeaders requestHeaders = new HttpHeaders();
				requestHeaders.setContentType(MediaType.APPLICATION_JSON);
				// Set the accept header
				List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
				acceptableMediaTypes.add(MediaType.APPLICATION_JSON);
				requestHeaders.setAccept(acceptableMediaTypes);
				// Populate the headers in an HttpEntity object to use for the
				// request
				requestHeaders.set("Authorization", "Basic " + DordabexUtil.encodeUsernamePassword(usernameOrEmail, password));
				HttpEntity<String> requestEntity = new HttpEntity<String>("", requestHeaders);

				RestTemplate restTemplate = new RestTemplate();
				restTemplate.setRequestFactory(new HttpComponentsClientHttpRequestFactory());
				restTemplate.getMessageConverters().add( new StringHttpMessageConverter());
				ResponseEntity<String> response = restTemplate.exchange(restUrl,
						HttpMethod.GET, requestEntity, String.class);

				HttpStatus statusCode = response.getStatusCode();
				String responseText = response.getBody();

				// With the default error handling, exchange throws on 4xx and 5xx and those are
				// caught below, so the else branch only sees other non-200 codes and uses their
				// body as the message.
				if( statusCode == HttpStatus.OK ){
					// The TypeToken keeps the element type, so Gson builds LocumJob objects.
					final Type collectionType = new TypeToken<ArrayList<LocumJob>>(){}.getType();
					mJobs =  new Gson().fromJson(responseText, collectionType);
					sJobSearched = true;
					sJobSearchErrorMessage = "";
				} else{
					sJobSearched = false;
					sJobSearchErrorMessage = responseText;
				}
			} catch(HttpServerErrorException e){
				sJobSearched = false;
				sJobSearchErrorMessage = e.getResponseBodyAsString();
			} catch(HttpClientErrorException e){
				sJobSearched = false;
				sJobSearchErrorMessage = e.getResponseBodyAsString();
			} catch( ResourceAccessException e ){
				sJobSearched = false;
				// Connection or I/O failure: there is no response body, so a fixed message is
				// used.
				sJobSearchErrorMessage = "Server is Unreachable";
			} catch(Exception e) {
				sJobSearched = false;
				// Catches everything else, including Gson parse errors; a null message gives the
				// generic toast.
				sJobSearchErrorMessage = e.getMessage();
			}
		}
	}
}
