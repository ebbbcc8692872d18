/*
 * Shows a list of message rows and narrows it by a case-insensitive substring match on each
 * message's subject. The adapter keeps two lists: allItems holds every message, and subItems holds
 * the rows on screen. The Filter returned by getFilter searches allItems and then swaps the result
 * into subItems before telling the list to redraw. getView builds or reuses a row, caches its
 * child views in a JobViewHolder, and fills them with author, a formatted timestamp, subject, text
 * and a reply marker.
 */
package sg.com.dordabex.locum.data.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import sg.com.dordabex.locum.R;
import sg.com.dordabex.locum.model.LocumMessage;

@SuppressLint("DefaultLocale")
public class MessageAdapter extends ArrayAdapter<LocumMessage>{
	
    @SuppressLint("SimpleDateFormat") 
	private static SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("dd/MM/yy HH:mm");
    @SuppressLint("SimpleDateFormat") 
    private static SimpleDateFormat simpleDateOnlyFormatter = new SimpleDateFormat("dd/MM/yy");
    @SuppressLint("SimpleDateFormat") 
    private static SimpleDateFormat simpleTimeOnlyFormatter = new SimpleDateFormat("HH:mm");
    @SuppressLint("SimpleDateFormat") 
    private static SimpleDateFormat simpleMonthYearOnlyFormatter = new SimpleDateFormat("MMM yyyy");
    @SuppressLint("SimpleDateFormat") 
    private static SimpleDateFormat simpleDayOnlyFormatter = new SimpleDateFormat("d");
    /**
     * Ordinal suffix for each day of the month, indexed by the day number itself. Index 0 is never
     * used because the "d" pattern yields 1 to 31. Day 1 gives "st", day 12 gives "th", and day 22
     * gives "nd".
     */
    private static String[] suffixes = { "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th",
        "th", "th", "th", "th", "th", "th", "th", "th", "th", "th",
        "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th",
        "th", "st" };

    /**
     * Created on the first getFilter call and reused after that, so each filter run replaces
     * subItems on this same adapter.
     */
    private PTypeFilter filter;
    /**
     * The rows currently shown. getCount, getItem and getView read only this list. It starts as
     * the same list object as allItems.
     */
    public ArrayList<LocumMessage> subItems;
    /**
     * The full list that performFiltering searches. The constructor and setItems make it the same
     * object as subItems.
     */
    public ArrayList<LocumMessage> allItems;
    private int mResource;
    private Context mContext;

    /**
     * The list must really be an ArrayList, or the casts throw ClassCastException. The superclass,
     * allItems and subItems all start out holding this one list object.
     */
    public MessageAdapter(Context _context, int _resource, List<LocumMessage> _items) {
        super(_context, _resource, _items);
        this.allItems = (ArrayList<LocumMessage>) _items;
        this.subItems = (ArrayList<LocumMessage>) _items;
        this.mResource = _resource;
        this.mContext = _context;
    }
    
    /**
     * Points both lists at the new data, which drops any active filter. It does not call
     * notifyDataSetChanged and does not change the list held by the superclass.
     */
    public void setItems(List<LocumMessage> _items) {
        this.allItems = (ArrayList<LocumMessage>) _items;
        this.subItems = (ArrayList<LocumMessage>) _items;
    }

    /**
     * Returns the rows currently shown, which is the filtered list after a filter has published
     * and the full list otherwise.
     */
    public List<LocumMessage> getSubItems() {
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
            subItems = (ArrayList<LocumMessage>) results.values;
            notifyDataSetChanged();
        }

