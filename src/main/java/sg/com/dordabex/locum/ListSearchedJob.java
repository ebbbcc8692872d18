/*
 * Shows a list of jobs passed in as JSON, lets the user filter it with a search box, open a job in
 * a detail screen, and refresh the list from a REST endpoint. onCreate builds the list from saved
 * state or intent extras, reattaches a download task kept across a configuration change, and wires
 * up the search box, the clear button and the legend dialog. A refresh runs DownloadInfoTask,
 * which fetches jobs by the ids currently held, refills the static job list, and leaves a success
 * flag and error text in static fields. markDownloadAsDone reads those fields on the UI thread.
 * Dialog flags are static and also saved in the instance state, so onResume can show the progress
 * and legend dialogs again after a rotation.
 */
package sg.com.dordabex.locum;

import android.app.Activity;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

import sg.com.dordabex.locum.data.adapter.JobAdapter;
import sg.com.dordabex.locum.model.LocumJob;
import sg.com.dordabex.locum.ui.CustomAdapterNotifyInterface;
import sg.com.dordabex.locum.ui.CustomListItemClickInterface;
import sg.com.dordabex.locum.util.DordabexUtil;

/**
 * Receives row quick-action clicks from the adapter through CustomListItemClickInterface
 * (handleQuickActionClick). It receives filter result counts through CustomAdapterNotifyInterface
 * (handleNotification).
 */
public class ListSearchedJob extends SherlockListActivity implements CustomListItemClickInterface, CustomAdapterNotifyInterface {
    
    /**
     * Action id of the single item in the quick-action popup, matched in its click listener.
     */
    private static final int QUICK_ACTION_OPEN = 0;
    /**
     * Request code for opening a job from a list click; onActivityResult only reacts to this code.
     */
    private static final int ACTIVITY_OPEN = 1;
    
    /**
     * Stays true until a child screen returns readOnly=false. After that, onBackPressed tells the
     * caller that data may have changed.
     */
    private boolean readOnly = true;
    
    /**
     * Static, so the list outlives a single activity instance. When neither saved state nor the
     * intent supplies data, it keeps whatever list an earlier instance left.
     */
    private static List<LocumJob> mJobs = null;
    
    private JobAdapter mAdapter;
    
    private QuickAction mQuickActionDialog;
    
    private View mSearchView;
    private EditText mSearchBox;
    private TextView mSearchInfo;
    
    /**
     * These static flags and dialogs outlive activity recreation. The download task also writes
     * its outcome into sDownloadInfoSuccess and sDownloadInfoErrorMsg, which markDownloadAsDone
     * reads afterwards.
     */
    private static Dialog        mInfoDialog          = null;
    private static boolean       mShownInfoDialog     = false;
    private static boolean       mShownProgressDialog = false;
    private static boolean       mShownSearchDialog   = false;
    private static ProgressDialog mProgress            = null;
    private DownloadInfoTask     mDownloadInfoTask    = null;
    private static boolean       sDownloadInfoSuccess = false;
    private static String        sDownloadInfoErrorMsg = "";
    
