/*
 * Shows a LocumUser's full name, MCR, email and phone in read-only fields and lets the viewer
 * reach that user by phone dialer, email app or private message. The user arrives as a Gson JSON
 * string in the "data" extra, or from the "mData" entry of the saved state when the activity is
 * recreated, and resetForm copies it into the fields. The Contact button shows a dialog that
 * onCreate builds, and the static flag mShownContactTypeDialog records whether it is open, so
 * onPause, onResume and the saved state can dismiss and reshow it. Choosing private message starts
 * SendMessage for a result. On RESULT_OK or RESULT_CANCELED from it, and on back or Up, this
 * activity finishes with a "readOnly" extra that is false only after RESULT_OK.
 */
package sg.com.dordabex.locum;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;

import sg.com.dordabex.locum.model.LocumUser;

public class ViewUser extends SherlockActivity {
	/**
	 * Request code for the SendMessage activity; onActivityResult matches it before acting on the
	 * result.
	 */
	private static final int ACTIVITY_SEND_PM = 1;
	
	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("EEE, dd-MM-yyyy HH:mm");
	/**
	 * Row positions in contactType, in the order the array is built in onCreate. The dialog's
	 * onItemClick switch maps a tapped row to its action through these, so the two orders must
	 * agree.
	 */
	private static final int LIST_CONTACT_PHONE = 0;
	private static final int LIST_CONTACT_EMAIL = 1;
	private static final int LIST_CONTACT_PM = 2;
	/**
	 * Labels for the contact dialog rows, filled in onCreate before createContactTypeDialog hands
	 * them to the adapter.
	 */
	private String[] contactType;
	/**
	 * The user on show. It stays null when neither the saved state nor the "data" extra supplies
	 * one; the fields are then left empty and all three contact actions do nothing.
	 */
	private LocumUser mUser;
	
	/**
	 * Static, so one value is shared by every ViewUser instance and outlives a single activity
	 * object; it is also stored in and restored from the saved state.
	 */
	private static boolean mShownContactTypeDialog;

	/**
	 * Built once per onCreate; its listeners refer back to this field to dismiss it.
	 */
	private Dialog mContactTypeDialog;

