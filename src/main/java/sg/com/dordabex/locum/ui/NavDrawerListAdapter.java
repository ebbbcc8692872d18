/*
 * Turns NavDrawerItem entries into drawer rows. One row layout carries both a left and a right
 * icon slot, and getView shows only the slot chosen by the gravity fixed at construction.
 */
package sg.com.dordabex.locum.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import sg.com.dordabex.locum.R;

/**
 * Rows of a navigation drawer, icon and title. The left drawer has the icon before the title, the
 * right drawer after it. The list is the caller's; notifyDataSetChanged shows its changes.
 */
public class NavDrawerListAdapter extends BaseAdapter {

	public enum Gravity {
		LEFT, RIGHT
	}

	private Context context;
	private ArrayList<NavDrawerItem> navDrawerItems;
	private Gravity gravity;

	public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems, Gravity gravity) {
		this.context = context;
		this.navDrawerItems = navDrawerItems;
		this.gravity = gravity;
	}

	@Override
	public int getCount() {
		return navDrawerItems.size();
	}

	@Override
	public Object getItem(int position) {
		return navDrawerItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow positions and shift when entries are
		// inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row handed back for reuse is filled again rather than inflated. Inflating with
		// attachToRoot false takes the parent's layout params without adding the row to it.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.navdrawer_list_item, parent, false);
		}

		ImageView leftIcon = (ImageView) convertView.findViewById(R.id.navdrawer_icon_left);
		ImageView rightIcon = (ImageView) convertView.findViewById(R.id.navdrawer_icon_right);
		TextView title = (TextView) convertView.findViewById(R.id.navdrawer_title);

		NavDrawerItem item = navDrawerItems.get(position);
		ImageView icon;
		// Both icon visibilities are set on every call, not only after inflation, so a row is
		// right whatever the layout's defaults are. A null gravity also takes the left branch.
		if (gravity == Gravity.RIGHT) {
			icon = rightIcon;
			leftIcon.setVisibility(View.GONE);
		} else {
			icon = leftIcon;
			rightIcon.setVisibility(View.GONE);
		}
		icon.setVisibility(View.VISIBLE);
		icon.setImageResource(item.getIcon());
		title.setText(item.getTitle());

		return convertView;
	}
}
