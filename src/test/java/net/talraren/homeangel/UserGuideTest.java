package net.talraren.homeangel;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.*;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import eclipse.v4.SimpleGuideBanner;

import static net.talraren.homeangel.AppTests.idle;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class UserGuideTest
{
	// pages through the guide checking dots and skip text; returns the last page's skip text
	private static View lastPageSkip(SimpleGuideBanner banner) {
		ViewPager pager = (ViewPager) banner.getChildAt(0);
		ViewGroup dots = (ViewGroup) banner.getChildAt(1);
		assertEquals(3, dots.getChildCount());
		View skip = null;
		for (int page = 0; page < 3; page++) {
			pager.setCurrentItem(page, false);
			idle();
			for (int d = 0; d < 3; d++) assertEquals(d == page, ((GradientDrawable) dots.getChildAt(d).getBackground()).getColor().getDefaultColor() == Color.WHITE);
			assertEquals(page == 2 ? View.GONE : View.VISIBLE, dots.getVisibility());
			for (int c = 0; c < pager.getChildCount(); c++) {
				View child = pager.getChildAt(c);
				if (child.getLeft() == pager.getScrollX()) skip = child.findViewById(R.id.tv_jump);
			}
			assertEquals(page == 2, skip.getVisibility() == View.VISIBLE);
		}
		return skip;
	}

	@Test
	public void activitySkipFinishes() {
		UserGuideActivity a = Robolectric.buildActivity(UserGuideActivity.class).setup().get();
		lastPageSkip(a.findViewById(R.id.sgb)).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void fragmentSkipDismisses() {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		UserGuideFragment guide = new UserGuideFragment();
		guide.show(host.getSupportFragmentManager(), "guide");
		idle();
		assertTrue(guide.getDialog().isShowing());
		lastPageSkip(guide.getDialog().findViewById(R.id.sgb)).performClick();
		idle();
		assertNull(host.getSupportFragmentManager().findFragmentByTag("guide"));
		assertFalse(host.isFinishing());
	}
}
