/*
 * Forwards each TimePicker time change to the given MA10AddNew, so its Add button state is checked
 * again.
 */
package net.dravafen.papertrell.components.microapp;

import android.widget.TimePicker;

class TimeChangedListener implements TimePicker.OnTimeChangedListener {

 @Override
 public void onTimeChanged(TimePicker view, int hour, int minute) {
	 activity.updateButtonStatus();
 }
 final MA10AddNew activity;
 TimeChangedListener(final MA10AddNew a) {
     activity = a;
 }

}
