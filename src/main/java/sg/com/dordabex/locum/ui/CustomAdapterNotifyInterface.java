/*
 * Callback that gets the shown and total counts after filtering.
 */
package sg.com.dordabex.locum.ui;

/**
 * Told by a filtering adapter how many items it shows out of how many it holds.
 */
public interface CustomAdapterNotifyInterface {
	void handleNotification(int shown, int total);
}
