// Stand-in for datetimepicker's TimePickerDialog: an androidx DialogFragment with a platform TimePicker; OK hands the hour (0-23) and minute to the listener.
package com.sleepbot.datetimepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

public class TimePickerDialog extends DialogFragment {

	public interface OnTimeSetListener {
		void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
	}

	private OnTimeSetListener listener;

	/**
	 * The vibrate argument is ignored here; the library gives haptic feedback on picker ticks when
	 * it is set.
	 */
	public static TimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourMode, boolean vibrate) {
		TimePickerDialog dialog = new TimePickerDialog();
		dialog.listener = listener;
		Bundle args = new Bundle();
		args.putInt("hour", hourOfDay);
		args.putInt("minute", minute);
		args.putBoolean("is24", is24HourMode);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		final TimePicker picker = new TimePicker(getActivity());
		picker.setIs24HourView(args.getBoolean("is24"));
		picker.setHour(args.getInt("hour"));
		picker.setMinute(args.getInt("minute"));
		return new AlertDialog.Builder(getActivity())
				.setView(picker)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						if (listener != null) {
							// The library passes its RadialPickerLayout as this argument; this
							// stub always passes null.
							listener.onTimeSet(null, picker.getHour(), picker.getMinute());
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
