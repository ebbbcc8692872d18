/*
 * Lets the user edit or delete a clinic record by sending authenticated JSON POST requests to a
 * REST backend, and reports the outcome back to the caller through an activity result. The clinic
 * arrives as Gson JSON in the launching intent, or in the saved state after the activity is
 * recreated, and resetForm copies it into the form. Save and delete each run in an AsyncTask whose
 * worker thread calls saveClinic or deleteClinic, which record the outcome in static flags. When
 * the task finishes, onPostExecute calls markAsDone or markClinicDeleteTaskCompleted, which read
 * those flags on the UI thread. Retained tasks, saved booleans and onPause/onResume keep the
 * progress and confirmation dialogs consistent across configuration changes.
 */
package sg.com.dordabex.locum;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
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

import sg.com.dordabex.locum.model.LocumClinic;
import sg.com.dordabex.locum.util.DordabexUtil;
import sg.com.dordabex.locum.util.NetworkUtil;

/**
 * Owns the form views and dialogs; the two inner task classes hold a reference back to an instance
 * and call into it on the UI thread when their request returns.
 */
public class EditClinic extends SherlockActivity {

	/**
	 * Supplies the initial form values, the id used to build request URLs, and the registrar
	 * compared with the current user to decide whether saving is offered.
	 */
	private LocumClinic mClinic;
	private ProgressDialog dialog;
	/**
	 * Being static, these outcome fields are class-wide rather than per instance, so an activity
	 * recreated mid-request reads the result written for its predecessor. They are written on the
	 * worker thread and read on the UI thread after onPostExecute.
	 */
	private static boolean markAsDone = false;
	private static String markAsDoneError = "";
	
	private Spinner spinnerRegionzone;
	private Button mDelete;
	private EditText clinicNameText, contactText, phoneText, addressStreetText,
					addressCityText, addressStateText, addressCountryText, 
					addressPostalCodeText;

