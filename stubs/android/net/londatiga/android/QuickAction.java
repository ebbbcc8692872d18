/*
 * Replacement for the QuickAction library, written for Locum here: a popup under the anchor view
 * that lists its action items; a tap on one calls OnActionItemClickListener.onItemClick and
 * closes the popup, and closing it calls OnDismissListener.onDismiss.
 */
package net.londatiga.android;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class QuickAction
{
	public interface OnActionItemClickListener
	{
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	public interface OnDismissListener
	{
		void onDismiss();
	}

	private final Context mContext;
	private final List<ActionItem> mItems = new ArrayList<ActionItem>();
	private final PopupWindow mWindow;
	private OnActionItemClickListener mItemClickListener;
	private OnDismissListener mDismissListener;

	public QuickAction(Context context)
	{
		mContext = context;
		mWindow = new PopupWindow(context);
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
		mWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (mDismissListener != null) {
					mDismissListener.onDismiss();
				}
			}
		});
	}

	/** The library's animations are not replaced: the popup keeps the platform's default. */
	public void setAnimStyle(int animStyle)
	{
		mWindow.setAnimationStyle(-1);
	}

	public void addActionItem(ActionItem item)
	{
		mItems.add(item);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener)
	{
		mItemClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener)
	{
		mDismissListener = listener;
	}

	public void show(View anchor)
	{
		LinearLayout list = new LinearLayout(mContext);
		list.setOrientation(LinearLayout.HORIZONTAL);
		for (int i = 0; i < mItems.size(); i++) {
			final int pos = i;
			final ActionItem item = mItems.get(i);
			TextView view = new TextView(mContext);
			view.setText(item.getTitle());
			view.setTextColor(Color.WHITE);
			view.setGravity(Gravity.CENTER);
			view.setPadding(16, 8, 16, 8);
			view.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mItemClickListener != null) {
						mItemClickListener.onItemClick(QuickAction.this, pos, item.getActionId());
					}
					mWindow.dismiss();
				}
			});
			list.addView(view);
		}
		mWindow.setContentView(list);
		// Always drops below the anchor without an arrow; the library measures the screen and
		// shows the popup above the anchor when there is too little room below.
		mWindow.showAsDropDown(anchor);
	}
}
