// Stand-in for ATableView's ATableViewCellAccessoryView: the mark at a cell's right edge (chevron, info button or check mark).
package com.nakardo.atableview.internal;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class ATableViewCellAccessoryView extends TextView {

	public enum ATableViewCellAccessoryType {
		None, DisclosureIndicator, DisclosureButton, Checkmark
	}

	public ATableViewCellAccessoryView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setTextSize(20);
		int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
		setPadding(pad, 0, pad, 0);
		setFocusable(false);
		setAccessoryType(ATableViewCellAccessoryType.None);
	}

	/**
	 * Shows the mark of the type; only DisclosureButton takes taps.
	 */
	public void setAccessoryType(ATableViewCellAccessoryType type) {
		setVisibility(type == ATableViewCellAccessoryType.None ? GONE : VISIBLE);
		setClickable(type == ATableViewCellAccessoryType.DisclosureButton);
		switch (type) {
			case DisclosureIndicator:
				setText("\u203A");
				setTextColor(Color.GRAY);
				break;
			case DisclosureButton:
				setText("\u24D8");
				setTextColor(Color.rgb(0x1E, 0x6F, 0xE6));
				break;
			case Checkmark:
				setText("\u2713");
				setTextColor(Color.rgb(0x1E, 0x6F, 0xE6));
				break;
			default:
				setText("");
				break;
		}
	}
}
