/*
 * Replaces the Spinner's own dropdown with a dialog of check boxes. The dialog reads and writes
 * the selected array directly. When the dialog closes, onCancel redraws the one-item adapter that
 * holds the summary text and hands the array to the listener. setItems and refreshItems reset
 * every check box.
 */
package sg.com.dordabex.locum.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * A Spinner whose tap opens a dialog of check boxes. It shows the checked items joined by ", ",
 * or the "all" text when none or all of them are checked. Nothing is checked at first.
 */
public class MultiSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener,
		DialogInterface.OnCancelListener {

	public interface MultiSpinnerListener {
		void onItemsSelected(boolean[] selected);
	}

	private List<String> items = new ArrayList<String>();
	/**
	 * Empty until items are set, so showSelection loops zero times and shows allText.
	 */
	private boolean[] selected = new boolean[0];
	private String allText = "";
	private MultiSpinnerListener listener;

	public MultiSpinner(Context context) {
		super(context);
	}

	public MultiSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		// which is the item's index, so the flag lands in the same array the dialog was built from
		// and stays checked the next time it opens.
		selected[which] = isChecked;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Every close ends here: OK calls cancel, and back or a touch outside cancels directly.
		// This is the only place the text and the listener are updated.
		showSelection();
		if (listener != null) {
			listener.onItemsSelected(selected);
		}
	}

	@Override
	public boolean performClick() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		// The selected array doubles as the initial check state.
		builder.setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), selected, this);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.setOnCancelListener(this);
		builder.show();
		// Returning true without calling super keeps Spinner's own popup from opening.
		return true;
	}

	/**
	 * Sets the items, all unchecked, the text shown when none or all are checked, and the
	 * listener told of the selection each time the dialog closes.
	 */
	public void setItems(List<String> items, String allText, MultiSpinnerListener listener) {
		this.listener = listener;
		refreshItems(items, allText);
	}

	/**
	 * Replaces the items, all unchecked, keeping the listener.
	 */
	public void refreshItems(List<String> items, String allText) {
		this.items = new ArrayList<String>(items);
		this.allText = allText;
		this.selected = new boolean[items.size()];
		showSelection();
	}

	/**
	 * One flag per item, in the order of the items.
	 */
	public boolean[] getSelected() {
		// The live array, the same one handed to the listener; writes to it change the checks.
		return selected;
	}

	private void showSelection() {
		StringBuilder text = new StringBuilder();
		int count = 0;
		for (int i = 0; i < items.size(); i++) {
			if (selected[i]) {
				if (count > 0) {
					text.append(", ");
				}
				text.append(items.get(i));
				count++;
			}
		}
		// With items A, B, C: checking A and C shows "A, C", while checking none or all three
		// shows allText.
		String shown = (count == 0 || count == items.size()) ? allText : text.toString();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_spinner_item, new String[] { shown });
		setAdapter(adapter);
	}
}