    /**
     * The order matters. Jobs and flags are restored first, then the task is reattached, then the
     * adapter is built on mJobs. The search views and legend dialog are wired last.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_searched_jobs);
        
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        setTitle(getString(R.string.title_search_result));
        
        // A non-null bundle means recreation after a configuration change, so state comes from
        // onSaveInstanceState rather than from the intent.
        if (savedInstanceState != null) {
            // get rid of annoying soft keyboard when restoring from rotation
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // restore states
            mShownProgressDialog = savedInstanceState.getBoolean("mShownProgressDialog");
            // a download still running shows its dialog on this instance
            mProgress = new ProgressDialog(this);
            mProgress.setMessage(getString(R.string.progress_please_wait));
            mShownInfoDialog   = savedInstanceState.getBoolean("mShownInfoDialog");
            mShownSearchDialog = savedInstanceState.getBoolean("mShownSearchDialog");
            // restore data
            Type listType = new TypeToken<ArrayList<LocumJob>>(){}.getType();
            // The list was saved as JSON under "mData" and is decoded back into an ArrayList of
            // LocumJob.
            mJobs = (new Gson().fromJson(savedInstanceState.getString("mData"),listType));
        }
        else {
            // retrieve bundled data if any
            Bundle bundleInfo = getIntent().getExtras();
            if (bundleInfo != null) {
                // The "listJobs" key only resets the dialog flags, so stale static flags from an
                // earlier instance don't reopen dialogs on a fresh launch.
                if (bundleInfo.containsKey("listJobs")) {
                    mShownProgressDialog = false;
                    mShownSearchDialog = false;
                    mShownInfoDialog = false;
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
                if (bundleInfo.containsKey("data")) {
                    Type listType = new TypeToken<ArrayList<LocumJob>>(){}.getType();
                    mJobs = (new Gson().fromJson(bundleInfo.getString("data"), listType));
                    if (mJobs != null) {
                        // For example, 5 jobs give the title "5 " followed by the job-unit string.
                        setTitle(mJobs.size() + " " + getString(R.string.list_searchedjob_job_unit));
                    }
                }
            }
        }
        
        // check if we are just re-creating after, for example, a rotation
        Object retained = getLastNonConfigurationInstance();
        // The retained list must keep the order written in onRetainNonConfigurationInstance: the
        // task at index 0 and the error text at index 1.
        if (retained instanceof List) {
            Object retainedTask = ((List)retained).get(0);
            Object retainedErrorMsg = ((List)retained).get(1);
            if (retainedTask instanceof DownloadInfoTask) {
                mDownloadInfoTask = (DownloadInfoTask) retainedTask;
                // Points the surviving task at this new instance, so its completion reaches
                // markDownloadAsDone here and not on the destroyed activity.
                mDownloadInfoTask.setActivity(this);
            }
            if (retainedErrorMsg instanceof String) {
                sDownloadInfoErrorMsg = (String) retainedErrorMsg;
            }
        }
        else {
            // On a fresh start the task is only created here. Nothing runs until a refresh calls
            // execute().
            mDownloadInfoTask   = new DownloadInfoTask(this);
            sDownloadInfoErrorMsg = "";
        }
            
        // The adapter gets this activity twice, as the row click handler and as the receiver of
        // filter counts.
        mAdapter = new JobAdapter(this, R.layout.list_searched_job_list_item, mJobs, this, this);
        getListView().setAdapter(mAdapter);
        
        // search view that contains edit text and button
        mSearchView = findViewById(R.id.searchview);
        if (mShownSearchDialog) {
            mSearchView.setVisibility(View.VISIBLE);
            // dynamically open soft keyboard
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mSearchBox, 0);
            mSearchBox.requestFocus();
        }
        
        mSearchInfo = (TextView) findViewById(R.id.searchinfo);
        // Fills the "showing X out of Y" label before any filtering has happened.
        handleNotification(mAdapter.subItems.size(), mAdapter.allItems.size());
        
        // text box
        mSearchBox = (EditText) findViewById(R.id.searchbox);
        mSearchBox.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke refilters the adapter. The filter result comes back through
                // handleNotification with the new counts.
                mAdapter.getFilter().filter(s);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // done key closes the soft keyboard
        mSearchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is consumed. Returning false for other actions lets the
                // editor handle them as usual.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearchBox.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
        
        // clear button - clears the text; if the text is already empty, hides the search view
        final ImageButton clearSearch = (ImageButton) findViewById(R.id.btn_clearsearch);
        clearSearch.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The button works in two stages. If there is text, it clears it. If the box is
                // already empty, it hides the search bar, closes the keyboard and clears the flag.
                if (mSearchBox != null && mSearchBox.getText().length() == 0) {
                    if (mSearchView != null && mSearchView.getVisibility() == View.VISIBLE) {
                        mSearchView.setVisibility(View.GONE);
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mSearchBox.getWindowToken(), 0);
                        mSearchBox.clearFocus();
                        mShownSearchDialog = false;
                    }
                }
                else {
                    mSearchBox.setText("");
                }
            }
        });
        
        // info dialog
        createInfoDialog();
        
        // enable context menu on the list
        registerForContextMenu(getListView());
    
    }
    
    /**
     * Hands the running task and its error text to the next instance across a configuration
     * change.
     */
    @Override
    public List<Object> onRetainNonConfigurationInstance() {       
        // Drops the task's reference to this instance, so a download finishing during the change
        // does not call into the destroyed activity.
        mDownloadInfoTask.detach();
        List<Object> list = new ArrayList<Object>();
        list.add(mDownloadInfoTask);
        list.add(sDownloadInfoErrorMsg);
        return list;
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.list_searched_job,menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l,v,position,id);
        // Positions index the filtered sub-list, so the job is taken from getSubItems and not from
        // the full list.
        LocumJob job = mAdapter.getSubItems().get(position);
        // view locum job
        Intent i = new Intent(this, ViewJob.class);
        i.putExtra("viewJob", true);
        Gson gson = new Gson();
        i.putExtra("data", gson.toJson(job));
        // Uses startActivityForResult so onActivityResult can learn whether the job was changed.
        startActivityForResult(i, ACTIVITY_OPEN);
    }
    
    /**
     * The popup is rebuilt on every click so its listener captures this row's position.
     */
    public void handleQuickActionClick(View v, final int position) {
        createQuickActionDialog(this, position);
        mQuickActionDialog.show(v);
    }
    
    // handle result returned from child activity to parent activity
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.e("onActivityResult","requestCode = " + requestCode + "#resultCode = " + resultCode);
        switch (requestCode) {
            case (ACTIVITY_OPEN) :
                switch (resultCode) {
                    case Activity.RESULT_OK : 
                        // The child screen sends readOnly=false when it changed something. Keeping
                        // the value here also lets onBackPressed pass it on.
                        readOnly = intent.getBooleanExtra("readOnly", true);
                        // A change in the child triggers a fresh download, so the list shows the
                        // updated jobs.
                        if (!readOnly) {
                            // refresh
                            mDownloadInfoTask = new DownloadInfoTask(ListSearchedJob.this);
                            mDownloadInfoTask.execute();
                        }
                        break;
                }
                break;
            default :
                break;
        }
    }
    
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean retVal = super.onPrepareOptionsMenu(menu);
        return retVal;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_show_legend_searched_jobs:
                mShownInfoDialog = true;
                createInfoDialog();
                mInfoDialog.show();
                break;
            case R.id.action_refresh_searched_jobs:
                mDownloadInfoTask = new DownloadInfoTask(ListSearchedJob.this);
                mDownloadInfoTask.execute();
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }
 
    /**
     * The platform only dispatches onBackPressed from API level 5 (ECLAIR) onwards. On older
     * devices the back key is routed there by hand.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // allow user to use device's back button api_level < 7 for navigation
        if (Integer.valueOf(android.os.Build.VERSION.SDK) < android.os.Build.VERSION_CODES.ECLAIR) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                onBackPressed();
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Always finishes with RESULT_CANCELED and a "result"="back" extra. The caller can tell that
     * data changed only from the extra readOnly=false.
     */
    public void onBackPressed() {
        Bundle bundleBack = new Bundle();
        bundleBack.putString("result", "back");
        Intent intentBack = new Intent();
        intentBack.putExtras(bundleBack);
        if (!readOnly) {
            intentBack.putExtra("readOnly", false);
        }
        setResult(Activity.RESULT_CANCELED, intentBack);
        finish();
    }
    
    /**
     * The jobs are stored as JSON because the bundle holds only simple types. onCreate decodes
     * them again.
     */
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mShownProgressDialog",     mShownProgressDialog);
        outState.putBoolean("mShownSearchDialog",       mShownSearchDialog);
        outState.putBoolean("mShownInfoDialog",         mShownInfoDialog);
        outState.putString("mData", (new Gson()).toJson(mJobs));
    }
    
    /**
     * Dialogs are dismissed while the window is paused, but their flags stay set so onResume can
     * show them again.
     */
    protected void onPause() {
        super.onPause();
        if (mShownProgressDialog && mProgress != null) {
            mProgress.dismiss();
        }
        if (mShownInfoDialog && mInfoDialog != null) {
            mInfoDialog.dismiss();
        }
    }
    
    protected void onResume() {
        super.onResume();
        if (mShownProgressDialog && mProgress != null) {
            mProgress.show();
        }
        if (mShownInfoDialog && mInfoDialog != null) {
            // The legend is rebuilt first so the dialog is bound to this activity and not to an
            // earlier instance.
            createInfoDialog();
            mInfoDialog.show();
        }
    }
    
