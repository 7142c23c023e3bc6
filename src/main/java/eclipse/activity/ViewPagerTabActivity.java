/*
 * Pages through fragments in a ViewPager whose PagerTabStrip shows the titles, styled from TabUtil
 * constants. onCreate fills three parallel lists with TabUtil.getTabData, styles the strip, then
 * gives the pager a PagerAdapter over the lists. Each page selection passes the listed fragment
 * for that position to onAttachFragment.
 */
package eclipse.activity;

import android.os.Bundle;
import android.util.TypedValue;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import eclipse.R;
import eclipse.Util;
import eclipse.util.TabUtil;

import java.util.ArrayList;

public class ViewPagerTabActivity extends FragmentActivity {
    FragmentPagerAdapter adapter;
    public ArrayList Titles = new ArrayList();
    public ArrayList Fragments = new ArrayList();
    public ArrayList Icons = new ArrayList();

    public class PagerAdapter extends FragmentPagerAdapter {
        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public int getCount() {
            // Page count comes from Titles, so Fragments needs at least that many entries.
            return ViewPagerTabActivity.this.Titles.size();
        }

        public Fragment getItem(int position) {
            return (Fragment) ViewPagerTabActivity.this.Fragments.get(position);
        }

        /**
         * With any icons present, each label combines title and drawable through
         * Util.getPageTitle, which needs one icon per title.
         */
        public CharSequence getPageTitle(int position) {
            if (ViewPagerTabActivity.this.Icons.size() == 0) {
                return (String) ViewPagerTabActivity.this.Titles.get(position);
            }
            return Util.getPageTitle((String) ViewPagerTabActivity.this.Titles.get(position), Util.getDrawable((String) ViewPagerTabActivity.this.Icons.get(position)));
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lists are filled before the adapter is created, because the adapter reads them.
        TabUtil.getTabData(this.Titles, this.Fragments, this.Icons, "v4");
        setContentView(R.layout.activity_viewpager_tab);
        ViewPager vpPager = (ViewPager) findViewById(R.id.vpPager);
        PagerTabStrip pagerStrip = (PagerTabStrip) findViewById(R.id.strip);
        // TEXT_SIZE is read in scaled pixels, so it follows the user's font size setting.
        pagerStrip.setTextSize(TypedValue.COMPLEX_UNIT_SP, TabUtil.TEXT_SIZE);
        pagerStrip.setTextColor(TabUtil.TEXT_COLOR);
        pagerStrip.setTextSpacing(TabUtil.TEXT_SPACE);
        // Draws the underline across the strip's full width, not only under the current title.
        pagerStrip.setDrawFullUnderline(true);
        pagerStrip.setTabIndicatorColor(TabUtil.INDICATOR_COLOR);
        this.adapter = new PagerAdapter(getSupportFragmentManager());
        vpPager.setAdapter(this.adapter);
        vpPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // position is always below Titles.size(), the page count, so the get matches the shown
            // page.
            public void onPageSelected(int position) {
                ViewPagerTabActivity.this.onAttachFragment((Fragment) ViewPagerTabActivity.this.Fragments.get(position));
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageScrollStateChanged(int state) {
            }
        });
    }
}
