/*
 * Callback that gets the view and position of the row that was clicked.
 */
package sg.com.dordabex.locum.ui;

import android.view.View;

/**
 * Told by a list adapter when a row asks for its quick actions.
 */
public interface CustomListItemClickInterface {
	void handleQuickActionClick(View v, int position);
}
