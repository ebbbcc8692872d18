/*
 * Runs the signed-in main screen: a drawer layout whose left list switches the content fragment
 * between jobs, messages, schedules and clinics, and whose right list holds the account actions
 * plus extras that depend on the left choice. Every navigation path goes through displayView,
 * which rebuilds the right list and swaps the fragment for left picks, or opens an activity for
 * right picks. Those paths are drawer taps, action bar items, the menu key, the unread badge icon,
 * the autoRefresh extra and activity results. Sign-out is a confirmation dialog followed by a
 * background task. The task unregisters from Google Cloud Messaging, posts the token removal to
 * the server and reports through static flags, which the task reads on completion before clearing
 * stored credentials and opening sign-in. Dialog visibility is kept in flags so pauses and
 * recreation can hide and reshow the same dialogs.
 */
package sg.com.dordabex.locum;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;
import java.util.HashMap;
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

import sg.com.dordabex.locum.ui.NavDrawerItem;
import sg.com.dordabex.locum.ui.NavDrawerListAdapter;
import sg.com.dordabex.locum.util.DordabexUtil;
import sg.com.dordabex.locum.util.NetworkUtil;

/**
 * Uses the ActionBarSherlock fragment activity, so the action bar, menu inflater and fragment
 * manager all come from its support variants rather than the platform ones.
 */
public class Main extends SherlockFragmentActivity {

	/**
	 * Left drawer tags 0 to 3 match the order the items are added in onCreate, so a tag currently
	 * equals its list index, but the code still looks positions up by tag. Right drawer tags start
	 * at 10 so they never collide with left tags. Tags 15, 16 and 17 double as request codes for
	 * startActivityForResult and are matched again in onActivityResult.
	 */
	private static final int kTagJobs       = 0;
	private static final int kTagMessages   = 1;
	private static final int kTagSchedules  = 2;
	private static final int kTagClinics    = 3;
	private static final int kTagProfile    = 10;
	private static final int kTagSettings   = 11;
	private static final int kTagHelp       = 12;
	private static final int kTagAbout      = 13;
	private static final int kTagSignout    = 14;
	private static final int kTagAddClinic  = 15;
	private static final int kTagPostJob    = 16;
	private static final int kTagSearchJob  = 17;
	
	/**
	 * Outcome of the last sign-out attempt. These are static, so one set of values is shared by
	 * every instance. signOut writes them on the AsyncTask worker thread, and
	 * notifyActivityTaskCompleted reads them on the UI thread only after onPostExecute.
	 */
	private static boolean sSignOutSuceed = false;
	private static String sSignOutErrorMessage = "";
	private static boolean sGCMUnregistrationSuceed = false;
	private static String sGCMUnregistrationErrorMessage = "";
	
	/**
	 * Left items are fixed after onCreate; mCurrentLeftDrawerPosition and the left click listener
	 * both index into this list.
	 */
	private ArrayList<NavDrawerItem> leftNavDrawerItems;
	private NavDrawerListAdapter leftNavDrawerListAdapter;
	/**
	 * The list the right adapter shows. It is rebuilt by resetRightNavigationDrawers on each left
	 * selection from the prebuilt items in rightNavDrawerItemsMap, so an index into it only makes
	 * sense for the current left view.
	 */
	private ArrayList<NavDrawerItem> rightNavDrawerItems;
	private HashMap<Integer,NavDrawerItem> rightNavDrawerItemsMap;
	private NavDrawerListAdapter rightNavDrawerListAdapter;
	/**
	 * Index into leftNavDrawerItems of the view now shown. It is saved in onSaveInstanceState and
	 * used in onCreate to rebuild the same fragment after recreation.
	 */
	private int mCurrentLeftDrawerPosition;
	
	private DrawerLayout mDrawerLayout;
	private ListView mLeftDrawerList;
	private ListView mRightDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private CharSequence mTitle;
	/**
	 * True between the sign-out task's onPreExecute and its completion; onPause and onResume use
	 * it to hide and reshow mProgress.
	 */
	private boolean mShownProgressDialog;
	/**
	 * True while the sign-out question should be on screen. It is cleared by every way the dialog
	 * can be closed, saved across recreation, and checked in onCreate, onPause and onResume.
	 */
	private boolean mShownSignoutDialog;
	private ProgressDialog mProgress;
	private SignOutTask mSignOutTask;
	private Dialog mSignoutDialog;


	/**
	 * Builds both drawers, wires the drawer toggle, picks the first view and recreates the
	 * sign-out dialog. The right drawer starts empty and is only filled when displayView runs for
	 * a left item. Every branch below reaches that call: Messages when autoRefresh is set, Jobs on
	 * a fresh start, or the saved position after recreation.
	 */
	@SuppressLint("UseSparseArrays")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mTitle = getTitle();
		// Declare our views.
		mDrawerLayout    = (DrawerLayout) 	findViewById(R.id.drawer_layout);
		mLeftDrawerList  = (ListView)   	findViewById(R.id.left_drawer);
		mRightDrawerList = (ListView)   	findViewById(R.id.right_drawer);

		// The shadow is set for the start edge only; the right drawer gets none.
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		
		// Initialize Right Drawer Entries.
		rightNavDrawerItems = new ArrayList<NavDrawerItem>();
		
		// Initialize Left Drawer Entries.
		leftNavDrawerItems = new ArrayList<NavDrawerItem>();
		leftNavDrawerItems.add(new NavDrawerItem(kTagJobs,      getString(R.string.action_jobs),      R.drawable.ic_action_event));
		leftNavDrawerItems.add(new NavDrawerItem(kTagMessages,  getString(R.string.action_messages),  R.drawable.ic_action_email));
		leftNavDrawerItems.add(new NavDrawerItem(kTagSchedules, getString(R.string.action_schedules), R.drawable.ic_action_go_to_today));
		leftNavDrawerItems.add(new NavDrawerItem(kTagClinics,   getString(R.string.action_clinics),   R.drawable.ic_action_clinic));
		
