/*
 * Shows a list of job rows and narrows them by a case-insensitive substring match on each job's
 * description. Its two lists and filter work as in the message adapter: the filter searches
 * allItems and publishes into subItems, which getCount, getItem and getView read. Each row shows
 * the job's time range and clinic, its duration and hourly pay. It also shows posting and booking
 * status relative to the user whose id is read from the "dordabex_profile_prefs" shared
 * preferences.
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

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import sg.com.dordabex.locum.AppDelegate;
import sg.com.dordabex.locum.R;
import sg.com.dordabex.locum.model.LocumJob;

@SuppressLint("DefaultLocale")
public class ScheduleAdapter extends ArrayAdapter<LocumJob>{
	
    @SuppressLint("SimpleDateFormat") 
	private static SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("dd/MM/yy HH:mm");
    @SuppressLint("SimpleDateFormat") 
    private static SimpleDateFormat simpleDateOnlyFormatter = new SimpleDateFormat("dd/MM/yy");
    @SuppressLint("SimpleDateFormat") 
    private static SimpleDateFormat simpleTimeOnlyFormatter = new SimpleDateFormat("HH:mm");
    /**
     * Prints at most two decimals and no trailing zeros, so 1.5 stays "1.5" and 25.0 becomes "25".
     */
    private static DecimalFormat simpleDecimalFormatter = new DecimalFormat("#.##");
    
    private PTypeFilter filter;
    public ArrayList<LocumJob> subItems;
    public ArrayList<LocumJob> allItems;
    private int mResource;
    private Context mContext;

    /**
     * The list must be an ArrayList, or the casts throw. The superclass, allItems and subItems all
     * start holding the same list object.
     */
    public ScheduleAdapter(Context _context, int _resource, List<LocumJob> _items) {
        super(_context, _resource, _items);
        this.allItems = (ArrayList<LocumJob>) _items;
        this.subItems = (ArrayList<LocumJob>) _items;
        this.mResource = _resource;
        this.mContext = _context;
    }
    
    /**
     * Replaces both lists with the new data, clearing any filter. It does not call
     * notifyDataSetChanged.
     */
    public void setItems(List<LocumJob> _items) {
        this.allItems = (ArrayList<LocumJob>) _items;
        this.subItems = (ArrayList<LocumJob>) _items;
    }

    public List<LocumJob> getSubItems() {
        return subItems;
    }
    
    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new PTypeFilter();
        }
        return filter;
    }

    private class PTypeFilter extends Filter {
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence prefix, FilterResults results) {
            // Called on the UI thread after filtering, so the shown list is swapped only there.
            subItems = (ArrayList<LocumJob>) results.values;
            notifyDataSetChanged();
        }

        @SuppressLint("DefaultLocale")
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();
            ArrayList<LocumJob> matchValues = new ArrayList<LocumJob>();
            LocumJob dataSubItem;
            if ((prefix != null) && (prefix.toString().length() > 0)) {
                for (int i = 0; i < allItems.size(); i++) {
                    dataSubItem = allItems.get(i);
                    // Keeps a job whose description is non-null, non-empty and contains the
                    // prefix, ignoring case.
                    if ((dataSubItem.getDescription()!=null) && (dataSubItem.getDescription().toString().length() > 0)&&(dataSubItem.getDescription().toLowerCase().contains(prefix.toString().toLowerCase()))) {
                        matchValues.add(dataSubItem);
                    }
                }
                results.values = matchValues;
                results.count = matchValues.size();
            } else {
                // An empty or null prefix publishes allItems itself, so both fields again refer to
                // the full list.
                synchronized (allItems) {
                    results.values = allItems;
                    results.count = allItems.size();
                }
            }
            return results;
        }
    }

    @Override
    public int getCount() {
        return subItems.size();
    }

    @Override
    public LocumJob getItem(int position) {
        return subItems.get(position);
    }

    /**
     * Rows are LinearLayout wrappers tagged with a JobViewHolder, which is why a recycled
     * convertView can be cast this way.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        JobViewHolder viewHolder;
        LinearLayout rowView = null; 
        TextView scheduleTitle;
        TextView scheduleSubtitle;

        LocumJob job = subItems.get(position);

        if( convertView == null )
        {
            rowView = new LinearLayout(mContext);
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi;
            vi = (LayoutInflater)mContext.getSystemService(inflater);
            vi.inflate(mResource, rowView, true);

            scheduleTitle = (TextView) rowView.findViewById(R.id.scheduleTitle);
            scheduleSubtitle = (TextView) rowView.findViewById(R.id.scheduleSubtitle);
            
            viewHolder = new JobViewHolder(scheduleTitle, scheduleSubtitle);
            rowView.setTag(viewHolder);
        }
        else
        {
        	rowView = (LinearLayout)convertView;
            viewHolder = (JobViewHolder)convertView.getTag();
            scheduleTitle = viewHolder.getTitle();
            scheduleSubtitle = viewHolder.getSubtitle();
        }
        
        // The current user's id is read on every call, so the poster and booker checks below
        // follow the stored profile.
        int currentUserId = AppDelegate.getUserId(mContext.getSharedPreferences("dordabex_profile_prefs", Context.MODE_PRIVATE));
        Date start = new Date(job.getStartTime()*1000L);
        Date end = new Date(job.getEndTime()*1000L);
        String posterStatus = "";
        // Jobs posted by the current user get a "POSTED: " prefix on the title.
        if (job.getPoster() == currentUserId) posterStatus = "POSTED: "; 
        
        // When start and end fall on the same dd/MM/yy day, the end shows only its time, giving
        // "dd/MM/yy 09:00 to 17:00: clinic". Otherwise the end shows its full date as well.
        if (simpleDateOnlyFormatter.format(start).equals(simpleDateOnlyFormatter.format(end))) {
        	scheduleTitle.setText(posterStatus+simpleDateFormatter.format(start)+" to "+simpleTimeOnlyFormatter.format(end)+": "+job.getClinicName());
        } else {
        	scheduleTitle.setText(posterStatus+simpleDateFormatter.format(start)+" to "+simpleDateFormatter.format(end)+": "+job.getClinicName());
        }
        
        int bgColorId = R.color.abs__background_holo_light;
        int fgColorId = R.color.abs__primary_text_holo_light;
        String bookerStatus = "";
        
        // Booking status appears only on the current user's own postings. Booker 0 gives
        // "(pending)", the user themself gives nothing, and anyone else gives "(booked by name)".
        if (job.getPoster() == currentUserId) {
	        if (job.getBooker() == 0) {
	        	bookerStatus = "(pending)";
	        } else if (job.getBooker() == currentUserId) {
	        	bookerStatus = "";
	        } else {
	        	bookerStatus = "(booked by "+job.getBookerName()+")";
	        }
        }
        
        // Duration is divided by 60 and pay by 100. For example, a duration of 90 and pay of 2550
        // show "1.5 hr @ $25.5".
        scheduleSubtitle.setText(simpleDecimalFormatter.format(job.getDuration()/60.0)+" hr @ $"+simpleDecimalFormatter.format(job.getPayPerHour()/100.0)+" "+bookerStatus);
        
        // The colours are set on every call, so a recycled row always gets the same fixed text and
        // background colours.
        scheduleTitle.setTextColor(mContext.getResources().getColor(fgColorId));
        scheduleSubtitle.setTextColor(mContext.getResources().getColor(fgColorId));
        rowView.setBackgroundColor(mContext.getResources().getColor(bgColorId));
        
        return rowView;
    }

    /**
     * Caches the title and subtitle views of an inflated row so reused rows do not look them up
     * again.
     */
    public static class JobViewHolder {
        private TextView title;
        private TextView subtitle;

        public JobViewHolder(TextView _title, TextView _subtitle) {
            this.title = _title;
            this.subtitle = _subtitle;
        }

		public void setTitle(TextView title) {
			this.title = title;
		}

		public void setSubtitle(TextView subtitle) {
			this.subtitle = subtitle;
		}

		public TextView getTitle() {
			return title;
		}

		public TextView getSubtitle() {
			return subtitle;
		}
    }
}
