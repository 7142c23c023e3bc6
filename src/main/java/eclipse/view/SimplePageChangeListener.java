/*
 * Tells fragments in a ViewPager when they leave and enter view. On each page selection the
 * fragment being left is paused and the new one is resumed, through FragmentLifecycle when it
 * implements it and through onHiddenChanged otherwise. currentPosition starts at 0, so the first
 * selection assumes page 0 was showing. setAdapter must be called before any selection, because
 * onPageSelected uses the adapter without a null check.
 */
package eclipse.view;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import eclipse.v4.FragmentLifecycle;

public class SimplePageChangeListener implements ViewPager.OnPageChangeListener {
    FragmentStatePagerAdapter adapter;
    int currentPosition = 0;

    public void setAdapter(FragmentStatePagerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int newPosition) {
        Fragment currentFragment = adapter.getItem(currentPosition);
        if (currentFragment instanceof FragmentLifecycle)
            ((FragmentLifecycle) currentFragment).onPauseFragment();
        else
            currentFragment.onHiddenChanged(true);

        Fragment newFragment = adapter.getItem(newPosition);
        if (newFragment instanceof FragmentLifecycle)
            ((FragmentLifecycle) newFragment).onResumeFragment();
        else
            newFragment.onHiddenChanged(false);
        currentPosition = newPosition;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
