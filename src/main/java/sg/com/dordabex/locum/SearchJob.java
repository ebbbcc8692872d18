/*
 * Collects job search filters (region, timing, flag, booking status, minimum pay, free text, start
 * and end dates), sends them as a GET query to a REST jobs endpoint, and opens ListSearchedJob
 * with the results as JSON, or shows a toast on failure. Submit checks the pay field and runs a
 * SearchJobTask, whose onPreExecute shows a progress dialog and sets mShownProgressDialog. Its
 * doInBackground calls searchJob, which stores the outcome in the static fields sJobSearched,
 * sJobSearchErrorMessage and data. onPostExecute then calls markJobSearchTaskCompleted on
 * whichever activity the task is attached to. Across a configuration change the task is detached,
 * handed over through onRetainNonConfigurationInstance and reattached in onCreate, while the
 * dialog flag travels in the saved-state bundle.
 */
package sg.com.dordabex.locum;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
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

import sg.com.dordabex.locum.model.LocumJob;
import sg.com.dordabex.locum.util.DordabexUtil;
import sg.com.dordabex.locum.util.NetworkUtil;

public class SearchJob extends SherlockActivity {
	
	private Spinner mRegion;
	private Spinner mBookingStatus;
	private Button mSubmit;
	private EditText mStartTimestamp;
	private EditText mEndTimestamp;
	private EditText mMinPayperhour;
	private EditText mQuery;
	
	private int mStartYear;
	private int mEndYear; 
	private int mStartMonth;
	private int mEndMonth; 
	private int mStartDay;
	private int mEndDay ; 
	
	private Spinner mTiming;
	private Spinner mJobFlag;
	
	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat simpleDateFormatter= new SimpleDateFormat("EEE, dd-MM-yyyy HH:mm");
	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat simpleDateFormatterForServer = new SimpleDateFormat("dd-MM-yyyy");
	private ImageView mStartDate;
	private ImageView mEndDate;
	/**
	 * Dialog ids passed to showDialog, and also used by updateDateTimeDisplay to choose which
	 * field to refill.
	 */
	private static final int TAG_START_DATE_DIALOG = 0;
	private static final int TAG_END_DATE_DIALOG = 1;
	private View mOtherTiming;
	
	private SearchJobTask mSearchJobTask = null;
	/**
	 * True from the task's onPreExecute until markJobSearchTaskCompleted runs. It decides whether
	 * onResume re-shows the dialog and whether completion is acted on at all.
	 */
	private boolean mShownProgressDialog;
	private ProgressDialog mProgress;
	
	/**
	 * Static, like data below, so the outcome survives the activity being recreated while the task
	 * runs. Written on the background thread by searchJob and read on the UI thread in
	 * markJobSearchTaskCompleted.
	 */
	private static boolean sJobSearched = false;
	// this variable (sJobSearchErrorMessage) will be set by searchJob
	private static String sJobSearchErrorMessage = "";
	/**
	 * Search results from the last request. searchJob resets it to null and sets it only on a 200
	 * response; markJobSearchTaskCompleted serialises it into the next activity's intent.
	 */
	static List<LocumJob> data;
	
	String[] regionArray ;
	String[] timingArray;
	String[] flagArray;
	String[] statusArray;
	
