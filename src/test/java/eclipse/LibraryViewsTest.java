/*
 * Exercises the eclipse library's fragments and view helpers under Robolectric, each attached to a
 * bare AppCompatActivity that host() builds fresh for every test. The helpers add, show and pager
 * attach a fragment either embedded or as a dialog, idle the main looper and return the resulting
 * view, so tests can assert on visible text, drawables and toasts. The billing tests plug a fake
 * in-app billing service into the shadow package manager through a dynamic proxy. The form tests
 * run one scenario against two ViewUtil implementations, and the static log list collects handler
 * and fragment callbacks.
 */
package eclipse;

import android.app.AlertDialog;
import android.content.*;
import android.content.pm.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.os.*;
import android.view.*;
import android.widget.*;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.*;
import androidx.viewpager.widget.ViewPager;
import com.android.vending.billing.IInAppBillingService;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.nakardo.atableview.internal.ATableViewCellAccessoryView.ATableViewCellAccessoryType;
import com.nakardo.atableview.view.*;
import eclipse.v4.*;
import eclipse.view.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;
import java.io.*;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.*;

import static net.talraren.homeangel.AppTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

/** Jobs L6, L8, L11, L12 (with the app's ViewUtil), each from a plain AppCompatActivity host. */
@RunWith(RobolectricTestRunner.class)
public class LibraryViewsTest {
	/**
	 * Host activity, rebuilt before every test; every fragment and dialog in these tests is
	 * attached to it.
	 */
	AppCompatActivity a;

	@Before
	public void host() {
		// setup() drives the activity through create, start and resume, so later fragment
		// transactions can commit at once.
		a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		Util.init(a);
		// log is static, so clearing it here keeps entries from an earlier test out of the gesture
		// and page assertions.
		log.clear();
	}

	/**
	 * Returns a new mutable list of three mipmap ids on each call, so a fragment that changes its
	 * list cannot affect another test.
	 */
	static ArrayList images() {
		return new ArrayList(List.of(R.mipmap.g1, R.mipmap.g2, R.mipmap.g3));
	}

	/**
	 * Blocks until the pager has at least two children and the first two both show a drawable,
	 * meaning the current and adjacent images have loaded.
	 */
	static void loaded(ViewPager p) throws Exception {
		waitFor(() -> p.getChildCount() > 1 && ((ImageView) p.getChildAt(0)).getDrawable() != null && ((ImageView) p.getChildAt(1)).getDrawable() != null);
	}

	static String size(Object o) {
		// Accepts either a fragment view, reading the bitmap from its R.id.imageView, or a Bitmap
		// directly. For example, a 7 by 5 bitmap gives "7x5"; the casts throw if the image view
		// holds no BitmapDrawable.
		var b = o instanceof View ? ((BitmapDrawable) ((ImageView) ((View) o).findViewById(R.id.imageView)).getDrawable()).getBitmap() : (Bitmap) o;
		return b.getWidth() + "x" + b.getHeight();
	}

	FragmentTransaction tx() {
		return a.getSupportFragmentManager().beginTransaction();
	}

	View add(Fragment f) {
		// commitNow creates the view synchronously, and the idle that follows lets posted work
		// such as image loads run before the caller inspects it.
		tx().add(android.R.id.content, f).commitNow();
		idle();
		return f.getView();
	}

	View show(DialogFragment f) {
		// Shown with no tag; the dialog's decor view is returned because dialog content is not
		// under the fragment's own view.
		f.show(a.getSupportFragmentManager(), null);
		idle();
		return f.getDialog().getWindow().getDecorView();
	}

	View pager(ArrayList data) {
		var f = new eclipse.fragment.ImageViewFragment();
		f.Data = data;
		// This fragment goes through the framework manager, so executePendingTransactions is what
		// makes the commit take effect before getView.
		a.getFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		a.getFragmentManager().executePendingTransactions();
		return f.getView();
	}