		// All right drawer items are created once here. resetRightNavigationDrawers copies
		// references out of this map in a fixed order, so adding an action means adding it both
		// here and in that method.
		rightNavDrawerItemsMap = new HashMap<Integer, NavDrawerItem>();
		rightNavDrawerItemsMap.put(kTagProfile,   new NavDrawerItem(kTagProfile,   getString(R.string.action_profile),   R.drawable.ic_action_person));
		rightNavDrawerItemsMap.put(kTagSettings,  new NavDrawerItem(kTagSettings,  getString(R.string.action_settings),  R.drawable.ic_action_settings));
		rightNavDrawerItemsMap.put(kTagHelp,      new NavDrawerItem(kTagHelp,      getString(R.string.action_help),      R.drawable.ic_action_help));
		rightNavDrawerItemsMap.put(kTagAbout,     new NavDrawerItem(kTagAbout,     getString(R.string.action_about),     R.drawable.ic_action_about));
		rightNavDrawerItemsMap.put(kTagSignout,   new NavDrawerItem(kTagSignout,   getString(R.string.action_signout),   R.drawable.ic_action_not_secure));
		rightNavDrawerItemsMap.put(kTagAddClinic, new NavDrawerItem(kTagAddClinic, getString(R.string.action_add_clinic), R.drawable.ic_action_new));
		rightNavDrawerItemsMap.put(kTagPostJob,   new NavDrawerItem(kTagPostJob,   getString(R.string.action_post_job),  R.drawable.ic_action_new_event));
		rightNavDrawerItemsMap.put(kTagSearchJob, new NavDrawerItem(kTagSearchJob, getString(R.string.action_search_job), R.drawable.ic_action_search));
		
		// Initialize Left Drawer List Adapter.
        leftNavDrawerListAdapter = new NavDrawerListAdapter(
		        	this,
					leftNavDrawerItems,
					NavDrawerListAdapter.Gravity.LEFT);
		mLeftDrawerList.setAdapter(leftNavDrawerListAdapter);
		mLeftDrawerList.setOnItemClickListener(new LeftDrawerItemClickListener());
		
		// Initialize Right Drawer List Adapter.
        rightNavDrawerListAdapter = new NavDrawerListAdapter(
	        	this,
				rightNavDrawerItems,
				NavDrawerListAdapter.Gravity.RIGHT);
        // The list passed to this adapter is the one resetRightNavigationDrawers clears and
        // refills in place; displayView then calls notifyDataSetChanged on this adapter rather
        // than building a new one.
        mRightDrawerList.setAdapter(rightNavDrawerListAdapter);
		mRightDrawerList.setOnItemClickListener(new RightDrawerItemClickListener());
		
        // Configure the ActionBar home icon.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // Home-as-up and the home button are both off, so android.R.id.home is not a route into
        // the drawers; the action_home and action_more items open them instead.
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Toggle that keeps the action bar in sync with the drawer state.
        mDrawerToggle = new ActionBarDrawerToggle(
                this, mDrawerLayout,
                R.drawable.ic_drawer,
                R.string.drawer_open,
                R.string.drawer_close) {

            /**
             * Called when a drawer has settled in a completely closed state.
             */
            public void onDrawerClosed(View view) {
                // Set the title on the action when drawer is close.
                getSupportActionBar().setTitle(mTitle);

                // calling onPrepareOptionsMenu() to show action bar icons
                supportInvalidateOptionsMenu(); 
            }

            /**
             * Called when a drawer has settled in a completely open state.
             */
            public void onDrawerOpened(View drawerView) {
                // calling onPrepareOptionsMenu() to hide action bar icons
                supportInvalidateOptionsMenu(); 
            }
        };
        // Registering the toggle as the drawer listener is what makes the open and close callbacks
        // above run, and each of them invalidates the menu so onPrepareOptionsMenu refreshes the
        // badge.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        
        // Check whether we should auto refresh.
		boolean shouldAutoRefresh = false;

        // Check for autoRefresh parameter.
		Bundle bundle = getIntent().getExtras();
		// Without the extra, or with no extras bundle at all, auto refresh stays false.
		if (null != bundle &&
			bundle.containsKey("autoRefresh")) {

			// Check for the autoRefresh property.
			shouldAutoRefresh = bundle.getBoolean("autoRefresh");
		}
        
        // With auto refresh, the Messages view is shown by looking up its index by tag, which is
        // index 1 with the current item order. This runs before the saved-state branch, so after a
        // recreation the restored position replaces it.
        if (shouldAutoRefresh) {
	        int position = -1;
	        for (int i = 0; i < leftNavDrawerItems.size(); i++) {
	        	NavDrawerItem drawerItem = leftNavDrawerItems.get(i);
	        	if (drawerItem.getTag() == kTagMessages) {
	        		position = i;
	        		break;
	        	}
	        }
	        
	        if (position != -1) {
				// Get our drawer item.
				NavDrawerItem drawerItem = leftNavDrawerItems.get(position);
				
	        	// Display the drawer item.
	        	displayView(position, NavDrawerListAdapter.Gravity.LEFT, drawerItem.getTitle());
	        }
        }

        // On a fresh start without auto refresh, index 0, the Jobs item, is shown. When auto
        // refresh has already displayed Messages, nothing more happens here.
        if (savedInstanceState == null) {
			if (shouldAutoRefresh == false) {
				// Default view with Jobs is displayed.
				displayView(0, NavDrawerListAdapter.Gravity.LEFT, leftNavDrawerItems.get(0).getTitle());
			}
		}
        else {
        	// Restores the left position and the dialog flag written by onSaveInstanceState. The
        	// position stays a valid index because the left list is rebuilt with the same four
        	// items on every create.
        	mCurrentLeftDrawerPosition = savedInstanceState.getInt("mCurrentLeftDrawerPosition");
        	mShownSignoutDialog = savedInstanceState.getBoolean("mShownSignoutDialog");
        	NavDrawerItem item = leftNavDrawerItems.get(mCurrentLeftDrawerPosition);
			displayView(mCurrentLeftDrawerPosition, NavDrawerListAdapter.Gravity.LEFT, item.getTitle());
        }
        // Logging only; it does not change the selection.
        Log.e("ALOHA", "mLeftDrawerList.getSelectedItemPosition  = "+mLeftDrawerList.getSelectedItemPosition());
        // Hide the keyboard by default.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
       
