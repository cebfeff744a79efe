/*
 * Keeps its own checked flag in step with the image it shows. init sets both from the bound item,
 * and each tap flips them and reports the result to the listener. The button never writes the
 * item's IsChecked text, so the listener has to store the new state if it should survive the row
 * being bound again.
 */
package net.dravafen.papertrell.components.microapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Check box of a checklist row: shows the checked or unchecked mark of its item and flips it on
 * each tap, telling the listener the new state.
 */
public class MA04CheckButton extends ImageView {

	public interface MA04CheckButtonListener {
		void onButtonClicked(boolean checked, MA04CheckButton btnCheck, CheckListData listDBData);
	}

	private CheckListData checkListData;
	private MA04CheckButtonListener listener;
	/**
	 * Mirrors the shown image and is the value the next tap flips.
	 */
	private boolean checked;

	public MA04CheckButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Not focusable, so the list row around it still gets its own clicks and long presses.
		setFocusable(false);
		setClickable(true);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A button that init has not bound yet ignores taps.
				if (checkListData == null)
					return;
				setChecked(!checked);
				// The listener gets the state after the flip, for example true when an unchecked
				// box is tapped.
				if (listener != null)
					listener.onButtonClicked(checked, MA04CheckButton.this, checkListData);
			}
		});
	}

	/**
	 * Binds the button to a (possibly recycled) row's item; the item's IsChecked text "TRUE" in
	 * any case counts as checked.
	 */
	public void init(CheckListData checkListData, MA04CheckButtonListener listener) {
		this.checkListData = checkListData;
		this.listener = listener;
		// Any other value, null included, shows unchecked.
		setChecked("TRUE".equalsIgnoreCase(checkListData.isChecked));
	}

	private void setChecked(boolean checked) {
		this.checked = checked;
		// The content description follows the state, so accessibility services read it too.
		setImageResource(checked ? R.drawable.check_item : R.drawable.uncheck_item);
		setContentDescription(checked ? "Checked" : "Unchecked");
	}
}
