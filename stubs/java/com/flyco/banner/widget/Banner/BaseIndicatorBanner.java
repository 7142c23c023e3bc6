// Stand-in for FlycoBanner's BaseIndicatorBanner: a paging banner (androidx ViewPager) of onCreateItemView pages with a bar of rounded dots.
package com.flyco.banner.widget.Banner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.flyco.banner.anim.BaseAnimator;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseIndicatorBanner<E, T extends BaseIndicatorBanner<E, T>> extends RelativeLayout {

	private static final long SCROLL_DELAY = 5000;

	protected Context mContext;
	protected List<E> mDatas = new ArrayList<>();

	private ViewPager viewPager;
	private LinearLayout bar;
	private float density;
	private float indicatorWidth = 6;
	private float indicatorHeight = 6;
	private float indicatorGap = 8;
	private float indicatorCornerRadius = 3;
	private boolean barShowWhenLast = true;
	private Class<? extends BaseAnimator> selectAnimClass;
	private int currentPosition = 0;
	private Handler handler = new Handler(Looper.getMainLooper());
	private boolean scrolling = false;

	private Runnable scrollTask = new Runnable() {
		@Override
		public void run() {
			int next = viewPager.getCurrentItem() + 1;
			if (next < mDatas.size()) {
				viewPager.setCurrentItem(next, true);
			}
			if (next < mDatas.size() - 1) {
				handler.postDelayed(this, SCROLL_DELAY);
			} else {
				scrolling = false;
			}
		}
	};

	public BaseIndicatorBanner(Context context) {
		this(context, null, 0);
	}

	public BaseIndicatorBanner(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BaseIndicatorBanner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		density = context.getResources().getDisplayMetrics().density;

		viewPager = new ViewPager(context);
		viewPager.setId(View.generateViewId());
		addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		bar = new LinearLayout(context);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_BOTTOM);
		addView(bar, lp);

		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentPosition = position;
				updateIndicator(true);
			}
		});
	}

	public abstract View onCreateItemView(int position);

	@SuppressWarnings("unchecked")
	public T setBarShowWhenLast(boolean show) {
		barShowWhenLast = show;
		updateBarVisibility();
		return (T) this;
	}

	@SuppressWarnings("unchecked")
	public T setIndicatorWidth(float dp) {
		indicatorWidth = dp;
		buildDots();
		return (T) this;
	}

	@SuppressWarnings("unchecked")
	public T setIndicatorHeight(float dp) {
		indicatorHeight = dp;
		buildDots();
		return (T) this;
	}

	@SuppressWarnings("unchecked")
	public T setIndicatorGap(float dp) {
		indicatorGap = dp;
		buildDots();
		return (T) this;
	}

	@SuppressWarnings("unchecked")
	public T setIndicatorCornerRadius(float dp) {
		indicatorCornerRadius = dp;
		buildDots();
		return (T) this;
	}

	@SuppressWarnings("unchecked")
	public T setSelectAnimClass(Class<? extends BaseAnimator> cls) {
		selectAnimClass = cls;
		return (T) this;
	}

	@SuppressWarnings("unchecked")
	public T setTransformerClass(Class<? extends ViewPager.PageTransformer> cls) {
		try {
			viewPager.setPageTransformer(true, cls.getDeclaredConstructor().newInstance());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (T) this;
	}

	@SuppressWarnings("unchecked")
	public T barPadding(float left, float top, float right, float bottom) {
		bar.setPadding(dp(left), dp(top), dp(right), dp(bottom));
		return (T) this;
	}

	@SuppressWarnings("unchecked")
	public T setSource(List<E> list) {
		mDatas = list;
		currentPosition = 0;
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return mDatas.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View view = onCreateItemView(position);
				container.addView(view);
				return view;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		buildDots();
		return (T) this;
	}

	public void startScroll() {
		if (scrolling || mDatas.size() < 2) {
			return;
		}
		scrolling = true;
		handler.postDelayed(scrollTask, SCROLL_DELAY);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		handler.removeCallbacks(scrollTask);
		scrolling = false;
	}

	private void buildDots() {
		bar.removeAllViews();
		for (int i = 0; i < mDatas.size(); i++) {
			View dot = new View(mContext);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(indicatorWidth), dp(indicatorHeight));
			if (i > 0) {
				lp.leftMargin = dp(indicatorGap);
			}
			bar.addView(dot, lp);
		}
		updateIndicator(false);
	}

	private void updateIndicator(boolean animate) {
		for (int i = 0; i < bar.getChildCount(); i++) {
			GradientDrawable d = new GradientDrawable();
			d.setCornerRadius(indicatorCornerRadius * density);
			d.setColor(i == currentPosition ? Color.WHITE : Color.parseColor("#88FFFFFF"));
			bar.getChildAt(i).setBackground(d);
		}
		if (animate && selectAnimClass != null && currentPosition < bar.getChildCount()) {
			try {
				selectAnimClass.getDeclaredConstructor().newInstance().playOn(bar.getChildAt(currentPosition));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		updateBarVisibility();
	}

	private void updateBarVisibility() {
		boolean last = mDatas.size() > 0 && currentPosition == mDatas.size() - 1;
		bar.setVisibility(last && !barShowWhenLast ? GONE : VISIBLE);
	}

	private int dp(float value) {
		return (int) (value * density + 0.5f);
	}
}
