/*
 * Launcher activity that creates the external-storage folder tree and forwards to Welcome. On each
 * resume it checks the cached preferences to decide whether to open Main, passing along any
 * autoRefresh flag it was started with. Its static helpers are the shared accessors for the
 * profile preferences file. Each setter writes one key and commits, and each getter reads it back
 * with a fixed default, so other screens pass in the preferences object opened with
 * PROFILE_PREFS_NAME. It also builds per-user sub-folders and reads the app's version code.
 */
package sg.com.dordabex.locum;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.gson.Gson;

import sg.com.dordabex.locum.model.LocumUser;
import sg.com.dordabex.locum.util.FileUtil;

public class AppDelegate extends SherlockActivity
{
	// HTTP
	public static final String SERVER_URL = "portal.example";
	public static final String SERVER_PORT = "8080";
	public static final String SERVER_APP = "Locum";
	
	// Web
	public static final String HELP_URL = "http://www.portal.example";
	public static final String TOS_URL = "http://www.portal.example/tos.html";
	public static final String PP_URL = "http://www.portal.example/pp.html";
	public static final String SUPPORT_EMAIL = "support@portal.example";
	
	// GCM
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	// Folder
	public static final String FOLDER_ROOT = "dordabex";
	public static final String FOLDER_OUTGOING = "outgoing";
	public static final String FOLDER_DB = "db";
	public static final String FOLDER_BACKUP = "db_old";
	
	// Path
	public static final String DORDABEX_ROOT_PATH = 
			Environment.getExternalStorageDirectory() + "/" + FOLDER_ROOT;
	
	// Local Cache
	public static final String PROFILE_PREFS_NAME = "dordabex_profile_prefs";
	/**
	 * Keys inside the PROFILE_PREFS_NAME preferences file; each is read and written through the
	 * matching static accessor below, which also fixes its default.
	 */
	public static final String PROFILE_USERNAME_OR_EMAIL = "dordabex_username_or_email";
	public static final String PROFILE_PASSWORD = "dordabex_password";
	public static final String PROFILE_USERID = "dordabex_userid";
	public static final String PROFILE_USER = "dordabex_user";
	public static final String PROFILE_CURRENT_UNREAD_MSG = "dordabex_unread_msg";
	public static final String PROFILE_REG_ID = "dordabex_registration_id";
	public static final String PROFILE_APP_VERSION = "dordabex_app_version";

