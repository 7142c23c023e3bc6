/*
 * Shows pages in a ViewPager with a material TabLayout above them, all taken from three parallel
 * lists that TabUtil.getTabData fills before the adapter is created. setupWithViewPager builds one
 * tab per page and takes its labels from the adapter's getPageTitle.
 */
package eclipse.activity;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import eclipse.R;
import eclipse.Util;
import eclipse.util.TabUtil;

import java.util.ArrayList;

public class TabLayoutActivity extends FragmentActivity {
    public ArrayList Titles = new ArrayList();
    public ArrayList Fragments = new ArrayList();
    public ArrayList Icons = new ArrayList();
    private SimpleFragmentPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TabUtil.getTabData(this.Titles, this.Fragments, this.Icons, "v4");
        this.setContentView(R.layout.activity_tablayout);
        // Created after the lists are filled, since the adapter reads them for its count and
        // pages.
        this.pagerAdapter = new SimpleFragmentPagerAdapter(this.getSupportFragmentManager(), this);
        this.viewPager = (ViewPager) this.findViewById(R.id.viewpager);
        this.viewPager.setAdapter(this.pagerAdapter);
        this.tabLayout = (TabLayout) this.findViewById(R.id.sliding_tabs);
        // Called after setAdapter, so the tabs are built from the adapter's pages and titles.
        this.tabLayout.setupWithViewPager(this.viewPager);
        // TabLayout.MODE_FIXED makes all tabs share the width, so none scroll.
        this.tabLayout.setTabMode(TabLayout.MODE_FIXED);
    }

    public class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {
        private Context context;

        public SimpleFragmentPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
        }

        /**
         * FragmentPagerAdapter asks for an item only when the manager holds no fragment for that
         * position yet, so Fragments must hold one entry per title.
         */
        public Fragment getItem(int position) {
            return (Fragment) TabLayoutActivity.this.Fragments.get(position);
        }

        public int getCount() {
            return TabLayoutActivity.this.Titles.size();
        }

        /**
         * With any icons present, Icons must be as long as Titles, since it is read at every
         * position.
         */
        public CharSequence getPageTitle(int position) {
            if (TabLayoutActivity.this.Icons.size() == 0) {
                return (String) TabLayoutActivity.this.Titles.get(position);
            }
            return Util.getPageTitle((String) TabLayoutActivity.this.Titles.get(position), Util.getDrawable((String) TabLayoutActivity.this.Icons.get(position)));
        }
    }
}
