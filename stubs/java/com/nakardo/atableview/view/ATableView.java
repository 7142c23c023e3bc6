// Stand-in for ATableView's ATableView: an iOS-style sectioned ListView (a header and a footer item around each section's rows) whose row and accessory taps reach the delegate.
package com.nakardo.atableview.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nakardo.atableview.foundation.NSIndexPath;
import com.nakardo.atableview.protocol.ATableViewDataSource;
import com.nakardo.atableview.protocol.ATableViewDelegate;

/**
 * Maps each section onto a run of flat ListView positions: a header slot, then the section's rows,
 * then a footer slot. For example, a first section of 3 rows fills positions 0 to 4, and the next
 * section's header is at 5. locate walks the sections to undo this mapping for the adapter, item
 * clicks and accessory taps. Only row positions are enabled, and they reach the delegate only
 * while selection is allowed. A header shows a TextView only when its title is non-empty;
 * otherwise it is a spacer, 10dp tall in Grouped style and 0 in Plain.
 */
public class ATableView extends ListView {

	public enum ATableViewStyle {
		Plain, Grouped
	}

	private static final int TYPE_HEADER = 0;
	private static final int TYPE_SPACER = 1;
	private static final int TYPE_CELL = 2;

	private final ATableViewStyle style;
	private final float density;
	private boolean allowsSelection = true;
	private boolean allowsMultipleSelection = false;
	private ATableViewDataSource dataSource;
	private ATableViewDelegate delegate;

	public ATableView(ATableViewStyle style, Context context) {
		super(context);
		this.style = style;
		density = context.getResources().getDisplayMetrics().density;
		setSelector(new ColorDrawable(Color.TRANSPARENT));
		setBackgroundColor(style == ATableViewStyle.Grouped ? Color.rgb(0xEF, 0xEF, 0xF4) : Color.WHITE);
	}

	public void setAllowsSelection(boolean allows) {
		allowsSelection = allows;
	}

	public void setAllowsMultipleSelection(boolean allows) {
		allowsMultipleSelection = allows;
	}

	public void setDataSource(ATableViewDataSource source) {
		dataSource = source;
		setAdapter(new TableAdapter());
	}

	public void setDelegate(ATableViewDelegate tableDelegate) {
		delegate = tableDelegate;
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		boolean handled = super.performItemClick(view, position, id);
		NSIndexPath indexPath = indexPathAt(position);
		if (indexPath != null && allowsSelection && delegate != null) {
			delegate.didSelectRowAtIndexPath(this, indexPath);
			return true;
		}
		return handled;
	}

	void accessoryTapped(ATableViewCell cell) {
		int position = getPositionForView(cell);
		NSIndexPath indexPath = position == INVALID_POSITION ? null : indexPathAt(position);
		if (indexPath != null && delegate != null) {
			delegate.accessoryButtonTappedForRowWithIndexPath(this, indexPath);
		}
	}

	/**
	 * The row at a flat list position, or null for a section's header or footer.
	 */
	private NSIndexPath indexPathAt(int position) {
		int[] item = locate(position);
		return item != null && item[1] >= 0 ? NSIndexPath.indexPathForRowInSection(item[1], item[0]) : null;
	}

	/**
	 * {section, row} of a flat position; row -1 is the header, -2 the footer.
	 */
	private int[] locate(int position) {
		if (dataSource == null) {
			return null;
		}
		int sections = dataSource.numberOfSectionsInTableView(this);
		for (int s = 0; s < sections; s++) {
			int rows = dataSource.numberOfRowsInSection(this, s);
			if (position == 0) {
				return new int[]{s, -1};
			}
			if (position <= rows) {
				return new int[]{s, position - 1};
			}
			if (position == rows + 1) {
				return new int[]{s, -2};
			}
			position -= rows + 2;
		}
		return null;
	}

	private class TableAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			int count = 0;
			int sections = dataSource.numberOfSectionsInTableView(ATableView.this);
			for (int s = 0; s < sections; s++) {
				count += dataSource.numberOfRowsInSection(ATableView.this, s) + 2;
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			return indexPathAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			int[] item = locate(position);
			if (item[1] >= 0) {
				return TYPE_CELL;
			}
			if (item[1] == -1 && headerTitle(item[0]) != null) {
				return TYPE_HEADER;
			}
			return TYPE_SPACER;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return getItemViewType(position) == TYPE_CELL;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int[] item = locate(position);
			int type = getItemViewType(position);
			if (type == TYPE_CELL) {
				dataSource.setReusableCell(convertView instanceof ATableViewCell ? (ATableViewCell) convertView : null);
				return dataSource.cellForRowAtIndexPath(ATableView.this, NSIndexPath.indexPathForRowInSection(item[1], item[0]));
			}
			if (type == TYPE_HEADER) {
				TextView header = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
				int pad = (int) (10 * density);
				if (style == ATableViewStyle.Grouped) {
					header.setPadding(pad, pad * 2, pad, pad / 2);
					header.setTextColor(Color.GRAY);
					header.setBackgroundColor(Color.TRANSPARENT);
				} else {
					header.setPadding(pad, pad / 3, pad, pad / 3);
					header.setTextColor(Color.WHITE);
					header.setBackgroundColor(Color.GRAY);
				}
				header.setText(headerTitle(item[0]));
				header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				return header;
			}
			View spacer = convertView != null ? convertView : new View(getContext());
			int height = style == ATableViewStyle.Grouped ? (int) (10 * density) : 0;
			spacer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
			return spacer;
		}

		private String headerTitle(int section) {
			String title = dataSource.titleForHeaderInSection(ATableView.this, section);
			return title == null || title.isEmpty() ? null : title;
		}
	}
}
