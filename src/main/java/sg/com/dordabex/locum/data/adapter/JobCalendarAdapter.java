/*
 * Fills a 7-column month grid. refreshDays clones the given calendar, finds the weekday of the 1st
 * and the month's length, and writes one "yyyy-MM-dd" string per cell into dayString. getView
 * draws each cell from that string. Days outside the month are grey, today is bold, days found in
 * items get a mark, and the selected day gets a background. setSelected and getView share
 * selectedDate, so the highlight survives view recycling.
 */
package sg.com.dordabex.locum.data.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import sg.com.dordabex.locum.R;

/**
 * Month grid for a 7-column GridView, weeks starting on Sunday. The first row begins with the
 * last days of the previous month and the last row ends with the first days of the next, so
 * every row is full. The month shown is the one of the calendar given to the constructor: the
 * caller moves that calendar and calls refreshDays.
 */
public class JobCalendarAdapter extends BaseAdapter {

	/**
	 * One "yyyy-MM-dd" per cell, in grid order. Rebuilt by refreshDays.
	 */
	public static List<String> dayString = new ArrayList<String>();

	/**
	 * One colour for both setSelected and getView, so a recycled cell redraws the same highlight.
	 */
	private static final int COLOR_SELECTED = 0xFFB3D9F2;

	private Context mContext;
	private GregorianCalendar month;
	private ArrayList<String> items;
	/**
	 * The shown month as "yyyy-MM"; getView's prefix test against it greys the days that belong to
	 * the neighbouring months.
	 */
	private String currentMonth;
	/**
	 * Remembered so getView can restore the highlight on whichever view is showing that day later.
	 */
	private String selectedDate;
	private View selectedView;
	/**
	 * Locale.US keeps the digits ASCII, so these strings compare equal to the "yyyy-MM-dd" values
	 * in items.
	 */
	private DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	private DateFormat monthFormat = new SimpleDateFormat("yyyy-MM", Locale.US);

	public JobCalendarAdapter(Context context, GregorianCalendar month) {
		mContext = context;
		this.month = month;
		items = new ArrayList<String>();
		refreshDays();
	}

	/**
	 * The "yyyy-MM-dd" days to mark. The list is kept, not copied; call notifyDataSetChanged.
	 */
	public void setItems(ArrayList<String> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return dayString.size();
	}

	@Override
	public Object getItem(int position) {
		return dayString.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			v = inflater.inflate(R.layout.calendar_item, parent, false);
		}
		TextView dayView = (TextView) v.findViewById(R.id.calendar_item_date);
		View markView = v.findViewById(R.id.calendar_item_mark);

		String day = dayString.get(position);
		v.setTag(day);

		// "yyyy-MM-dd": the last part is the day of the month.
		dayView.setText(String.valueOf(Integer.parseInt(day.split("-")[2])));
		if (day.startsWith(currentMonth)) {
			dayView.setTextColor(Color.BLACK);
		} else {
			dayView.setTextColor(Color.GRAY);
		}
		// Today is formatted again for every cell, so the bold day follows the clock when the grid
		// is redrawn.
		if (day.equals(df.format(new Date()))) {
			dayView.setTypeface(null, Typeface.BOLD);
		} else {
			dayView.setTypeface(null, Typeface.NORMAL);
		}

		if (items != null && items.contains(day)) {
			markView.setVisibility(View.VISIBLE);
		} else {
			markView.setVisibility(View.INVISIBLE);
		}

		if (day.equals(selectedDate)) {
			v.setBackgroundColor(COLOR_SELECTED);
		} else {
			v.setBackgroundColor(Color.TRANSPARENT);
		}
		return v;
	}

	/**
	 * Highlights a cell of this grid and takes the highlight off the one highlighted before.
	 */
	public void setSelected(View view) {
		if (selectedView != null) {
			selectedView.setBackgroundColor(Color.TRANSPARENT);
		}
		view.setBackgroundColor(COLOR_SELECTED);
		selectedView = view;
		selectedDate = (String) view.getTag();
	}

	/**
	 * Rebuilds dayString for the month the calendar is on now.
	 */
	public void refreshDays() {
		dayString.clear();

		// A clone, so the caller's calendar is not moved to the 1st.
		GregorianCalendar firstDay = (GregorianCalendar) month.clone();
		firstDay.set(GregorianCalendar.DAY_OF_MONTH, 1);
		currentMonth = monthFormat.format(firstDay.getTime());

		// Days of the previous month before the 1st, 0 when the month starts on a Sunday.
		int leading = firstDay.get(GregorianCalendar.DAY_OF_WEEK) - GregorianCalendar.SUNDAY;
		int days = firstDay.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
		// Rounds up to whole weeks: 3 leading days and 31 days give (3 + 31 + 6) / 7 = 5 rows, or
		// 35 cells. A 28-day month starting on a Sunday gives exactly 28 cells.
		int cells = ((leading + days + 6) / 7) * 7;

		GregorianCalendar cell = (GregorianCalendar) firstDay.clone();
		// Start from the Sunday before the 1st; stepping one day at a time then runs into the next
		// month to fill the last row.
		cell.add(GregorianCalendar.DAY_OF_MONTH, -leading);
		for (int i = 0; i < cells; i++) {
			dayString.add(df.format(cell.getTime()));
			cell.add(GregorianCalendar.DAY_OF_MONTH, 1);
		}
	}
}
