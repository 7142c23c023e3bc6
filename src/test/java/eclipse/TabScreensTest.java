/*
 * Drives each tab-style screen under Robolectric against the static lists and flags held in
 * TabUtil. stage() fills the title and fragment lists, and optionally the icon list. start()
 * builds an activity that reads them and drains the main looper. The shows() and page() helpers
 * then assert which fragment is on screen or which ViewPager page is current. Because TabUtil is
 * shared static state, reset() clears it before and after every test and re-runs Util.init with a
 * fresh activity, and any flag a test changes is set before start() builds the screen.
 */
package eclipse;

import android.os.*;
import android.view.*;
import android.widget.*;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.*;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import eclipse.activity.*;
import eclipse.util.TabUtil;
import eclipse.v4.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowTabHost;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabScreensTest {
	/**
	 * Bare page whose view is a plain TextView; P2 and P3 only subclass it so the assertions can
	 * tell the three pages apart by class.
	 */
	public static class P1 extends Fragment {
		public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) { return new TextView(i.getContext()); }
	}
	public static class P2 extends P1 {}
	public static class P3 extends P1 {}

	/**
	 * Runs both before and after each test, so static TabUtil settings never leak from one test
	 * into the next.
	 */
	@Before @After public void reset() {
		TabUtil.SHOW_ICON = TabUtil.BOTTOM_TAB = false; TabUtil.ICON_HORIZONTAL = true;
		TabUtil.Titles = TabUtil.Fragments = TabUtil.Icons = null;
		Util.init(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
	}

	/**
	 * Returns a mutable ArrayList copy, because Arrays.asList alone is fixed-size.
	 */
	static ArrayList<Object> list(Object... o) { return new ArrayList<>(Arrays.asList(o)); }

	/**
	 * With no icon names, SHOW_ICON stays false from reset() and no icon list is set; any names
	 * turn SHOW_ICON on and are passed to setIcons.
	 */
	static void stage(String... icons) {
		TabUtil.setTitles(list("一", "二", "三"));
		TabUtil.setFragments(list(new P1(), new P2(), new P3()));
		if (icons.length > 0) { TabUtil.SHOW_ICON = true; TabUtil.setIcons(list((Object[]) icons)); }
	}

	/**
	 * Runs the full activity lifecycle, then drains the looper so posted fragment transactions
	 * have finished before anything is asserted.
	 */
	static <T extends FragmentActivity> T start(Class<T> c) { T a = Robolectric.buildActivity(c).setup().get(); idle(); return a; }
	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/**
	 * Returns null instead of throwing when no tab has the tag, so callers can assert that a spec
	 * exists.
	 */
	static ShadowTabHost.ShadowTabSpec spec(View th, String tag) {
		TabHost.TabSpec s = shadowOf((TabHost) th).getSpecByTag(tag);
		return s == null ? null : shadowOf(s);
	}

	/**
	 * Searches the child manager when given a fragment, otherwise the activity's manager; the
	 * failure message is the found fragment, or null for an empty container.
	 */
	static void shows(Object o, int id, Class<?> c) {
		Fragment f = (o instanceof Fragment ? ((Fragment) o).getChildFragmentManager() : ((FragmentActivity) o).getSupportFragmentManager()).findFragmentById(id);
		assertTrue(String.valueOf(f), c.isInstance(f) && f.isVisible());
	}

	/**
	 * Exactly the fragment at index i must be both added and user-visible; for example, with i = 2
	 * and three fragments, fragments 0 and 1 must each report false.
	 */
	static void page(ViewPager vp, int i, List<?> fs) {
		assertEquals(i, vp.getCurrentItem());
		for (int k = 0; k < fs.size(); k++) { Fragment f = (Fragment) fs.get(k); assertEquals(k == i, f.isAdded() && f.getUserVisibleHint()); }
	}

	static String text(View v) { return ((TextView) v).getText().toString(); }
	/**
	 * Gives the child index within the parent, which tells whether the tab bar sits before or
	 * after the content.
	 */
	static int place(View v) { return ((ViewGroup) v.getParent()).indexOfChild(v); }

	@Test public void tabHostActivity() {
		stage();
		TabHostActivity a = start(TabHostActivity.class);
		TabHost th = a.findViewById(android.R.id.tabhost);
		// With BOTTOM_TAB off, the tab widget is the first child of its parent.
		assertEquals(0, place(a.findViewById(android.R.id.tabs)));
		assertEquals("二", spec(th, "二").getIndicatorLabel());
		shows(a, R.id.realtabcontent, P1.class);
		th.setCurrentTab(2); idle();
		shows(a, R.id.realtabcontent, P3.class);

		// In the second pass, tabs go at the bottom with a vertical icon-and-title layout, and
		// both flags are set before the new activity is started.
		TabUtil.BOTTOM_TAB = true; TabUtil.ICON_HORIZONTAL = false;
		stage("tab1", "tab2", "tab3");
		a = start(TabHostActivity.class);
		th = a.findViewById(android.R.id.tabhost);
		// Bottom placement moves the tab widget to index 2, after the content.
		assertEquals(2, place(a.findViewById(android.R.id.tabs)));
		LinearLayout tab = (LinearLayout) spec(th, "二").getIndicatorAsView();
		assertTrue(tab.getOrientation() == LinearLayout.VERTICAL && text(tab.findViewById(R.id.title)).equals("二"));
		// The icon name "tab2" resolves to the mipmap resource of the same name.
		assertEquals(R.mipmap.tab2, shadowOf(((ImageView) tab.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
		th.setCurrentTabByTag("二"); idle();
		shows(a, R.id.realtabcontent, P2.class);
	}

	@Test public void tabLayoutActivity() {
		stage();
		TabLayoutActivity a = start(TabLayoutActivity.class);
		TabLayout tl = a.findViewById(R.id.sliding_tabs);
		assertEquals(3, tl.getTabCount());
		assertEquals("三", tl.getTabAt(2).getText().toString());
		tl.getTabAt(2).select(); idle();
		page(a.findViewById(R.id.viewpager), 2, a.Fragments);
		// A second activity is started without calling stage() again; it must end up with MAX_TABS
		// tabs, the fourth labelled "Tab 4".
		tl = start(TabLayoutActivity.class).findViewById(R.id.sliding_tabs);
		assertTrue(tl.getTabCount() == TabUtil.MAX_TABS && "Tab 4".equals(tl.getTabAt(3).getText().toString()));
	}

	@Test public void viewPagerTabActivity() {
		stage();
		ViewPagerTabActivity a = start(ViewPagerTabActivity.class);
		ViewPager vp = a.findViewById(R.id.vpPager);
		ViewGroup strip = a.findViewById(R.id.strip);
		// Passing false for smooth scrolling makes the switch immediate, so one idle is enough.
		vp.setCurrentItem(2, false); idle();
		page(vp, 2, a.Fragments);
		// After moving to page 2, the strip's first two children carry the titles of pages 1 and
		// 2.
		assertTrue(text(strip.getChildAt(0)).equals("二") && text(strip.getChildAt(1)).equals("三"));
	}

	@Test public void slidingTabActivity() {
		stage();
		SlidingTabActivity a = start(SlidingTabActivity.class);
		// The tabs view wraps a single strip, and that strip's children are the per-tab views.
		ViewGroup strip = (ViewGroup) ((ViewGroup) a.findViewById(R.id.tabs)).getChildAt(0);
		assertEquals("三", text(strip.getChildAt(2)));
		strip.getChildAt(2).performClick(); idle();
		page(a.findViewById(R.id.pager), 2, a.Fragments);
		// Clicking tab 2 moves the selected state away from tab 0.
		assertTrue(strip.getChildAt(2).isSelected() && !strip.getChildAt(0).isSelected());
	}

	@Test public void navigationViewActivity() {
		stage("tab1", "tab2", "tab3");
		NavigationViewActivity a = start(NavigationViewActivity.class);
		MenuBuilder m = (MenuBuilder) ((NavigationView) a.findViewById(R.id.navigation_view)).getMenu();
		// Each staged title becomes one menu item, and each item has an icon because stage() was
		// given icon names.
		assertTrue(m.size() == 3 && "二".equals(m.getItem(1).getTitle().toString()) && m.getItem(1).getIcon() != null);
		m.performItemAction(m.getItem(1), 0); idle();
		shows(a, R.id.frame, P2.class);
		m.performItemAction(m.getItem(2), 0); idle();
		shows(a, R.id.frame, P3.class);
		assertTrue(m.getItem(2).isChecked() && !m.getItem(1).isChecked());
		// An item added after setup has no matching fragment, so choosing it leaves the third page
		// in the frame.
		m.performItemAction(m.add("其他"), 0); idle();
		shows(a, R.id.frame, P3.class);
	}

	@Test public void navigationViewActivityFromMenuResource() {
		// MENU_ID is static, so the finally block restores it to -1; while it is set, the menu
		// comes from that resource.
		NavigationViewActivity.MENU_ID = R.menu.main;
		try {
			NavigationViewActivity a = start(NavigationViewActivity.class);
			// The fragment is added after start() and must still be shown when item 0 is chosen,
			// so the activity consults its Fragments list at selection time.
			a.Fragments.add(new P1());
			MenuBuilder m = (MenuBuilder) ((NavigationView) a.findViewById(R.id.navigation_view)).getMenu();
			m.performItemAction(m.getItem(1), 0); idle();
			m.performItemAction(m.getItem(0), 0); idle();
			shows(a, R.id.frame, P1.class);
		} finally { NavigationViewActivity.MENU_ID = -1; }
	}

	@Test public void tabHostAndViewPagerFragments() {
		FragmentManager fm = start(AppCompatActivity.class).getSupportFragmentManager();
		stage();
		TabHostFragment th = new TabHostFragment();
		fm.beginTransaction().add(android.R.id.content, th).commitNow(); idle();
		((TabHost) th.getView().findViewById(android.R.id.tabhost)).setCurrentTab(1); idle();
		shows(th, R.id.realtabcontent, P2.class);
		// Detaching and then attaching rebuilds the fragment's view, and the rebuilt tab host must
		// again hold all three titles.
		fm.beginTransaction().detach(th).commitNow();
		fm.beginTransaction().attach(th).commitNow(); idle();
		assertTrue(th.Titles.size() == 3 && spec(th.getView().findViewById(android.R.id.tabhost), "三") != null);

		// Calling stage() again gives ViewPagerFragment its own new fragment instances.
		stage();
		ViewPagerFragment vf = new ViewPagerFragment();
		fm.beginTransaction().replace(android.R.id.content, vf).commitNow(); idle();
		ViewPager vp = vf.getView().findViewById(R.id.viewPager);
		assertEquals("二", vp.getAdapter().getPageTitle(1).toString());
		vp.setCurrentItem(2); idle();
		page(vp, 2, vf.Fragments);
	}
}