//////////////////////////
// Helpers
//////////////////////////
    
    private void createInfoDialog() {
        // Inflating into a throwaway FrameLayout returns that frame holding the legend views. The
        // frame then becomes the dialog's content.
        FrameLayout frameView = new FrameLayout(this);
        View dialoglayout = getLayoutInflater().inflate(R.layout.legend, frameView);
        TextView legendAvailable = (TextView) dialoglayout.findViewById(R.id.legendAvailable);
        TextView legendBookedByMe = (TextView) dialoglayout.findViewById(R.id.legentBookedByMe);
        TextView legendBookedByOthers = (TextView) dialoglayout.findViewById(R.id.legendBookedByOthers);
        Button buttonOk = (Button) dialoglayout.findViewById(R.id.legendOk);
        // Clearing the flag before dismissing keeps onResume from reopening the legend.
        buttonOk.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShownInfoDialog = false;
                mInfoDialog.dismiss();
            }
            
        });
        
        // legend - available
        legendAvailable.setTextColor(getResources().getColor(R.color.abs__primary_text_holo_light));
        legendAvailable.setBackgroundColor(getResources().getColor(R.color.LightGrey));
        // legend - booked by me
        legendBookedByMe.setTextColor(getResources().getColor(R.color.abs__primary_text_holo_dark));
        legendBookedByMe.setBackgroundColor(getResources().getColor(R.color.DimGray));
        // legend - booked by others
        legendBookedByOthers.setTextColor(getResources().getColor(R.color.abs__primary_text_holo_dark));
        legendBookedByOthers.setBackgroundColor(getResources().getColor(R.color.DarkGoldenrod));
        // apply style
        TextView legend    = (TextView) dialoglayout.findViewById(R.id.legendCommencing);
        legend.clearAnimation();
        // Fades the "commencing" legend entry from invisible to opaque over 500 ms, then back out,
        // over and over. The result is a blink that starts after a 20 ms offset.
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(500);
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        legend.startAnimation(anim);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.legend));
        builder.setView(dialoglayout);
        // The back key only closes the dialog and clears its flag. It is consumed, so it does not
        // also leave the activity.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent e) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    mShownInfoDialog = false;
                    mInfoDialog.dismiss();
                    return true;
                }
                else {
                    return false;
                }
            }
        });
        mInfoDialog = builder.create();
    }
    
    /**
     * Shows a long toast. Used to report download errors.
     */
    private void showToast(String msg) {
        Toast error = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        error.show();
    }
    
    private void createQuickActionDialog(final ListSearchedJob activity, final int position) {
        // The popup has a single "more" action. It uses the platform zoom icon.
        ActionItem openItem = new ActionItem(QUICK_ACTION_OPEN, getString(R.string.action_more), getResources().getDrawable(android.R.drawable.ic_menu_zoom));
        
        mQuickActionDialog = new QuickAction(this);
        mQuickActionDialog.setAnimStyle(2);
        mQuickActionDialog.addActionItem(openItem);
        mQuickActionDialog.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                switch (actionId) {
                    case QUICK_ACTION_OPEN:
                        // Reads the job from the filtered list, using the position captured when
                        // the popup was built.
                        LocumJob job = mAdapter.getSubItems().get(position);
                        Intent i = new Intent(activity, ViewJob.class);
                        i.putExtra("viewJob", true);
                        Gson gson = new Gson();
                        i.putExtra("data", gson.toJson(job));
                        // Plain startActivity, so changes made from this path do not trigger the
                        // refresh in onActivityResult.
                        startActivity(i);
                        break;
                    default:
                        break;
                }
            }
        });
        mQuickActionDialog.setOnDismissListener(new QuickAction.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }
    
    /**
     * Called on the UI thread when the download task ends while attached.
     */
    void markDownloadAsDone() {
        // The flag is set in onPreExecute, so this only acts once for a started download.
        if (mShownProgressDialog) {
            if (mProgress != null) {
                mProgress.dismiss();
            }
            mShownProgressDialog = false;
            // On success the title shows the new count; otherwise the toast shows the response
            // body, or the exception's message.
            if (sDownloadInfoSuccess) {
                // On success, mJobs has been refilled in place. The title is recounted and the
                // adapter is told to redraw.
                if (mJobs != null) {
                    setTitle(mJobs.size() + " " + getString(R.string.list_searchedjob_job_unit));
                }
                mAdapter.notifyDataSetChanged();
            }
            else {
                showToast(sDownloadInfoErrorMsg);
            }
        }
    }
    
    /**
     * Called by the adapter after each filter run.
     */
    @Override
    public void handleNotification(int subItems, int allItems) {
        mSearchInfo = (TextView) findViewById(R.id.searchinfo);
        // For example, 3 matches out of 10 give the info_showing text, then "3", then the
        // info_outof text, then "10".
        String searchInfo = getString(R.string.info_showing) + " " + subItems + " " + getString(R.string.info_outof) + " " + allItems;
        mSearchInfo.setText(searchInfo);
    }
    
