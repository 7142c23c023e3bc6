/*
 * A fragment hosts a FragmentTabHost whose tabs come from TabUtil.getTabData for "v4", which fills
 * three lists that line up by index: titles, fragments and icons. Each tab is registered with the
 * class of the fragment at its index, and the tab host shows instances of that class in the
 * realtabcontent container. The stored fragment objects are otherwise only passed to
 * onAttachFragment when the tab changes. When Icons is empty, the tabs get text-only indicators;
 * otherwise each title needs an icon at the same index.
 */
package eclipse.v4;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import eclipse.R;
import eclipse.Util;
import eclipse.util.TabUtil;

import java.util.ArrayList;

public class TabHostFragment extends Fragment {
	private FragmentTabHost tabHost;
	/**
	 * These three public lists must stay aligned by index.
	 */
	public ArrayList Titles = new ArrayList(), Fragments = new ArrayList(), Icons = new ArrayList();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tabhost, container, false);
		tabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
		tabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
		// getTabData fills the lists only while they are empty, so a view created again reuses
		// them and adds each tab once.
		TabUtil.getTabData(Titles, Fragments, Icons, "v4");
		for (int i=0; i<Titles.size(); i++) {
			String title = (String) Titles.get(i);
			Object fragment = Fragments.get(i);
			if (Icons.size() > 0) {
				// The title doubles as the tab id, which the tab change listener relies on.
				tabHost.addTab(tabHost.newTabSpec(title).setIndicator(getTabIndicator(title, (String) Icons.get(i))), fragment.getClass(), null);
			} else {
				tabHost.addTab(tabHost.newTabSpec(title).setIndicator(title), fragment.getClass(), null);
			}
		}
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
            	// The tab id is the title, so indexOf finds its entry. With duplicate titles, the
            	// first match wins.
            	int index = Titles.indexOf(tabId);
            	// This class's own onAttachFragment has an empty body, so a tab change calls it
            	// with no further effect here.
            	onAttachFragment((Fragment) Fragments.get(index));
            }
		});
		return view;
	}
	private View getTabIndicator(String name, String icon) {
		View view;
		// TabUtil.ICON_HORIZONTAL selects the indicator layout: the horizontal one when true, the
		// vertical one otherwise.
		if (TabUtil.ICON_HORIZONTAL) {
			view = LayoutInflater.from(getActivity()).inflate(R.layout.tab_indicator_h, null);
		} else {
			view = LayoutInflater.from(getActivity()).inflate(R.layout.tab_indicator_v, null);
		}
		ImageView icon_imageView = (ImageView) view.findViewById(R.id.icon);
		// The icon string from getTabData is turned into a drawable by Util.getDrawable.
		Drawable drawable = Util.getDrawable(icon);
		icon_imageView.setImageDrawable(drawable);
		final TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(name);
		return view;	
	}
	@Override
	public void onAttachFragment(Fragment childFragment) {
	}
}