        // Create Signout Dialog.
        createSignoutDialog();
        
        // Show the signout dialog if it is flagged as shown.
        if (mShownSignoutDialog) {
        	// createSignoutDialog ran just before, so mSignoutDialog exists here; this reopens the
        	// question after a rotation.
        	mSignoutDialog.show();
        }
	}
	
	/**
	 * Saves under the same key names that onCreate reads back; renaming a key here means renaming
	 * it there too.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);
		outstate.putBoolean("mShownProgressDialog", mShownProgressDialog);
		outstate.putInt("mCurrentLeftDrawerPosition", mCurrentLeftDrawerPosition);
		outstate.putBoolean("mShownSignoutDialog", mShownSignoutDialog);
	}

	/**
	 * Dialogs are dismissed rather than cancelled, and their flags are left set, so onResume can
	 * show the same objects again.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Hide progress because Activity is paused.
		if (mShownProgressDialog) {
			if (null != mProgress) {
				mProgress.dismiss();
			}
		}
		// The sign-out question too, so no window is left behind; onResume shows it again.
		if (mShownSignoutDialog) {
			mSignoutDialog.dismiss();
		}
	}
	
	/**
	 * Mirrors onPause: any dialog hidden because of the pause is shown again while its flag is
	 * still set.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Show progress since Activity is resumed.
		if (mShownProgressDialog) {
			if (null != mProgress) {
				mProgress.show();
			}
		}
		if (mShownSignoutDialog) {
			mSignoutDialog.show();
		}
	}
	
	/**
	 * This method reset the right navigation drawers with the specified drawer 
	 * tag.
	 * @param leftDrawerTag : This is the drawer tag selected from the left 
	 * 						  navigation drawer.
	 */
	private void resetRightNavigationDrawers(int leftDrawerTag) {

		// Always starts from an empty list and the five common actions, in this order, then
		// appends the extras for the left tag. Example: Jobs gives seven entries, with Search Job
		// at index 5 and Post Job at 6. Clinics gives six, with Add Clinic at 5. Messages and
		// Schedules give five. A tag not listed in the switch also gets only the common five.
		rightNavDrawerItems.clear();
		
		rightNavDrawerItems.add(rightNavDrawerItemsMap.get(kTagProfile));

		rightNavDrawerItems.add(rightNavDrawerItemsMap.get(kTagSettings));

		rightNavDrawerItems.add(rightNavDrawerItemsMap.get(kTagHelp));

		rightNavDrawerItems.add(rightNavDrawerItemsMap.get(kTagAbout));

		rightNavDrawerItems.add(rightNavDrawerItemsMap.get(kTagSignout));
		
		switch (leftDrawerTag) {
		
			case kTagJobs: {
				rightNavDrawerItems.add(rightNavDrawerItemsMap.get(kTagSearchJob));
				rightNavDrawerItems.add(rightNavDrawerItemsMap.get(kTagPostJob));
				break;
			}
			case kTagMessages: {
				break;
			}
			case kTagSchedules: {
				break;
			}
			case kTagClinics: {
				rightNavDrawerItems.add(rightNavDrawerItemsMap.get(kTagAddClinic));
				break;
			}
		}
	}
	

	   /**
	    * Inflates the action bar menu and fills the unread badge on the Messages item from the
	    * counter kept in the profile preferences. The item uses a custom action view, so its icon
	    * gets its own click listener. That listener finds the Messages index by tag and calls
	    * displayView, exactly as the action_messages case in onOptionsItemSelected does.
	    */
	   @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
		   
	        // Inflate the menu; this adds items to the action bar if it is present.
	        getSupportMenuInflater().inflate(R.menu.main, menu);

	        // Get the shared preference.
	        SharedPreferences prefs = getSharedPreferences("dordabex_profile_prefs", MODE_PRIVATE);
	        
	        // Get the unread message counter from shared preference.
	        int counter = AppDelegate.getUnreadMsgCounter(prefs);
	        
	        MenuItem	menuItem    = menu.findItem(R.id.action_messages);

			View      view        = menuItem.getActionView();
			TextView  notifCount  = (TextView)  view.findViewById(R.id.notif_count);
			ImageView actIcon     = (ImageView) view.findViewById(R.id.action_message_view);
			
			actIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					    int position = -1;
					        for (int i = 0; i < leftNavDrawerItems.size(); i++) {
					        	NavDrawerItem drawerItem = leftNavDrawerItems.get(i);
					        	if (drawerItem.getTag() == kTagMessages) {
					        		position = i;
					        		break;
					        	}
					        }
					        
					        if (position != -1) {
								// Get our drawer item.
								NavDrawerItem drawerItem = leftNavDrawerItems.get(position);
								
								// Display the drawer item.
								displayView(position, NavDrawerListAdapter.Gravity.LEFT, drawerItem.getTitle());
					        }
				}
				
			});
			
			// A counter of 0 hides the badge entirely; any other value, say 3, is shown as the
			// text 3.
			notifCount.setText(String.valueOf(counter));
			notifCount.setVisibility(counter == 0 ? View.GONE : View.VISIBLE);
	        
	        return super.onCreateOptionsMenu(menu);
	    } 
	
	   
	   
	   /**
	    * Runs again each time the menu is invalidated, such as from the drawer callbacks, so the
	    * badge follows the stored counter without recreating the menu.
	    */
	   @Override
	    public boolean onPrepareOptionsMenu(Menu menu) {
			   
			   SharedPreferences prefs = getSharedPreferences("dordabex_profile_prefs", MODE_PRIVATE);
		        
		        // Get the unread message counter from shared preference.
		        int counter = AppDelegate.getUnreadMsgCounter(prefs);
		        
		        MenuItem	menuItem   = menu.findItem(R.id.action_messages);
		        View		view       = menuItem.getActionView();
				TextView	notifCount = (TextView) view.findViewById(R.id.notif_count);
				notifCount.setText(String.valueOf(counter));
				notifCount.setVisibility(counter == 0 ? View.GONE : View.VISIBLE);
	        return super.onPrepareOptionsMenu(menu);
	    }
	   
	/**
	 * Handles results from the activities the right drawer starts for result. Only RESULT_OK
	 * together with a readOnly value of false counts as a change; the matching left view is then
	 * displayed again, which creates a fresh fragment. Search Job results and any other request
	 * code fall through to the default case.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)  
	    {
	        super.onActivityResult(requestCode, resultCode, data);

	        Log.e("onActivityResult", "requestCode = "+requestCode+"#resultCode = "+resultCode);
	        
	        // Get the intent extra; a result without data counts as read only.
	        boolean readOnly = data == null || data.getBooleanExtra("readOnly", true);
	        
	        // Request codes are the right drawer tags passed to startActivityForResult: 15 for Add
	        // Clinic and 16 for Post Job. A data intent without the readOnly extra also reads as
	        // true through the default of getBooleanExtra.
	        switch(requestCode) {
	        case kTagAddClinic: {
	        	switch(resultCode){
	        	case RESULT_OK: {
	        		// Example: Add Clinic returns RESULT_OK with readOnly false. The loop finds
	        		// Clinics at index 3, and displayView rebuilds the right drawer and replaces
	        		// the content with a new clinics fragment.
	        		if(readOnly == false) {
	        			int position = -1;
	        	        for (int i = 0; i < leftNavDrawerItems.size(); i++) {
	        	        	NavDrawerItem drawerItem = leftNavDrawerItems.get(i);
	        	        	if (drawerItem.getTag() == kTagClinics) {
	        	        		position = i;
	        	        		break;
	        	        	}
	        	        }
	        	        
	        	        if (position != -1) {
	    					// Get our drawer item.
	    					NavDrawerItem drawerItem = leftNavDrawerItems.get(position);
	    					
	    		        	// Display the drawer item.
	    		        	displayView(position, NavDrawerListAdapter.Gravity.LEFT, drawerItem.getTitle());
	    	        	}
	        		}
	        		break;
	        	}
	        	} 
	        	break;
	        }
	        case kTagPostJob: {
	            switch(resultCode){
	        	case RESULT_OK: {
	        		if(readOnly == false) {
	        			int position = -1;
	        	        for (int i = 0; i < leftNavDrawerItems.size(); i++) {
	        	        	NavDrawerItem drawerItem = leftNavDrawerItems.get(i);
	        	        	if (drawerItem.getTag() == kTagJobs) {
	        	        		position = i;
	        	        		break;
	        	        	}
	        	        }
	        	        
	        	        if (position != -1) {
	    					// Get our drawer item.
	    					NavDrawerItem drawerItem = leftNavDrawerItems.get(position);
	    					
	    		        	// Display the drawer item.
	    		        	displayView(position, NavDrawerListAdapter.Gravity.LEFT, drawerItem.getTitle());
	    	        	}
	        		}
	        		break;
	        	}
	        	} 
	        	break;
	        }
	        default: {
	        	break;
	        }
	        }
	    }

	
	// Needed for devices below API level 7.
		@SuppressWarnings("deprecation")
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
	
			// Build.VERSION.SDK is the older string form of the API level, parsed to an integer
			// here. Only on levels below 7 is the first, non-repeated back press routed to
			// onBackPressed. The key is still passed to the superclass afterwards at every level.
			if (Integer.valueOf(Build.VERSION.SDK) < 7
					&& keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {
				onBackPressed();
			}
	
			return super.onKeyDown(keyCode, event);
		}
	      
	/**
	 * Instead of finishing, the whole task goes to the background, so this activity keeps its
	 * state when the app is reopened and back never returns to an earlier screen from here.
	 */
	@Override
	public void onBackPressed() {
		/// Move this task to the back instead of finishing it.
	    moveTaskToBack(true);
	}
	
	// *******************************************************************
	// Mapping Menu key to a custom action.
	// *******************************************************************
	// 
	// This code allows us to map the menu key to a custom action instead 
	// of opening up the extra menu items.
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    // The menu key always ends with the left drawer closed: it closes the left drawer if
	    // visible, then toggles the right drawer, closing it if visible and opening it otherwise.
	    if (keyCode == KeyEvent.KEYCODE_MENU) {
	       if (mDrawerLayout.isDrawerVisible(GravityCompat.START)) {
	    	   mDrawerLayout.closeDrawer(GravityCompat.START);
	       }
	       if (mDrawerLayout.isDrawerVisible(GravityCompat.END)) {
	    	   mDrawerLayout.closeDrawer(GravityCompat.END);
	       }
	       else {
	    	   mDrawerLayout.openDrawer(GravityCompat.END);
	       }
	       
	       return true;
	    }
	    return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Used to detect Action bar icon clicks and map them to the drawers
	 *
	 * @param item The past selected MenuItem
	 * @return false for the items handled here, otherwise the superclass result
	 */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
		// action_home and action_more mirror each other: each first closes the opposite drawer,
		// then toggles its own. The three view items find their left index by tag and go through
		// displayView, the same path as a left drawer tap.
		switch (item.getItemId()) {
		// Home is disabled in onCreate; this case only keeps the event from reaching the
		// superclass.
		case android.R.id.home: {
			break;
		}
		case R.id.action_home: {
			
	       if (mDrawerLayout.isDrawerVisible(GravityCompat.END)) {
	    	   mDrawerLayout.closeDrawer(GravityCompat.END);
	       }
	       if (mDrawerLayout.isDrawerVisible(GravityCompat.START)) {
	    	   mDrawerLayout.closeDrawer(GravityCompat.START);
	       }
	       else {
	    	   mDrawerLayout.openDrawer(GravityCompat.START);
	       }
	       break;
		}
		case R.id.action_more: {
		    
           if (mDrawerLayout.isDrawerVisible(GravityCompat.START)) {
        	   mDrawerLayout.closeDrawer(GravityCompat.START);
           }
	       if (mDrawerLayout.isDrawerVisible(GravityCompat.END)) {
	    	   mDrawerLayout.closeDrawer(GravityCompat.END);
	       }
           else {
        	   mDrawerLayout.openDrawer(GravityCompat.END);
           }
           
			break;
		}
		case R.id.action_jobs: {
			       int position = -1;
			        for (int i = 0; i < leftNavDrawerItems.size(); i++) {
			        	NavDrawerItem drawerItem = leftNavDrawerItems.get(i);
			        	if (drawerItem.getTag() == kTagJobs) {
			        		position = i;
			        		break;
			        	}
			        }
			        
			        if (position != -1) {
						// Get our drawer item.
						NavDrawerItem drawerItem = leftNavDrawerItems.get(position);
						
			        	// Display the drawer item.
			        	displayView(position, NavDrawerListAdapter.Gravity.LEFT, drawerItem.getTitle());
		        	}
			break;
		}
		case R.id.action_messages: {
		       int position = -1;
		        for (int i = 0; i < leftNavDrawerItems.size(); i++) {
		        	NavDrawerItem drawerItem = leftNavDrawerItems.get(i);
		        	if (drawerItem.getTag() == kTagMessages) {
		        		position = i;
		        		break;
		        	}
		        }
		        
		        if (position != -1) {
					// Get our drawer item.
					NavDrawerItem drawerItem = leftNavDrawerItems.get(position);
					
		        	// Display the drawer item.
		        	displayView(position, NavDrawerListAdapter.Gravity.LEFT, drawerItem.getTitle());
	        	}
		
			break;
		}
		case R.id.action_schedules: {
		       int position = -1;
		        for (int i = 0; i < leftNavDrawerItems.size(); i++) {
		        	NavDrawerItem drawerItem = leftNavDrawerItems.get(i);
		        	if (drawerItem.getTag() == kTagSchedules) {
		        		position = i;
		        		break;
		        	}
		        }
		        
		        if (position != -1) {
					// Get our drawer item.
					NavDrawerItem drawerItem = leftNavDrawerItems.get(position);
					
		        	// Display the drawer item.
		        	displayView(position, NavDrawerListAdapter.Gravity.LEFT, drawerItem.getTitle());
	        	}
		
			break;
		}
		
 		default: {
 			return super.onOptionsItemSelected(item);
 		}
		}
		return false;
    }

    /**
     * Central navigation step. For the left gravity, position indexes leftNavDrawerItems and the
     * content fragment is replaced. For the right gravity, it indexes rightNavDrawerItems as last
     * rebuilt, so the same position means different actions depending on the left view. The title
     * argument is only used on the left path.
     */
    private void displayView(int position, NavDrawerListAdapter.Gravity gravity, String title) {
    	
    	if (gravity == NavDrawerListAdapter.Gravity.LEFT) {
    		
    		// Reset the right navigation drawers base on the position selected.
    		resetRightNavigationDrawers(leftNavDrawerItems.get(position).getTag());
    		
    		rightNavDrawerListAdapter.notifyDataSetChanged();
    		
    		// Recorded before the fragment swap so onSaveInstanceState stores the view now shown.
    		mCurrentLeftDrawerPosition = position;
    		
    		Fragment fragment = null;
	    	// Each call creates a new fragment, even when the same item is picked again, so
	    	// reselecting a view reloads it.
	    	switch (leftNavDrawerItems.get(position).getTag()) {
	    		case kTagJobs: {
					fragment = new MainJobCalendarFragment();
	    			break;
	    		}
	    		case kTagMessages: {
					fragment = new MainMessagesFragment();
	    			break;
	    		}
	    		case kTagSchedules: {
					fragment = new MainSchedulesFragment();
	    			break;
	    		}
	    		case kTagClinics: {
					fragment = new MainClinicsFragment();
	    			break;
	    		}
	    		default: {

	    			// Default fragment when there is any problem - Clinic fragment.
					fragment = new MainClinicsFragment();
	    			break;
	    		}
	    	}
	    	
			// Select item in the ListView.
			mLeftDrawerList.setItemChecked(position, true);
			mLeftDrawerList.setSelection(position);
			
			// Update the actionbar title.
			if (title != null &&
				title.trim().length() != 0) {
				// Blank or null titles keep the previous title. setTitle also stores the new one
				// in mTitle, which onDrawerClosed puts back.
				setTitle(title);
			}
			
			// Close the left navigation drawer.
        	mDrawerLayout.closeDrawer(mLeftDrawerList);
        	
			// replace removes whatever fragment is in content_frame; commit queues the transaction
			// rather than running it immediately.
			if (fragment != null) {
				FragmentManager fragmentManager = getSupportFragmentManager();
				fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
			}
    	}
    	else {
			if (gravity == NavDrawerListAdapter.Gravity.RIGHT) {
				// Close the right navigation drawer.
	        	mDrawerLayout.closeDrawer(mRightDrawerList);
	        	
	        	// Example: with Jobs shown, position 5 is Search Job and starts SearchJob for
	        	// result with request code 17; with Clinics shown, the same position 5 is Add
	        	// Clinic.
	        	switch (rightNavDrawerItems.get(position).getTag()) {
	        	case kTagProfile: {
					Intent intent = new Intent(this, Profile.class);
					startActivity(intent);
	        		break;
	        	}
	        	case kTagSettings: {
					Intent intent = new Intent(this, Settings.class);
					startActivity(intent);
	        		break;
	        	}
	        	case kTagHelp: {
	        		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.locumjobs.example"));
					// resolveActivity returns null when no installed app can handle the view
					// intent. In that case a toast is shown instead of calling startActivity,
					// which would throw ActivityNotFoundException.
					if (intent.resolveActivity(getPackageManager()) != null) {
						startActivity(intent);
					}
					else {
						Toast.makeText(this, R.string.app_not_available, Toast.LENGTH_LONG).show();
					}
	        		break;
	        	}
	        	case kTagAbout: {
					Intent intent = new Intent(this, About.class);
					startActivity(intent);
	        		break;
	        	}
	        	// Sign-out only asks for confirmation here. The flag is set before showing so that
	        	// onPause, onResume and onSaveInstanceState treat the dialog as open. The
	        	// registration id read just below is only logged.
	        	case kTagSignout: {
	        		// Get the shared preference.
					SharedPreferences prefs = getApplicationContext().getSharedPreferences("dordabex_profile_prefs", Context.MODE_PRIVATE);
	        		
			   		// Get the registration id from shared preference.
			   		String regId = AppDelegate.getRegistrationId(prefs, this);
			   		
			   		Log.e("ALOHA2", "regId set = "+(regId != null && regId.length() != 0));
			   		
					// Sign out.
           			mShownSignoutDialog = true;
		    		mSignoutDialog.show();
					
	        		break;
	        	}
	        	case kTagAddClinic: {
					Intent intent = new Intent(this, AddClinic.class);
					// The tag doubles as the request code, which onActivityResult switches on.
					startActivityForResult(intent, kTagAddClinic);
	        		break;
	        	}
	        	case kTagPostJob: {
					Intent intent = new Intent(this, PostJob.class);
					startActivityForResult(intent, kTagPostJob);
	        		break;
	        	}
	        	case kTagSearchJob: {
					Intent intent = new Intent(this, SearchJob.class);
					startActivityForResult(intent, kTagSearchJob);
	        		break;
	        	}
	        	}
			}
		}
	}
   
    /**
     * Overridden so every title change also lands in mTitle; the drawer close callback restores
     * the action bar title from that field.
     */
    @Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		getSupportActionBar().setTitle(mTitle);
	}
 
	/**
	 * Syncing after onRestoreInstanceState lets the toggle indicator match whether a drawer was
	 * left open.
	 */
	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }
     
    /**
     * The toggle needs the new configuration to redo its indicator.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }
    
    /**
     * Performs the sign-out work synchronously and reports only through the static fields. It must
     * run off the UI thread, as it does in SignOutTask, because gcm.unregister and the REST call
     * both block on the network. The account part counts as failed only when there is no
     * connection. Once connected, sSignOutSuceed is set true, and any later failure goes only into
     * the messaging fields. Those produce a warning toast but do not stop the credentials from
     * being cleared.
     */
    private void signOut() {
    	
		// Every outcome starts from failure with empty messages, which also overrides the values
		// doInBackground set just before the call.
		sSignOutSuceed = false;
		sSignOutErrorMessage = "";
    	sGCMUnregistrationSuceed = false;
		sGCMUnregistrationErrorMessage = "";
				
		// Example: offline, both flags end false with the same message. The completion step then
		// shows Unable to sign out followed by that message and leaves the stored credentials in
		// place.
		if( !NetworkUtil.isConnectedToInternet(getApplicationContext()) ) {
			sSignOutSuceed = false;
			sSignOutErrorMessage= "No Internet Connection";
    		sGCMUnregistrationSuceed = false;
			sGCMUnregistrationErrorMessage = "No Internet Connection";
		}
		else {
				sSignOutSuceed = true;
				sSignOutErrorMessage = "";
     	        
     	        if(sSignOutSuceed) {
		 			
                	// Without Play Services available, unregistration is reported as unsupported
                	// while the account sign-out still proceeds.
                	if (checkPlayServices()) {
	                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

	                	// Get the shared preference.
						SharedPreferences prefs = getApplicationContext().getSharedPreferences("dordabex_profile_prefs", Context.MODE_PRIVATE);
	                	
				   		// Get the registration id from shared preference.
				   		String regId = AppDelegate.getRegistrationId(prefs, this);
				   		
				   		Log.e("ALOHA", "regId set = "+(regId != null && regId.length() != 0));
				   		
				   		// Check if registration id is not null or empty .then we will try to unregister
				   		// it.
				   		if( regId != null && regId.trim().length() != 0 ) {
				   			
				   			try {
						   		// We are here because a registration id must have been registered
						   		// earlier. We will now unregister the registration id with Google
						   		// Cloud Message (GCM).
					   			gcm.unregister();
					   			
						   		Log.e("ALOHA", "regId !=null");
			                    
			                    // Unregister from GCM was successful. Now post the registration
			                    // id to the server.
			                    // Get the username or email from shared preference.
			                    String usernameOrEmail = AppDelegate.getUsernameOrEmail(prefs);	
			                    
			                    // Get the password from shared preference.
			                    String password = AppDelegate.getPassword(prefs);
			                    
			                    String url = DordabexUtil.concatHostNameAndPort("locumjobs.example", "8080");
			                	String urlPattern = "Locum/rest/api/pushnotifications/delete";
		 			 		    String urlRequest =  url + urlPattern;

		 			 		    // Create the message to send to the server.
					       		// This message has the registration id.
			                    JSONObject json = new JSONObject();
			                	// The body carries only the registration id under the token key.
			                	// json.put can throw JSONException, which falls to the generic
			                	// catch below.
			                	json.put("token", regId);
			                	
			    	            // Set the headers we are willing to accept.
			    	            HttpHeaders headers = new HttpHeaders();

			    	            // Set the request content type
			    	            headers.setContentType(MediaType.APPLICATION_JSON);
			    	            
			    	            // Indicate response type of our RestTemplate.
			    	            List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
			    	            acceptableMediaTypes.add(MediaType.APPLICATION_JSON);
			    	            headers.setAccept(acceptableMediaTypes);
			    	            
		    	         		// Add the Authorization header with credentials.
		    		 			headers.set("Authorization", "Basic " + DordabexUtil.encodeUsernamePassword(usernameOrEmail, password));
		    		 			
		    		 			// Create the payload.
			    	            HttpEntity<String> requestEntity = new HttpEntity<String>(json.toString(), headers);
			    	            
			    	            // A new template is built per call. The string converter lets the
			    	            // JSON text go out as-is and the reply come back as a String. The
			    	            // credentials for the Basic header are read from preferences
			    	            // above, before they are cleared on completion.
			    	            RestTemplate restTemplate = new RestTemplate();
			    	            // Set that we are using the old http methods.
			    	            restTemplate.setRequestFactory(new HttpComponentsClientHttpRequestFactory());
		
			    	           	// Add the String message converter
			    	            restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
							
			    	            // Send the POST request to the server.
			    	            ResponseEntity<String> responseEntity = restTemplate.exchange(urlRequest, HttpMethod.POST, requestEntity, String.class);
				
		    				// Get ths status code and body from the response.
		     				HttpStatus statusCode   = responseEntity.getStatusCode();
		     				String     responseBody = responseEntity.getBody();

		     				// POST was successful.
                    		if( statusCode == HttpStatus.OK )
                    		{
		            			// Only exactly 200 counts as success. Any other status the
		            			// template returns without throwing is a failure with the body as
		            			// the message; for example, a 204 has no body, so the message is
		            			// null and the toast falls back to its short form.
		            			Log.e("ALOHA", "OK BEYBEH");
		                		sGCMUnregistrationSuceed = true;
		            			sGCMUnregistrationErrorMessage = "";
                    		} else {
                        		sGCMUnregistrationSuceed = false;
		            			sGCMUnregistrationErrorMessage = responseBody;
                    		}
                		}
			     	        catch (HttpServerErrorException e) {

			     	    		// Spring raises HttpServerErrorException for 5xx and
			     	    		// HttpClientErrorException for 4xx replies, and both branches keep
			     	    		// the server's body as the message. ResourceAccessException covers
			     	    		// I/O failures such as a refused connection.
			     	    		Log.e("ALOHA", "ANJRIT 1");
			     	        	sGCMUnregistrationSuceed = false;
			     				sGCMUnregistrationErrorMessage = e.getResponseBodyAsString();
			     	        	} 
			
			     	        catch (HttpClientErrorException e) {

			     	    		Log.e("ALOHA", "ANJRIT 2");
			     	        	sGCMUnregistrationSuceed = false;
			     				sGCMUnregistrationErrorMessage = e.getResponseBodyAsString();
			     	        	} 
			     	        
			     	        catch (ResourceAccessException e) {
			     	    		Log.e("ALOHA", "ANJRIT 3");
			     	        	sGCMUnregistrationSuceed = false;
			     				sGCMUnregistrationErrorMessage = "Server is Unreachable";
			     			} 
			     	        
			     	        catch (Exception e) {
			     	    		// Anything else, including IOException from gcm.unregister and
			     	    		// JSONException from building the body, is reported with the
			     	    		// exception's own message, which may be null.
			     	    		Log.e("ALOHA", "ANJRIT 4");
			     				sGCMUnregistrationSuceed = false;
			     				sGCMUnregistrationErrorMessage = e.getMessage();
			     			} 
				   		} else {
					   		Log.e("ALOHA", "regId ==null -> "+regId);

					   		//  It is possible that registraton id was not registered as
					   		// device was not registered earlier. This is a success because
					   		// we were trying to unregister it anyway.
	                		sGCMUnregistrationSuceed = true;
	            			sGCMUnregistrationErrorMessage = "";
					   	}
                	}
                	else {
                		Log.e("ALOHA", "Device is not supported");
                		sGCMUnregistrationSuceed = false;
	        			sGCMUnregistrationErrorMessage = "Device is not supported";
                	}
     	        } 
		}
    }

	@SuppressWarnings("deprecation")
	/**
	 * This method check if Google Play Service was installed. After installing 
	 * Google Play Service, we can now use Google Cloud Messaging.
	 * @return true if Google Play Services is available.
	 */
	private boolean checkPlayServices() {
		
    	// Returns true only for SUCCESS. For a user-recoverable code it also posts the Play
    	// Services error dialog, but still returns false at once without waiting for it, so this
    	// sign-out attempt reports Device is not supported either way.
    	boolean result = false;
    	
        // Returns the error code if there was an error.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            	// Called from the sign-out task's worker thread, so the dialog is shown on the UI thread.
            	runOnUiThread(new Runnable() {
            		@Override
            		public void run() {
            			// Main.this hosts the dialog. Its result comes back through
            			// onActivityResult, where it reaches the default case unless its request
            			// code equals 15 or 16.
            			GooglePlayServicesUtil.getErrorDialog(resultCode, Main.this, AppDelegate.PLAY_SERVICES_RESOLUTION_REQUEST).show();
            		}
            	});
            }

            result = false;
        }
        else {
        	result = true;
        }
        
        return result;
	}
	
	/**
	 * Builds the sign-out confirmation once per onCreate; mSignoutDialog must exist before
	 * onCreate, onPause or onResume show or dismiss it. Every way of closing the dialog clears
	 * mShownSignoutDialog so onResume does not bring it back.
	 */
	private void createSignoutDialog() {
		
		// Get main activity.
		final Main main = this;
		
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        	// A new task is created on each confirmation because an AsyncTask instance can
		        	// only be executed once. The task is given this activity for its progress
		        	// dialog and the signOut call.
		        	case DialogInterface.BUTTON_POSITIVE: {
		        		// Yes button clicked: start signing out.
		        		mShownSignoutDialog = false;
		        		mSignoutDialog.dismiss();
		         		
		     			mSignOutTask = new SignOutTask(main);
		     			mSignOutTask.execute();
		        		break;
		        	}

		        	case DialogInterface.BUTTON_NEGATIVE: {
		        		//No button clicked.
		        		mShownSignoutDialog = false;
		        		mSignoutDialog.dismiss();
		        		break;
		        	}
		        }
		    }
		};
	
		
		// Initialize our Alert Dialog object.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Set the builder message.
		builder.setMessage(getString(R.string.dialog_signout))
		       .setPositiveButton(getString(R.string.dialog_yes), dialogClickListener)
		       .setNegativeButton(getString(R.string.dialog_no), dialogClickListener);

		// Dismiss the dialog when the back key is pressed.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

		// Handling back here clears the flag before dismissing. Returning true consumes the key,
		// so the dialog's own cancel handling does not run; a plain cancel would leave the flag
		// set, and onResume would reopen the dialog.
		@Override
		public boolean onKey(DialogInterface dlg, int keyCode,
			KeyEvent event) {

			if (keyCode == KeyEvent.KEYCODE_BACK) 
			{
				mShownSignoutDialog = false;
				mSignoutDialog.dismiss();
				return true;
			}
			return false;
		}
		});
		
		// Set the alert dialog object.
		mSignoutDialog = builder.create();
	}

    /**
	 * The click listener for ListView in the Left navigation drawer
	 */
	private class LeftDrawerItemClickListener implements ListView.OnItemClickListener {
		
		/**
		 * position comes from the left ListView, which shows leftNavDrawerItems, so it indexes
		 * that list directly.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			NavDrawerItem item = leftNavDrawerItems.get(position);
			displayView(position, NavDrawerListAdapter.Gravity.LEFT, item.getTitle());
		}
	}
	
    /**
	 * The click listener for ListView in the right navigation drawer
	 */
	private class RightDrawerItemClickListener implements ListView.OnItemClickListener {
		
		/**
		 * The right ListView shows rightNavDrawerItems as last rebuilt, so position is only
		 * meaningful for the current left view.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			NavDrawerItem item = rightNavDrawerItems.get(position);
			displayView(position, NavDrawerListAdapter.Gravity.RIGHT, item.getTitle());
		}
	}

	/**
	 * AsyncTask to sign out.
	 * 
	 */
	private class SignOutTask extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Set through attach in the constructor. It is used as the progress dialog's context, for
		 * the signOut call and for the sign-in intent.
		 */
		private Main activity=null;
		/**
		 * Guards notifyActivityTaskCompleted so it runs at most once for this task.
		 */
		private boolean completed;
		
		SignOutTask(Main activity) {
			attach(activity);
		}
		
		/**
		 * Runs on the worker thread. signOut overwrites these defaults with its own starting
		 * values straight away, so the reported outcome comes from signOut alone.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			
			// Reset our sign out success and error message for the
			// next sign out procedure.
			sSignOutSuceed = true;
			sSignOutErrorMessage = "";
			sGCMUnregistrationSuceed = true;
			sGCMUnregistrationErrorMessage = "";
			
			// Perform the sign out procedure.
			activity.signOut();
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... unused) {
		}

		@Override
		protected void onPostExecute(Void unused) {
			// Signal the activity that sign out has completed.
			if (!completed) {
				completed = true;
				notifyActivityTaskCompleted();
			}
		}
		
		/**
		 * Runs on the UI thread before doInBackground. The flag is set first so that a pause
		 * before completion hides the dialog and a resume shows it again. setCancelable(false)
		 * keeps back from dismissing it while the network calls run.
		 */
		@Override
		protected void onPreExecute() {
			
			// Show progress to indicate we are doing some work.
			mShownProgressDialog = true;
            mProgress = new ProgressDialog(activity);

            // Set the progress message and cancellable flag
            mProgress.setMessage("Signing out");
            mProgress.setCancelable(false);
            
            // Show the progress dialog.
            mProgress.show();
		}
		
		void attach(Main activity) {
			this.activity=activity;
		}
		
		/**
		 * Does nothing unless the progress flag is still set. On success it warns about any failed
		 * unregistration, empties the stored username, password, user id, user and registration
		 * id, and starts SignIn; this activity is not finished. On failure the stored profile is
		 * kept and only a toast is shown, with the error text when there is one.
		 */
		private void notifyActivityTaskCompleted() {
			if( mShownProgressDialog) {
				
				// Hide the progress dialog if it is shown as sign out has completed.
				if (null != mProgress) {
					mProgress.dismiss();
	           	}

				// Reset the progress dialog flag.
				mShownProgressDialog = false;
				
	            if (sSignOutSuceed) {
					
	            if( !sGCMUnregistrationSuceed ) {
	            	if( sGCMUnregistrationErrorMessage != null &&
	            		sGCMUnregistrationErrorMessage.length() != 0 ) {
	            		showToast("Unable to unregister for google cloud service : "+sGCMUnregistrationErrorMessage);
	            	}
	            	else {
	            		showToast("Unable to unregister for google cloud service");
	            	}
	            }

				// Get the shared preference.
				SharedPreferences prefs = getApplicationContext().getSharedPreferences("dordabex_profile_prefs", Context.MODE_PRIVATE);
				
				// Remove the profile from the shared preference.
		   		AppDelegate.setUsernameOrEmail(prefs, "");
				AppDelegate.setPassword(prefs, "");
				AppDelegate.setUserId(prefs, -1);
				AppDelegate.setUser(prefs, null);
				AppDelegate.setRegistrationId(prefs, "");

		   		// Start the login activity.
				Intent signoutIntent = new Intent(activity, SignIn.class);
				startActivity(signoutIntent);
	            }
	            else {
					if( sSignOutErrorMessage != null &&
						sSignOutErrorMessage.length() != 0) {
						showToast("Unable to sign out : "+sSignOutErrorMessage);
					}
					else {
						showToast("Unable to sign out");
		            }
	            }
			}
		}
	}
	
	/**
	 * Shows a long-duration toast on this activity; used for both the sign-out and the
	 * unregistration errors.
	 */
	private void showToast(String msg)  {
        Toast error = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        error.show();
    }	
}
