// Stand-in for SwipeMenuListView's SwipeMenuListView: a ListView whose rows reveal their swipe menu buttons on a left swipe; a button tap reaches OnMenuItemClickListener.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.List;

public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	private SwipeMenuCreator mMenuCreator;
	private OnMenuItemClickListener mOnMenuItemClickListener;
	private int touchSlop;
	private int minFling;
	private float downX;
	private float downY;
	private int startOffset;
	private boolean swiping;
	private boolean consumeGesture;
	private RowLayout touchRow;
	private RowLayout openRow;
	private VelocityTracker velocityTracker;

	public SwipeMenuListView(Context context) {
		super(context);
		init();
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		ViewConfiguration vc = ViewConfiguration.get(getContext());
		touchSlop = vc.getScaledTouchSlop();
		minFling = vc.getScaledMinimumFlingVelocity();
	}

	public void setMenuCreator(SwipeMenuCreator creator) {
		mMenuCreator = creator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mOnMenuItemClickListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				downX = ev.getX();
				downY = ev.getY();
				swiping = false;
				consumeGesture = false;
				touchRow = findRow((int) downX, (int) downY);
				if (velocityTracker != null) {
					velocityTracker.recycle();
				}
				velocityTracker = VelocityTracker.obtain();
				velocityTracker.addMovement(ev);
				if (openRow != null && !(touchRow == openRow && openRow.isInMenu(downX))) {
					// A touch anywhere but on the open menu closes it and does nothing else.
					closeOpenRow();
					consumeGesture = true;
					return true;
				}
				startOffset = touchRow != null ? touchRow.offset : 0;
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				if (consumeGesture) {
					return true;
				}
				velocityTracker.addMovement(ev);
				if (!swiping && touchRow != null && touchRow.hasMenu()) {
					float dx = ev.getX() - downX;
					float dy = ev.getY() - downY;
					if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
						swiping = true;
						MotionEvent cancel = MotionEvent.obtain(ev);
						cancel.setAction(MotionEvent.ACTION_CANCEL);
						super.dispatchTouchEvent(cancel);
						cancel.recycle();
					}
				}
				if (swiping) {
					touchRow.setOffset(startOffset - (int) (ev.getX() - downX));
					return true;
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				if (consumeGesture) {
					return true;
				}
				if (swiping) {
					velocityTracker.addMovement(ev);
					velocityTracker.computeCurrentVelocity(1000);
					float vx = velocityTracker.getXVelocity();
					boolean open;
					if (vx < -minFling) {
						open = true;
					} else if (vx > minFling) {
						open = false;
					} else {
						open = touchRow.offset > touchRow.menuWidth() / 2;
					}
					if (open && ev.getActionMasked() == MotionEvent.ACTION_UP) {
						touchRow.setOffset(touchRow.menuWidth());
						openRow = touchRow;
					} else {
						touchRow.setOffset(0);
						if (openRow == touchRow) {
							openRow = null;
						}
					}
					swiping = false;
					return true;
				}
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private RowLayout findRow(int x, int y) {
		int position = pointToPosition(x, y);
		if (position == INVALID_POSITION) {
			return null;
		}
		View child = getChildAt(position - getFirstVisiblePosition());
		return child instanceof RowLayout ? (RowLayout) child : null;
	}

	private void closeOpenRow() {
		if (openRow != null) {
			openRow.setOffset(0);
			openRow = null;
		}
	}

	private void onMenuButtonClick(RowLayout row, int index) {
		boolean keepOpen = false;
		if (mOnMenuItemClickListener != null) {
			keepOpen = mOnMenuItemClickListener.onMenuItemClick(row.position, row.menu, index);
		}
		if (!keepOpen) {
			row.setOffset(0);
			if (openRow == row) {
				openRow = null;
			}
		}
	}

	/**
	 * One list row: the adapter's view, with the menu buttons laid out past its right edge.
	 */
	private class RowLayout extends ViewGroup {

		View content;
		LinearLayout menuView;
		SwipeMenu menu;
		int position;
		int offset;

		RowLayout(Context context) {
			super(context);
			menuView = new LinearLayout(context);
			menuView.setOrientation(LinearLayout.HORIZONTAL);
			addView(menuView);
		}

		void setContent(View view) {
			if (content != null) {
				removeView(content);
			}
			content = view;
			addView(view, 0);
		}

		void setMenu(SwipeMenu swipeMenu) {
			menu = swipeMenu;
			menuView.removeAllViews();
			List<SwipeMenuItem> items = swipeMenu.getMenuItems();
			for (int i = 0; i < items.size(); i++) {
				SwipeMenuItem item = items.get(i);
				TextView tv = new TextView(getContext());
				tv.setGravity(Gravity.CENTER);
				tv.setText(item.getTitle());
				tv.setTextColor(item.getTitleColor());
				if (item.getTitleSize() > 0) {
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
				}
				if (item.getBackground() != null) {
					tv.setBackground(item.getBackground());
				}
				if (item.getIcon() != null) {
					tv.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
				}
				int pad = (int) (12 * getResources().getDisplayMetrics().density);
				tv.setPadding(pad, 0, pad, 0);
				final int index = i;
				tv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onMenuButtonClick(RowLayout.this, index);
					}
				});
				tv.setFocusable(false);
				int width = item.getWidth() > 0 ? item.getWidth() : LinearLayout.LayoutParams.WRAP_CONTENT;
				menuView.addView(tv, new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
			}
		}

		boolean hasMenu() {
			return menuView.getChildCount() > 0;
		}

		int menuWidth() {
			return menuView.getMeasuredWidth();
		}

		boolean isInMenu(float x) {
			return x >= getWidth() - offset;
		}

		void setOffset(int value) {
			offset = Math.max(0, Math.min(value, menuWidth()));
			placeChildren();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			boolean unspecified = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
			ViewGroup.LayoutParams lp = content.getLayoutParams();
			int lpHeight = lp != null ? lp.height : LayoutParams.WRAP_CONTENT;
			content.measure(unspecified ? widthMeasureSpec : MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
					getChildMeasureSpec(heightMeasureSpec, 0, lpHeight));
			int width = unspecified ? content.getMeasuredWidth() : MeasureSpec.getSize(widthMeasureSpec);
			int height = content.getMeasuredHeight();
			menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			setMeasuredDimension(width, height);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			placeChildren();
		}

		private void placeChildren() {
			int w = getWidth();
			int h = getHeight();
			content.layout(-offset, 0, w - offset, h);
			menuView.layout(w - offset, 0, w - offset + menuView.getMeasuredWidth(), h);
		}
	}

	private class MenuAdapter implements WrapperListAdapter {

		private final ListAdapter inner;

		MenuAdapter(ListAdapter adapter) {
			inner = adapter;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return inner;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RowLayout row;
			if (convertView instanceof RowLayout) {
				row = (RowLayout) convertView;
				View content = inner.getView(position, row.content, parent);
				if (content != row.content) {
					row.setContent(content);
				}
			} else {
				row = new RowLayout(getContext());
				row.setContent(inner.getView(position, null, parent));
			}
			if (openRow == row) {
				openRow = null;
			}
			row.offset = 0;
			row.position = position;
			SwipeMenu menu = new SwipeMenu();
			if (mMenuCreator != null) {
				mMenuCreator.create(menu);
			}
			row.setMenu(menu);
			return row;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return inner.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return inner.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			inner.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			inner.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount() {
			return inner.getCount();
		}

		@Override
		public Object getItem(int position) {
			return inner.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return inner.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return inner.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return inner.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return inner.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return inner.isEmpty();
		}
	}
}