	/**
	 * Each flag records that its dialog should be visible; they are saved in onSaveInstanceState
	 * and drive dismissal in onPause and re-showing in onResume.
	 */
	private boolean mShownProgressDialog;	
	private boolean mShownDeleteProgressDialog;
	private boolean mShownDeleteConfirmationDialog;
	private Dialog deleteConfirmationDialog;	
	private ProgressDialog deleteProgressDialog;
	/**
	 * Kept across configuration changes through onRetainNonConfigurationInstance, so a running
	 * request survives a rotation.
	 */
	private SaveClinicTask saveClinicTask;
	private DeleteClinicTask deleteClinicTask;
    private static boolean markAsDeleteDone = false;
    private static String markAsDeleteDoneError = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_clinic);
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		setTitle(getString(R.string.action_edit_clinic));

		// Recreation path: the clinic and the dialog flags come from the bundle written in
		// onSaveInstanceState, under the same keys.
		if(savedInstanceState != null) {			
			mClinic = new Gson().fromJson(savedInstanceState.getString("mData"), LocumClinic.class);
			mShownProgressDialog = savedInstanceState.getBoolean("mShownProgressDialog");
			mShownDeleteProgressDialog = savedInstanceState.getBoolean("mShownDeleteProgressDialog");
			mShownDeleteConfirmationDialog = savedInstanceState.getBoolean("mShownDeleteConfirmationDialog");
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} else {
			// Fresh launch: "data" holds the clinic as Gson JSON; without it mClinic stays null
			// and the form is left empty.
			Bundle extras = getIntent().getExtras();
			if(extras != null) {
				if(extras.containsKey("editClinic")) {
					mShownProgressDialog = false;
					mShownDeleteProgressDialog = false;
					mShownDeleteConfirmationDialog = false;
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}
				if(extras.containsKey("data")) {
					mClinic = new Gson().fromJson(extras.getString("data"), LocumClinic.class);
				}
			}
		}
		
		// Generic progress dialog; a save replaces it in SaveClinicTask.onPreExecute with one
		// saying "Saving clinic...".
		dialog = new ProgressDialog(this);
		dialog.setMessage("Please wait...");
		
		mDelete = (Button) findViewById(R.id.editclinic_submit);
		clinicNameText = (EditText) findViewById(R.id.editclinic_clinicname);
		contactText = (EditText) findViewById(R.id.editclinic_contact);
		phoneText = (EditText) findViewById(R.id.editclinic_phone);
		addressStreetText = (EditText) findViewById(R.id.editclinic_address_street);
		addressCityText = (EditText) findViewById(R.id.editclinic_address_city);
		addressStateText = (EditText) findViewById(R.id.editclinic_address_state);
		addressCountryText = (EditText) findViewById(R.id.editclinic_address_country);
		addressPostalCodeText = (EditText) findViewById(R.id.editclinic_address_code);
		spinnerRegionzone = (Spinner) findViewById(R.id.editclinic_address_zone);	
		
		// Hide the city, state and country fields
		addressCityText.setVisibility(View.GONE);
		addressStateText.setVisibility(View.GONE);
		addressCountryText.setVisibility(View.GONE);
		
		// Repeats the lookup above and yields the same view; the adapter must be set here before
		// resetForm, which uses it to find the clinic's zone position.
		spinnerRegionzone = (Spinner) findViewById(R.id.editclinic_address_zone);
	    ArrayAdapter<CharSequence> regionzoneAdapter = ArrayAdapter.createFromResource(this, R.array.regions_array, android.R.layout.simple_spinner_item);
	    regionzoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinnerRegionzone.setAdapter(regionzoneAdapter);		
		
	    // The confirmation dialog is built by createDeleteConfirmationDialog at the end of
	    // onCreate, before any click can be delivered.
	    mDelete.setOnClickListener(new View.OnClickListener() {

	        @Override
	        public void onClick(View v) {
	        	mShownDeleteConfirmationDialog = true;
	            deleteConfirmationDialog.show();
	        }
	    });
	    
        // The retained list is positional: index 0 holds the save task and index 1 the delete
        // task, matching the order in onRetainNonConfigurationInstance. setActivity points each
        // task back at this new instance.
        final Object data = getLastNonConfigurationInstance();
        if (data instanceof List) {
            final List<?> list = (List<?>) data;            
            Object saveclinictask = list.get(0);
            if (saveclinictask instanceof SaveClinicTask) {
                saveClinicTask = (SaveClinicTask) saveclinictask;
                saveClinicTask.setActivity(this);
            }
            Object deleteclinictask = list.get(1);
            if (deleteclinictask instanceof DeleteClinicTask) {
                deleteClinicTask = (DeleteClinicTask) deleteclinictask;          
                deleteClinicTask.setActivity(this);
            } 
        } else {
        	saveClinicTask = new SaveClinicTask(this);
        	deleteClinicTask = new DeleteClinicTask(this); 
        }
        
        // resetForm must follow the spinner adapter setup, and the confirmation dialog must exist
        // before onResume may show it.
        resetForm();
        createDeleteConfirmationDialog();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public List<Object> onRetainNonConfigurationInstance() {
	    // Detaching stops a task from calling into this instance while it is being destroyed; the
	    // next instance reattaches in onCreate.
	    saveClinicTask.detach();
	    deleteClinicTask.detach();
	    
	    List<Object> tasks = new ArrayList<Object>();
	    tasks.add(saveClinicTask);
	    tasks.add(deleteClinicTask);
	    
	    return tasks;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // The clinic is stored as JSON under "mData", which onCreate reads back on recreation.
	    outState.putString("mData", new Gson().toJson(mClinic));
        outState.putBoolean("mShownProgressDialog", mShownProgressDialog);
        outState.putBoolean("mShownDeleteProgressDialog", mShownDeleteProgressDialog);	    
        outState.putBoolean("mShownDeleteConfirmationDialog", mShownDeleteConfirmationDialog);
	}
	
	@Override
	protected void onPause(){
	    super.onPause();
	    
	    // Dialogs are dismissed while paused but their flags stay set, so onResume can show them
	    // again.
	    if (mShownProgressDialog && dialog != null) {
	    	dialog.dismiss();
	    } 
	    if (mShownDeleteProgressDialog && deleteProgressDialog != null) {
	    	deleteProgressDialog.dismiss();
	    }
	    if (mShownDeleteConfirmationDialog && deleteConfirmationDialog != null) {
	    	deleteConfirmationDialog.dismiss();
	    }
	}
	
	@Override
	protected void onResume() {
	    super.onResume();

	    // After a recreation, dialog is the generic one built in onCreate and deleteProgressDialog
	    // is null until a new delete starts, so only non-null dialogs are shown.
	    if (mShownProgressDialog && dialog != null) {
	    	dialog.show();
	    } 
	    if (mShownDeleteProgressDialog && deleteProgressDialog != null) {
	    	deleteProgressDialog.show();
	    }
	    if (mShownDeleteConfirmationDialog && deleteConfirmationDialog != null) {
	    	deleteConfirmationDialog.show();
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.edit_clinic, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The save action is shown only when the clinic's registrar equals the stored user id;
		// with no clinic, visibility is whatever the menu resource sets.
		MenuItem saveMenu = menu.findItem(R.id.action_save_clinic);
		if(mClinic != null) {
			SharedPreferences prefs = getApplicationContext().getSharedPreferences("dordabex_profile_prefs", Context.MODE_PRIVATE);	
			int userid = AppDelegate.getUserId(prefs);		
			saveMenu.setVisible(mClinic.getRegistrar() == userid ? true : false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled;
	    switch (item.getItemId()) {
	        case R.id.action_save_clinic:
	        // Checks run in order, and only the first failing field produces a toast; nothing is
	        // sent until all checks pass.
	        if (clinicNameText.getText().toString().trim().length() == 0) {
	        	showToast("Please enter clinic name");
	        } else if (contactText.getText().toString().trim().length() == 0) {
	        	showToast("Please enter contact name");
	        } else if (phoneText.getText().toString().trim().length() == 0) {
	        	showToast("Please enter phone number");
	        } else if (addressStreetText.getText().toString().trim().length() == 0 && 
	        		   addressCityText.getText().toString().trim().length() == 0 &&
	        		   addressStateText.getText().toString().trim().length() == 0 &&
					   addressCountryText.getText().toString().trim().length() == 0 &&
					   addressPostalCodeText.getText().toString().trim().length() == 0) {
	        	// This branch needs all five address fields to be blank after trimming, so any
	        	// single filled field passes. For example, an empty street with postal code "123"
	        	// still proceeds to save.
	        	showToast("Please enter the address");
	        } else {
	        	// An AsyncTask can execute only once, so each save creates a new task; the field
	        	// then holds the latest task for retention.
	        	saveClinicTask = new SaveClinicTask(this);
	        	saveClinicTask.execute();
	        }
	        handled = true;
	        break;
	        case android.R.id.home:
	        onBackPressed();
	        handled = true;
	        break;
	        default:
	        handled = super.onOptionsItemSelected(item);
	    }
	    return handled;
	}	
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        // On SDK levels below 7, the first back key press calls onBackPressed explicitly; repeats
        // are ignored, and the event still goes on to the superclass.
        if (Integer.valueOf(Build.VERSION.SDK) < 7 
            && keyCode == KeyEvent.KEYCODE_BACK
            && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public void onBackPressed()
	{
		// Leaving by back or home returns RESULT_CANCELED with an "isOK" message extra, unlike the
		// RESULT_OK used after a successful save or delete.
		Bundle b = new Bundle();
		b.putString("isOK", "you canceled viewing clinic");
		Intent mIntent = new Intent();
		mIntent.putExtras(b);
		setResult(RESULT_CANCELED, mIntent);		
		finish();
	}
	
	private void showToast(String msg) {
        Toast error = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        error.show();
	}
	
	private void resetForm() {
		if (mClinic != null) {
			clinicNameText.setText(mClinic.getClinicname());
			contactText.setText(mClinic.getContactName());
			phoneText.setText(mClinic.getPhoneNumber());
			addressStreetText.setText(mClinic.getAddressStreet());	
			addressCityText.setText(mClinic.getAddressCity());	
			addressStateText.setText(mClinic.getAddressState());	
			addressCountryText.setText(mClinic.getAddressCountry());	
			addressPostalCodeText.setText(mClinic.getAddressCode());			
			// The spinner's position is found by matching the stored zone string against the
			// regions_array entries.
			ArrayAdapter regionzoneAdapter = (ArrayAdapter) spinnerRegionzone.getAdapter();
		    int regionzonePosition = regionzoneAdapter.getPosition(mClinic.getAddressZone());
		    // getPosition gives -1 when the zone is not in the array; only positions above 0 and
		    // below the count are applied, so a missing zone or the first entry keeps the default
		    // selection of index 0.
		    if(regionzonePosition > 0 && regionzonePosition < spinnerRegionzone.getAdapter().getCount())
		    spinnerRegionzone.setSelection(regionzonePosition);
		}
	}
	
	private void createDeleteConfirmationDialog() {
		
		// Captured so the click listener can pass the activity into a new DeleteClinicTask.
		final EditClinic activity = this;
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        // Confirming starts a new delete task; its onPreExecute shows the delete progress
		        // dialog, and the flag is cleared so onResume will not show the confirmation
		        // again.
		        case DialogInterface.BUTTON_POSITIVE:
		        	mShownDeleteConfirmationDialog = false;
		        	deleteClinicTask = new DeleteClinicTask(activity);
		        	deleteClinicTask.execute();       	
		            break;
		
		        case DialogInterface.BUTTON_NEGATIVE:
		        	mShownDeleteConfirmationDialog = false;
		        	deleteConfirmationDialog.dismiss();
		            break;
		        }
		    }
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.dialog_delete_clinic))
			   .setPositiveButton(getString(R.string.dialog_yes), dialogClickListener)
			   .setNegativeButton(getString(R.string.dialog_no), dialogClickListener);
		
		// Back while the dialog is up counts as cancelling: the flag is cleared and the key is
		// consumed, so the activity itself is not finished.
		builder.setOnKeyListener(new Dialog.OnKeyListener() {
	        @Override
	        public boolean onKey(DialogInterface arg0, int keyCode,
	                KeyEvent event) {
	            boolean retval = false;
	            if (keyCode == KeyEvent.KEYCODE_BACK) {
	            	mShownDeleteConfirmationDialog = false;
	            	deleteConfirmationDialog.dismiss();
	            	retval = true;
	            }
	            return retval;
	        }
	    });
		
		deleteConfirmationDialog = builder.create();
	}
	
	/**
	 * Acts only while the delete progress flag is set, so a call for a dialog already dismissed
	 * does nothing. On success it returns RESULT_OK with readOnly false and finishes; otherwise it
	 * toasts the server or exception message when there is one.
	 */
	void markClinicDeleteTaskCompleted() {
		
		if (mShownDeleteProgressDialog) {
			if (deleteProgressDialog != null) {
				deleteProgressDialog.dismiss();
			}
			mShownDeleteProgressDialog = false;
			
			if(markAsDeleteDone) {
				Intent mIntent = new Intent();
				mIntent.putExtra("readOnly", false);
				setResult(RESULT_OK, mIntent);		
				finish();
			} else {
				if(markAsDeleteDoneError != null && markAsDeleteDoneError.length() != 0) {
					showToast("Unable to delete clinic : " + markAsDeleteDoneError);
				} else {
					showToast("Unable to delete clinic");
				}
			}
		}
	}
	
	/**
	 * Mirror of markClinicDeleteTaskCompleted for saving: guarded by mShownProgressDialog, it
	 * finishes with RESULT_OK on success, or stays on the form with an error toast so the user can
	 * retry.
	 */
	void markAsDone() {
		
		if (mShownProgressDialog) {
			if (dialog != null) {
				dialog.dismiss();
			}
			mShownProgressDialog = false;
			
			if(markAsDone) {
				showToast("Clinic saved!");
				Intent mIntent = new Intent();
				mIntent.putExtra("readOnly", false);
				setResult(RESULT_OK, mIntent);		
				finish();
			} else {
				if(markAsDoneError != null && markAsDoneError.length() != 0) {
					showToast("Unable to save clinic : " + markAsDoneError);
				} else {
					showToast("Unable to save clinic");
				}
			}
		}
	}
	
	/**
	 * Runs on the worker thread. It sends an empty-bodied POST to the clinic's delete path and
	 * records the outcome in markAsDeleteDone and markAsDeleteDoneError rather than returning it.
	 */
	private void deleteClinic() {
		
		// The outcome is reset first, so a failure path that sets nothing else cannot leave a
		// stale success behind.
		markAsDeleteDone = false;
		markAsDeleteDoneError = "";
		if(!NetworkUtil.isConnectedToInternet(getApplicationContext())) {
			markAsDeleteDone = false;
        	markAsDeleteDoneError = "No Internet Connection";
		} else {
			try {
				SharedPreferences prefs = getApplicationContext().getSharedPreferences("dordabex_profile_prefs", Context.MODE_PRIVATE);
	    	    String username = AppDelegate.getUsernameOrEmail(prefs);
	    	    String password = AppDelegate.getPassword(prefs);			
				
	    		String host = DordabexUtil.concatHostNameAndPort("clinic-backend.example", "8080");
	    		String subdirUrl = "Locum";
	    		subdirUrl += "/rest/api/clinic";
				String url = host + subdirUrl;
				
				// With no clinic or an id of 0, the URL stays at the base clinic path without
				// "/delete".
				if(mClinic != null && mClinic.getId() != 0) {
					url += "/" + mClinic.getId() + "/delete";
				}
				
				HttpHeaders headers = new HttpHeaders();
				headers.setContentType(MediaType.APPLICATION_JSON);
				 
				List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
				acceptableMediaTypes.add(MediaType.APPLICATION_JSON);
				headers.setAccept(acceptableMediaTypes);
				// The header is "Basic " followed by the value DordabexUtil builds from the
				// credentials stored in the profile preferences.
				headers.set("Authorization", "Basic " + DordabexUtil.encodeUsernamePassword(username, password));
				
				HttpEntity<String> requestEntity = new HttpEntity<String>("", headers);
				
				RestTemplate restTemplate = new RestTemplate();
				// HttpComponentsClientHttpRequestFactory makes RestTemplate use the Apache
				// HttpClient transport; the added string converter lets the response body be read
				// as a String.
				restTemplate.setRequestFactory(new HttpComponentsClientHttpRequestFactory());
				restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
				
				ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.POST, requestEntity, String.class);
				HttpStatus statusCode = responseEntity.getStatusCode();
				String responseBody = responseEntity.getBody();
				
				// RestTemplate's default error handler throws for 4xx and 5xx, so this else covers
				// other statuses. For example, a 201 response is treated as a failure, with its
				// body as the message.
				if (statusCode == HttpStatus.OK) {
					markAsDeleteDone = true;
					markAsDeleteDoneError = "";
				} else {
					markAsDeleteDone = false;
					markAsDeleteDoneError = responseBody;
				}
			} catch (HttpServerErrorException e) {
				markAsDeleteDone = false;
				markAsDeleteDoneError = e.getResponseBodyAsString();
			} catch (HttpClientErrorException e) {
	    		markAsDeleteDone = false;
	    		markAsDeleteDoneError = e.getResponseBodyAsString();
			} catch  (ResourceAccessException e) {
	    		markAsDeleteDone = false;
	    		markAsDeleteDoneError = "Server is Unreachable";
			} catch (Exception e) {
				markAsDeleteDone = false;
				markAsDeleteDoneError = e.getMessage();
			}
		}
	}
	
	/**
	 * Worker-thread counterpart of deleteClinic. It reads the form fields, posts them as JSON, and
	 * records the outcome in markAsDone and markAsDoneError.
	 */
	private void saveClinic() {
		
		markAsDone = false;
		markAsDoneError = "";
		if(!NetworkUtil.isConnectedToInternet(getApplicationContext())) {
			markAsDone = false;
	    	markAsDoneError = "No Internet Connection";
		} else {
			try {
				String clinicname = clinicNameText.getText().toString();
				String addressStreet = addressStreetText.getText().toString();
				String addressCity = addressCityText.getText().toString();
				String addressState = addressStateText.getText().toString();
				String addressCountry = addressCountryText.getText().toString();
				String addressPostalCode = addressPostalCodeText.getText().toString();
				// Sends the selected region label text itself, the same string resetForm matches
				// against the array.
				String region = spinnerRegionzone.getSelectedItem().toString();
				String contactname = contactText.getText().toString();
				String phone = phoneText.getText().toString();
				
				SharedPreferences prefs = getApplicationContext().getSharedPreferences("dordabex_profile_prefs", Context.MODE_PRIVATE);
	    	    String username = AppDelegate.getUsernameOrEmail(prefs);
	    	    String password = AppDelegate.getPassword(prefs);		
				
	    		String host = DordabexUtil.concatHostNameAndPort("clinic-backend.example", "8080");
	    		String subdirUrl = "Locum";
	    		subdirUrl += "/rest/api/clinic";
				String url = host + subdirUrl;
				
				// A nonzero id posts to that clinic's path; an id of 0 posts to the base
				// collection path. A null mClinic throws here, and the generic catch below records
				// the exception's message.
				if(mClinic.getId() != 0) {
					url += "/" + mClinic.getId();
				}
				
				// These lowercase keys form the request body and must match the names the server
				// expects.
				JSONObject json = new JSONObject();
				json.put("clinicname", clinicname);
				json.put("addressstreet", addressStreet);
				json.put("addresscity", addressCity);
				json.put("addressstate", addressState);
				json.put("addresscountry", addressCountry);
				json.put("addresscode", addressPostalCode);
				json.put("addresszone", region);
				json.put("contactname", contactname);
				json.put("phonenumber", phone);
				
				HttpHeaders headers = new HttpHeaders();
				headers.setContentType(MediaType.APPLICATION_JSON);
				 
				List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
				acceptableMediaTypes.add(MediaType.APPLICATION_JSON);
				headers.setAccept(acceptableMediaTypes);
				headers.set("Authorization", "Basic " + DordabexUtil.encodeUsernamePassword(username, password));
				
				HttpEntity<String> requestEntity = new HttpEntity<String>(json.toString(), headers);
				
				RestTemplate restTemplate = new RestTemplate();
				restTemplate.setRequestFactory(new HttpComponentsClientHttpRequestFactory());
				restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
				
				ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.POST, requestEntity, String.class);
				HttpStatus statusCode = responseEntity.getStatusCode();
				String responseBody = responseEntity.getBody();
				
				// As in deleteClinic, only an exact 200 counts as success; other non-error
				// statuses report the response body.
				if (statusCode == HttpStatus.OK) {
					markAsDone = true;
					markAsDoneError = "";
				} else {
					markAsDone = false;
					markAsDoneError = responseBody;
				}
			} catch (HttpServerErrorException e) {
				markAsDone = false;
				markAsDoneError = e.getResponseBodyAsString();
			} catch (HttpClientErrorException e) {
	    		markAsDone = false;
	    		markAsDoneError = e.getResponseBodyAsString();
			} catch  (ResourceAccessException e) {
	    		markAsDone = false;
	    		markAsDoneError = "Server is Unreachable";
			} catch (Exception e) {
				markAsDone = false;
				markAsDoneError = e.getMessage();
			}
		}
	}
	
	/**
	 * One-shot wrapper that runs saveClinic off the UI thread and reports back to whichever
	 * activity is attached when it finishes.
	 */
	private class SaveClinicTask extends AsyncTask<Void, Void, Void> {
		
		private EditClinic activity = null;
		/**
		 * Ensures the activity is notified at most once per task.
		 */
		private boolean completed;
		
		SaveClinicTask(EditClinic activity) {
		    attach(activity);
		}
		
		@Override
		protected Void doInBackground(Void... notused) {
			
			markAsDone = false;
			markAsDoneError = "";
			activity.saveClinic();
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... item) {
		}

		@Override
		protected void onPostExecute(Void unused) {
			// onPostExecute runs on the UI thread; if the task is detached at that moment, the
			// notification is dropped.
			if (!completed) {
			    completed = true;
			    notifyActivityTaskCompleted();
			}
		}

		@Override
		protected void onPreExecute() {
	        // Runs on the UI thread before doInBackground; the flag lets onPause/onResume and
	        // markAsDone manage this non-cancelable dialog.
	        mShownProgressDialog = true;
	        dialog = new ProgressDialog(activity);
		    dialog.setMessage("Saving clinic...");
		    dialog.setCancelable(false);
		    dialog.show();			
		}

		/**
		 * Same effect as attach; onCreate uses it when a retained task is reattached.
		 */
		private void setActivity(EditClinic activity) {
		    this.activity = activity;
		}
		
		void detach() {
		    this.activity = null;
		}
		
		void attach(EditClinic activity) {
		    this.activity = activity;
		}
		
		/**
		 * Routes completion to markAsDone only when an activity is attached.
		 */
		private void notifyActivityTaskCompleted() {
		    if (null != activity) {
		    	activity.markAsDone();
		    }
		}
	}
	
	/**
	 * Same lifecycle as SaveClinicTask, but it runs deleteClinic and reports through
	 * markClinicDeleteTaskCompleted.
	 */
	private class DeleteClinicTask extends AsyncTask<Void, Void, Void> {
		
		private EditClinic activity = null;
		private boolean completed;
		
		DeleteClinicTask(EditClinic activity) {
		    attach(activity);
		}
		
		@Override
		protected Void doInBackground(Void... notused) {
			
			markAsDeleteDone = false;
			markAsDeleteDoneError = "";
			activity.deleteClinic();
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... item) {
		}

		@Override
		protected void onPostExecute(Void unused) {
			if (!completed) {
			    completed = true;
			    notifyActivityTaskCompleted();
			}
		}

		@Override
		protected void onPreExecute() {
	        // The delete progress dialog belongs to the activity attached when the task starts,
	        // and its flag gates markClinicDeleteTaskCompleted.
	        mShownDeleteProgressDialog = true;
	        deleteProgressDialog = new ProgressDialog(activity);
	        deleteProgressDialog.setMessage("Deleting clinic...");
	        deleteProgressDialog.setCancelable(false);
	        deleteProgressDialog.show();			
		}

		private void setActivity(EditClinic activity) {
		    this.activity = activity;
		}
		
		void detach() {
		    this.activity = null;
		}
		
		void attach(EditClinic activity) {
		    this.activity = activity;
		}
		
		/**
		 * Silently skipped while detached, matching SaveClinicTask.
		 */
		private void notifyActivityTaskCompleted() {
		    if (null != activity) {
		    	activity.markClinicDeleteTaskCompleted();
		    }
		}
	}
}
