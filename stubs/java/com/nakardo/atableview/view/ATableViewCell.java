// Stand-in for ATableView's ATableViewCell: a table row with an image, a text label, an optional detail label and an accessory mark.
package com.nakardo.atableview.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nakardo.atableview.internal.ATableViewCellAccessoryView;

/**
 * Builds a horizontal row of image, labels and accessory view inside a FrameLayout at least 44dp
 * tall, with the style choosing where the text and detail labels go. The Default style creates no
 * detail label. An accessory tap reaches the delegate only when the cell sits directly inside an
 * ATableView, which turns the cell's list position into an index path.
 */
public class ATableViewCell extends FrameLayout {

	public enum ATableViewCellStyle {
		Default, Value1, Value2, Subtitle
	}

	public enum ATableViewCellSelectionStyle {
		None, Blue, Gray
	}

	private final String reuseIdentifier;
	private final TextView textLabel;
	private TextView detailTextLabel;
	private final ImageView imageView;
	private final ATableViewCellAccessoryView accessoryView;

	public ATableViewCell(ATableViewCellStyle style, String reuseIdentifier, Context context) {
		super(context);
		this.reuseIdentifier = reuseIdentifier;
		float density = context.getResources().getDisplayMetrics().density;
		int pad = (int) (10 * density);
		setMinimumHeight((int) (44 * density));

		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(pad, pad / 2, 0, pad / 2);
		row.setMinimumHeight((int) (44 * density));
		addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		imageView = new ImageView(context);
		LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ilp.rightMargin = pad;
		row.addView(imageView, ilp);

		textLabel = new TextView(context);
		textLabel.setTextColor(Color.BLACK);
		if (style != ATableViewCellStyle.Default) {
			detailTextLabel = new TextView(context);
			detailTextLabel.setTextColor(Color.GRAY);
		}
		switch (style) {
			case Value1:
				row.addView(textLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
				detailTextLabel.setGravity(Gravity.END);
				row.addView(detailTextLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				break;
			case Value2:
				textLabel.setTextColor(Color.rgb(0x1E, 0x6F, 0xE6));
				textLabel.setGravity(Gravity.END);
				LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				tlp.rightMargin = pad;
				row.addView(textLabel, tlp);
				detailTextLabel.setTextColor(Color.BLACK);
				row.addView(detailTextLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
				break;
			case Subtitle:
				LinearLayout column = new LinearLayout(context);
				column.setOrientation(LinearLayout.VERTICAL);
				column.addView(textLabel);
				column.addView(detailTextLabel);
				row.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
				break;
			default:
				row.addView(textLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
				break;
		}

		accessoryView = new ATableViewCellAccessoryView(context);
		accessoryView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewParent parent = getParent();
				if (parent instanceof ATableView) {
					((ATableView) parent).accessoryTapped(ATableViewCell.this);
				}
			}
		});
		accessoryView.setAccessoryType(ATableViewCellAccessoryView.ATableViewCellAccessoryType.None);
		row.addView(accessoryView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

		setSelectionStyle(ATableViewCellSelectionStyle.Blue);
	}

	public String getReuseIdentifier() {
		return reuseIdentifier;
	}

	public void setSelectionStyle(ATableViewCellSelectionStyle style) {
		StateListDrawable background = new StateListDrawable();
		if (style == ATableViewCellSelectionStyle.Blue) {
			background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.rgb(0x1E, 0x6F, 0xE6)));
		} else if (style == ATableViewCellSelectionStyle.Gray) {
			background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.LTGRAY));
		}
		background.addState(new int[]{}, new ColorDrawable(Color.WHITE));
		setBackground(background);
	}

	public void setAccessoryType(ATableViewCellAccessoryView.ATableViewCellAccessoryType type) {
		accessoryView.setAccessoryType(type);
	}

	public TextView getTextLabel() {
		return textLabel;
	}

	/**
	 * Null for the Default style, which has no detail label.
	 */
	public TextView getDetailTextLabel() {
		return detailTextLabel;
	}

	public ImageView getImageView() {
		return imageView;
	}
}
