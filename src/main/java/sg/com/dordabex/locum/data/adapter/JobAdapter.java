/*
 * An ArrayAdapter for LocumJob rows. Each row shows the clinic and zone, the time span, the
 * duration and hourly rate, urgent and fresh markers, a background that depends on who booked the
 * job, and a blinking time when the start is less than a day away. Filtering on job description
 * swaps the rows on show in subItems, while allItems keeps the full data, and then reports the
 * shown and total counts to mFragment2. A long press on a row is passed to mFragment with the row
 * view and its position. Job times are epoch seconds, converted to milliseconds for display.
 */
package sg.com.dordabex.locum.data.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import sg.com.dordabex.locum.AppDelegate;
import sg.com.dordabex.locum.R;
import sg.com.dordabex.locum.model.LocumJob;
import sg.com.dordabex.locum.ui.CustomAdapterNotifyInterface;
import sg.com.dordabex.locum.ui.CustomListItemClickInterface;

@SuppressLint("DefaultLocale")
public class JobAdapter extends ArrayAdapter<LocumJob> {

	private int mResource;

	public ArrayList<LocumJob> allItems;
	public ArrayList<LocumJob> subItems;

	private PTypeFilter filter;

	private Context mContext;
	
	/**
	 * Shows the quick action of a row on a long press.
	 */
	private CustomListItemClickInterface mFragment;

	/**
	 * Told the shown and total counts after each filter publish, so it must be non-null before any
	 * filtering.
	 */
	private CustomAdapterNotifyInterface mFragment2;

	/**
	 * Four patterns: a full start stamp, an end stamp for a different day, a date only used to
	 * compare days, and a time only for a same-day end.
	 */
	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm");
	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat simplerDateFormatter = new SimpleDateFormat("dd MMM yyyy HH:mm");
	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat simpleDateOnlyFormatter = new SimpleDateFormat("dd MMM yyyy");
	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat simpleTimeOnlyFormatter = new SimpleDateFormat("HH:mm");
	/**
	 * At most two decimals, with trailing zeros dropped: 7.5 gives "7.5" and 8.0 gives "8".
	 */
	private static DecimalFormat simpleDecimalFormatter = new DecimalFormat("#.##");

	public JobAdapter(Context context,
			int textViewResourceId, List<LocumJob> objects, CustomListItemClickInterface fragment, CustomAdapterNotifyInterface fragment2) {
		super(context, textViewResourceId, objects);
		// The cast needs an ArrayList; both fields alias the same list until a filter runs.
		allItems = (ArrayList<LocumJob>) objects;
		subItems = (ArrayList<LocumJob>) objects;
		mResource = textViewResourceId;
		mContext = context;
		mFragment = fragment;
		mFragment2 = fragment2;
	}

	public void setItems(List<LocumJob> objects) {
		allItems = (ArrayList<LocumJob>) objects;
		subItems = (ArrayList<LocumJob>) objects;
	}

	public List<LocumJob> getSubItems() {
		return subItems;
	}

	
	public Filter getFilter() {
		if (filter == null)
			filter = new PTypeFilter();
		return filter;
	}

	@Override
	public int getCount() {
		return subItems.size();
	}

	private class PTypeFilter extends Filter {

		@Override
		protected void publishResults(CharSequence prefix,
				FilterResults results) {

			subItems = (ArrayList<LocumJob>) results.values;
			notifyDataSetChanged();
			
			// Reports, for example, 3 shown of 10 after a narrowing query, or 10 of 10 when the
			// query is cleared.
			mFragment2.handleNotification(subItems.size(), allItems.size());

		}

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();		
			ArrayList<LocumJob> matches = new ArrayList<LocumJob>();

