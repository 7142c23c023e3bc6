/*
 * Shows tabbed pages in a ViewPager with a SlidingTabLayout strip, placed inside a fragment that
 * the activity adds once. onCreate fills three parallel lists through TabUtil.getTabData, then
 * SlidingTabFragment, once its view exists, builds the activity's PagerAdapter over those lists
 * and binds the pager and the tab strip to each other. The fragment reads the lists through its
 * host, so it only works while hosted by a SlidingTabActivity.
 */
package eclipse.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import eclipse.R;
import eclipse.Util;
import eclipse.util.TabUtil;

import java.util.ArrayList;

public class SlidingTabActivity extends AppCompatActivity {
    public ArrayList Titles = new ArrayList();
    public ArrayList Fragments = new ArrayList();
    public ArrayList Icons = new ArrayList();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lists are filled before the layout and fragment are set up, because the adapter
        // reads them to count and build pages.
        TabUtil.getTabData(this.Titles, this.Fragments, this.Icons, "v4");
        setContentView(R.layout.activity_sliding_tab);
        initToolbar();
        initTabFragment(savedInstanceState);
    }

    private void initToolbar() {
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so HIDE_ACTIONBAR
        // needs a theme that provides one.
        if (TabUtil.HIDE_ACTIONBAR) {
            actionBar.hide();
        }
    }

    private void initTabFragment(Bundle savedInstanceState) {
        // On recreation the fragment manager restores the earlier fragment itself; adding again
        // would stack a second copy.
        if (savedInstanceState == null) {
            SlidingTabFragment fragment = new SlidingTabFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.content_fragment, fragment).commit();
            // Keeps the same fragment instance across configuration changes instead of rebuilding
            // it.
            fragment.setRetainInstance(true);
        }
    }

    public class PagerAdapter extends FragmentPagerAdapter {
        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The page count comes from Titles, so Fragments must hold at least as many entries.
         */
        public int getCount() {
            return SlidingTabActivity.this.Titles.size();
        }

        public Fragment getItem(int position) {
            return (Fragment) SlidingTabActivity.this.Fragments.get(position);
        }

        /**
         * With icons, each label combines its title and drawable through Util.getPageTitle, so
         * Icons must then be as long as Titles.
         */
        public CharSequence getPageTitle(int position) {
            if (SlidingTabActivity.this.Icons.size() == 0) {
                return (String) SlidingTabActivity.this.Titles.get(position);
            }
            return Util.getPageTitle((String) SlidingTabActivity.this.Titles.get(position), Util.getDrawable((String) SlidingTabActivity.this.Icons.get(position)));
        }
    }

    public static class SlidingTabFragment extends Fragment {
        private FragmentPagerAdapter adapter;
        private ViewPager pager;
        private SlidingTabLayout tabs;

        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_tab, container, false);
        }

        public void onViewCreated(View view, Bundle savedInstanceState) {
            // The cast fails if this fragment is hosted by any other activity.
            final SlidingTabActivity activity = (SlidingTabActivity) getActivity();
            // activity.new is needed because PagerAdapter is an inner class bound to the activity
            // whose lists it reads.
            this.adapter = activity.new PagerAdapter(getFragmentManager());
            this.pager = (ViewPager) view.findViewById(R.id.pager);
            this.pager.setAdapter(this.adapter);
            this.pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                public void onPageSelected(int position) {
                    // Forwards the selected page's listed fragment to this fragment's
                    // onAttachFragment.
                    SlidingTabFragment.this.onAttachFragment((Fragment) activity.Fragments.get(position));
                }

                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                public void onPageScrollStateChanged(int state) {
                }
            });
            this.tabs = (SlidingTabLayout) view.findViewById(R.id.tabs);
            // Bound after the pager has its adapter, so the strip can read the page count and
            // titles.
            this.tabs.setViewPager(this.pager);
        }
    }
}