	////////////////////////////////////////////////////////////
	// Life Cycle
	private boolean isAuthenticatedSuccessfully = false;
	/**
	 * Copied from the autoRefresh extra of the launching intent and forwarded unchanged to Main;
	 * stays false when the extra is absent.
	 */
	private boolean shouldAutoRefresh = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        // Restores the flag written in onSaveInstanceState, although onResume recomputes it
        // through checkLocalCache before testing it.
        if(savedInstanceState != null) 
        {
        	isAuthenticatedSuccessfully = savedInstanceState.getBoolean("isAuthenticatedSuccessfully");
        }
        // Folders are created before any other screen starts, so later file code can expect the
        // root and backup folders when creation succeeded.
        prepareRootFolder();
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
        	if(extras.containsKey("autoRefresh"))
        	{
        		shouldAutoRefresh = extras.getBoolean("autoRefresh");
        	}
        }
        // Welcome is started on every creation, whatever the cached credentials hold.
        Intent intent = new Intent(getApplicationContext(), Welcome.class);
    	startActivity(intent);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	public void onPause() 
	{
		super.onPause();
	}
	
	@Override
    protected void onResume() 
	{
		super.onResume();
		// The cache check must run first because it sets the flag tested on the next line.
		checkLocalCache();
		if(isAuthenticatedSuccessfully == false) 
		{
        	Intent intent = new Intent(AppDelegate.this, Main.class);
        	intent.putExtra("autoRefresh", shouldAutoRefresh);
        	startActivity(intent);
		}
	}
	
	@Override
    protected void onSaveInstanceState(Bundle saveState) 
	{
		super.onSaveInstanceState(saveState);
		saveState.putBoolean("isAuthenticatedSuccessfully", isAuthenticatedSuccessfully);
	}
	
    /////////////////////////////////////////////
    // File / Folder
    private boolean prepareRootFolder()
    {
    	// The two calls are separate statements, so the backup folder is attempted even if the
    	// root call fails; the result is true only when both succeed.
    	boolean readyToGo1 = FileUtil.createFolderIfNotExist(DORDABEX_ROOT_PATH);
    	boolean readyToGo2 = FileUtil.createFolderIfNotExist(DORDABEX_ROOT_PATH + "/" + FOLDER_BACKUP);
    	return readyToGo1 && readyToGo2;
    }
    
    public static boolean prepareSubFolderForUsername(String username)
    {
    	// Create sub-folder only if necessary
    	boolean readyToGo = 
    			FileUtil.createFolderIfNotExist(DORDABEX_ROOT_PATH + "/" + username) &&
    			FileUtil.createFolderIfNotExist(DORDABEX_ROOT_PATH + "/" + username + "/" + FOLDER_DB) &&
    			FileUtil.createFolderIfNotExist(DORDABEX_ROOT_PATH + "/" + username + "/" + FOLDER_OUTGOING);
    	return readyToGo;
    }

    /////////////////////////////////////////////
    // Local Cache
    private void checkLocalCache()
    {
		SharedPreferences prefs = getSharedPreferences(PROFILE_PREFS_NAME, 0);
		String usernameOrEmail = prefs.getString(PROFILE_USERNAME_OR_EMAIL, null);
		// A missing key (null default) and a whitespace-only value such as "  " are treated alike,
		// as no cached username.
		if(usernameOrEmail == null || usernameOrEmail.trim().length() == 0)
		{
			isAuthenticatedSuccessfully = true; // Has not authenticated yet
		}
		else
		{
			isAuthenticatedSuccessfully = false;
		}
    }
    
    public static String getUsernameOrEmail(SharedPreferences prefs)
	{
		// Unlike checkLocalCache, this returns "" rather than null when the key is absent, so
		// callers can call methods on the result directly.
		String usernameOrEmail = prefs.getString(PROFILE_USERNAME_OR_EMAIL, "");
		return usernameOrEmail;
	}
    
    public static void setUsernameOrEmail(SharedPreferences prefs, String usernameOrEmail)
	{
		SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PROFILE_USERNAME_OR_EMAIL, usernameOrEmail);
        // commit writes synchronously on the calling thread; every setter below follows the same
        // edit, put, commit pattern.
        edit.commit();
	}
    
    public static String getPassword(SharedPreferences prefs)
    {
    	String encryptedPassword;
    	String decryptedPassword;
    	// Returns "" when nothing is stored, so callers comparing with equals never receive null.
    	encryptedPassword = prefs.getString(PROFILE_PASSWORD, "");
    	decryptedPassword = encryptedPassword;
		return decryptedPassword;
    }
    
    public static void setPassword(SharedPreferences prefs, String password)
	{
    	String decryptedPassword = password;
    	String encryptedPassword = decryptedPassword;
		SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PROFILE_PASSWORD, encryptedPassword);
        edit.commit();
	}
    
    public static int getUserId(SharedPreferences prefs)
    {
    	// -1 means no id is stored; ChangePassword then leaves the id segment out of its request
    	// URL.
    	int userId = prefs.getInt(PROFILE_USERID, -1);
    	return userId;
    }
    
    public static void setUserId(SharedPreferences prefs, int userId)
	{
    	SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(PROFILE_USERID, userId);
        edit.commit();
	}
    
    public static LocumUser getUser(SharedPreferences prefs)
    {
    	LocumUser user = null;
    	try
    	{
	    	String userInJSON = prefs.getString(PROFILE_USER, "");
	    	// Any parsing exception is swallowed, so callers get null for unparseable data and
	    	// must check for it.
	    	user = new Gson().fromJson(userInJSON, LocumUser.class);
    	}
    	catch (Exception e) {}
    	return user;
    }
    
    public static void setUser(SharedPreferences prefs, LocumUser user)
    {
    	String userInJSON = "";
    	try
    	{
    		// If serialization throws, the empty string is stored, replacing any earlier user
    		// JSON.
    		userInJSON = new Gson().toJson(user);
    	}
    	catch (Exception e) {}
    	SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PROFILE_USER, userInJSON);
        edit.commit();
    }
    
    public static int getUnreadMsgCounter(SharedPreferences prefs)
    {
    	// Defaults to 0 when no counter has been stored yet.
    	int counter = prefs.getInt(PROFILE_CURRENT_UNREAD_MSG, 0);
    	return counter;
    }
    
    public static void setUnreadMsgCounter(SharedPreferences prefs, int counter)
	{
    	SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(PROFILE_CURRENT_UNREAD_MSG, counter);
        edit.commit();
	}
    
    /////////////////
    public static int getAppVersion(Context context) 
    {
  	  try {
	    // Flag 0 asks for no extra package details; only versionCode is used.
	    PackageInfo packageInfo = context.getPackageManager()
	      .getPackageInfo(context.getPackageName(), 0);
	    return packageInfo.versionCode;
	  } catch (PackageManager.NameNotFoundException e) {
	    // should never happen
	    throw new RuntimeException("Could not get package name: " + e);
	  }
    }
    
    public static String getRegistrationId(SharedPreferences prefs, Context context)
    {
    	String regId = prefs.getString(PROFILE_REG_ID, "");
    	// Whitespace-only ids are normalised to "", so callers test a single empty value to mean
    	// no registration id.
    	if(regId == null || regId.trim().length() == 0)
    	{
    		return "";
    	}
    	return regId;
    }
    
    public static void setRegistrationId(SharedPreferences prefs, String registrationId)
	{
    	SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PROFILE_REG_ID, registrationId);
        edit.commit();
	}
}
