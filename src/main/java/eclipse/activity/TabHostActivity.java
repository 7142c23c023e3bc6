/*
 * Builds top or bottom tabs with a FragmentTabHost, one tab per title. onCreate picks the layout,
 * sets up the host over the realtabcontent container, fills the three parallel lists and adds each
 * tab with its title as the tag. FragmentTabHost creates each fragment from its class, so only the
 * class of each listed fragment is used here. On a tab change the tag is looked up in Titles and
 * the listed fragment at that index is passed to onAttachFragment.
 */
package eclipse.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTabHost;

import eclipse.R;
import eclipse.Util;
import eclipse.util.TabUtil;

import java.util.ArrayList;

public class TabHostActivity extends FragmentActivity {
    public ArrayList Titles = new ArrayList();
    public ArrayList Fragments = new ArrayList();
    public ArrayList Icons = new ArrayList();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (TabUtil.BOTTOM_TAB) {
            this.setContentView(R.layout.activity_tabhost_bottom);
        } else {
            this.setContentView(R.layout.activity_tabhost);
        }

        FragmentTabHost mTabHost = (FragmentTabHost) this.findViewById(android.R.id.tabhost);
        // setup must run before any addTab call; it names the container that shows the tab's
        // fragment.
        mTabHost.setup(this, this.getSupportFragmentManager(), R.id.realtabcontent);
        TabWidget tabWidget = (TabWidget) this.findViewById(android.R.id.tabs);
        TabUtil.getTabData(this.Titles, this.Fragments, this.Icons, "v4");

        for (int i = 0; i < this.Titles.size(); ++i) {
            // The title doubles as the tab tag, so with duplicate titles indexOf in the change
            // listener finds the first one.
            String TAG = (String) this.Titles.get(i);
            Object frag = this.Fragments.get(i);
            if (this.Icons.size() > 0) {
                // Only the class is passed, with null arguments, so the host creates a new
                // instance through its public no-argument constructor.
                mTabHost.addTab(mTabHost.newTabSpec(TAG).setIndicator(this.getTabIndicator(TAG, (String) this.Icons.get(i))), frag.getClass(), null);
            } else {
                mTabHost.addTab(mTabHost.newTabSpec(TAG).setIndicator(TAG), frag.getClass(), null);
            }
        }

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String indicator) {
                // The tag passed in is a title, because each tab was added with its title as tag.
                int index = TabHostActivity.this.Titles.indexOf(indicator);
                TabHostActivity.this.onAttachFragment((Fragment) TabHostActivity.this.Fragments.get(index));
            }
        });
    }

    /**
     * Inflated with no parent because the TabHost attaches the indicator itself; both layouts must
     * contain the icon and title views.
     */
    private View getTabIndicator(String tabSpec, String iconPath) {
        View indicator;
        // ICON_HORIZONTAL picks the layout that sets icon and text side by side rather than
        // stacked.
        if (TabUtil.ICON_HORIZONTAL) {
            indicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator_h, null);
        } else {
            indicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator_v, null);
        }

        ImageView mImageView = (ImageView) indicator.findViewById(R.id.icon);
        Drawable drawable = Util.getDrawable(iconPath);
        mImageView.setImageDrawable(drawable);
        TextView mTxtTitle = (TextView) indicator.findViewById(R.id.title);
        mTxtTitle.setText(tabSpec);
        return indicator;
    }

    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
    }
}
