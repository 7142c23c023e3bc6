/*
 * Shows tabbed pages in a ViewPager whose titles, fragments and optional icons come from TabUtil
 * for the "v4" set. The three lists are parallel by position, and MyAdapter reads them to serve
 * pages through the child fragment manager.
 */
package eclipse.v4;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import eclipse.R;
import eclipse.Util;
import eclipse.util.TabUtil;

import java.util.ArrayList;

public class ViewPagerFragment extends Fragment {
    public ArrayList Titles = new ArrayList<>();        // TAB 清單
    public ArrayList Fragments = new ArrayList<>();     // Fragment 清單
    public ArrayList Icons = new ArrayList<>();         // 圖示清單

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fills Titles, Fragments and Icons before the adapter reads them; Fragments must have an
        // entry for each title.
        TabUtil.getTabData(Titles, Fragments, Icons, "v4");
        View v = inflater.inflate(R.layout.fragment_viewpager, container, false);
        ViewPager viewPager = (ViewPager) v.findViewById(R.id.viewPager);
        // The child fragment manager keeps the page fragments owned by this fragment.
        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));

        return v;
    }

    public class MyAdapter extends FragmentPagerAdapter {
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count follows Titles.
            return Titles.size();
        }
        @Override
        public Fragment getItem(int position) {
            return (Fragment) Fragments.get(position);
        }
        @Override
        public CharSequence getPageTitle(int position) {
            // An empty Icons list gives plain titles. Otherwise Icons must hold a drawable name
            // for every title position; Util.getDrawable loads it and Util.getPageTitle combines
            // it with the text.
            if (Icons.size() == 0)  // 沒有圖示
                return (String) Titles.get(position);
            else
                return Util.getPageTitle((String) Titles.get(position), Util.getDrawable((String) Icons.get(position)));
        }
    }
}