	@Test
	public void pagerCaptionFollowsThePage() throws Exception {
		var v = pager(images());
		ViewPager p = v.findViewById(R.id.pager);
		TextView info = v.findViewById(R.id.info);
		// One string checks three things: a page count of 3, the caption for the first page, and
		// the hint toast shown when the pager opens.
		assertEquals("3 第1張圖片 可以左右滑動圖片進行切換", p.getAdapter().getCount() + " " + info.getText() + " " + getTextOfLatestToast());
		loaded(p);
		// Without smooth scroll the page change fires immediately, so the caption follows to the
		// third image at once.
		p.setCurrentItem(2, false);
		assertEquals("第3張圖片", "" + info.getText());
		// An empty data list leaves the caption blank.
		assertEquals("", "" + ((TextView) pager(new ArrayList()).findViewById(R.id.info)).getText());
	}

	@Test
	public void oneImageAsDialogAndEmbedded() throws Exception {
		var d = new ImageViewFragment();
		d.IMAGE = R.mipmap.g2;
		var g2 = BitmapFactory.decodeResource(a.getResources(), R.mipmap.g2);
		// The dialog's image must have the same size as the resource decoded directly.
		assertEquals(size(g2), size(show(d)));
		var file = new File(a.getCacheDir(), "s.png");
		try (var out = new FileOutputStream(file)) {
			// A 7x5 PNG in the cache dir checks that IMAGE also accepts a file path string.
			Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		var e = new ImageViewFragment();
		e.IMAGE = file.getPath();
		assertEquals("7x5", size(add(e)));
		// With no IMAGE set, the dialog still opens, but its image view has no drawable.
		assertNull(((ImageView) show(new ImageViewFragment()).findViewById(R.id.imageView)).getDrawable());
	}

	@Test
	public void pagerWithIndicatorEmbeddedAndAsDialog() throws Exception {
		var e = new ImageViewPagerFragment();
		e.IMAGES = images();
		var dots = add(e).findViewById(R.id.indicator);
		assertEquals(3, e.PAGER.getAdapter().getCount());
		loaded(e.PAGER);
		// measure(0, 0) passes UNSPECIFIED in both directions, so the indicator reports its
		// natural width.
		dots.measure(0, 0);
		// The expected width is 24dp plus one pixel, truncated; at density 1.0 that is 25.
		assertEquals((int) (24 * a.getResources().getDisplayMetrics().density + 1), dots.getMeasuredWidth());
		var d = new ImageViewPagerFragment();
		d.IMAGES = images();
		assertEquals(3, ((ViewPager) show(d).findViewById(R.id.pager)).getAdapter().getCount());
	}

	static final String V = "com.android.vending";
	/**
	 * This is the intent the billing library binds to reach the store's billing service; a
	 * ResolveInfo registered for it makes the service count as installed.
	 */
	static final Intent BIND = new Intent(V + ".billing.InAppBillingService.BIND").setPackage(V);
	/**
	 * Product ids passed to getBuyIntent by the fake store, in call order.
	 */
	List<String> bought = new ArrayList<>();

	BillingProcessor processor() throws Exception {
		// Uses an empty license key and waits until the processor connects or the service is
		// reported unavailable, so it works both with and without installStore.
		var bp = new BillingProcessor(a, "", "MID", null);
		waitFor(() -> bp.isInitialized() || !BillingProcessor.isIabServiceAvailable(a));
		return bp;
	}

	/**
	 * Reply bundle holding items under key, plus a one-entry signature list.
	 */
	static Bundle ok(String key, List<String> items) {
		var b = new Bundle();
		b.putStringArrayList(key, new ArrayList<>(items));
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(List.of("sig")));
		return b;
	}