	private EditText mFullname;
	private EditText mMCR;
	private EditText mEmail;
	private EditText mPhone;
	private Button mContact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_user);
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		setTitle(this.getString(R.string.form_viewuser_title));
		
		// If restored
		if (savedInstanceState != null) {
			// Restoring the flag lets onResume reshow the dialog if it was open when the activity
			// was destroyed.
			ViewUser.mShownContactTypeDialog = savedInstanceState.getBoolean("mShownContactTypeDialog");
			
			// "mData" holds the JSON written by onSaveInstanceState, so the same user comes back
			// after recreation.
			mUser = (new Gson()).fromJson(savedInstanceState.getString("mData") , LocumUser.class);
			
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			
		} else {
			final Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// Get json string and reconstruct into LocumUser object
				
				if (extras.containsKey("viewUser")) {
					// Hide keyboard
					ViewUser.mShownContactTypeDialog = false;
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}
				
				// Without this extra mUser stays null and the screen shows empty fields.
				if (extras.containsKey("data")) {
					mUser = (new Gson()).fromJson(extras.getString("data") , LocumUser.class);
				}
				
			}
		}
		
		mFullname = (EditText)findViewById(R.id.viewuser_fullname);
		mMCR = (EditText)findViewById(R.id.viewuser_mcr);
		mEmail = (EditText)findViewById(R.id.viewuser_email);
		mPhone = (EditText)findViewById(R.id.viewuser_phone);
		mContact = (Button)findViewById(R.id.viewuser_contact);
		
		// A null key listener stops typing while the fields still show their text.
		mFullname.setKeyListener(null);
		mMCR.setKeyListener(null);
		mEmail.setKeyListener(null);
		mPhone.setKeyListener(null);
		
		contactType = new String[] { 
				this.getString(R.string.form_viewuser_contact_phone),
				this.getString(R.string.form_viewuser_contact_email),
				this.getString(R.string.form_viewuser_contact_pm)
				};
	
		// Must run after the findViewById calls above, since it writes into those fields.
		resetForm();

		// Needs contactType filled first, because the dialog's list adapter reads that array.
		createContactTypeDialog();
		
		mContact.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// The flag is set before showing so that onPause dismisses and onResume reshows
				// this dialog.
				ViewUser.mShownContactTypeDialog = true;
				mContactTypeDialog.show();
			}
			
		});
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Log.e("onActivityResult", "requestCode = " + requestCode + "#resultCode = " + resultCode);
		switch (requestCode) {
			case ViewUser.ACTIVITY_SEND_PM: {
				// Send PM actions
				final Intent mIntent = new Intent();
				switch (resultCode) {
					case Activity.RESULT_OK: {
						// Sending a message closes this screen with RESULT_OK and readOnly false
						// for this activity's caller.
						mIntent.putExtra("readOnly", false);
						setResult(Activity.RESULT_OK, mIntent);
						finish();
						break;
					}
					// Result cancel
					case Activity.RESULT_CANCELED: {
						mIntent.putExtra("readOnly", true);
						setResult(Activity.RESULT_CANCELED, mIntent);
						finish();
						break;
					}
					// Other result codes set no result and leave this activity open.
					default: {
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
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Serialising the user to JSON lets onCreate rebuild it from "mData" after recreation.
		outState.putString("mData", (new Gson()).toJson(mUser));
		outState.putBoolean("mShownContactTypeDialog", mShownContactTypeDialog);
	    super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onPause() {
		// Dismiss the dialog while paused; it is shown again on resume
		super.onPause();
		
		if (ViewUser.mShownContactTypeDialog) {
			if (mContactTypeDialog != null) mContactTypeDialog.dismiss();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (ViewUser.mShownContactTypeDialog) {
			if (mContactTypeDialog != null) mContactTypeDialog.show();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret = false;
		switch (item.getItemId()) {
			// The action bar Up button takes the same path as back: RESULT_CANCELED with readOnly
			// true.
			case android.R.id.home: {
				onBackPressed();
				ret = true;
				break;
			}
		    
		    default: {
		    	ret = super.onOptionsItemSelected(item);
		    	break;
		    }
		}
		
		return ret;
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Older SDK versions don't route the back key to onBackPressed by default
		if (Integer.valueOf(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR_MR1 && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onBackPressed();
			
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onBackPressed() {
		// Leaving by back always reports RESULT_CANCELED with readOnly true.
		Intent mIntent = new Intent();
		mIntent.putExtra("readOnly", true);
		setResult(Activity.RESULT_CANCELED, mIntent);
		finish();
	}
	
	
	// Contact Type dialog
	private void createContactTypeDialog() {
		// The dialog content is a plain ListView built in code, with rows from the app's
		// simple_list_item_1 layout.
		ListView contactTypeList = new ListView(this);
		ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(this,
				R.layout.simple_list_item_1, R.id.text1, contactType);
		contactTypeList.setAdapter(modeAdapter);
		// Keeps a reference to the activity, because inside the anonymous listener "this" is the
		// listener.
		final ViewUser activity = this;
		contactTypeList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Dismissing and clearing the flag first stops onResume from showing the dialog
				// again when the chosen action opens another app.
				mContactTypeDialog.dismiss();
				ViewUser.mShownContactTypeDialog = false;
				switch (position) {
					case ViewUser.LIST_CONTACT_PHONE: {
						
						try {
							// Open native dialer
							if (mUser != null) {
								
								// A blank or whitespace-only number shows a toast instead;
								// ACTION_DIAL with a tel: URI opens the dialer with the number
								// filled in and does not place the call.
								if (mUser.getPhoneNumber().trim().length() != 0) {
									final Intent dialIntent = new Intent(Intent.ACTION_DIAL,
											Uri.parse("tel:" + mUser.getPhoneNumber()));
									startActivity(dialIntent);
								} else {
									// No phone number
									showToast("No phone number specified");
								}
								
							}
						} catch (ActivityNotFoundException anfe) {
							// startActivity throws this when no installed app handles the intent.
							showToast("Please install any dialer application");
						}
						
						break;
					}
					case ViewUser.LIST_CONTACT_EMAIL: {
						
						try {
							if (mUser != null) {
								
								if (mUser.getEmail().trim().length() != 0) {
							
									final Intent emailIntent = new Intent (Intent.ACTION_SEND);
						            emailIntent.setType("plain/text");
						            // EXTRA_EMAIL takes an array of recipients; here it holds the
						            // one address.
						            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mUser.getEmail()});
						            
						            startActivity(emailIntent);
									
								} else {
									// No email
									showToast("No email specified");
								}
								
							}
								
						} catch (ActivityNotFoundException anfe) {
							showToast("Please install any email application");
						}
						
						break;
					}
					case ViewUser.LIST_CONTACT_PM: {
						
						if (mUser != null) {
							// SendMessage gets the username in "data"; its result returns through
							// ACTIVITY_SEND_PM to onActivityResult.
							final Intent mIntent = new Intent(activity, SendMessage.class);
							mIntent.putExtra("sendMessage", true);
							mIntent.putExtra("data", mUser.getUsername());
							activity.startActivityForResult(mIntent, ViewUser.ACTIVITY_SEND_PM);
						}
						
						break;
					}
					default: {
						break;
					}
				}
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.form_viewuser_contact));
		builder.setInverseBackgroundForced(true);
		builder.setView(contactTypeList);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Returning true consumes the back key inside the dialog, so only the dialog
				// closes and the activity's back handling is not reached; other keys pass through.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					ViewUser.mShownContactTypeDialog = false;
					mContactTypeDialog.dismiss();

					return true;
				} else {
					return false;
				}
			}
		});

		// A touch outside cancels the dialog, which clears the flag too.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				ViewUser.mShownContactTypeDialog = false;
			}
		});

		// Only created here; the Contact button and onResume show it.
		mContactTypeDialog = builder.create();
	}
	
	private void showToast(String msg) {
		
		final Toast error = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        error.show();
		
	}	
	
	/**
	 * Copies the four user fields into the form, and does nothing when mUser is null.
	 */
	private void resetForm() {
		if (mUser != null) {
			mFullname.setText(mUser.getFullname());
			mMCR.setText(mUser.getMcr());
			mEmail.setText(mUser.getEmail());
			mPhone.setText(mUser.getPhoneNumber());
		}
		
	}
	
}