//////////////////////////
// AsyncTasks
//////////////////////////
    
    private class DownloadInfoTask extends AsyncTask<Void, Void, Void> {
        
        /**
         * The screen that receives completion. It is cleared by detach and set again by
         * setActivity after a configuration change.
         */
        private ListSearchedJob activity = null;
        /**
         * Makes sure completion is delivered at most once.
         */
        private boolean completed;
        
        DownloadInfoTask(ListSearchedJob activity) {
            attach(activity);
        }
        
        @Override
        protected Void doInBackground(Void... args) {
            // The flag is reset first, so any early exception leaves it false.
            sDownloadInfoSuccess = false;
            try {
                SharedPreferences myPreferences = getApplicationContext().getSharedPreferences("dordabex_profile_prefs", Context.MODE_PRIVATE);
                String usernameOrEmail = AppDelegate.getUsernameOrEmail(myPreferences);
                String password = AppDelegate.getPassword(myPreferences); // raw password
                
                String hostname = DordabexUtil.concatHostNameAndPort("locum.example", "8080");
                String URI = "Locum/rest/api/jobs";
                final String uri  = hostname + URI;
                
                String uri_secure = uri;
                // Asks for the jobs already held by their ids. For ids 3 and 7 the path becomes
                // the base URI plus "/3,7,". With no jobs, the bare base URI is used.
                if (mJobs != null && mJobs.size() != 0) {
                    uri_secure = uri + "/";
                    for (LocumJob job:mJobs) {
                        uri_secure += job.getId() + ",";
                    }
                }

                HttpHeaders requestHeaders = new HttpHeaders();
                requestHeaders.setContentType(MediaType.APPLICATION_JSON); // send
                List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
                acceptableMediaTypes.add(MediaType.APPLICATION_JSON);
                requestHeaders.setAccept(acceptableMediaTypes); // receive
                // Sends HTTP Basic credentials built from the stored username or email and
                // password.
                requestHeaders.set("Authorization", "Basic " 
                + DordabexUtil.encodeUsernamePassword(usernameOrEmail, password) );
                // client
                HttpEntity<String> requestEntity = new HttpEntity<String>("", requestHeaders);
                RestTemplate restTemplate = new RestTemplate();
                // setting request factory
                restTemplate.setRequestFactory(new HttpComponentsClientHttpRequestFactory());
                
                // enable Spring to accept and convert String
                restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
                
                // With RestTemplate's default error handler, 4xx and 5xx responses throw. They end
                // in the catch block with the exception's message as the error text.
                ResponseEntity<String> responseEntity = restTemplate.exchange(uri_secure, HttpMethod.GET, requestEntity, String.class);
                
                HttpStatus statusCode = responseEntity.getStatusCode();
                String responseBody = responseEntity.getBody();
                
                // Only 200 counts as success. Other statuses keep the response body as the error
                // text for the toast.
                if (statusCode == HttpStatus.OK) {
                    Type listType = new TypeToken<ArrayList<LocumJob>>(){}.getType();
                    ArrayList<LocumJob> data = new Gson().fromJson(responseBody, listType);
                    
                    if (data != null) {
                        // Replaces the contents of the existing list instead of assigning a new
                        // one. A null parse result leaves the list as it was.
                        mJobs.clear();
                        mJobs.addAll(data);
                    }
                    
                    sDownloadInfoSuccess = true;
                    sDownloadInfoErrorMsg = "";
                }
                else {
                    sDownloadInfoSuccess = false;
                    sDownloadInfoErrorMsg = responseBody; // error message
                }
            }
            catch (Exception e) {
                // Any failure, from reading preferences to parsing, ends up here as an error toast
                // text.
                sDownloadInfoSuccess = false;
                sDownloadInfoErrorMsg = e.getMessage();
            }
            return null;
        }
        
        @Override
        protected void onProgressUpdate(Void... unused) {
            // empty
        }
        
        @Override
        protected void onPostExecute(Void unused) {
            // Runs on the UI thread. Completion is forwarded only if an activity is attached at
            // that moment.
            if (!completed){
                completed=true;
                notifyActivityTaskCompleted();
            }
        }
        
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the download. Setting the flag lets a rotation show the
            // dialog again, and lets markDownloadAsDone close it.
            mShownProgressDialog = true;
            mProgress = new ProgressDialog(activity);
            mProgress.setMessage(activity.getApplicationContext().getString(R.string.progress_please_wait));
            // The dialog cannot be cancelled, so the user waits until the task reports back.
            mProgress.setCancelable(false);
            mProgress.show();
        }
        
        /**
         * Used after recreation to point the retained task at the new activity.
         */
        private void setActivity(ListSearchedJob activity) {
            this.activity = activity;
        }
        
        /**
         * Called while the activity is being torn down, so a late completion is not forwarded to
         * it.
         */
        void detach() {
            activity = null;
        }
        
        void attach(ListSearchedJob activity) {
            this.activity = activity;
        }
        
        /**
         * With no attached activity the completion is silently dropped.
         */
        private void notifyActivityTaskCompleted() {
            if (null != activity) {
                activity.markDownloadAsDone();
            }
        }
    }
}