	/**
	 * One-item menu for the date fields; the item's position 0 is the case that empties the field
	 * in createTimestampContextMenuDialog.
	 */
	public static final String[] contextMenuTypeDate = new String[] {"Clear"};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_job);
		
		// Show the Up button in the action bar.
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		setTitle(getString(R.string.action_search_job));
		
		mProgress = new ProgressDialog(this);
		mProgress.setMessage("Please wait...");
		
		mSubmit = (Button) findViewById(R.id.searchjob_submit);
		mQuery = (EditText) findViewById(R.id.searchjob_query);
		mStartTimestamp = (EditText) findViewById(R.id.searchjob_start);
		mEndTimestamp = (EditText) findViewById(R.id.searchjob_end);
		mMinPayperhour = (EditText) findViewById(R.id.searchjob_minimum_payperhour);
		
		// With no key listener the field cannot be typed into, so its text only comes from the
		// date picker or from the Clear menu. The long-click handler returns false, so the event
		// is not consumed.
		mStartTimestamp.setKeyListener(null);
		mStartTimestamp.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				createTimestampContextMenuDialog(mStartTimestamp).show();
				return false;
			}
		});
		
		mEndTimestamp.setKeyListener(null);
		mEndTimestamp.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				createTimestampContextMenuDialog(mEndTimestamp).show();
				return false;
			}
		});
		
		// Each list gets an "all" entry at index 0, which shifts every resource entry up by one
		// position in its spinner. searchJob relies on this offset: spinner position 3 is resource
		// index 2 and is sent as id 2.
		regionArray = getResources().getStringArray(R.array.regions_array);
		ArrayList<String> regionList = new ArrayList<String>();
		regionList.add(getString(R.string.array_region_all));
		for(String region : regionArray) {
			regionList.add(region);
		}
		regionArray = regionList.toArray(new String[regionList.size()]);
		
		timingArray = getResources().getStringArray(R.array.timings_array);
		ArrayList<String> timingList = new ArrayList<String>();
		timingList.add(getString(R.string.array_timing_all));
		for(String timing : timingArray) {
			timingList.add(timing);
		}
		// The "other" entry is appended last, so its position is always timingArray.length-1. That
		// is the test the selection listener uses to show mOtherTiming.
		timingList.add(getString(R.string.array_timing_other));
		timingArray = timingList.toArray(new String[timingList.size()]);
		
		flagArray = getResources().getStringArray(R.array.jobflags_array);
		ArrayList<String> flagList = new ArrayList<String>();
		flagList.add(getString(R.string.array_jobflag_all));
		for(String flag : flagArray) {
			flagList.add(flag);
		}
		flagArray = flagList.toArray(new String[flagList.size()]);
		
		statusArray = getResources().getStringArray(R.array.bookingstatuses_array);
		ArrayList<String> statusList = new ArrayList<String>();
		statusList.add(getString(R.string.array_bookingstatus_all));
		for(String status : statusArray) {
			statusList.add(status);
		}
		statusArray = statusList.toArray(new String[statusList.size()]);
		
		mRegion = (Spinner) findViewById(R.id.searchjob_zone);
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this,
				    android.R.layout.simple_spinner_item, regionArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mRegion.setAdapter(adapter);
		
		mTiming = (Spinner) findViewById(R.id.searchjob_timing);
		adapter = new ArrayAdapter<CharSequence>(this,
				android.R.layout.simple_spinner_item, timingArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mTiming.setAdapter(adapter);
		mTiming.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long id) {
				if (mOtherTiming != null) {
					// Any timing change also empties both date fields, so dates picked under one
					// timing choice are not carried into another.
					mOtherTiming.setVisibility((position == timingArray.length-1)? View.VISIBLE : View.GONE);
					
					if (mStartTimestamp!=null) {
						mStartTimestamp.setText("");
					}
					if (mEndTimestamp!=null) {
						mEndTimestamp.setText("");
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		mJobFlag = (Spinner) findViewById(R.id.searchjob_flag);
		adapter = new ArrayAdapter<CharSequence>(this,
				android.R.layout.simple_spinner_item,flagArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mJobFlag.setAdapter(adapter);
		
		mBookingStatus = (Spinner) findViewById(R.id.searchjob_book_status);
		adapter = new ArrayAdapter<CharSequence>(this,
				android.R.layout.simple_spinner_item, statusArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mBookingStatus.setAdapter(adapter);

		// start date
    	Calendar c = Calendar.getInstance();
    	mStartYear = c.get(Calendar.YEAR);
    	mStartMonth = c.get(Calendar.MONTH);
    	mStartDay = c.get(Calendar.DAY_OF_MONTH);

    	// end date
    	mEndYear = c.get(Calendar.YEAR);
    	mEndMonth = c.get(Calendar.MONTH);
    	mEndDay= c.get(Calendar.DAY_OF_MONTH);
		mStartDate = (ImageView)findViewById(R.id.searchjob_start_date_select);
		mStartDate.setOnClickListener(
				new OnClickListener(){
					@Override
					public void onClick(View v) {
						showDialog(TAG_START_DATE_DIALOG);
					}
				});
		mEndDate = (ImageView)findViewById(R.id.searchjob_end_date_select);
		mEndDate.setOnClickListener(
				new OnClickListener(){
					@Override
					public void onClick(View v) {
						showDialog(TAG_END_DATE_DIALOG);
					}
				});
	    mOtherTiming = findViewById(R.id.searchjob_other_timing);
		mOtherTiming.setVisibility(View.GONE);

		final SearchJob activity = this;
		mSubmit.setOnClickListener(new OnClickListener() {
			@SuppressLint("SimpleDateFormat")
			@Override
			public void onClick(View v) {
				// A blank field skips the check and means no pay filter. Anything else must parse
				// as a whole number, so "12.5" is rejected here even though searchJob itself
				// parses a double.
				if (mMinPayperhour.getText().toString().trim().length()!=0) {
					try{
						/* check that the pay per hour can be parsed as an integer */
		                Integer.parseInt(mMinPayperhour.getText().toString());
		           }
		           catch(NumberFormatException nfe){
		        	   showToast("Please enter pay per hour in valid format");
		                return;
		           }
				}
				// A fresh task is created on every tap, because an AsyncTask can only be executed
				// once.
				mSearchJobTask = new SearchJobTask(activity);
				mSearchJobTask.execute();
			}
		});
		
		// After recreation the flag comes from the bundle written in onSaveInstanceState; on a
		// first launch it keeps its default of false.
		if (savedInstanceState != null) {
			mShownProgressDialog = savedInstanceState.getBoolean("mShownProgressDialog");
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras != null && extras.containsKey("signUp")) {
				mShownProgressDialog = false;
			}
		}
		
		// The retained object is the one-element list built by onRetainNonConfigurationInstance.
		// Reattaching its task means a search still running will report to this new instance.
		Object retained = getLastNonConfigurationInstance();
		if (retained instanceof List<?>) {
			retained = ((List<?>) retained).get(0);

			if (retained instanceof SearchJobTask) {
				mSearchJobTask = (SearchJobTask) retained;
				mSearchJobTask.setActivity(this);
			}
		} else {
			// This task is never executed. It only makes sure mSearchJobTask is not null when
			// onRetainNonConfigurationInstance calls detach on it.
			mSearchJobTask = new SearchJobTask(this);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public List<Object> onRetainNonConfigurationInstance() {
		// Detaching drops the reference to the old activity, so a task finishing during recreation
		// calls no method on it.
		mSearchJobTask.detach();

		List<Object> list = new ArrayList<Object>();
		list.add(mSearchJobTask);

		return (list);
	}
	
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("mShownProgressDialog", mShownProgressDialog);
	}
	
	protected void onPause() {
		super.onPause();
		// The dialog is hidden while paused and shown again in onResume for as long as a search is
		// still marked as in progress.
		if (mShownProgressDialog && mProgress != null) {
			mProgress.dismiss();
		}
	}
	protected void onResume() {
		super.onResume();
		if (mShownProgressDialog && mProgress != null) {
			mProgress.show();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// After this check, super.onKeyDown still runs for every key, including back.
		if (Integer.valueOf(Build.VERSION.SDK).intValue() < 7
			&& keyCode == KeyEvent.KEYCODE_BACK
			&& event.getRepeatCount() == 0) {
			// Take care of calling onBackPressed for pre-Eclair platforms
			onBackPressed();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override 
	public void onBackPressed() {
		// The caller gets RESULT_CANCELED plus an "isOK" string extra whenever this screen is left
		// by back or Up.
		Bundle bundle = new Bundle();
		bundle.putString("isOK", "you canceled searching clinic");
		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		setResult(RESULT_CANCELED, mIntent);
		finish();
	}

	private void updateDateTimeDisplay(int id) {
		// Both dates are rebuilt at midnight from the stored fields, so a displayed value always
		// ends in 00:00. For example, month index 2 appears as 03 in the text.
		Date startdatetime = (new GregorianCalendar(mStartYear, mStartMonth, mStartDay, 0, 0)).getTime();
		Date enddatetime = (new GregorianCalendar(mEndYear, mEndMonth, mEndDay, 0, 0)).getTime();
		switch(id) {
		case TAG_START_DATE_DIALOG:
			mStartTimestamp.setText(simpleDateFormatter.format(startdatetime));
			break;
		case TAG_END_DATE_DIALOG:
			mEndTimestamp.setText(simpleDateFormatter.format(enddatetime));
			break;
		}
		
	}
	
	/**
	 * The dialog is built before the click listener is set so the listener can dismiss it.
	 * Choosing position 0 empties the given field, which makes searchJob leave out that date
	 * filter.
	 */
	private Dialog createTimestampContextMenuDialog(final EditText editText) {
		ListView labelTypeList = new ListView(this);
		
		ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, R.id.text1, contextMenuTypeDate);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setInverseBackgroundForced(true);
		builder.setView(labelTypeList);
		final Dialog contextMenuDialog = builder.create();

		labelTypeList.setAdapter(modeAdapter);
		labelTypeList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				contextMenuDialog.dismiss();
				switch(position) {
				case 0:
					editText.setText("");
					break;
				}
			}
		});
		return contextMenuDialog;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		DatePickerDialog dialog;
		switch(id) {
		case TAG_START_DATE_DIALOG:
			dialog = new DatePickerDialog(this, new OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear,
						int dayOfMonth) {
					// Stores the picked date first, because updateDateTimeDisplay reads these
					// fields rather than the listener's arguments.
					mStartYear = year;
					mStartMonth = monthOfYear;
					mStartDay = dayOfMonth;
					updateDateTimeDisplay(TAG_START_DATE_DIALOG);
				}}, mStartYear, mStartMonth, mStartDay);
			return dialog;
		case TAG_END_DATE_DIALOG:
			dialog = new DatePickerDialog(this, new OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear,
						int dayOfMonth) {
					mEndYear = year;
					mEndMonth = monthOfYear;
					mEndDay = dayOfMonth;
					updateDateTimeDisplay(TAG_END_DATE_DIALOG);
				}}, mEndYear, mEndMonth, mEndDay);
			return dialog;
		default:
			dialog = null;
		}
		return dialog;
	}
	
	
	private void showToast(String msg) {
		Toast error = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		error.show();
	}
	
	/**
	 * Acts only while a search is marked as shown; the flag is cleared here so a second call does
	 * nothing. On success the list is sent as JSON under "data". On failure the toast adds the
	 * error text only when it is non-null and non-empty; a null message from the catch-all branch
	 * gives the generic toast.
	 */
	void markJobSearchTaskCompleted() {
		if (mShownProgressDialog) {
			if (mProgress != null) {
				mProgress.dismiss();
			}
			mShownProgressDialog = false;
			
			if(sJobSearched) {
				Intent i = new Intent(this, ListSearchedJob.class);
				i.putExtra("listJobs",true);
				i.putExtra("data", new Gson().toJson(data)); 
				startActivity(i);
			} else {
	        	if (sJobSearchErrorMessage != null && sJobSearchErrorMessage.length() != 0) {
	        		showToast("Unable to search job : " + sJobSearchErrorMessage);
				} else {
					showToast("Unable to search job");
				}
			}
		}
	}
	
	
	/**
	 * Runs on the task's worker thread via doInBackground. It reads the widgets, builds the query
	 * URL and records the outcome only in the static result fields, which the UI thread later
	 * reads.
	 */
	private void searchJob() {
		sJobSearched = false;
		sJobSearchErrorMessage = "";
		data = null;
		
        if (!NetworkUtil.isConnectedToInternet(getApplicationContext())) {
        	sJobSearched = false;
        	sJobSearchErrorMessage = "No Internet Connection";
        } else {
        	try {
        	String region = mRegion.getSelectedItem().toString();
        	String timing = mTiming.getSelectedItem().toString();
        	String flag = mJobFlag.getSelectedItem().toString();
        	String status = mBookingStatus.getSelectedItem().toString();
        	
        	// Each id is the spinner position minus one, so the "all" entry at position 0 gives
        	// -1, the value that leaves the filter out. INVALID_POSITION also leaves it at -1.
        	int timingId = -1;
        	int index = mTiming.getSelectedItemPosition();
        	if(index != Spinner.INVALID_POSITION) {
        		timingId = index - 1;
        	}
        	
        	int flagId = -1;
        	index = mJobFlag.getSelectedItemPosition();
        	if(index != Spinner.INVALID_POSITION) {
        		flagId = index - 1;
        	}
        	
        	int statusId = -1;
        	index = mBookingStatus.getSelectedItemPosition();
        	if(index != Spinner.INVALID_POSITION) {
        		statusId = index - 1;
        	}

        	int minpayperhour = -1;
        	try {
        		// The value is sent in hundredths: "25" becomes 2500. A blank field throws
        		// NumberFormatException, which leaves -1 and omits minPay.
        		minpayperhour = (int) (Double.parseDouble(mMinPayperhour.getText().toString())*100);
        	} catch(NumberFormatException nfe){
        		// no minimum pay entered
         	}
        	
        	SharedPreferences prefs = getApplicationContext().getSharedPreferences("dordabex_profile_prefs", 0);
            String usernameOrEmail = AppDelegate.getUsernameOrEmail(prefs);
            String password = AppDelegate.getPassword(prefs);
            
        	// Host and port are joined by DordabexUtil, and the path is appended directly to that
        	// result.
        	String baseUrl = DordabexUtil.concatHostNameAndPort("locum-host.example", "8080");
        	String URI_REST_ECLINICAL_PREFIX = "Locum/rest/api/jobs";
        	String URI_REQUEST = baseUrl + URI_REST_ECLINICAL_PREFIX;
			
			if(!region.equalsIgnoreCase(getString(R.string.array_region_all))) {
				// Each parameter starts with "?" if none is present yet and "&" otherwise. For
				// example, a chosen zone plus 25 pay gives "...jobs?zone=<region>&minPay=2500".
				URI_REQUEST += (URI_REQUEST.contains("?")? "&" : "?");
				URI_REQUEST += ("zone=" + region);
			}
			
			if (timingId != -1) {
				// The "other" entry has no id on the server side, so it adds no timingId, exactly
				// like "all".
				if(!timing.equalsIgnoreCase(getString(R.string.array_timing_all)) && !timing.equalsIgnoreCase(getString(R.string.array_timing_other))) {
					URI_REQUEST += (URI_REQUEST.contains("?")? "&" : "?");
	        		URI_REQUEST += ("timingId=" + timingId);
				}
			}
			
			if (flagId != -1) {
				if(!flag.equalsIgnoreCase(getString(R.string.array_jobflag_all))) {
					URI_REQUEST += (URI_REQUEST.contains("?")? "&" : "?");
	        		URI_REQUEST += ("flagId=" + flagId);
				}
			}
			
			if (statusId != -1) {
				if(!status.equalsIgnoreCase(getString(R.string.array_bookingstatus_all))) {
					URI_REQUEST += (URI_REQUEST.contains("?")? "&" : "?");
	        		URI_REQUEST += ("statusId=" + statusId);
				}
			}
			
			if (minpayperhour != -1) {
				URI_REQUEST += (URI_REQUEST.contains("?")? "&" : "?");
        		URI_REQUEST += ("minPay=" + minpayperhour);
			}
			
			if (mQuery.getText() != null && mQuery.getText().toString().trim().length()!=0) {
				// The text goes in as the "q" variable, which the template encodes as one value.
				URI_REQUEST += (URI_REQUEST.contains("?")? "&" : "?");
        		URI_REQUEST += ("q={q}");
			}
			
			if(mStartTimestamp != null && mStartTimestamp.getText() != null && mStartTimestamp.getText().toString().trim().length()!=0) {
				try {
					String startDateString = mStartTimestamp.getText().toString();
			    	// The field text is parsed with the display format. If parsing fails, the
			    	// filter is skipped without any message.
			    	Date sdate = simpleDateFormatter.parse(startDateString);
			    	URI_REQUEST += (URI_REQUEST.contains("?")? "&" : "?");
	        		URI_REQUEST += ("startFrom=" + simpleDateFormatterForServer.format(sdate));
			    } catch (ParseException e) {
			    }
			}
			
			if(mEndTimestamp != null && mEndTimestamp.getText() != null && mEndTimestamp.getText().toString().trim().length()!=0) {
				try {
					String endDateString = mEndTimestamp.getText().toString();
			    	Date edate = simpleDateFormatter.parse(endDateString);
			    	URI_REQUEST += (URI_REQUEST.contains("?")? "&" : "?");
	        		URI_REQUEST += ("startUntil=" + simpleDateFormatterForServer.format(edate));
			    } catch (ParseException e) {
			    }
			}
			
			HttpHeaders requestHeaders = new HttpHeaders();
			requestHeaders.setContentType(MediaType.APPLICATION_JSON);
			List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
			acceptableMediaTypes.add(MediaType.APPLICATION_JSON);
			requestHeaders.setAccept(acceptableMediaTypes);
			// Basic auth built from the credentials stored in "dordabex_profile_prefs" on every
			// request.
			requestHeaders.set("Authorization", "Basic " + DordabexUtil.encodeUsernamePassword(usernameOrEmail, password));
			HttpEntity<String> requestEntity = new HttpEntity<String>("", requestHeaders);
	
			RestTemplate restTemplate = new RestTemplate();
			restTemplate.setRequestFactory(new HttpComponentsClientHttpRequestFactory());
			restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
			// The URL is treated as a URI template. The map supplies {q}, and it is passed even
			// when the query is blank and no {q} appears in the URL.
			ResponseEntity<String> responseEntity = restTemplate.exchange(URI_REQUEST, HttpMethod.GET, requestEntity, String.class,
					Collections.singletonMap("q", mQuery.getText().toString()));
			HttpStatus statusCode = responseEntity.getStatusCode();
			String responseBody = responseEntity.getBody();
			
			// Only 200 counts as success; any other status returned here keeps the response body
			// as the error text. The response is read by Gson as a list of LocumJob.
			if (statusCode == HttpStatus.OK) {
				Type type = new TypeToken<ArrayList<LocumJob>>() {}.getType();
				data = new Gson().fromJson(responseBody, type);
				
				sJobSearched = true;
				sJobSearchErrorMessage = "";
			} else {
				sJobSearched = false;
				sJobSearchErrorMessage = responseBody;
			}
        	} catch (HttpServerErrorException e) {
        		sJobSearched = false;
				sJobSearchErrorMessage = e.getResponseBodyAsString();
	        	
        	} catch (HttpClientErrorException e) {
        		sJobSearched = false;
				sJobSearchErrorMessage = e.getResponseBodyAsString();
	        	
        	} catch (ResourceAccessException e) {
        		sJobSearched = false;
				sJobSearchErrorMessage = "Server is Unreachable";
        	} 
        	catch (Exception e) {
        		// getMessage can be null here, and markJobSearchTaskCompleted treats null as
        		// having no detail.
        		sJobSearched = false;
				sJobSearchErrorMessage = e.getMessage();
        	}
        }
	}
	
	/**
	 * As an inner class, the task's mShownProgressDialog and mProgress belong to the SearchJob
	 * that created it. searchJob and markJobSearchTaskCompleted are called on the separately held
	 * activity, which changes on reattach.
	 */
	private class SearchJobTask extends AsyncTask<Void, Void, Void> {
		private SearchJob activity = null;
		private boolean completed;

		SearchJobTask(SearchJob activity) {
			attach(activity);
		}

		@Override
		protected void onPreExecute() {
			// The flag is set before the dialog shows, so a pause at any moment after this hides
			// the dialog and a resume restores it.
			mShownProgressDialog = true;
			mProgress = new ProgressDialog(activity);
			mProgress.setMessage("Searching job...");
			mProgress.setCancelable(false);
			mProgress.show();
		}
		
		@Override
		protected void onProgressUpdate(Void... unused) {
		}

		@Override
		protected void onPostExecute(Void unused) {
			// completed ensures only one notification is sent. If the activity is detached at this
			// point, notifyActivityTaskCompleted does nothing and the result is not delivered
			// later.
			if (!completed) {
				completed = true;
				notifyActivityTaskCompleted();
			}
		}

		@Override
		protected Void doInBackground(Void... unused) {
			sJobSearched = false;
			sJobSearchErrorMessage = "";
			// The work runs through the attached activity, so it must be attached when the task
			// starts.
			activity.searchJob();
			return null;
		}

		private void setActivity(SearchJob activity) {
			this.activity = activity;
		}

		void detach() {
			activity = null;
		}

		void attach(SearchJob activity) {
			this.activity = activity;
		}

		private void notifyActivityTaskCompleted() {
			// The null check covers the window between detach in onRetainNonConfigurationInstance
			// and setActivity in the next onCreate.
			if (null != activity) {
				activity.markJobSearchTaskCompleted();
			}
		}
	}

}
