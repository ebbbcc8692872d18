/*
 * An ArrayAdapter for LocumClinic rows that shows each clinic's name and a comma-joined address
 * and filters rows by clinic name. Two lists work together: allItems holds the full data and
 * subItems holds the rows on show, and both point at the same list until a filter publishes
 * results. getCount and getView read subItems, so a filter changes the visible rows without
 * altering allItems. Inflated row views are reused through ClinicViewHolder tags.
 */
package sg.com.dordabex.locum.data.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import sg.com.dordabex.locum.R;
import sg.com.dordabex.locum.model.LocumClinic;

public class ClinicAdapter extends ArrayAdapter<LocumClinic> {

	private int mResource;

	/**
	 * Full data the filter searches; it is public and setItems replaces it.
	 */
	public ArrayList<LocumClinic> allItems;
	/**
	 * Rows on show: either allItems itself or a new list of matches from the filter.
	 */
	public ArrayList<LocumClinic> subItems;

	private PTypeFilter filter;

	private Context mContext;

	public ClinicAdapter(Context context,
			int textViewResourceId, List<LocumClinic> objects) {
		super(context, textViewResourceId, objects);
		// The cast needs the list passed in to be an ArrayList; both fields then alias it.
		allItems = (ArrayList<LocumClinic>) objects;
		subItems = (ArrayList<LocumClinic>) objects;
		mResource = textViewResourceId;
		mContext = context;
	}

	/**
	 * Points both lists at the new data; no notifyDataSetChanged call is made here.
	 */
	public void setItems(List<LocumClinic> objects) {
		allItems = (ArrayList<LocumClinic>) objects;
		subItems = (ArrayList<LocumClinic>) objects;
	}

	public List<LocumClinic> getSubItems() {
		return subItems;
	}

	
	/**
	 * Created on first request and reused for every later query.
	 */
	public Filter getFilter() {
		if (filter == null)
			filter = new PTypeFilter();
		return filter;
	}

	@Override
	public int getCount() {
		// Sizing the list by subItems makes filtered results drive the row count, not the list
		// handed to super.
		return subItems.size();
	}

	private class PTypeFilter extends Filter {

		@Override
		protected void publishResults(CharSequence prefix,
				FilterResults results) {

			// Filter delivers this on the UI thread; swapping the list and then notifying redraws
			// the rows.
			subItems = (ArrayList<LocumClinic>) results.values;
			notifyDataSetChanged();

		}

		@SuppressLint("DefaultLocale")
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();		
			ArrayList<LocumClinic> matches = new ArrayList<LocumClinic>();

			// Matching is a case-insensitive substring test anywhere in the name, so "med" matches
			// "Family Medical". A null or empty query returns allItems itself.
			if (prefix != null && prefix.toString().length() > 0) {
				for (int index = 0; index < allItems.size(); index++) {
					LocumClinic clinic = allItems.get(index);
					// Clinics with a null or empty name never match a non-empty query.
					if (clinic.getClinicname() != null && clinic.getClinicname().toString().length() > 0) {
						if (clinic.getClinicname()
								.toLowerCase()
								.contains(prefix.toString().toLowerCase())) {
							matches.add(clinic);
						}
					}
				}
				
				results.values = matches;
				results.count = matches.size();
			} else {
				synchronized (allItems) {
					results.values = allItems;
					results.count = allItems.size();
				}
			}	
			
			return results;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LinearLayout layout;
		
		final LocumClinic item = subItems.get(position);


		// New rows are inflated into a LinearLayout wrapper, and the tag keeps both TextViews so
		// recycled rows skip findViewById.
		if (convertView == null) {
			layout = new LinearLayout(mContext);
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(inflater);
			vi.inflate(mResource, layout, true);

			TextView clinicName = (TextView) layout.findViewById(R.id.clinicName);
			TextView clinicAddress = (TextView) layout.findViewById(R.id.clinicAddress);

			layout.setTag(new ClinicViewHolder(clinicName, clinicAddress));

		} else {
			// The tag cast below expects a ClinicViewHolder, so recycled views must have come from
			// this adapter.
			layout = (LinearLayout) convertView;
		}

		ClinicViewHolder viewHolder = (ClinicViewHolder) layout.getTag();
		TextView clinicName = viewHolder.getName();
		TextView clinicAddress = viewHolder.getAddress();

	    // Joins the non-blank street, country and code with ", " and strips the last comma. Street
	    // "1 Main St", blank country and code "123456" give "1 Main St, 123456, ", trimmed to "1
	    // Main St, 123456," and then "1 Main St, 123456". All blank gives "".
	    String address = "";
	    	if (item.getAddressStreet() != null && item.getAddressStreet().trim().length() != 0) {
				address += item.getAddressStreet() + ", ";
			}
			if (item.getAddressCountry() != null && item.getAddressCountry().trim().length() != 0) {
				address += item.getAddressCountry() + ", ";
			}
			if (item.getAddressCode() != null && item.getAddressCode().trim().length() != 0) {
				address += item.getAddressCode() + ", ";
			}
			address = address.trim();
			if (address.endsWith(",")) {
				address = address.substring(0, address.length()-1);
			}
		
		clinicName.setText(item.getClinicname());
		clinicAddress.setText(address);

		return layout;
	}


/**
 * Holds the views of a list row so they can be reused when the row is recycled.
 */
public static class ClinicViewHolder {
	
	private TextView name;
	private TextView address;

	public ClinicViewHolder (TextView name, TextView address) {
		
		this.name = name;
		this.address = address;
		
	}

	public void setName(TextView name) {
		this.name = name;
	}

	public void setAddress(TextView address) {
		this.address = address;
	}
	
	public TextView getName() {
		return name;
	}
	
	public TextView getAddress() {
		return address;
	}

}

}
