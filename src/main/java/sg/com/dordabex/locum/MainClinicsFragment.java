/*
 * Shows the user's clinics in a list fetched from a REST endpoint on a background task, and opens
 * a tapped clinic in ViewClinic. DownloadClinicTask's onPreExecute sets mShownProgressDialog and
 * shows a dialog on the UI thread. doInBackground then runs downloadClinics on a worker thread,
 * which fills mClinics, the success flag and the error message. onPostExecute hands control to
 * markClinicDownloadTaskCompleted, which reads those fields to fill the adapter or show a toast.
 * mShownProgressDialog marks a download in flight, and onActivityCreated, onPause and onResume
 * consult it to keep one dialog across a rotation.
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
import android.widget.ListView;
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

import sg.com.dordabex.locum.data.adapter.ClinicAdapter;
import sg.com.dordabex.locum.model.LocumClinic;
import sg.com.dordabex.locum.util.DordabexUtil;
import sg.com.dordabex.locum.util.NetworkUtil;

/**
 * List of clinics. A download starts when the activity is created, unless one from before a
 * rotation still runs, and again after ViewClinic returns with readOnly set to false.
 */
public class MainClinicsFragment extends SherlockListFragment {
	
	private ClinicAdapter adapter;
	/**
	 * Request code sent with the ViewClinic intent; onActivityResult acts only on results that
	 * carry it.
	 */
	private static final int ACTIVITY_OPEN = 21;
	