        @SuppressLint("DefaultLocale")
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();
            ArrayList<LocumMessage> matchValues = new ArrayList<LocumMessage>();
            LocumMessage dataSubItem;
            if ((prefix != null) && (prefix.toString().length() > 0)) {
                for (int i = 0; i < allItems.size(); i++) {
                    dataSubItem = allItems.get(i);
                    // A message is kept only if its subject is non-null, non-empty and contains
                    // the prefix, ignoring case. For example, the prefix "swap" matches the
                    // subject "Night Swap request".
                    if ((dataSubItem.getSubject()!=null) && (dataSubItem.getSubject().toString().length() > 0)&&(dataSubItem.getSubject().toLowerCase().contains(prefix.toString().toLowerCase()))) {
                        matchValues.add(dataSubItem);
                    }
                }
                results.values = matchValues;
                results.count = matchValues.size();
            } else {
                // With a null or empty prefix, the result is allItems itself rather than a copy,
                // so after publishing, subItems and allItems are again the same list.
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
    public LocumMessage getItem(int position) {
        return subItems.get(position);
    }

    /**
     * Returns a LinearLayout for every row. A recycled convertView is cast back to LinearLayout
     * and its tag is read as a JobViewHolder, which holds because new rows are built only in the
     * branch below.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        JobViewHolder viewHolder;
        LinearLayout rowView = null; 

        LocumMessage message = subItems.get(position);

        if( convertView == null )
        {
            // The resource is inflated into a fresh LinearLayout wrapper and attached to it, so
            // the child views are looked up inside that wrapper.
            rowView = new LinearLayout(mContext);
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi;
            vi = (LayoutInflater)mContext.getSystemService(inflater);
            vi.inflate(mResource, rowView, true);

            ImageView messageAvatar = (ImageView) rowView.findViewById(R.id.messageAvatar);
            ImageView messageReplied = (ImageView) rowView.findViewById(R.id.messageReplied);
            TextView messageAuthor = (TextView) rowView.findViewById(R.id.messageAuthor);
            TextView messageTimestamp = (TextView) rowView.findViewById(R.id.messageTimestamp);
            TextView messageSubject = (TextView) rowView.findViewById(R.id.messageSubject);
            TextView messageText = (TextView) rowView.findViewById(R.id.messageText);
            
            viewHolder = new JobViewHolder(messageAuthor, messageTimestamp, messageSubject, messageText, messageAvatar, messageReplied);
            rowView.setTag(viewHolder);
        }
        else
        {
        	rowView = (LinearLayout)convertView;
            viewHolder = (JobViewHolder)convertView.getTag();
            ImageView messageAvatar = viewHolder.getAvatar();
            ImageView messageReplied = viewHolder.getReplied();
            TextView messageAuthor = viewHolder.getAuthor();
            TextView messageTimestamp = viewHolder.getTimestamp();
            TextView messageSubject = viewHolder.getSubject();
            TextView messageText = viewHolder.getText();
        }
        
        // Type 0 messages show their received time and all other types show their sent time. The
        // value is taken as seconds and scaled to milliseconds.
        Date timestamp = new Date(((message.getType()==0)?message.getReceivedTime():message.getSentTime())*1000L);
        // The formatted day number picks the suffix. A timestamp on day 3 gives "3rd" followed by
        // the month and year, such as "3rd Mar …", and the time then follows after a space.
        int dayNo = Integer.parseInt(simpleDayOnlyFormatter.format(timestamp));
        String dateString = dayNo + suffixes[dayNo] +" "+simpleMonthYearOnlyFormatter.format(timestamp);
        String timeString = simpleTimeOnlyFormatter.format(timestamp);
        
        Date currentDate = new Date();
        // When the timestamp's dd/MM/yy string equals today's, the date part is replaced, giving
        // text such as "Today 14:05".
        if (simpleDateOnlyFormatter.format(timestamp).equals(simpleDateOnlyFormatter.format(currentDate))) dateString = "Today";
        
        ImageView avatar = viewHolder.getAvatar();
        ImageView replied = viewHolder.getReplied();
        TextView author = viewHolder.getAuthor();
        TextView timestampTV = viewHolder.getTimestamp();
        TextView subject = viewHolder.getSubject();
        TextView text = viewHolder.getText();
        
        // A recycled row may still be bold from the previous message, so the typeface is reset
        // before the unread check below decides again.
        subject.setTypeface(null, Typeface.NORMAL);
        replied.setVisibility(View.INVISIBLE);
        
        replied.setVisibility((message.isReplyStatus())?View.VISIBLE:View.INVISIBLE);
        author.setText(message.getAuthorName());
        timestampTV.setText(dateString+" "+timeString);
        subject.setText(message.getSubject());
        text.setText(message.getText());
        
        // Only type 0 messages can be bold, and only while they are unread. Rows of other types
        // stay normal because of the reset above.
        if (message.getType()==0) {
	        if (message.isReadStatus()) {
	        	subject.setTypeface(null, Typeface.NORMAL);
	        } else {
	        	subject.setTypeface(null, Typeface.BOLD);
	        }
        }

        return rowView;
    }

    /**
     * Holds the six child views found when a row is first inflated. It is stored as the row's tag,
     * so reused rows skip the findViewById lookups.
     */
    public static class JobViewHolder {
        private TextView author;
        private TextView timestamp;
        private TextView subject;
        private TextView text;
        private ImageView avatar;
        private ImageView replied;

        public JobViewHolder(TextView _author, TextView _timestamp, TextView _subject, TextView _text, ImageView _avatar, ImageView _replied) {
            this.author = _author;
            this.timestamp = _timestamp;
            this.subject = _subject;
            this.text = _text;
            this.avatar = _avatar;
            this.replied = _replied;
        }

		public TextView getAuthor() {
			return author;
		}

		public void setAuthor(TextView author) {
			this.author = author;
		}

		public TextView getTimestamp() {
			return timestamp;
		}

		public void setTimestamp(TextView timestamp) {
			this.timestamp = timestamp;
		}

		public TextView getSubject() {
			return subject;
		}

		public void setSubject(TextView subject) {
			this.subject = subject;
		}

		public TextView getText() {
			return text;
		}

		public void setText(TextView text) {
			this.text = text;
		}

		public ImageView getAvatar() {
			return avatar;
		}

		public void setAvatar(ImageView avatar) {
			this.avatar = avatar;
		}

		public ImageView getReplied() {
			return replied;
		}

		public void setReplied(ImageView replied) {
			this.replied = replied;
		}
    }
}
