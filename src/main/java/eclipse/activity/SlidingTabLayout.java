/*
 * Keeps a horizontally scrolling row of text tabs in step with a ViewPager. setViewPager rebuilds
 * the row from the pager's adapter, one tab per page, and registers a page-change listener. A tap
 * on a tab calls setCurrentItem, and the resulting page change reaches selectTab through that
 * listener. selectTab marks and dims the tabs and scrolls the chosen one toward the middle.
 */
package eclipse.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A scrollable strip of tabs for a ViewPager: one tab per page titled by the adapter's
 * getPageTitle. A tap switches the page, and the selected tab follows page changes.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    /**
     * The scroll view's only child; child index i is the tab for page i, which selectTab relies
     * on.
     */
    private final LinearLayout mTabStrip;
    private ViewPager mViewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to at least the view's width, so the weighted tabs share any spare
        // space.
        setFillViewport(true);
        mTabStrip = new LinearLayout(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Builds the tabs from the pager's adapter, so the adapter must be set first.
     */
    public void setViewPager(ViewPager viewPager) {
        // Old tabs go first, so passing null leaves an empty strip.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager == null) return;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // getCount is called on this without a check, so the adapter must not be null.
        PagerAdapter adapter = viewPager.getAdapter();
        // 16 dp in pixels, truncated by the cast; at density 2.0 this is 32.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each click listener captures its own final copy of the page index.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setText(adapter.getPageTitle(i));
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            // Weight 1 on wrap-content width splits leftover width equally; when the tabs are
            // wider than the view, the strip scrolls instead.
            mTabStrip.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }
        // Before layout the widths and offsets are zero, so this first call scrolls to 0.
        selectTab(viewPager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            View tab = mTabStrip.getChildAt(i);
            tab.setSelected(i == position);
            tab.setAlpha(i == position ? 1f : 0.6f);
        }
        // getChildAt gives null for an index outside the strip, such as -1, and the scroll is then
        // skipped.
        View selected = mTabStrip.getChildAt(position);
        // Centres the tab: in a 400 px view, a tab at left 500 and width 100 gives 500 - 150 =
        // 350, placing it at 150..250.
        if (selected != null) smoothScrollTo(selected.getLeft() - (getWidth() - selected.getWidth()) / 2, 0);
    }
}