	private DownloadClinicTask mDownloadClinicTask;
	// One list per instance: after a rotation the retained instance's download and the new
	// fragment's each reset and fill their own.
	private List<LocumClinic> mClinics;
	/**
	 * Written by downloadClinics on the worker thread and read by markClinicDownloadTaskCompleted
	 * on the UI thread; true only when the server answered 200 and the body was parsed.
	 */
	private boolean sClinicDownloaded = false;
	/**
	 * Empty means no detail is known, and the toast then has no suffix; it can also become null
	 * when a caught exception has no message.
	 */
	private String sClinicDownloadErrorMessage = "";
	private View _fragmentView;
	private Activity _activity;
	private ProgressDialog mProgress;
	/**
	 * True from onPreExecute until markClinicDownloadTaskCompleted runs, so it outlives the old
	 * activity when a rotation interrupts a download.
	 */
	private boolean mShownProgressDialog;

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The retained instance, with its task and flags, survives a rotation, but
		// onActivityCreated still runs again for the new activity.
		setRetainInstance(true);
		// Process-wide: this changes the default locale for all later formatting in the app, not
		// only in this fragment.
		Locale.setDefault(Locale.ENGLISH);
		// create new list
		mClinics = new ArrayList<LocumClinic>();
		// create adapter
		adapter = new ClinicAdapter(getActivity(),
				R.layout.main_clinic_list_item, mClinics);
		// set listview adapter
		getListView().setAdapter(adapter);
		// onPreExecute replaces mProgress with its own dialog for a new download. While a download
		// from before a rotation still runs, onResume shows this one on the new activity.
		mProgress = new ProgressDialog(_activity);
		mProgress.setMessage("Please wait...");
		if (!mShownProgressDialog) {
			mDownloadClinicTask = new DownloadClinicTask(this);
			mDownloadClinicTask.execute();
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent intent ) {
		super.onActivityResult(requestCode, resultCode, intent );
		Log.e( "onActivityResult", "requestCode = "+requestCode + "#resultCode = "+ resultCode );
		switch( requestCode ) {
		case( ACTIVITY_OPEN ): {
			// The extra defaults to true, so a result without it triggers no reload; OK and
			// CANCELED behave alike, and other result codes are ignored.
			boolean readOnly = intent.getBooleanExtra("readOnly", true);
			switch(resultCode) {
	            case Activity.RESULT_OK: {
	            	if(!readOnly){
	            		mDownloadClinicTask = new DownloadClinicTask(MainClinicsFragment.this);
	            		mDownloadClinicTask.execute();
	            	}
	            	break;
	            }
	            case Activity.RESULT_CANCELED: {
	            	if(!readOnly){
	            		mDownloadClinicTask = new DownloadClinicTask(MainClinicsFragment.this);
	            		mDownloadClinicTask.execute();
	            	}
	            	break;
	            }
	        }
			break;	
		}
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
		_activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		_fragmentView = inflater.inflate(R.layout.main_clinics_fragment,
				container, false);
		return (_fragmentView != null) ? _fragmentView : null;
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
		LocumClinic clinic = adapter.getSubItems().get(position);
		Intent i = new Intent(getSherlockActivity(), ViewClinic.class);
		i.putExtra("viewClinic", true);
		i.putExtra("data", new Gson().toJson(clinic));
		// The clinic travels to ViewClinic as Gson JSON under "data", and the request code lets
		// onActivityResult recognise the return.
		startActivityForResult(i, ACTIVITY_OPEN);
	}
	
	private void showToast( String msg ) {
		Toast error = Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
		error.show();
	}
	
	/**
	 * Downloads the list of clinics
	 */
	private void downloadClinics() {

		// Runs on the worker thread, so it touches no views; it only sets mClinics, the flag and
		// the message for markClinicDownloadTaskCompleted to read.
		sClinicDownloaded = false;
		sClinicDownloadErrorMessage = "";
		// Stays null on every failure path; the adapter receives it only in the success branch.
		mClinics = null;

		if( !NetworkUtil.isConnectedToInternet(_activity) ){
			sClinicDownloaded = false;
			sClinicDownloadErrorMessage = "No Internet Connection";
		} else {
			try{
				SharedPreferences prefs = _activity.getSharedPreferences( "dordabex_profile_prefs", 0 );
				String usernameOrEmail = AppDelegate.getUsernameOrEmail(prefs);
				String password = AppDelegate.getPassword(prefs);
				
				int userId = AppDelegate.getUserId(prefs);
				
				String hostnameAndPort = DordabexUtil.concatHostNameAndPort("server.example", "8080");
			
				String hostnameRestApiRoot = "Locum/rest/api/";
				String restUrl = hostnameAndPort + hostnameRestApiRoot + "clinics";
				
				// -1 means no stored user id, so no adderId filter is added. Example: userId 7
				// gives ".../clinics?adderId=7", because the URL has no '?' yet.
				if(userId != -1){
					String queryString = "";
					
					if(restUrl.contains("?")){
						queryString = "&";
					} else {
						queryString = "?";
					}
					
					restUrl += queryString + "adderId=" + userId;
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
				// Empty body; only the headers matter for this GET.
				HttpEntity<String> requestEntity = new HttpEntity<String>("", requestHeaders);

				RestTemplate restTemplate = new RestTemplate();
				restTemplate.setRequestFactory(new HttpComponentsClientHttpRequestFactory());
				// Lets exchange return the raw body text, which Gson parses below.
				restTemplate.getMessageConverters().add( new StringHttpMessageConverter());
				ResponseEntity<String> response = restTemplate.exchange(restUrl,
						HttpMethod.GET, requestEntity, String.class);
				
				HttpStatus statusCode = response.getStatusCode();
				String responseText = response.getBody();
				
				// With the default error handling, exchange throws on 4xx and 5xx and those are
				// caught below, so the else branch only sees other non-200 codes and uses their
				// body as the message.
				if( statusCode == HttpStatus.OK ){
					// The TypeToken keeps the element type, so Gson builds LocumClinic objects
					// rather than generic maps.
					final Type collectionType = new TypeToken<ArrayList<LocumClinic>>(){}.getType();
					mClinics =  new Gson().fromJson(responseText, collectionType);
											
					sClinicDownloaded = true;
					sClinicDownloadErrorMessage = "";
				} else{
					sClinicDownloaded = false;
					sClinicDownloadErrorMessage = responseText;
				}
			} catch(HttpServerErrorException e){
				sClinicDownloaded = false;
				sClinicDownloadErrorMessage = e.getResponseBodyAsString();
			} catch(HttpClientErrorException e){
				sClinicDownloaded = false;
				sClinicDownloadErrorMessage = e.getResponseBodyAsString();
			} catch( ResourceAccessException e ){
				// Connection or I/O failure: there is no response body, so a fixed message is
				// used.
				sClinicDownloaded = false;
				sClinicDownloadErrorMessage = "Server is Unreachable";
			} catch(Exception e) {
				sClinicDownloaded = false;
				// Catches everything else, including Gson parse errors; a null message is shown
				// like an empty one.
				sClinicDownloadErrorMessage = e.getMessage();
			}
		}
	}
	
	void markClinicDownloadTaskCompleted(){
		// Called from onPostExecute on the UI thread; once the flag is cleared, a repeated call
		// does nothing.
		if( mShownProgressDialog ){
			if (mProgress != null) {
				mProgress.dismiss();
			}
			
			// Cleared before the results are applied, so a later onResume does not show the dialog
			// again.
			mShownProgressDialog = false;
			
			if( sClinicDownloaded ){
				adapter.setItems(mClinics);
		    	adapter.notifyDataSetChanged();
			} else if (getActivity() != null) {
				// No toast once the fragment has left its activity.
				if(sClinicDownloadErrorMessage == null || sClinicDownloadErrorMessage.length() == 0){
					showToast("Unable to download clinics");
				} else {
					showToast("Unable to download clinics : " + sClinicDownloadErrorMessage);
				}
			}
		}
	}
	
	/**
	 * As a non-static inner class, onPreExecute writes the enclosing fragment's fields directly;
	 * the fragment reference is used for downloadClinics and the completion callback, and
	 * completed makes onPostExecute forward only once.
	 */
	private class DownloadClinicTask extends AsyncTask<Void, Void, Void> {
		private MainClinicsFragment fragment = null;
		private boolean completed;
		
		DownloadClinicTask(MainClinicsFragment fragment){
            attach(fragment);
        }
		
		@Override
		protected Void doInBackground(Void... params) {
			sClinicDownloaded = false;
			sClinicDownloadErrorMessage = "";
			fragment.downloadClinics();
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
			// Set on the UI thread before doInBackground starts; the dialog that replaces
			// mProgress is the one onPause and markClinicDownloadTaskCompleted dismiss, and
			// setCancelable(false) stops the back key closing it.
			mShownProgressDialog = true;
			mProgress = new ProgressDialog(_activity);
			mProgress.setMessage("Downloading clinics...");
			mProgress.setCancelable(false);
			mProgress.show();
		}
		
		void attach(MainClinicsFragment fragment){
            this.fragment = fragment;
        }
		
		private void notifyActivityTaskCompleted(){
            if (fragment != null) {
                fragment.markClinicDownloadTaskCompleted();
            }
        }
	}
}