			// Case-insensitive substring search in the description; a null or empty query returns
			// allItems itself, and jobs with no description never match a non-empty query.
			if (prefix != null && prefix.toString().length() > 0) {
				for (int index = 0; index < allItems.size(); index++) {
					LocumJob job = allItems.get(index);
					if (job.getDescription() != null && job.getDescription().toString().length() > 0) {
						if (job.getDescription()
								.toLowerCase()
								.contains(prefix.toString().toLowerCase())) {
							matches.add(job);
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
		
		final LocumJob job = subItems.get(position);


		if (convertView == null) {
			layout = new LinearLayout(mContext);
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(inflater);
			vi.inflate(mResource, layout, true);

			TextView jobPlace = (TextView) layout.findViewById(R.id.jobPlace);
			TextView jobDatetime = (TextView) layout.findViewById(R.id.jobDatetime);
			TextView jobDurationAndRate = (TextView) layout.findViewById(R.id.jobDurationAndRate);
			ImageView urgentButton = (ImageView) layout.findViewById(R.id.urgentButton);
			ImageView freshnessButton = (ImageView) layout.findViewById(R.id.freshnessButton);

			layout.setTag(new JobViewHolder(jobPlace, jobDatetime, jobDurationAndRate, urgentButton, freshnessButton));

			// The list handles the long press, so a tap on the row still reaches onListItemClick.
			((AdapterView<?>) parent).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> list, View row, int rowPosition, long id) {
					mFragment.handleQuickActionClick(row, rowPosition);
					return true;
				}
			});

		} else {
			layout = (LinearLayout) convertView;
		}

		JobViewHolder viewHolder = (JobViewHolder) layout.getTag();
		TextView jobPlace = viewHolder.getPlace();
		TextView jobDatetime = viewHolder.getDatetime();
		TextView jobDurationAndRate = viewHolder.getDuration();
		ImageView urgentButton = viewHolder.getUrgentButton(); 
		ImageView freshnessButton = viewHolder.getFreshnessButton();


		// The long literal keeps the seconds-to-milliseconds product in long arithmetic.
		Date startTime = new Date(job.getStartTime()*1000L);
		Date endTime = new Date(job.getEndTime()*1000L);
		Date currentTime = new Date();
		Date postTime = new Date(job.getPostDate()*1000L);
		
	    // Drops " Region" from the zone, so zone "North Region" shows as "Clinic (North)".
	    jobPlace.setText(job.getClinicName() + " (" + job.getClinicZone().replace(" Region", "") + ")");

		// Comparing date-only strings decides whether start and end fall on one calendar day; if
		// so, the end shows as a time only, otherwise as a full date and time.
		if (JobAdapter.simpleDateOnlyFormatter.format(startTime).equals(JobAdapter.simpleDateOnlyFormatter.format(endTime))) {
			// Same day
			jobDatetime.setText(JobAdapter.simpleDateFormatter.format(startTime) + " to " +
					JobAdapter.simpleTimeOnlyFormatter.format(endTime));
		} else {
			// Different Day
			jobDatetime.setText(JobAdapter.simpleDateFormatter.format(startTime) + " to " +
					JobAdapter.simplerDateFormatter.format(endTime));
		}
		
		// Duration is in minutes and pay in cents: 450 minutes and 4500 give "7.5 hour(s) @ $45".
		jobDurationAndRate.setText((JobAdapter.simpleDecimalFormatter.format(job.getDuration()/60.0) + " hour(s)")
				+ " @ " + "$" + JobAdapter.simpleDecimalFormatter.format(job.getPayPerHour()/100.0));
		
		// Any nonzero flag shows the urgent icon.
		urgentButton.setVisibility((job.getFlag() == 0 ? View.GONE : View.VISIBLE));
		
		// Freshness Indicator: posted within the last 24 hours
		
		boolean isFresh = false;
		
		// Integer division truncates the hours, so a post 24 h 59 min old still counts as 24 and
		// is fresh. A post time not before now is never fresh.
		if (postTime.before(currentTime) && (((currentTime.getTime() - postTime.getTime())/3600000) <= 24)) isFresh = true;
		freshnessButton.setVisibility((isFresh ? View.VISIBLE : View.GONE));
		
		// The signed-in user's id, compared with the booker below.
		int userID = AppDelegate.getUserId(mContext.getSharedPreferences("dordabex_profile_prefs", 0));
		
		int colorResource = R.color.LightGrey;
		int textColor = R.color.abs__primary_text_holo_light;
		
		// Booker 0 means unbooked and gives a light grey background; a booking by this user gives
		// dim grey, and one by someone else gives dark goldenrod, both with the holo dark text
		// colour.
		if (job.getBooker() == 0) {
			colorResource = R.color.LightGrey;
			textColor = R.color.abs__primary_text_holo_light;
		} else {
			// There's a booker. Is it user?
			if (job.getBooker() == userID) {
				// Dark Grey
				colorResource = R.color.DimGray;
				textColor = R.color.abs__primary_text_holo_dark;
			} else {
				// Booked by other
				colorResource = R.color.DarkGoldenrod;
				textColor = R.color.abs__primary_text_holo_dark;
			}
		}
		
		// Colours are set on every call, so a recycled row never keeps the previous job's look.
		jobPlace.setTextColor(mContext.getResources().getColor(textColor));
		jobDatetime.setTextColor(mContext.getResources().getColor(textColor));
		jobDurationAndRate.setTextColor(mContext.getResources().getColor(textColor));
		layout.setBackgroundColor(mContext.getResources().getColor(colorResource));
		
		// Animation
		boolean isCommencingSoon = false;
		
		// Same truncation as freshness: a start 24 h 59 min away still counts; jobs already
		// started never blink.
		if (currentTime.before(startTime) && (((startTime.getTime() - currentTime.getTime())/3600000) <= 24)) {
			isCommencingSoon = true;
		}
		
		// Clearing first stops a recycled row from blinking on for a job that is not starting
		// soon.
		jobDatetime.clearAnimation();
		
		if (isCommencingSoon) {
			// Blink the job datetime when the job starts within 24 hours
			
			final Animation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(500);
			anim.setStartOffset(20);
			anim.setRepeatMode(android.view.animation.Animation.REVERSE);
			anim.setRepeatCount(android.view.animation.Animation.INFINITE);
			jobDatetime.startAnimation(anim);
			
			
		}
		
		return layout;
	}


/**
 * Holds the views of a list row so they can be reused when the row is recycled.
 */
public static class JobViewHolder {
	
	private TextView place;
	private TextView datetime;
	private TextView duration;
	private ImageView urgentButton; 
	private ImageView freshnessButton;

	public JobViewHolder (TextView place, TextView datetime, TextView duration, ImageView urgentButton, ImageView freshnessButton) {
		
		this.place = place;
		this.datetime = datetime;
		this.duration = duration;
		this.urgentButton = urgentButton;
		this.freshnessButton = freshnessButton;
	}

	public ImageView getUrgentButton() {
		return urgentButton;
	}

	public void setUrgentButton(ImageView urgentButton) {
		this.urgentButton = urgentButton;
	}
	
	public ImageView getFreshnessButton() {
		return freshnessButton;
	}

	public void setFreshnessButton(ImageView freshnessButton) {
		this.freshnessButton = freshnessButton;
	}

	public void setPlace(TextView place) {
		this.place = place;
	}

	public void setDatetime(TextView datetime) {
		this.datetime = datetime;
	}
	
	public void setDuration(TextView duration) {
		this.duration = duration;
	}
	
	public TextView getPlace() {
		return place;
	}
	
	public TextView getDatetime() {
		return datetime;
	}
	
	public TextView getDuration() {
		return duration;
	}

}

}
