/*
 * Supplies suggestions for an AutoCompleteTextView. getFilter gives one ClinicNameFilter, whose
 * performFiltering runs on the filter's worker thread. On the first non-empty text it downloads
 * and de-duplicates the clinic names, then picks the names containing the text. publishResults
 * runs on the UI thread, swaps in mSuggestions and notifies the view. getCount and getItem read
 * mSuggestions rather than ArrayAdapter's own list, which is never filled.
 */
package sg.com.dordabex.locum.data.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import sg.com.dordabex.locum.AppDelegate;
import sg.com.dordabex.locum.data.task.LocumUserJsonReader;
import sg.com.dordabex.locum.model.LocumClinic;

/**
 * Clinic name suggestions for an AutoCompleteTextView: the names of all clinics on the server
 * (GET rest/api/clinics, Basic authentication with the saved credentials) that contain the typed
 * text, ignoring case. The names are downloaded on the first filtering, on the filter's worker
 * thread, and kept; a failed download gives no suggestions and is tried again on the next one.
 */
public class ClinicNameSuggestionAdapter extends ArrayAdapter<String> {
	private Context mContext;
	private List<String> mClinicNames;
	/**
	 * Replaced as a whole in publishResults; this is what the dropdown shows through getCount and
	 * getItem.
	 */
	private List<String> mSuggestions = new ArrayList<String>();
	private Filter mFilter;

	/**
	 * @param clinicName the name typed so far; suggestions follow the text as it changes.
	 */
	public ClinicNameSuggestionAdapter(Context context, String clinicName) {
		// ArrayAdapter's getView takes each row's text from getItem, so the rows show
		// mSuggestions.
		super(context, android.R.layout.simple_dropdown_item_1line);
		mContext = context;
	}

	@Override
	public int getCount() {
		return mSuggestions.size();
	}

	@Override
	public String getItem(int position) {
		return mSuggestions.get(position);
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new ClinicNameFilter();
		}
		return mFilter;
	}

	private List<String> downloadClinicNames() throws Exception {
		SharedPreferences prefs = mContext.getSharedPreferences(AppDelegate.PROFILE_PREFS_NAME, 0);
		String usernameOrEmail = AppDelegate.getUsernameOrEmail(prefs);
		String password = AppDelegate.getPassword(prefs);

		String responseText = new LocumUserJsonReader(usernameOrEmail, password).get("clinics");
		final Type collectionType = new TypeToken<ArrayList<LocumClinic>>(){}.getType();
		List<LocumClinic> clinics = new Gson().fromJson(responseText, collectionType);

		// Each name once, in the server's order.
		LinkedHashSet<String> names = new LinkedHashSet<String>();
		for (LocumClinic clinic : clinics) {
			if (clinic.getClinicname() != null) {
				names.add(clinic.getClinicname());
			}
		}
		return new ArrayList<String>(names);
	}

	private class ClinicNameFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			List<String> matches = new ArrayList<String>();
			// Null or empty text downloads nothing and publishes an empty list.
			if (constraint != null && constraint.length() != 0) {
				// Downloaded once; after a success the list is never refreshed for the life of
				// this adapter.
				if (mClinicNames == null) {
					try {
						mClinicNames = downloadClinicNames();
					} catch (Exception e) {
						// no suggestions this time
					}
				}
				if (mClinicNames != null) {
					// Both sides are lowered with Locale.US so matching does not depend on the
					// device language; typed "CLI" matches "Bay Clinic".
					String typed = constraint.toString().toLowerCase(Locale.US);
					for (String name : mClinicNames) {
						if (name.toLowerCase(Locale.US).contains(typed)) {
							matches.add(name);
						}
					}
				}
			}
			FilterResults results = new FilterResults();
			results.values = matches;
			results.count = matches.size();
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			mSuggestions = (List<String>) results.values;
			// An empty result invalidates the data instead of just reporting a change.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}
}