	/** This test's store: p2 bought, p3 subscribed, "gone" unknown. */
	void installStore() {
		var ri = new ResolveInfo();
		ri.serviceInfo = new ServiceInfo();
		ri.serviceInfo.packageName = V;
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(BIND, ri);
		var store = new Binder();
		// attachInterface with the service descriptor lets the client's AIDL asInterface get this
		// proxy back from queryLocalInterface instead of making remote calls.
		store.attachInterface((IInterface) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IInAppBillingService.class}, (o, m, x) -> {
			switch (m.getName()) {
				case "getSkuDetails":
					List<String> out = new ArrayList<>();
					// x[2] is the item type and x[3] the request bundle. Every id except "gone"
					// comes back, p3 is typed subs, and the title is built from the id, so p1 gets
					// title Tp1 (App).
					for (String id : ((Bundle) x[3]).getStringArrayList("ITEM_ID_LIST"))
						if (!id.equals("gone")) out.add(String.format("{productId:%s,type:%s,title:'T%1$s (App)',description:'about %1$s',price:NT$30}", id, id.equals("p3") ? "subs" : x[2]));
					return ok("DETAILS_LIST", out);
				case "getBuyIntent":
					// Records the product and returns an empty bundle that holds no buy intent.
					bought.add((String) x[2]);
					return new Bundle();
				case "getPurchases":
					// Reports p2 as owned for in-app queries and p3 for subscription queries.
					return ok("INAPP_PURCHASE_DATA_LIST", List.of("{productId:" + (x[2].equals("subs") ? "p3}" : "p2}")));
			}
			// Every other method returns 0 when its result is an int (isBillingSupported, for
			// example) and null otherwise.
			return m.getReturnType() == int.class ? 0 : null;
		}), V + ".billing.IInAppBillingService");
		// Binding BIND now connects to component S with the fake binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(BIND, new ComponentName(V, "S"), store);
	}

	static String row(ListView list, int i) {
		// Builds row i fresh as title|price|button text|button visibility, where visibility 0 is
		// VISIBLE and 4 is INVISIBLE.
		var v = list.getAdapter().getView(i, null, list);
		TextView b = v.findViewById(R.id.btnPurchase);
		return ((TextView) v.findViewById(R.id.title)).getText() + "|" + ((TextView) v.findViewById(R.id.priceText)).getText() + "|" + b.getText() + "|" + b.getVisibility();
	}

	static void buy(ListView list, int i) {
		// Clicks the purchase button of a newly created row view, then idles so the purchase flow
		// runs.
		list.getAdapter().getView(i, null, list).findViewById(R.id.btnPurchase).performClick();
		idle();
	}

	@Test
	public void billingWithoutStoreAnswersUnpaid() throws Exception {
		var f = new BillingFragment();
		f.PRODUCTS = new String[]{"p1", "p2"};
		ListView list = add(f).findViewById(R.id.listView);
		// The version toast appears on creation even when no store is present.
		assertEquals(a.getString(R.string.billing_version), getTextOfLatestToast());
		waitFor(() -> list.getAdapter() != null);
		// Without a store no products are fetched, so the adapter exists but is empty.
		assertEquals(0, list.getAdapter().getCount());
		var f2 = new Billing2Fragment(processor());
		// With no billing service available, Billing2Fragment never sets an adapter.
		assertNull(((ListView) add(f2).findViewById(R.id.listView)).getAdapter());
	}

	@Test
	public void billingListsProductsFromAStore() throws Exception {
		installStore();
		var f = new BillingFragment();
		f.PRODUCTS = new String[]{"p1", "gone", "p2", "p3"};
		ListView list = add(f).findViewById(R.id.listView);
		waitFor(() -> list.getAdapter() != null);
		// The store drops "gone", leaving three rows in request order.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Tp1|NT$30|購買|0", row(list, 0));
		// Owned p2 shows the purchased label in place of its price and hides its button;
		// subscribed p3 does the same with subscription wording.
		assertEquals("Tp2|已購買|購買|4", row(list, 1));
		assertEquals("Tp3|已訂閱|訂閱|4", row(list, 2));
		// Tapping a row toasts its description.
		list.performItemClick(null, 0, 0);
		assertEquals("about p1", getTextOfLatestToast());
		// Buying p1 reaches getBuyIntent, and the empty reply starts no purchase.
		buy(list, 0);
		var f2 = new Billing2Fragment();
		f2.setBillingProcessor(processor());
		f2.PRODUCTS = new String[]{"p2", "p1"};
		ListView list2 = add(f2).findViewById(R.id.listView);
		// Rows follow PRODUCTS order here too, so p1 sits at index 1.
		assertEquals("Tp1|NT$30|購買|0", row(list2, 1));
		buy(list2, 1);
		// Once the service registration is removed, the next purchase shows the try-later toast
		// without calling getBuyIntent, so bought ends with p1 only twice.
		shadowOf(a.getPackageManager()).removeResolveInfosForIntent(BIND, V);
		buy(list2, 1);
		assertEquals(a.getString(R.string.billing_try_later), getTextOfLatestToast());
		assertEquals(List.of("p1", "p1"), bought);
	}

	String click(int button) {
		// Returns the action and data of the activity the click started, or null if it started
		// none.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
		var i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : i.getAction() + " " + i.getDataString();
	}

	@Test
	public void rateConfirmsThenOpensTheStorePage() {
		var f = new RateFragment();
		f.SHOW_CONFIRM = true;
		f.CONFIRM_MESSAGE = "評分？";
		f.PACKAGE_NAME = "com.example.rated";
		add(f);
		// With SHOW_CONFIRM set, the confirm dialog appears as soon as the fragment is added.
		assertEquals("評分？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(click(AlertDialog.BUTTON_NEGATIVE));
		// Hiding and then showing the fragment brings the dialog back.
		tx().hide(f).commitNow();
		tx().show(f).commitNow();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The positive button opens the store details URI for PACKAGE_NAME.
		assertEquals(Intent.ACTION_VIEW + " market://details?id=com.example.rated", click(AlertDialog.BUTTON_POSITIVE));
		// reset clears the latest dialog, so the null check below only sees dialogs shown after
		// this point.
		ShadowAlertDialog.reset();
		// A default RateFragment skips the dialog and opens the page for the host's own package
		// right away.
		add(new RateFragment());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("market://details?id=" + a.getPackageName(), shadowOf(a).getNextStartedActivity().getDataString());
	}

	String skip(UserGuideFragment f) {
		f.LIST = new ArrayList<>(List.of(R.mipmap.g1, R.mipmap.g2, R.mipmap.g3));
		// The pager is the first child of the R.id.sgb container.
		ViewPager p = (ViewPager) ((ViewGroup) show(f).findViewById(R.id.sgb)).getChildAt(0);
		var d = f.getDialog();
		assertEquals(3, p.getAdapter().getCount());
		p.setCurrentItem(2, false);
		idle();
		List<TextView> shown = new ArrayList<>();
		for (int i = 0; i < p.getChildCount(); i++) {
			TextView t = p.getChildAt(i).findViewById(R.id.tv_jump);
			if (t.getVisibility() == View.VISIBLE) shown.add(t);
		}
		// More than one page is attached as a child, yet only the last page's skip view is
		// visible.
		assertTrue(p.getChildCount() > 1 && shown.size() == 1);
		shown.get(0).performClick();
		idle();
		// Tapping the skip view must close the dialog; skip returns that view's label.
		assertFalse(d.isShowing());
		return "" + shown.get(0).getText();
	}

	@Test
	public void guidePagesSkipOnLastPageAndTellDismissal() {
		// A one-element array lets the anonymous handler count dismissals.
		int[] dismissed = {0};
		var f = new UserGuideFragment();
		f.JUMP_TEXT = "跳過";
		f.OnDismissHandler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) { dismissed[0]++; }
		};
		assertEquals("跳過", skip(f));
		assertEquals(1, dismissed[0]);
		// With no JUMP_TEXT, the skip view shows the fragment's default label.
		assertEquals("開始使用", skip(new UserGuideFragment()));
	}

	@Test
	public void guideClosedByBackLeavesTheScreen() {
		var f = new UserGuideFragment();
		f.LIST = new ArrayList<>(List.of(R.mipmap.g1));
		show(f);
		// Cancelling, as the back key does, also removes the fragment from its manager.
		f.getDialog().cancel();
		idle();
		assertFalse(f.isAdded());
	}

	/**
	 * Shared by the rec handlers and the Page and Plain fragments; it is static so the nested
	 * static classes can write to it.
	 */
	static List<String> log = new ArrayList<>();

	static void pass(long ms) {
		// Advances the paused main looper's clock by ms and runs everything that falls due,
		// including delayed messages such as long-press and double-tap timeouts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static Hashtable item(String text, Object image) {
		var h = new Hashtable();
		h.put("text", text);
		h.put("detail", text + "!");
		// A null image leaves the key out, while any other value, even an empty string, is stored.
		if (image != null) h.put("image", image);
		return h;
	}

	ATableView table(TableViewController c) {
		var tv = c.getTableView();
		a.setContentView(tv);
		// 100 ms of looper time lets the cells lay out, so that getChildAt returns them.
		pass(100);
		return tv;
	}

	static String text(ATableView tv, int position) {
		var v = tv.getAdapter().getView(position, null, tv);
		// Names a row by its view type: a cell gives its label text, a TextView gives # plus its
		// text, and anything else gives -.
		return v instanceof ATableViewCell ? "" + ((ATableViewCell) v).getTextLabel().getText() : v instanceof TextView ? "#" + ((TextView) v).getText() : "-";
	}

	static ATableViewCell cell(ATableView tv, int position) {
		// Reads the laid-out child rather than a new adapter view, so touches and clicks reach the
		// cell the controller tracks.
		return (ATableViewCell) tv.getChildAt(position);
	}

	@Test
	public void tableShowsSectionsAndTapsReachHandlers() {
		var c = new TableViewController(a);
		// The title is split on commas into one header per section, F and then D.
		c.setTitle("F,D");
		c.setData(new ArrayList(List.of(new ArrayList(List.of("a", "b")), new ArrayList(List.of(item("t", null))))));
		c.TableViewCellStyle = ATableViewCell.ATableViewCellStyle.Value1;
		c.AccessoryType = ATableViewCellAccessoryType.DisclosureButton;
		var tv = table(c);
		String s = "";
		for (int i = 0; i < tv.getAdapter().getCount(); i++) s += text(tv, i) + ",";
		// Each section renders as a header, its rows, then a trailing non-cell row, giving eight
		// positions; a hashtable row shows its text entry.
		assertEquals("#F,a,b,-,#D,t,-,", s);
		assertEquals("t!", "" + cell(tv, 5).getDetailTextLabel().getText());
		// A DOWN event at (5,5) is enough for the controller to record the cell as SelectedCell.
		cell(tv, 2).dispatchTouchEvent(MotionEvent.obtain(0, 0, 0, 5, 5, 0));
		assertSame(cell(tv, 2), c.SelectedCell);
		tv.performItemClick(cell(tv, 2), 2, 2);
		// Position 2 maps to section 0, row 1 in the selection toast.
		assertEquals("select:[0, 1]", getTextOfLatestToast());
		// The accessory button is the last child of the cell's first child; clicking it reports
		// section 1, row 0.
		var r = (ViewGroup) cell(tv, 5).getChildAt(0);
		assertTrue(r.getChildAt(r.getChildCount() - 1).performClick());
		assertEquals("accessory:[1, 0]", getTextOfLatestToast());
	}

	@Test
	public void tableDataForms() {
		var c = new TableViewController(a);
		c.setData((ArrayList) null);
		var tv = table(c);
		// Null data gives a non-cell at position 0 and a cell with an empty label at position 1.
		assertEquals("-|", text(tv, 0) + "|" + text(tv, 1));
		c.setData("x,y");
		// A comma string becomes one section whose rows start at position 1, so y lands at
		// position 2.
		assertEquals("y", text(table(c), 2));
		var bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		c.setData(new ArrayList(List.of(item("i", bmp), item("j", bmp))));
		tv = table(c);
		// Without a title, the first position is not a cell.
		assertEquals("-", text(tv, 0));
		assertSame(bmp, ((BitmapDrawable) cell(tv, 1).getImageView().getDrawable()).getBitmap());
		// A row whose image is an empty string, after notifying the adapter, leaves the reused
		// cell's drawable with no bitmap.
		c.Sections.set(0, new ArrayList(List.of(item("n", ""), item("i", bmp))));
		((BaseAdapter) tv.getAdapter()).notifyDataSetChanged();
		pass(100);
		assertNull(((BitmapDrawable) cell(tv, 1).getImageView().getDrawable()).getBitmap());
		var data = new ArrayList(List.of(new ArrayList(List.of("p"))));
		c.setData(data);
		// Setting the same list twice must leave the caller's list unchanged.
		c.setData(data);
		assertEquals(List.of(List.of("p")), data);
		assertEquals("p", text(table(c), 1));
	}

	/**
	 * Logs the name plus the integer x of any MotionEvent carried under "e", so taps log for
	 * example tap11, while a message without one logs just the name.
	 */
	static Handler rec(String name) {
		return new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				MotionEvent e = m.getData().getParcelable("e");
				log.add(name + (e == null ? "" : (int) e.getX()));
			}
		};
	}

	static void touch(GestureDetector g, long t, float... xy) {
		for (int i = 0; i < xy.length; i += 2)
			g.onTouchEvent(MotionEvent.obtain(t, t + 5 * i, i == 0 ? 0 : i == xy.length - 2 ? 1 : 2, xy[i], xy[i + 1], 0));
	}

	static void fling(GestureDetector g, float x0, float y0, float x1, float y1) {
		// Sends three events through the midpoint over 20 ms, then a second of looper time flushes
		// any pending tap callbacks.
		touch(g, SystemClock.uptimeMillis(), x0, y0, (x0 + x1) / 2, (y0 + y1) / 2, x1, y1);
		pass(1000);
	}

	@Test
	public void gesturesReachTheirHandlers() {
		var l = new SimpleGestureListener();
		l.SingleTapHandler = rec("tap");
		l.LongPressHandler = rec("long");
		l.DoubleTapHandler = rec("double");
		l.FlingHandler = rec("fling");
		l.SwipeLeftHandler = rec("left");
		l.SwipeRightHandler = rec("right");
		var g = new GestureDetector(a, l);
		// Down and up at one spot, then waiting past the double-tap timeout, gives a single tap.
		touch(g, SystemClock.uptimeMillis(), 11, 50, 11, 50);
		pass(1000);
		touch(g, SystemClock.uptimeMillis(), 22, 50);
		pass(1000);
		long t = SystemClock.uptimeMillis();
		touch(g, t, 33, 50, 33, 50);
		// Two taps 100 ms apart log tap33 and then double33, both with the first tap's x.
		touch(g, t + 100, 40, 50, 40, 50);
		pass(1000);
		// The first two flings are mostly horizontal over 300 px and add left and right; the steep
		// diagonal and the 70 px one log only fling.
		fling(g, 400, 300, 100, 310);
		fling(g, 100, 300, 400, 290);
		fling(g, 400, 100, 100, 500);
		fling(g, 400, 300, 330, 300);
		assertEquals(List.of("tap11", "long22", "tap33", "double33", "fling", "left", "fling", "right", "fling", "fling"), log);
	}

	/**
	 * Logs its name with each pause or resume callback; n defaults to B.
	 */
	public static class Page extends Fragment implements FragmentLifecycle {
		String n = "B";
		public void onPauseFragment() { log.add(n + " pause"); }
		public void onResumeFragment() { log.add(n + " resume"); }
	}

	public static class Plain extends Fragment {
		/**
		 * Implements no FragmentLifecycle, so only its hidden changes are logged.
		 */
		public void onHiddenChanged(boolean hidden) { log.add("hidden " + hidden); }
	}

	@Test
	public void pageChangePausesTheLeftPageAndResumesTheNewOne() {
		var p = new Page();
		p.n = "A";
		// The adapter returns these fixed instances, so log names map to position 0 (A), 1 (B) and
		// 2 (Plain).
		List<Fragment> pages = List.of(p, new Page(), new Plain());
		var adapter = new FragmentStatePagerAdapter(a.getSupportFragmentManager()) {
			public Fragment getItem(int i) { return pages.get(i); }
			public int getCount() { return 3; }
		};
		var pager = new ViewPager(a);
		// A fragment-backed ViewPager needs a view id for its fragments' container.
		pager.setId(View.generateViewId());
		a.setContentView(pager);
		pager.setAdapter(adapter);
		var l = new SimplePageChangeListener();
		// The listener needs the adapter to reach the fragments at the old and new positions.
		l.setAdapter(adapter);
		pager.addOnPageChangeListener(l);
		pass(100);
		// Drops callbacks from the initial attach, so only page changes are asserted.
		log.clear();
		for (int i : new int[]{1, 2, 0}) pager.setCurrentItem(i, false);
		// Each change pauses the page being left and resumes the new one when they implement
		// FragmentLifecycle; moving onto Plain logs hidden false, and leaving it logs hidden true,
		// before A resumes.
		assertEquals(List.of("A pause", "B resume", "B pause", "hidden false", "hidden true", "A resume"), log);
	}

	@Test
	public void zoomOutScalesAndFadesByPosition() {
		var v = new View(a);
		v.layout(0, 0, 200, 100);
		var z = new ZoomOutPageTransformer();
		// Each row is position, scale, alpha and translationX for a 200x100 view. Position 0
		// leaves the view unchanged, and -0.5 gives scale 0.85, alpha 0.5 and an 11.25 px shift;
		// outside -1..1 the alpha is 0, while scale and translation equal the previous row's
		// values.
		float[][] expect = {{0, 1, 1, 0}, {-0.5f, 0.85f, 0.5f, 11.25f}, {0.1f, 0.9f, 2 / 3f, -7.5f}, {-1.5f, 0.9f, 0, -7.5f}, {2, 0.9f, 0, -7.5f}};
		for (float[] e : expect) {
			// Only alpha is reset before each row, so a zero from an off-screen position cannot
			// carry into the next check.
			v.setAlpha(1);
			z.transformPage(v, e[0]);
			assertArrayEquals(new float[]{e[1], e[1], e[2], e[3]}, new float[]{v.getScaleX(), v.getScaleY(), v.getAlpha(), v.getTranslationX()}, 0.001f);
		}
	}

	/**
	 * These interfaces match the two createLinearLayout overloads and createButton, so one
	 * scenario can run against both ViewUtil classes through method references.
	 */
	interface Row { LinearLayout m(String field, String hint, String type, String value, boolean off, String items, Handler h, boolean view, Fragment f); }
	interface Show { LinearLayout m(String field, String hint, String value); }
	interface Btn { Button m(String text, Handler h, int what); }

	/**
	 * The fragment handed to the row factories; it is added without a view in formRowsAndButtons.
	 */
	Fragment host = new Fragment();
	LinearLayout form;
	/**
	 * The what codes h receives, in arrival order.
	 */
	List<Integer> sent = new ArrayList<>();
	Handler h = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message m) { sent.add(m.what); }
	};

	EditText add(LinearLayout row) {
		form.addView(row);
		pass(100);
		// Returns the row's first EditText, found depth first.
		return find(row, EditText.class);
	}

	/**
	 * Depth-first search that returns v itself or the first matching descendant in child order, or
	 * null.
	 */
	static <T> T find(View v, Class<T> c) {
		if (c.isInstance(v)) return c.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), c);
			if (t != null) return t;
		}
		return null;
	}

	static AlertDialog tap(View v) {
		v.performClick();
		pass(100);
		// Returns the latest dialog, which is an earlier one if the click opened none, because
		// nothing resets ShadowAlertDialog here.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static <T> T in(AlertDialog d, Class<T> c) {
		return find(d.getWindow().getDecorView(), c);
	}

	static String choose(AlertDialog d, int i, EditText e) {
		var l = d.getListView();
		// For a list dialog, item i is clicked; for a picker dialog, the positive button is
		// pressed instead.
		if (l != null) l.performItemClick(l.getChildAt(i), i, i);
		else d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pass(100);
		return st(e);
	}

	static String st(EditText e) {
		// Visibility 0 is VISIBLE and 4 is INVISIBLE.
		return e.getText() + "|" + e.getTag() + "|" + e.getVisibility();
	}

	void formRowsAndButtons(Row row, Show show, Btn btn) {
		// host is added with no container, so it has no view of its own.
		tx().add(host, null).commitNow();
		a.setContentView(form = new LinearLayout(a));
		// 1 is LinearLayout.VERTICAL.
		form.setOrientation(1);
		// A row marked off opens no dialog, and since none has been shown yet, the latest dialog
		// is still null.
		assertNull(tap(add(row.m("off", "D", "date", "2024-01-05", true, null, null, false, host))));
		var e = add(show.m("name", "N", ""));
		// A display row with an empty value shows a single space, is tagged with its field name,
		// and is disabled.
		assertEquals(" |name|0false", st(e) + e.isEnabled());
		e = add(row.m("num", "N", "number", "3", false, null, null, false, host));
		// The low four bits of the input type are its class, and 2 is TYPE_CLASS_NUMBER.
		assertEquals(2, e.getInputType() & 15);
		e = add(row.m("multi", "M", "multi", "B", false, "A,B,C", null, false, host));
		// Checking A next to the existing B saves the checked items in list order.
		assertEquals("A,B|multi|0", choose(tap(e), 0, e));
		e = add(row.m("pick", "P", "edit", "甲", false, "甲,乙", null, false, host));
		// A single-choice pick replaces the value.
		assertEquals("乙|pick|0", choose(tap(e), 1, e));
		var r = row.m("sp", "S", "spinner", "y", false, "x,y,z", null, false, host);
		e = add(r);
		var s = find(r, Spinner.class);
		assertEquals("y", s.getSelectedItem());
		s.setSelection(2);
		pass(100);
		// A spinner row keeps an invisible EditText that follows the selection.
		assertEquals("z|sp|4", st(e));
		r = row.m("sw", "W", "switch", "1", false, null, null, false, host);
		e = add(r);
		find(r, Switch.class).performClick();
		// The switch toggles the hidden field from 1 to 0.
		assertEquals("0|sw|4", st(e));
		e = add(row.m("date", "D", "date", "2024-01-05", false, null, null, false, host));
		var d = tap(e);
		// The picker opens on the field's day; DatePicker months are zero based, so month index 2
		// is saved as 03.
		assertEquals(5, in(d, DatePicker.class).getDayOfMonth());
		in(d, DatePicker.class).updateDate(2024, 2, 9);
		assertEquals("2024-03-09|date|0", choose(d, 0, e));
		e = add(row.m("dt", "T", "datetime", "2024-01-05 08:00:00", false, null, null, false, host));
		d = tap(e);
		in(d, DatePicker.class).updateDate(2024, 11, 31);
		// A datetime row first saves the new date and keeps the time part, then opens a time
		// picker as a new dialog.
		assertEquals("2024-12-31 08:00:00|dt|0", choose(d, 0, e));
		var tp = in(d = ShadowAlertDialog.getLatestAlertDialog(), TimePicker.class);
		assertEquals(8, tp.getHour());
		tp.setHour(9);
		tp.setMinute(5);
		assertEquals("2024-12-31 09:05:00|dt|0", choose(d, 0, e));
		// With a handler set, tapping the row opens no new dialog; the latest is still the time
		// picker, and h receives what 0.
		assertSame(d, tap(add(row.m("tap", "H", "multi", "A", false, "A,B", h, false, host))));
		// The button sends its what code, 7, to h.
		tap(btn.m("OK", h, 7));
		assertEquals(List.of(0, 7), sent);
	}

	@Test
	public void eclipseViewUtilFormRowsAndButtons() {
		// The scenario run against the library's ViewUtil.
		formRowsAndButtons(eclipse.util.ViewUtil::createLinearLayout, eclipse.util.ViewUtil::createLinearLayout, eclipse.util.ViewUtil::createButton);
	}

	@Test
	public void appViewUtilFormRowsAndButtons() {
		// The same scenario run against the app's own ViewUtil.
		formRowsAndButtons(net.talraren.homeangel.ViewUtil::createLinearLayout, net.talraren.homeangel.ViewUtil::createLinearLayout, net.talraren.homeangel.ViewUtil::createButton);
	}
}
