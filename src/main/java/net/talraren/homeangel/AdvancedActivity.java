/*
 * Hosts the app's five web pages as cached WebView fragments in a non-swiping pager driven by a
 * bottom tab bar, with a side drawer for version info, offline check-in, service line, emergency
 * dialling and cache clearing. onCreate sets up the libraries and the local database, reads the
 * stored user, builds the drawer and fragments, then wires the tabs and replays any pending
 * notification. Push and local broadcasts reach processMessage, which switches tabs, calls the
 * page's framework7_refresh and draws badge counts kept in app config. Other classes call back
 * through the static App.AdvancedActivity. socialLogin blocks on App.SyncToken until a login
 * callback releases it.
 */
package net.talraren.homeangel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.appsflyer.AppsFlyerLib;
import com.bumptech.glide.Glide;
import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.maksim88.easylogin.AccessToken;
import com.maksim88.easylogin.EasyLogin;
import com.maksim88.easylogin.listener.OnLoginCompleteListener;
import com.maksim88.easylogin.networks.FacebookNetwork;
import com.maksim88.easylogin.networks.GooglePlusNetwork;
import com.maksim88.easylogin.networks.SocialNetwork;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.mikepenz.materialdrawer.util.AbstractDrawerImageLoader;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;
import com.mikepenz.materialdrawer.util.DrawerUIUtils;

import eclipse.DB;
import eclipse.Util;
import eclipse.v4.CacheWebViewFragment;
import eclipse.v4.NoSwipeViewPager;
import eclipse.v4.WebViewFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;
import pl.tajchert.nammu.Nammu;

import ren.yale.android.cachewebviewlib.WebViewCache;

/**
 * Login results from the social networks registered in onCreate arrive through onLoginSuccess and
 * onError below, which release the thread waiting inside socialLogin.
 */
public class AdvancedActivity extends AppCompatActivity implements OnLoginCompleteListener
{
    //save our header or result
    private AccountHeader headerResult = null;
    /**
     * Drawer built in onCreate. Items are later removed from it by identifier (2 and 4), and the
     * options menu, back key and state saving all go through it, so it must exist before they run.
     */
    private Drawer result = null;

    /**
     * Registered in onCreate for the "MjHcMessage" action and unregistered in onDestroy, so it
     * listens for the whole life of the activity, including while paused.
     */
    MyBroadcastReceiver mMyReceiver;

    private static final int PROFILE_SETTING = 1;

    private Context mContext = this;

    /**
     * Page index, tab index and mFragments index are the same number everywhere: 0 home, 1
     * request, 2 order, 3 chat, 4 my, matching mTitles.
     */
    public NoSwipeViewPager mViewPager;
    /**
     * Filled once in onCreate with one CacheWebViewFragment per tab, in tab order. Entries are
     * never null, but a fragment's webView stays null until its view exists, hence the null checks
     * elsewhere.
     */
    private ArrayList<Fragment> mFragments = new ArrayList<>();
    String[] mUris = {"/homeangel/public/public/index/", "/homeangel/public/public/request/", "/homeangel/order/order/overview/", "/homeangel/message/message/overview/", "/homeangel/my/my/list/"};
    /**
     * Its length sets how many fragments and tabs onCreate builds, so mUris and both icon arrays
     * need at least as many entries.
     */
    private String[] mTitles = {"首頁", "預約", "訂單", "聊聊", "我的"};
    private int[] mIconUnselectIds = {R.mipmap.tab4, R.mipmap.tab1, R.mipmap.tab2, R.mipmap.tab3, R.mipmap.tab5};
    private int[] mIconSelectIds = {R.mipmap.tab4_select, R.mipmap.tab1_select, R.mipmap.tab2_select, R.mipmap.tab3_select, R.mipmap.tab5_select};
    /**
     * Filled alongside mFragments and handed to the tab bar in tl_2.
     */
    private ArrayList<CustomTabEntity> mTabEntities = new ArrayList<>();
    /**
     * Public so that setTabMsg can reach it through App.AdvancedActivity; its indices match
     * mFragments.
     */
    public CommonTabLayout mTabLayout_2;
    /**
     * Null until onCreateOptionsMenu stores it; the page-change handler renames menu_1 through
     * this reference.
     */
    private Menu menu;

    /**
     * Last payment prompt shown for the request tab. It is checked so that selecting that tab
     * again does not stack a second confirm while one is still showing.
     */
    public AlertDialog mDialog;
    /**
     * Read before installing the payment-watching WebViewClient on the request tab. While it stays
     * false, each selection of that tab installs a fresh client.
     */
    public boolean hasSetWebViwClient = false;
    public Handler mPageFinishedHandler;

    /**
     * Used to log one event per page selection, named "tab" plus the page index.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Gives CommonTabLayout the title and the two icon resource ids for one tab.
     */
    public class TabEntity implements CustomTabEntity {
        public String title;
        public int selectedIcon;
        public int unSelectedIcon;

        public TabEntity(String title, int selectedIcon, int unSelectedIcon) {
            this.title = title;
            this.selectedIcon = selectedIcon;
            this.unSelectedIcon = unSelectedIcon;
        }

        @Override
        public String getTabTitle() {
            return title;
        }

        @Override
        public int getTabSelectedIcon() {
            return selectedIcon;
        }

        @Override
        public int getTabUnselectedIcon() {
            return unSelectedIcon;
        }
    }

    /**
     * Instance taken in onCreate. onActivityResult must forward results to it, or the login
     * callbacks never fire and socialLogin keeps waiting.
     */
    private EasyLogin easyLogin;
    /**
     * Registered in onResume for connectivity changes and removed in onPause, so a regained
     * connection triggers a table sync only while the activity is in the foreground.
     */
    private BroadcastReceiver NetworkStateReceiver;

    /**
     * Counts onResume calls. The first one follows onCreate, so the idle-reload check starts from
     * the second.
     */
    int ResumeCount = 0;
    public Handler mHandlerTime = new Handler();       //計時器

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Analytics and crash reporting are started before the rest of the setup.
        AppCenter.start(getApplication(), "APPCENTER_APP_SECRET", Analytics.class, Crashes.class);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        //AppCompat，樣式才會有作用
        setTheme(R.style.AppTheme_NoActionBar);
        // Util receives this activity before any other Util call is made. The theme set just above
        // must also come before setContentView further down.
        Util.init(this);

        Util.getSignatures();
        Util.getCertificateFingerprint("SHA1");
        // Order kept here: the raw database resource is copied first, then DB.init and App.init
        // run after it.
        Util.copyDatabase(R.raw.homeangel);
        DB.init(this);
        DB.DEBUG = true;
        App.init();
        // Publishes this instance in a static field; setTabMsg and other classes call back into
        // the activity through it.
        App.AdvancedActivity = this;

        AppsFlyerLib.getInstance().sendDeepLinkData(this);

        // Nammu is initialised here because permission results are forwarded to it in
        // onRequestPermissionsResult.
        Nammu.init(this);

        // Connected here and again on each onResume; onStop disconnects it.
        Util.connectGoogleApiClient();

        mMyReceiver = new MyBroadcastReceiver();

        //------------------註冊廣播------------------
        IntentFilter intentFilter = new IntentFilter("MjHcMessage");
        // Registered on the context rather than through LocalBroadcastManager, and paired with the
        // unregister in onDestroy.
        registerReceiver(mMyReceiver, intentFilter);

        //////////////// Social Login //////////////////////////
        EasyLogin.initialize();
        // The EasyLogin instance is shared, so networks may already be registered by an earlier
        // activity instance. Their names are collected so that Google and Facebook are not added
        // twice.
        easyLogin = EasyLogin.getInstance();
        List<String> networks=new ArrayList<>();
        for (SocialNetwork socialNetwork : easyLogin.getInitializedSocialNetworks()) {
            networks.add(socialNetwork.getNetwork().name());
        }
        if (!networks.contains("GOOGLE_PLUS")) {
            easyLogin.addSocialNetwork(new GooglePlusNetwork(this));
        }
        if (!networks.contains("FACEBOOK")) {
            // Facebook login asks for the public profile and email permissions; onLoginSuccess
            // reads the email from the returned token.
            easyLogin.addSocialNetwork(new FacebookNetwork(this, Arrays.asList("public_profile", "email")));
        }

        NetworkStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Util.log("NetworkStateChange");
                // A sync runs only when Util.isConnect reports a connection; a disconnect event
                // only writes a log entry.
                if(Util.isConnect()) {
                    App.syncTableData(false, null);
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // setWebContentsDebuggingEnabled exists from API 19 (KITKAT), hence the version check.
            // It applies to every WebView in the app.
            WebView.setWebContentsDebuggingEnabled(true);
        }

        //initialize and create the image loader logic
        DrawerImageLoader.init(new AbstractDrawerImageLoader() {
            @Override
            public void set(ImageView imageView, Uri uri, Drawable placeholder, String tag) {
                try {
                    // Drawer images load through Glide, with the tag's placeholder shown in the
                    // meantime. Any exception is printed, not rethrown.
                    Glide.with(imageView.getContext())
                            .load(uri)
                            .placeholder(placeholder)
                            .into(imageView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void cancel(ImageView imageView) {
                // Called when the drawer releases a view, so a pending Glide load does not land in
                // a reused ImageView.
                Glide.clear(imageView);
            }

            @Override
            public Drawable placeholder(Context ctx, String tag) {
                //define different placeholders for different imageView targets
                //default tags are accessible via the DrawerImageLoader.Tags
                if (DrawerImageLoader.Tags.PROFILE.name().equals(tag)) {
                    // Profile pictures use the library's default placeholder. Account-header and
                    // "customUrlItem" images get a 56dp coloured square with blank text. Any other
                    // tag falls back to the superclass.
                    return DrawerUIUtils.getPlaceHolder(ctx);
                } else if (DrawerImageLoader.Tags.ACCOUNT_HEADER.name().equals(tag)) {
                    return new IconicsDrawable(ctx).iconText(" ").backgroundColorRes(R.color.primary).sizeDp(56);
                } else if ("customUrlItem".equals(tag)) {
                    return new IconicsDrawable(ctx).iconText(" ").backgroundColorRes(R.color.md_red_500).sizeDp(56);
                }

                return super.placeholder(ctx, tag);
            }
        });

        //set the view
        setContentView(R.layout.activity_sample);

        //set the toolbar from the layout as ActionBar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        // The layout's toolbar becomes the action bar, which the drawer toggle and the options
        // menu attach to.
        setSupportActionBar(toolbar);

        // An empty stored id means nobody is logged in. App.IsLogin is set true here only when an
        // id exists, and the tab bar uses it to lock tabs.
        App.UserId = Util.getAppConfigString("user_id");
        String user_name = "尚未登入";
        String user_role_name = "";
        String user_photo = "";
        if (!App.UserId.isEmpty()) {
            App.IsLogin = true;
            // If the id has no row in the local user table, the defaults above stay and the App
            // user fields are left as they were.
            Hashtable ht = DB.getRecord("user", "id", App.UserId);
            if (ht != null) {
                user_name = (String)ht.get("name");
                String user_email = (String)ht.get("email");
                String user_role = (String)ht.get("role");
                String user_access = (String)ht.get("access");
                user_photo = (String)ht.get("photo");
                String user_vendor = (String)ht.get("vendor");
                // Relative upload paths become absolute: "upload/a.jpg" turns into App.URL_BASE +
                // "upload/a.jpg". Other values pass through unchanged.
                if (user_photo.startsWith("upload/")) {
                    user_photo = App.URL_BASE + user_photo;
                }
                App.UserName = user_name;
                App.UserEmail = user_email;
                App.UserRole = user_role;
                // The drawer header shows this readable role name in its second line, not the
                // email.
                user_role_name = App.getRoleName(user_role);           //取得用戶角色名稱
                App.UserAccess = user_access;
                App.UserVendor = user_vendor;
            }
        }
        Util.log("user_photo:" + user_photo);
        // App gets the same three values that the drawer header is built from.
        App.updateProfile(user_name, user_role_name, user_photo);
        //Create the drawer profile
        profile = new ProfileDrawerItem().withName(user_name).withEmail(user_role_name).withIcon(user_photo).withIdentifier(0);

        //Create the AccountHeader
        buildHeader(true, savedInstanceState);

        //Create the drawer
        result = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withAccountHeader(headerResult) //set the AccountHeader we created earlier for the header
                .addDrawerItems(
                        new PrimaryDrawerItem().withName("版本資訊").withIdentifier(1).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                            @Override
                            public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                                // Shows the version name and code. Returning false lets the drawer
                                // close after the click, as every item here does.
                                Util.showAlert(String.format("Android 程式版本: %s (%d)", Util.getVersionName(), Util.getVersionCode()));
                                return false;
                            }
                        }),
                        new SecondaryDrawerItem().withName("離線打卡").withIdentifier(2).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                            @Override
                            public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                                {
                                    // Offline check-in needs a logged-in user with role "cg"; both
                                    // checks return false before any dialog appears.
                                    if (!App.checkUserId()) return false;
                                }
                                if (!App.checkUserRole("cg")) return false;
                                Util.showConfirm("確定要進行離線打卡嗎？", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        {
                                            // Record type "0" marks a check-in and "1" an
                                            // emergency. loc is "lat,lng", for example
                                            // "25.0,121.5", or empty when no location is known.
                                            Hashtable ht = new Hashtable();
                                            ht.put("user_id", App.UserId);
                                            ht.put("date", Util.getNow());
                                            ht.put("type", "0");    //0:打卡 1:緊急
                                            Location location = Util.getLocation();
                                            Util.log("Location:" + location);
                                            String loc = "";
                                            if (location != null) {
                                                double latitude = location.getLatitude();
                                                double longitude = location.getLongitude();
                                                loc = String.valueOf(latitude) + "," + String.valueOf(longitude);
                                            }
                                            ht.put("loc", loc);
                                            // Stored in the local offline_sign table through
                                            // DataSync. Unlike the emergency branch, no sync is
                                            // started here.
                                            DataSync.insertRecord("offline_sign", ht);
                                        }

                                        Util.showAlert("系統已經紀錄離線打卡時間，請在有網路時，補打卡簽退。");
                                    }
                                });
                                return false;
                            }
                        }),
                        new SecondaryDrawerItem().withName("客服專線").withIdentifier(3).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                            @Override
                            public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                                // The number comes from server config, with the built-in default
                                // used when the key is missing.
                                String phone = App.getConfig("service_tel", "0200000000");
                                // ACTION_DIAL only opens the dialer with the number filled in. The
                                // user still places the call, so no call permission is used.
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
                                startActivity(intent);

                                return false;
                            }
                        }),
                        new SecondaryDrawerItem().withName("緊急狀況").withIdentifier(4).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                            @Override
                            public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                                {
                                    // Same login and "cg" role gate as the offline check-in.
                                    if (!App.checkUserId()) return false;
                                }
                                if (!App.checkUserRole("cg")) return false;

                                // Two labels: dialog index 0 dials 110 and index 1 dials 119. Any
                                // other index leaves content empty and skips the rest.
                                String[] items = "１１０,１１９".split(",");
                                Util.showAlert("選擇要撥打的緊急電話：", items, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Empty when the user row is missing, which gives a
                                        // message that starts with a space.
                                        String user_info = getUserInfo();
                                        String content = "";

                                        if (which == 0) {
                                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "110", null));
                                            startActivity(intent);
                                            content = String.format("%s 嘗試撥打緊急電話110", user_info);
                                        } else if (which ==1) {
                                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "119", null));
                                            startActivity(intent);
                                            content = String.format("%s 嘗試撥打緊急電話119", user_info);
                                        }
                                        if (which == 0 || which == 1) {

                                            // sendSMS returns at once when offline, but the record
                                            // below is still written locally in either case.
                                            sendSMS(content);

                                            Hashtable ht = new Hashtable();
                                            ht.put("user_id", App.UserId);
                                            ht.put("date", Util.getNow());
                                            ht.put("type", "1");    //0:打卡 1:緊急
                                            Location location = Util.getLocation();
                                            Util.log("Location:" + location);
                                            String loc = "";
                                            if (location != null) {
                                                double latitude = location.getLatitude();
                                                double longitude = location.getLongitude();
                                                loc = String.valueOf(latitude) + "," + String.valueOf(longitude);
                                            }
                                            ht.put("loc", loc);
                                            ht.put("content", content);
                                            // The emergency record also carries the message text.
                                            // It is synced at once when online; otherwise it waits
                                            // for the next sync.
                                            DataSync.insertRecord("offline_sign", ht);

                                            if (Util.isConnect()) {
                                                App.syncTableData(false, null);
                                            }
                                        }
                                    }
                                });

                                return false;
                            }
                        }),
                        new SecondaryDrawerItem().withName("清除網頁快取").withIdentifier(5).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                            @Override
                            public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                                // Clears the global cache first, then the first fragment's own
                                // cache (its errors are swallowed), then reloads every page.
                                Util.clearCache();
                                WebViewFragment fragment = (WebViewFragment) mFragments.get(0);     //只working for 首頁
                                if (fragment instanceof CacheWebViewFragment) {
                                    CacheWebViewFragment cacheWebViewFragment = (CacheWebViewFragment)fragment;
                                    if (cacheWebViewFragment != null) {
                                        try {
                                            ((CacheWebViewFragment)fragment).clearCache();
                                        }
                                        catch (Exception ex) {
                                        }
                                    }
                                }

                                //clear, reset webview
                                reloadAll();

                                return false;
                            }
                        })
                )

                .withOnDrawerNavigationListener(new Drawer.OnDrawerNavigationListener() {
                    // Reached when menu_2 has swapped the hamburger for the back arrow; tapping
                    // the arrow finishes the activity.
                    @Override
                    public boolean onNavigationClickListener(View clickedView) {
                        //this method is only called if the Arrow icon is shown. The hamburger is automatically managed by the MaterialDrawer
                        //if the back arrow is shown. close the activity
                        AdvancedActivity.this.finish();
                        //return true if we have consumed the event
                        return true;
                    }
                })
                .withSavedInstance(savedInstanceState)
                .build();
        // For role "user", the offline check-in (2) and emergency (4) items are removed. Role "cg"
        // and logged-out sessions keep all five items, and the handlers do their own checks.
        if (!App.UserId.isEmpty()) {
            if (App.UserRole.equals("user")) {       //一般用戶
                result.removeItem(2);
                result.removeItem(4);
            } else if (App.UserRole.equals("cg")) {
                //照管員
            }
        }

        // One bridge object is shared by all fragments. addFragment hands it each fragment so page
        // JavaScript can reach them.
        App.WebAppInterface = new WebAppInterface(this);
        // Stagger step in milliseconds between page loads; 800 unless configured.
        int load_delay = App.getConfigInt("load_delay", 800);
        for (int i = 0; i < mTitles.length; i++) {
            CacheWebViewFragment fragment = new CacheWebViewFragment();
            // Every page forces the cache strategy, starts with network images blocked, and
            // accepts any MIME type for uploads.
            fragment.CACHE_STRATEGY = WebViewCache.CacheStrategy.FORCE;
            fragment.BLOCK_NETWORK_IMAGE = true;
            fragment.UPLOAD_MIME_TYPE = "*/*";

            if (i == 0) {
                fragment.SHOW_PROGRESS = true;      //只顯示首頁的載入進度
            }

            String param = "";
            if (!App.UserId.isEmpty()) {
                param = String.format("user_id,%s/", App.UserId);
            }

            // The initial URL is the bare tab path; the user segment is added only by
            // setWebViewHome.
            fragment.URL = String.format("https://%s%s", App.SERVER_APP, mUris[i]);

            // 延遲一些時間再載入網頁，因為初始第一個網頁動作較多，可以先降低CPU使用率
            fragment.DELAY = i * load_delay;
            if (App.IsFirstRun || App.UserId.isEmpty()) {
                if (i == 0) {
                    fragment.DELAY = 0;
                } else {
                    //首次執行，或未登入，完成登入後(setWebviewHome)才開始載入URL
                    fragment.DELAY = -1;
                }
            }
            // Fragments are registered with the bridge in tab order, before the bridge is attached
            // to the fragment below.
            App.WebAppInterface.addFragment(fragment);

            // 註冊JS Bridge
            fragment.JavascriptInterface = App.WebAppInterface;
            // Handler that hides the tab bar while the keyboard shows. It receives the fragment's
            // view group in msg.obj.
            fragment.GlobalLayoutHandler = GlobalLayoutHandler;
            // A fixed mobile browser string; the device id is added separately through
            // USER_AGENT_APPEND below.
            fragment.USER_AGENT = "Mozilla/5.0 (Linux; Android 7.0; SM-G930V Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.125 Mobile Safari/537.36";
            mFragments.add(fragment);
            // 加入Tab
            mTabEntities.add(new TabEntity(mTitles[i], mIconSelectIds[i], mIconUnselectIds[i]));
            if (!App.UserId.isEmpty()) {
                // The token is the MD5 of the user id. setAuthorizationToken later replaces it on
                // every fragment.
                fragment.setAuthorizationToken(Util.md5(App.UserId));
            }

            fragment.USER_AGENT_APPEND = "Device/" + Util.getDeviceId();
        }

        mViewPager = (NoSwipeViewPager) findViewById(R.id.vp_2);
        // A limit of 5 with five pages keeps every fragment alive, so the WebViews survive tab
        // switches and background refresh calls can still find them.
        mViewPager.setOffscreenPageLimit(5);
        // The adapter serves the prebuilt fragments from mFragments instead of creating new ones.
        mViewPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));

        mTabLayout_2 = (CommonTabLayout) findViewById(R.id.tl_2);
        // Wires the tabs and pager together; it needs the adapter set just above.
        tl_2();

        //開啟的第一個頁面，要判斷是否為通知的部分
        String message_json = Util.getAppConfigString("message_json", "");
        // A notification stored before launch is replayed with tab switching on and alerts off.
        // processMessage clears the stored value first, so it is not replayed again.
        if (!message_json.isEmpty()) {
            processMessage(message_json, true, false);
        }

        // Only logged-in users sync. After the sync callback, the drawer profile is refreshed from
        // the updated table.
        if (!App.UserId.isEmpty()) {
            //延遲 5 秒同步，Web Login 已經完成
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    App.syncTableData(false, new Handler() {
                        @Override
                        public void handleMessage(Message inputMessage) {
                            App.updateProfile();
                        }
                    });
                }
            }, 5000);    //5s
        }

        // On first run, the four badge counters are seeded with 0, which processMessage treats as
        // no badge.
        if (App.IsFirstRun) {
            //這裡預設等於0，就不會顯示數字
            Util.setAppConfigIntDefault("badge_request", 0);
            Util.setAppConfigIntDefault("badge_order", 0);
            Util.setAppConfigIntDefault("badge_message", 0);
            Util.setAppConfigIntDefault("badge_notify", 0);
        }

        // The schema upgrade runs before DB.parseSchema reads the schema. The 5 s delayed sync
        // above starts later.
        App.upgradeDatabaseSchema();
        DB.parseSchema();
        Util.verifyStoragePermissions();
    }

    /**
     * Shows a cancelable dialog holding a WebView and loads url into it. The dialog is returned so
     * the caller can dismiss it.
     */
    public Dialog showWebView(String title, String url) {
        final Dialog dialog = new Dialog(this);
//			1.去头 ;title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_webview_);

//			2.设置内容
        dialog.setTitle(title);

//			3.设置点击外部可取消
        dialog.setCancelable(true);
        dialog.show();
//			4.设置大小 先得到这个Activity的DisplayMetrics对象
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
// 得到窗口的高和宽
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        // The size is set after show(), as a share of the screen. On 1080x1920 it becomes
        // 1069x1824 pixels, since the int casts drop the fraction.
        dialog.getWindow().setLayout((int) (width * 0.99), (int) (height * 0.95));

        WebView webView = (WebView) dialog.findViewById(R.id.webView);
        Util.loadURL(webView, url);

        return dialog;
    }

    private IProfile profile;
    private IProfile profile2;
    private IProfile profile3;
    private IProfile profile4;
    private IProfile profile5;

    /**
     * Replaces the header entry with identifier 0, the same id onCreate used, so the header swaps
     * it instead of adding one. A null or empty photo falls back to App.URL_BASE +
     * "images/empty.png". headerResult must already be built.
     */
    public void updateProfile(String new_name, String new_email, String new_photo) {
        profile = new ProfileDrawerItem().withName(new_name).withEmail(new_email).withIdentifier(0);
        if (new_photo != null && !new_photo.isEmpty()) {
            profile.withIcon(new_photo);
        } else {
            profile.withIcon(App.URL_BASE + "images/empty.png");
        }
        headerResult.updateProfile(profile);
    }

    /**
     * Runs when the existing instance is brought up again with a new intent. setIntent makes
     * getIntent return that intent, which the restart below relies on.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Util.log("onNewIntent");
        setIntent(intent);

        App.checkVersion();     //version check when resume
        refreshAll();

        // Two seconds later, if any fragment still has no WebView, the activity restarts itself
        // with the same intent and no transition animations.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int n_frags = mFragments.size();
                int empty = 0;
                for (int i = 0; i < n_frags; i++) {
                    eclipse.v4.WebViewFragment fragment = (eclipse.v4.WebViewFragment) mFragments.get(i);
                    if (fragment == null || fragment.webView == null) {
                        empty++;
                    }
                }
                if (empty > 0) {
                    // 有網頁尚未建立，重新啟動Activity
                    Intent intent = getIntent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();

                    overridePendingTransition(0, 0);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
            }
        }, 2000);    //2s

    }

    /**
     * Undoes both registrations made in onResume. Both run on every resume/pause pair, so
     * registering and unregistering stay balanced.
     */
    @Override
    protected void onPause() {              //Multiple call
        Util.log("onPause");
        //------取消广播------
        unregisterReceiver(NetworkStateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        //--------
        super.onPause();
    }

    @Override
    protected void onStop() {
        Util.log("onStop");
        super.onStop();

        // This disconnect pairs with the connect in onResume. The time written next is what
        // onResume measures idle time from.
        Util.disconnectGoogleApiClient();

        //mark last active time
        Util.setAppConfigString("last_active", Util.getNow());
    }

    @Override
    protected void onResume() {             //Multiple call
        Util.log("onResume");

        // Local broadcasts with action "homeangel_event" reach processMessage only while the
        // activity is resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("homeangel_event"));

        Util.connectGoogleApiClient();

        registerReceiver(NetworkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        super.onResume();
        // Util gets this activity after super.onResume, on every resume.
        Util.setActivity(this);

        ResumeCount++;
        // Idle check: auto_reload is in minutes, 30 by default, so the limit is 1800 s. A
        // 31-minute gap gives 1860 s, which reloads every page and restarts the clock. A missing
        // last_active defaults to now and never triggers a reload.
        if (ResumeCount > 1) {      //第一次不檢查
            String last_active = Util.getAppConfigString("last_active", Util.getNow());
            int auto_reload = Util.parseInt(App.getConfig("auto_reload", "30"));       //透過資料庫取得設定資訊，動態設定
            int sec = Util.getDateDiffSecond(last_active, Util.getNow());
            if (sec > (auto_reload * 60)) {
                //閒置超過設定時間，reload
                Util.setAppConfigString("last_active", Util.getNow());
                reloadAll();
            }
        }

    }

    /**
     * Handles a JSON notification with keys type, url, message and sync. intent decides whether
     * the pager moves to the matching tab; alert decides whether a chat message is toasted. The
     * first type chain picks the tab and refresh, the second a standalone display type, and then
     * the badges are redrawn.
     */
    public void processMessage(String jb, boolean intent, boolean alert) {
        // Cleared first, so a pending notification is consumed even if handling fails below.
        Util.setAppConfigString("message_json", "");

        JSONObject json = Util.toJSONObject(jb);
        Hashtable ht = Util.toHashtable(json);
        String type = (String)ht.get("type");
        String url = (String)ht.get("url");
        String message = (String)ht.get("message");
        String sync = (String)ht.get("sync");

        // Any exception, for example a missing type, or a missing message for request or order,
        // ends handling here and skips the badge update.
        try {
            if (sync == null) {
                sync = "";
            }
            if (type.equals("index") || type.equals("home")) {
                //首頁
                if (intent) mViewPager.setCurrentItem(0);
            } else if (type.equals("request")) {
                //預約
                if (intent) mViewPager.setCurrentItem(1);

                // Request tab: a non-empty message is alerted, then the page's framework7_refresh
                // function is called if its WebView exists.
                if (!message.isEmpty()) {
                    Util.showAlert(message);
                }

                WebViewFragment fragment = (WebViewFragment) mFragments.get(1);
                if (fragment != null && fragment.webView != null) {
                    fragment.webView.loadUrl("javascript:framework7_refresh()");
                }
            } else if (type.equals("order")) {
                //訂單
                if (intent) mViewPager.setCurrentItem(2);

                if (!message.isEmpty()) {
                    Util.showAlert(message);
                }

                // sync "1" refreshes the local tables. When that is done, the order page is
                // refreshed only if it is not the visible tab.
                if (sync.equals("1")) {
                    //同步資料庫
                    App.syncTableData(false, new Handler() {
                        @Override
                        public void handleMessage(Message inputMessage) {
                            if (mTabLayout_2.getCurrentTab() != 2) {
                                WebViewFragment fragment = (WebViewFragment) mFragments.get(2);
                                if (fragment != null && fragment.webView != null) {
                                    fragment.webView.loadUrl("javascript:framework7_refresh()");
                                }
                            }
                        }
                    });
                }

            } else if (type.equals("message")) {
                //聊聊
                if (intent) mViewPager.setCurrentItem(3);
                if (alert && !message.isEmpty()) {
                    Util.showToastLong(message);
                }

                // The chat page is refreshed only when the chat tab is the one shown.
                int currentTabId = mTabLayout_2.getCurrentTab();
                if (currentTabId == 3) {
                    WebViewFragment fragment = (WebViewFragment) mFragments.get(currentTabId);
                    if (fragment != null && fragment.webView != null) {
                        fragment.webView.loadUrl("javascript:framework7_refresh()");      //呼叫前端函數
                    }
                }

            } else if (type.equals("my") || type.equals("notify")) {
                //我的
                if (intent) mViewPager.setCurrentItem(4);
            } else if (type.equals("sync")) {
                //同步資料表
                App.syncTableData(false, null);
            }

            // Independent of the chain above: these types only display message. For example, type
            // "toast" gives a short toast and moves no tab.
            if (type.equals("toast")) {
                Util.showToast(message);
            } else if (type.equals("toast_long")) {
                Util.showToastLong(message);
            } else if (type.equals("snackbar")) {
                Util.showSnackbar(message);
            } else if (type.equals("alert")) {
                Util.showAlert(message);
            } else if (type.equals("confirm")) {
                // Both buttons only close the dialog.
                Util.showConfirm("", message, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
            }

            // Badges are drawn from the stored counters: 1 request, 2 order, 3 message, 4 notify.
            // badge_order 3 shows 3 on tab 2. A zero counter is skipped, not hidden.
            int badge_request = Util.getAppConfigInt("badge_request", 0);
            if (badge_request != 0) {
                mTabLayout_2.showMsg(1, badge_request);
            }
            int badge_order = Util.getAppConfigInt("badge_order", 0);
            if (badge_order != 0) {
                mTabLayout_2.showMsg(2, badge_order);
            }
            int badge_message = Util.getAppConfigInt("badge_message", 0);
            if (badge_message != 0) {
                mTabLayout_2.showMsg(3, badge_message);
            }
            int badge_notify = Util.getAppConfigInt("badge_notify", 0);
            if (badge_notify != 0) {
                mTabLayout_2.showMsg(4, badge_notify);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the page's framework7_refresh on the visible tab. Unlike the other refresh helpers, it
     * posts nothing and takes its index from the tab bar.
     */
    public void refreshCurrent() {

        int tabId = mTabLayout_2.getCurrentTab();

        WebViewFragment fragment = (WebViewFragment) mFragments.get(tabId);
        fragment.webView.loadUrl("javascript:framework7_refresh()");

    }

    public void refreshAll() {

        // Posted to the main looper because WebView methods must run on the UI thread and this may
        // be called from other threads. Pages without a WebView yet are skipped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                int n_frags = mFragments.size();
                for (int i = 0; i < n_frags; i++) {
                    eclipse.v4.WebViewFragment fragment = (eclipse.v4.WebViewFragment) mFragments.get(i);
                    if (fragment == null || fragment.webView == null) {
                        continue;
                    }
                    fragment.webView.loadUrl("javascript:framework7_refresh()");
                }

            }
        });

    }

    /**
     * Sets each fragment's URL to its tab path plus the user segment; id 42 gives
     * .../public/public/index/user_id,42/. With no user id, the bare path is kept. Nothing here
     * loads the URL.
     */
    public void setWebViewHome() {
        // Homepage
        int n_frags = mFragments.size();
        for (int i = 0; i < n_frags; i++) {
            eclipse.v4.WebViewFragment fragment = (eclipse.v4.WebViewFragment) mFragments.get(i);

            String param = "";
            if (!App.UserId.isEmpty()) {
                param = String.format("user_id,%s/", App.UserId);
            }

            fragment.URL = String.format("https://%s%s%s", App.SERVER_APP, mUris[i], param);
            Util.log(fragment.URL);
        }

    }

    /**
     * Shows a toast and calls loadHome on all five fragments on the main thread. The drawer's
     * cache item and the idle check in onResume use it.
     */
    public void reloadAll() {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Util.showToastLong("重新載入所有網頁");

                int n_frags = mFragments.size();
                for (int i = 0; i < n_frags; i++) {
                    eclipse.v4.WebViewFragment fragment = (eclipse.v4.WebViewFragment) mFragments.get(i);
                    fragment.loadHome();

                }

            }
        });

    }

    /**
     * Clears the back history of each existing WebView on the main thread; the current pages stay
     * as they are.
     */
    public void clearAll() {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                int n_frags = mFragments.size();
                for (int i = 0; i < n_frags; i++) {
                    eclipse.v4.WebViewFragment fragment = (eclipse.v4.WebViewFragment) mFragments.get(i);
                    WebView webView = fragment.webView;
                    if (webView != null) {
                        webView.clearHistory();
                    }
                }

            }
        });

    }

    /**
     * Passes the token to every fragment, replacing the MD5 value set in onCreate.
     */
    public void setAuthorizationToken(String token) {
        int n_frags = mFragments.size();
        for (int i = 0; i < n_frags; i++) {
            eclipse.v4.WebViewFragment fragment = (eclipse.v4.WebViewFragment) mFragments.get(i);
            fragment.setAuthorizationToken(token);
        }
    }

    /**
     * Returns the name line from the local user row, or an empty string when the row is missing.
     */
    public String getUserInfo() {
        String user_info = "";
        String user_name = "";
        Hashtable ht = DB.getRecord("user", "id", App.UserId);
        if (ht != null) {
            //使用者資料
            user_name = (String)ht.get("name");
            user_info = String.format("姓名：%s", user_name);
        }
        return user_info;
    }
    /**
     * Posts content as "text" to the SMS endpoint through Util.getURL. When offline it returns
     * without sending or queueing anything.
     */
    public void sendSMS(String content) {
        if (!Util.isConnect()) {
            return;
        }
        String url = App.getAppURL(App.URI_SEND_SMS);
        Hashtable ht = new Hashtable();
        ht.put("text", content);

        Util.getURL(url, ht);
    }

    //message artical
    public void sendMessage(String message) {
        // Runs on the main thread and calls the chat page's send_message with the text as a
        // single-quoted JavaScript string. The ringtone plays only when the chat WebView exists.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                WebViewFragment fragment = (WebViewFragment) mFragments.get(3);
                // 跳脫字元，避免破壞JavaScript字串
                String escaped = message != null ? message.replace("\\", "\\\\").replace("'", "\\'") : null;
                // Backslashes are doubled before quotes are escaped, so the backslashes added for
                // quotes are not doubled again: It's becomes It\'s. A null message gives the text
                // null.
                String message2 = String.format("javascript:send_message('%s')", escaped);
                if (fragment != null && fragment.webView != null) {
                    fragment.webView.loadUrl(message2);
                    Util.playRingtoneNotification();
                }
            }
        });
    }

    //Send Image
    public void sendImage(String filename) {
        // Uploads the temp file to the message upload endpoint with "type,image/" appended and
        // gets back the stored path. This runs on the caller's thread and waits for the upload's
        // result.
        String uploadServerUri = App.getAppURL(App.URI_MESSAGE_UPLOAD) + "type,image/";
        Util.log(uploadServerUri);
        String filename2 = Util.uploadFile2(uploadServerUri, filename);
        Util.log("uploadFile2:" + filename2);

        //刪除暫存檔
        Util.deleteFile(filename);

        // The uploaded path becomes an img tag sent as a chat message; the local temp file was
        // already deleted above.
        String message = String.format("<img src=\"%s\"/>", filename2);

        //Send
        sendMessage(message);
    }

    //Send Audio
    public void sendAudio(String filename) {
        // Same upload, delete and send steps as sendImage, with "type,audio/" and an audio element
        // of type audio/mpeg.
        String uploadServerUri = App.getAppURL(App.URI_MESSAGE_UPLOAD) + "type,audio/";
        Util.log(uploadServerUri);
        String filename2 = Util.uploadFile2(uploadServerUri, filename);
        Util.log("uploadFile2:" + filename2);

        //刪除暫存檔
        Util.deleteFile(filename);

        //enter message
        String message = String.format("<audio controls=\"controls\"><source src=\"%s\" type=\"audio/mpeg\" /></audio>", filename2);

        //Send
        sendMessage(message);
    }

    //Send Video
    public void sendVideo(String filename) {
        // Same steps with "type,video/" and a 200-pixel-wide video element of type video/mp4;
        // called from onActivityResult after a capture.
        String uploadServerUri = App.getAppURL(App.URI_MESSAGE_UPLOAD) + "type,video/";
        Util.log(uploadServerUri);
        String filename2 = Util.uploadFile2(uploadServerUri, filename);
        Util.log("uploadFile2:" + filename2);

        //刪除暫存檔
        Util.deleteFile(filename);

        String message = String.format("<video id=\"movie\" width=200 controls><source src=\"%s\" type=\"video/mp4\" /></video>", filename2);

        //Send
        sendMessage(message);
    }

    public void switchTab(int index, String js) {
        // Moves to tab index, reloads its base path and then runs js in it. index must be 0 to 4,
        // and js must not be null.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                mViewPager.setCurrentItem(index);

                String url = String.format("https://%s%s", App.SERVER_APP, mUris[index]);
                int delay = 0;
                String script = !js.isEmpty() ? js : "";
                if (!url.isEmpty()) {
                    Util.log(url);

                    WebViewFragment tempFragment2 = (WebViewFragment) mFragments.get(index);
                    if (tempFragment2 != null && tempFragment2.webView != null) {
                        Util.log("url2:" + tempFragment2.webView.getUrl());
                        Util.log("loadUrl:" + url);

                        // When the page is reloaded, the script waits 2500 ms for it. Without a
                        // WebView the load is skipped and the script is tried at once, where the
                        // null check drops it.
                        tempFragment2.webView.loadUrl(url);
                        delay = 2500;
                    }

                }

                WebViewFragment fragment = (WebViewFragment) mFragments.get(index);
                String finalJs = script;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Util.log("javascript:" + finalJs);
                        if (fragment != null && fragment.webView != null) {
                            fragment.webView.loadUrl("javascript:" + finalJs);
                        }
                    }
                }, delay);

            }
        });
    }

    /**
     * Posts the badge change to the main thread, reaching the tab bar through
     * App.AdvancedActivity.
     */
    public void setTabMsg(int index, int msg_count) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                App.AdvancedActivity.mTabLayout_2.showMsg(index, msg_count);
            }
        });
    }

    /**
     * Menu refresh. When offline it shows a toast and stops. Otherwise it reads the visible page's
     * body HTML to choose between a full reload and a page-side refresh.
     */
    public void refresh() {
        if (!Util.isConnect()) {
            Util.showToast("目前沒有網路連線");
            return;
        }
        int index = mViewPager.getCurrentItem();
        WebViewFragment fragment = (WebViewFragment) mFragments.get(index);
        if (fragment != null && fragment.webView != null) {
            //獲得html內容
            String script = "(function(){return window.document.body.outerHTML})();";
            fragment.webView.evaluateJavascript(script,
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String html){

                            // evaluateJavascript returns the value JSON-encoded, on the UI thread.
                            // A result under 200 characters, or one containing
                            // ERR_INTERNET_DISCONNECTED, counts as a broken page and loads home.
                            if (html.length() < 200 || html.contains("ERR_INTERNET_DISCONNECTED")) {
                                //網頁內容不完整，重新載入首頁
                                fragment.loadHome();
                                Util.showToast("重新載入網頁");

                            } else {
                                fragment.webView.loadUrl("javascript:framework7_refresh()");
                                Util.showToast("重新整理網頁");
                            }

                        }
                    });

        }
    }

    @Override
    protected void onDestroy() {              //Multiple call
        {
            Util.log("onDestroy");
            // Unregisters the receiver from onCreate. Each WebView that still has a parent is
            // detached, stopped, cleared, destroyed and nulled; one without a parent is left
            // alone.
            unregisterReceiver(mMyReceiver);
            int cnt = mFragments.size();
            for (int i = 0; i < cnt; i++) {
                final WebViewFragment fragment = (WebViewFragment) mFragments.get(i);
                if (fragment.webView != null) {
                    ViewGroup parent = (ViewGroup) fragment.webView.getParent();
                    if (parent != null) {
                        parent.removeAllViews();
                        fragment.webView.stopLoading();
                        fragment.webView.removeAllViews();
                        fragment.webView.destroy();
                        fragment.webView = null;
                    }
                }
            }
        }
        //--------
        super.onDestroy();
    }

    /**
     * Gives the tab bar its entries, ties tab clicks to the pager and pager changes back to the
     * tab bar, then starts on the home page.
     */
    private void tl_2() {
        mTabLayout_2.setTabData(mTabEntities);
        mTabLayout_2.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                Util.log("onTabSelect:" + String.valueOf(position));

                // Logged out: only home is allowed. The bar jumps back to 0, and the pager is
                // never moved.
                if (!App.IsLogin && position != 0) {
                    //還沒登入，不允許切換至其他功能頁面
                    mTabLayout_2.setCurrentTab(0);
                    Util.showToast("尚未登入，無法使用其他功能");
                } else if (App.UserAccess.equals("2")      //資格審核中
                            && position != 0 && position != 4) {
                    //資格審核中，不允許切換至其他功能頁面 - 只能有首頁、我的
                    mTabLayout_2.setCurrentTab(4);
                    // Under review (access "2"): only home and my are allowed, so both the bar and
                    // the pager go to tab 4.
                    mViewPager.setCurrentItem(4);
                    Util.showToast("請於我的專區將相關證照資料補齊後再通知客服進行審核");
                } else {
                    // Allowed switch: the tab's stored badge counter is zeroed and its badge
                    // hidden, so processMessage will not redraw it until the counter rises again.
                    mViewPager.setCurrentItem(position);
                    // Remove badge
                    if (position == 1) {
                        Util.setAppConfigInt("badge_request", 0);
                    } else if (position == 2) {
                        Util.setAppConfigInt("badge_order", 0);
                    } else if (position == 3) {
                        Util.setAppConfigInt("badge_message", 0);
                    } else if (position == 4) {
                        Util.setAppConfigInt("badge_notify", 0);
                    }
                    mTabLayout_2.hideMsg(position);

                    // When tab_refresh is "1", the default, the tab's page is refreshed on every
                    // switch.
                    if (App.IsLogin) {
                        String tab_refresh = App.getConfig("tab_refresh", "1");
                        Util.log("tab_refresh:" + tab_refresh);
                        if (tab_refresh.equals("1")) {
                            WebViewFragment fragment = (WebViewFragment) mFragments.get(position);
                            if (fragment != null && fragment.webView != null) {
                                fragment.webView.loadUrl("javascript:framework7_refresh()");
                            }
                        }
                    }

                }

            }

            @Override
            public void onTabReselect(int position) {
                Util.log("onTabReselect:" + String.valueOf(position));

                //隱藏數字標記
                mTabLayout_2.hideMsg(position);
            }
        });

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab bar in step when the pager is moved from code, for example by
                // processMessage or switchTab.
                mTabLayout_2.setCurrentTab(position);

                // The payment handling below runs only when cash_external is "0"; the default "1"
                // skips it.
                String cash_external = App.getConfig("cash_external", "1");       //外部付款

                //記錄
                mFirebaseAnalytics.logEvent("tab" + String.valueOf(position), null);

                if (position == 1) {
                    WebViewFragment fragment = (WebViewFragment) mFragments.get(1);
                    if (fragment != null && fragment.webView != null
                    && cash_external.equals("0")) {
                        String url = fragment.webView.getUrl();

                        // If the request page is already on one of the payment base URLs, menu_1
                        // becomes the close-payment action and the user is asked whether to return
                        // to the request home.
                        if (url != null &&
                                (url.startsWith(App.URL_ECPAY_BASE) || url.startsWith(App.URL_ECPAY_BASE_TEST))) {
                            MenuItem menuItem = menu.findItem(R.id.menu_1);
                            menuItem.setTitle(App.CLOSE_ECPAY);

                            if (mDialog == null || !mDialog.isShowing()) {
                                mDialog = Util.showConfirm("目前在外部付款頁面，是否要返回預約首頁？", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        fragment.loadHome();
                                    }
                                });
                            }
                        }

                        if (!hasSetWebViwClient) {
                            // setWebViewClient replaces whatever client the WebView had, so from
                            // here on this client sees each page finish on the request tab.
                            fragment.webView.setWebViewClient(new WebViewClient() {

                                @Override
                                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                    Util.log("onPageStarted:" + url);
                                    super.onPageStarted(view, url, favicon);
                                }

                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    Util.log("onPageFinished:" + url);
                                    super.onPageFinished(view, url);

                                    //外部付款 - 完成
                                    if (url.startsWith(App.URL_ECPAY_RESULT) || url.startsWith(App.URL_ECPAY_RESULT_TEST)) {
                                        // On the result pages, window.close is redefined to
                                        // navigate to the fragment's start URL, so a page that
                                        // calls close returns to the request home instead.
                                        String script = String.format("window.close = function () {window.location.href = '%s'}", fragment.URL);
                                        fragment.webView.loadUrl("javascript:" + script);
                                        mDialog = Util.showConfirm("請問要返回預約首頁嗎？", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                fragment.loadHome();
                                            }
                                        });
                                    }

                                    //外部付款 - 同意
                                    if (url.startsWith(App.URL_ECPAY_RESULT2) || url.startsWith(App.URL_ECPAY_RESULT2_TEST)) {
                                        // The second result page gets an alert and the same
                                        // window.close override.
                                        mDialog = Util.showAlert("請依資訊儘速付款，付款完成後請點擊右上「關閉付款」離開。");
                                        String script = String.format("window.close = function () {window.location.href = '%s'}", fragment.URL);
                                        fragment.webView.loadUrl("javascript:" + script);
                                    }

                                    // The menu title follows the URL: payment pages get the
                                    // close-payment title and any other page the refresh title.
                                    // onOptionsItemSelected uses that title to choose its action.
                                    MenuItem menuItem = menu.findItem(R.id.menu_1);
                                    if (url.startsWith(App.URL_ECPAY_BASE) || url.startsWith(App.URL_ECPAY_BASE_TEST)) {
                                        menuItem.setTitle(App.CLOSE_ECPAY);
                                    } else {
                                        menuItem.setTitle("重新整理");
                                    }

                                }
                            });
                        }

                    }
                } else if (menu != null) {
                    // Selecting any tab other than request resets menu_1 to the refresh title,
                    // once the menu exists.
                    MenuItem menuItem = menu.findItem(R.id.menu_1);
                    if (menuItem != null) {
                        menuItem.setTitle("重新整理");
                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mViewPager.setCurrentItem(0);

    }

    /**
     * Sets a form field on the visible page through the page's jQuery: name bp1 with value 120
     * runs $('#bp1').val("120"). JSONObject.quote turns the value into a quoted, escaped string;
     * name is inserted as it is.
     */
    void setWebValue(String name, String value) {
        int id = mTabLayout_2.getCurrentTab();
        WebViewFragment fragment = (WebViewFragment) mFragments.get(id);
        fragment.webView.evaluateJavascript(String.format("$('#%s').val(%s)", name, JSONObject.quote(value)), null);
    }

    /**
     * Builds the drawer header around profile, in compact or full style; profile must be set
     * before the first call. The menu rebuilds it without saved state.
     */
    private void buildHeader(boolean compact, Bundle savedInstanceState) {
        // Create the AccountHeader
        headerResult = new AccountHeaderBuilder()
                .withActivity(this)
                .withHeaderBackground(R.drawable.header)
                .withCompactStyle(compact)
                .addProfiles(
                        profile
                )
                .withOnAccountHeaderListener(new AccountHeader.OnAccountHeaderListener() {
                    @Override
                    public boolean onProfileChanged(View view, IProfile profile, boolean current) {
                        //sample usage of the onProfileChanged listener
                        //if the clicked item has the identifier 1 add a new profile ;)
                        if (profile instanceof IDrawerItem && ((IDrawerItem) profile).getIdentifier() == 1) {
                            IProfile newProfile = new ProfileDrawerItem().withNameShown(true).withName("Batman").withEmail("batman@mail.example").withIcon(getResources().getDrawable(R.drawable.profile5));
                            if (headerResult.getProfiles() != null) {
                                //we know that there are 2 setting elements. set the new profile above them ;)
                                headerResult.addProfile(newProfile, headerResult.getProfiles().size() - 2);
                            } else {
                                headerResult.addProfiles(newProfile);
                            }
                        }

                        //false if you have not consumed the event and it should close the drawer
                        return false;
                    }
                })
                .withSavedInstance(savedInstanceState)
                .build();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // Kept for the page-change listener, which renames menu_1.
        this.menu = menu;

        return true;
    }

    //Options menu
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = menuItem.getItemId();

        switch (id) {
            case R.id.menu_1:
                // menu_1's action depends on its current title, set by the page-change code:
                // either refresh, or load the request tab's home to leave a payment page.
                String text = menuItem.getTitle().toString();
                if (text.equals("重新整理")) {
                    refresh();
                } else if (text.equals(App.CLOSE_ECPAY)) {
                    //返回第一頁
                    WebViewFragment fragment = (WebViewFragment)mFragments.get(1);
                    if (fragment != null) {
                        fragment.loadHome();
                    }
                }
                return true;
            case R.id.menu_2:
                // menu_2 shows the back arrow, whose click finishes the activity through the
                // drawer's navigation listener; menu_3 restores the hamburger.
                result.getActionBarDrawerToggle().setDrawerIndicatorEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                return true;
            case R.id.menu_3:
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                result.getActionBarDrawerToggle().setDrawerIndicatorEnabled(true);
                return true;
            case R.id.menu_4:
                // menu_4 and menu_5 rebuild the header in compact or full style and attach it to
                // the existing drawer.
                buildHeader(true, null);
                result.setHeader(headerResult.getView());
                headerResult.setDrawer(result);
                return true;
            case R.id.menu_5:
                buildHeader(false, null);
                result.setHeader(headerResult.getView());
                headerResult.setDrawer(result);
                return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //add the values which need to be saved from the drawer to the bundle
        outState = result.saveInstanceState(outState);
        //add the values which need to be saved from the accountHeader to the bundle
        outState = headerResult.saveInstanceState(outState);

        // Drawer and header state are added before super saves, and come back through
        // withSavedInstance in onCreate.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        if (result != null && result.isDrawerOpen()) {
            //when the drawer is open. close it. if it is closed close the activity
            result.closeDrawer();
        } else {
            // With the drawer closed, the back key goes to Util.doubleBackCloseApp instead of
            // finishing directly.
            Util.doubleBackCloseApp(null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go to Nammu, which was set up in onCreate.
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Util.log("onActivityResult");
        Util.log(data);

        super.onActivityResult(requestCode, resultCode, data);

        // Forwarded first for every request code, so social login results reach EasyLogin and
        // release socialLogin.
        easyLogin.onActivityResult(requestCode, resultCode, data);

        try {
            // A captured video is uploaded from the path of the returned URI and the method ends.
            // A null data intent throws and is caught below.
            if (requestCode == Util.REQUEST_VIDEO_CAPTURE) {
                Util.log("REQUEST_VIDEO_CAPTURE");

                Uri videoUri = data.getData();
                String filename = videoUri.getPath();
                Util.log(filename);

                sendVideo(filename);

                return;
            }

            EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
                @Override
                public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
                    Util.log("onImagePickerError");
                }

                @Override
                public void onImagesPicked(List<File> imageFiles, EasyImage.ImageSource source, int type) {
                    //Handle the images
                    for (File file : imageFiles) {
                        String filename = file.getPath();
                        Util.log("onImagePicked:" + filename);
                        Util.log("Width:" + Util.getBitmapWidth(filename));
                        Util.log("Height:" + Util.getBitmapHeight(filename));
                        Bitmap bitmap;
                        // Pictures wider or taller than 2000 pixels are decoded with 0.3 instead
                        // of 1.0. The result is saved to a new temp .jpg with argument 90 and
                        // sent; sendImage deletes that temp file.
                        if (Util.getBitmapWidth(filename) > 2000 || Util.getBitmapHeight(filename) > 2000) {
                            bitmap = Util.decodeSampledBitmap(filename, 0.3f);
                        } else {
                            bitmap = Util.decodeSampledBitmap(filename, 1.0f);
                        }
                        String filename2 = Util.getTempFile("image", ".jpg").getPath();
                        Util.saveToFile(filename2, bitmap, 90);

                        Util.log("getTempFile:" + filename2);
                        Util.log("Width:" + Util.getBitmapWidth(filename2));
                        Util.log("Height:" + Util.getBitmapHeight(filename2));

                        sendImage(filename2);
                    }
                }

                @Override
                public void onCanceled(EasyImage.ImageSource source, int type) {
                    Util.log("onCanceled");
                }
            });

            // File chooser results go only to fragments that flagged an upload. The flag is
            // cleared first, and the zero-delay post hands over the result after this callback
            // returns.
            if (requestCode == eclipse.v4.WebViewFragment.FILECHOOSER_RESULTCODE) {
                Util.log("WebViewFragment.FILECHOOSER_RESULTCODE");

                //要判斷FileUpload，只交給正在上傳檔案的網頁處理
                for (int i = 0; i < mFragments.size(); i++) {
                    final WebViewFragment fragment = (WebViewFragment)mFragments.get(i);
                    if (fragment.FileUpload) {
                        fragment.FileUpload = false;

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fragment.onActivityResult(requestCode, resultCode, data);
                            }
                        }, 0);
                    }
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Shares a PNG snapshot of the visible tab's WebView. The software layer lets the drawing
     * cache capture the view, and createBitmap copies the cache so caching can be turned off right
     * after.
     */
    public void showShareAction(String content) {
        Util.log("showShareAction");
        try {
            int tab = mTabLayout_2.getCurrentTab();
            Util.log("tab:" + String.valueOf(tab));
            WebViewFragment fragment = (WebViewFragment) mFragments.get(tab);
            WebView webview = fragment.webView;
            webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            webview.setDrawingCacheEnabled(true);

            Bitmap iconMap = Bitmap.createBitmap(webview.getDrawingCache());
            webview.setDrawingCacheEnabled(false);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            File file = new File(getExternalCacheDir(), "share.png");
            FileOutputStream out = new FileOutputStream(file);
            iconMap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            // The file is written to the external cache as share.png, overwritten each time. It is
            // shared through FileProvider with the package name plus ".provider" as authority, and
            // with a read grant.
            Uri filename = FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".provider", file);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/png");

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            intent.putExtra(Intent.EXTRA_STREAM, filename);
            startActivity(Intent.createChooser(intent, "分享資訊"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shares a chart image sent as a base64 PNG data URL. The prefix is stripped, the rest
     * decoded, and the image written to the same share.png that showShareAction uses.
     */
    public void saveChart(String base64) {
        Util.log("saveChart");
        Util.log(base64);
        try {
            base64 = base64.replaceFirst("data:image/png;base64,", "");
            Bitmap bitmap = Util.getBitmapFromBase64(base64);

            File file = new File(getExternalCacheDir(), "share.png");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            Uri filename = FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".provider", file);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/png");

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            intent.putExtra(Intent.EXTRA_STREAM, filename);
            startActivity(Intent.createChooser(intent, "分享資訊"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts a Google or Facebook sign-in and blocks until onLoginSuccess or onError runs. It then
     * returns the email, or the user id when no email came back. It must be called off the main
     * thread, because onActivityResult, which forwards results to EasyLogin, runs there.
     */
    public String socialLogin(String socialType) {
        if (socialType.equals("facebook")) {
            // When the Facebook app is not installed, Facebook sign-in is refused with an alert
            // and an empty string is returned.
            if (!Util.isAppInstalled(getApplicationContext(), "com.facebook.katana")) {
                Util.showAlert("請先安裝Facebook應用程式（App）");
                return "";
            }
        }

        App.SocialType = socialType;
        App.SocialEmail = "";
        // A fresh lock and a cleared flag for each call. Both callbacks set the flag under this
        // same lock before notifying.
        App.SyncToken = new Object();
        App.SocialDone = false;
        if (socialType.equals("google")) {
            GooglePlusNetwork googlePlusNetwork = (GooglePlusNetwork) easyLogin.getSocialNetwork(SocialNetwork.Network.GOOGLE_PLUS);
            googlePlusNetwork.requestLogin(this);
        } else if (socialType.equals("facebook")) {
            FacebookNetwork facebookNetwork = (FacebookNetwork) easyLogin.getSocialNetwork(SocialNetwork.Network.FACEBOOK);
            facebookNetwork.requestLogin(this);
        } else {
            return "";      //no sign-in was asked for: nothing would release the wait below
        }

        //等待登入結果
        {
            synchronized(App.SyncToken) {
                try {
                    while (!App.SocialDone) App.SyncToken.wait();   //a result that came first is not waited for
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if (App.SocialEmail.isEmpty()) {
            //沒有Email時，使用id對應
            return App.SocialUserId;
        } else {
            return App.SocialEmail;
        }
    }

    @Override
    public void onLoginSuccess(SocialNetwork.Network network) {
        Util.log("onLoginSuccess");

        // Takes the token of whichever network reported success and copies its id, token and email
        // into App.
        AccessToken result = null;
            if (network == SocialNetwork.Network.GOOGLE_PLUS) {
                GooglePlusNetwork googlePlusNetwork = (GooglePlusNetwork) easyLogin.getSocialNetwork(SocialNetwork.Network.GOOGLE_PLUS);
                result = googlePlusNetwork.getAccessToken();
            } else if (network == SocialNetwork.Network.FACEBOOK) {
                FacebookNetwork facebookNetwork = (FacebookNetwork) easyLogin.getSocialNetwork(SocialNetwork.Network.FACEBOOK);
                result = facebookNetwork.getAccessToken();
            } else if (network == SocialNetwork.Network.TWITTER) {
                result = easyLogin.getSocialNetwork(SocialNetwork.Network.TWITTER).getAccessToken();
            }

            if (result != null) {
                Util.log("Login successful: " + result.getEmail());

                App.SocialUserId = result.getUserId();
                App.SocialToken = result.getToken();
                App.SocialEmail = result.getEmail();
            }

        //啟動監聽程式，繼續執行程式
        {
            // The App fields are written before this lock is released, so the thread woken in
            // socialLogin sees them.
            synchronized(App.SyncToken){
                App.SocialDone = true;
                App.SyncToken.notify();
            }
        }
    }

    @Override
    public void onError(SocialNetwork.Network network, String errorMessage) {
        Util.log("onError:" + errorMessage);

        //啟動監聽程式，繼續執行程式
        {
            // Releases the waiting thread without new values. socialLogin then finds SocialEmail
            // empty and returns App.SocialUserId as it stands.
            synchronized(App.SyncToken){
                App.SocialDone = true;
                App.SyncToken.notify();
            }
        }
    }

    /**
     * Created on the main thread with the default constructor, so its messages are handled there;
     * msg.obj must be a ViewGroup.
     */
    private Handler GlobalLayoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ViewGroup viewGroup = (ViewGroup)msg.obj;
            if (Util.isKeyboardVisible(viewGroup)) {
                //隱藏下方選單
                mTabLayout_2.setVisibility(View.GONE);
            } else {
                //顯示下方選單
                mTabLayout_2.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Serves the prebuilt fragments. FragmentPagerAdapter calls getItem once per position and
     * keeps that fragment afterwards.
     */
    private class MyPagerAdapter extends FragmentPagerAdapter {
        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }
    }

    //get intent sent by Broadcaster
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Local "homeangel_event" broadcasts carry the notification JSON in "message". They are
        // handled with no tab switch and with chat toasts on.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String message = intent.getStringExtra("message");
            Util.log("BroadcastReceiver:" + message);
            processMessage(message, false, true);
        }
    };

    //自訂廣播
    public class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles "MjHcMessage" broadcasts that carry one measurement reading as JSON.
            // mJumpType picks the extra: "0" j21BloodPressure, "1" c21Glucose, "2" c21Cholesterol,
            // "3" c21Uricacid, "4" q21ECG. A missing type returns at once; an unknown one parses
            // nothing.
            Util.log("MyBroadcastReceiver");

            String j21BloodPressure = null;
            String c21Glucose = null;
            String c21Cholesterol = null;
            String c21Uricacid = null;
            String q21ECG = null;
            String mJumpType = intent.getStringExtra("mJumpType"); // 判斷開啟哪台機器
            Util.log("mJumpType:" + mJumpType);

            //0:血壓、1:血糖、2:血脂、3:尿酸、4:心電圖
            Hashtable htJ21BloodPressure = null;
            Hashtable htC21Glucose = null;
            Hashtable htC21Cholesterol = null;
            Hashtable htC21Uricacid = null;
            Hashtable htQ21ECG = null;
            String jumpResult = "";
            if (mJumpType == null) {
                return;
            } else if (mJumpType.equals("0")) {       // 唯一字串傳入"0"、"1"、"2"、"3"、"4"代表不同產品

                {
                    j21BloodPressure = intent.getStringExtra("j21BloodPressure");
                    jumpResult = j21BloodPressure;

                    JSONObject json = Util.toJSONObject(j21BloodPressure);

                    htJ21BloodPressure = Util.toHashtable(json);
                }
            } else if (mJumpType.equals("1")) {
                {
                    c21Glucose = intent.getStringExtra("c21Glucose");
                    jumpResult = c21Glucose;

                    JSONObject json = Util.toJSONObject(c21Glucose);

                    htC21Glucose = Util.toHashtable(json);
                }
            } else if (mJumpType.equals("2")) {
                {
                    c21Cholesterol = intent.getStringExtra("c21Cholesterol");
                    jumpResult = c21Cholesterol;
                    JSONObject json = Util.toJSONObject(c21Cholesterol);
                    htC21Cholesterol = Util.toHashtable(json);
                }
            } else if (mJumpType.equals("3")) {
                {
                    c21Uricacid = intent.getStringExtra("c21Uricacid");
                    jumpResult = c21Uricacid;

                    JSONObject json = Util.toJSONObject(c21Uricacid);

                    htC21Uricacid = Util.toHashtable(json);
                }
            } else if (mJumpType.equals("4")) {
                {
                    q21ECG = intent.getStringExtra("q21ECG");
                    jumpResult = q21ECG;

                    JSONObject json = Util.toJSONObject(q21ECG);

                    htQ21ECG = Util.toHashtable(json);
                }
            }
            // jumpResult is reassigned above, so this single-assignment copy is what the anonymous
            // Runnable can capture.
            String result = jumpResult;

            // When a monitor record id is pending, the raw JSON is posted to the log endpoint on a
            // new thread, keeping the network call off the main thread; failures are printed.
            if (!App.LogJumpId.isEmpty()) {     //有監測紀錄ID
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Hashtable ht = new Hashtable();
                            ht.put("id", App.LogJumpId);    //監測紀錄
                            ht.put("result", result);
                            String url = App.getAppURL(App.URI_LOG_JUMP);
                            Util.getURL(url, ht);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }).start();
            }

            if (mJumpType.equals("0")) {
                Util.log(htJ21BloodPressure);

                // Measurement times arrive as epoch milliseconds in strings. A missing or
                // non-numeric value throws before any field is written.
                long mesurePresureTime = Long.parseLong((String)htJ21BloodPressure.get("mesurePresureTime"));
                Date date = new Date(mesurePresureTime);
                Util.log(Util.getDateFormat(Util.FORMAT_DATETIME, date));

                //j21 data
                String highPresure = (String)htJ21BloodPressure.get("highPresure");
                String lowPresure = (String)htJ21BloodPressure.get("lowPresure");
                String heartRate = (String)htJ21BloodPressure.get("heartRate");

                //json to web
                {
                    // Values go into the visible page's inputs bp1, bp2 and hb, so the form must
                    // be on the current tab.
                    setWebValue("bp1", highPresure);
                    setWebValue("bp2", lowPresure);
                    setWebValue("hb", heartRate);
                }

            } else if (mJumpType.equals("1")) {
                Util.log(htC21Glucose);

                long mesureTime = Long.parseLong((String)htC21Glucose.get("mesureGlucoseTime"));
                Date date = new Date(mesureTime);
                Util.log(Util.getDateFormat(Util.FORMAT_DATETIME, date));

                String timeslot = (String)htC21Glucose.get("timeslot");     //結果以string傳回，表示飯前飯後
                String bloodGlucose = (String)htC21Glucose.get("bloodGlucose");

                //json to web
                {
                    // Glucose goes to bs_type and bs. Further down, cholesterol goes to ch and
                    // uric acid to ua, while the ECG reading is only logged.
                    setWebValue("bs_type", timeslot);     //結果以string傳回，表示飯前飯後
                    setWebValue("bs", bloodGlucose);
                }

            } else if (mJumpType.equals("2")) {
                Util.log(htC21Cholesterol);

                long mesureTime = Long.parseLong((String)htC21Cholesterol.get("mesureLipidTime"));
                Date date = new Date(mesureTime);
                Util.log(Util.getDateFormat(Util.FORMAT_DATETIME, date));

                //json to web
                String cholesterol = (String)htC21Cholesterol.get("cholesterol");
                setWebValue("ch", cholesterol);
            } else if (mJumpType.equals("3")) {
                Util.log(htC21Uricacid);

                long mesureuricacidTime = Long.parseLong((String)htC21Uricacid.get("mesureuricacidTime"));
                Date date = new Date(mesureuricacidTime);
                Util.log(Util.getDateFormat(Util.FORMAT_DATETIME, date));

                //json to web
                String uricacid = (String)htC21Uricacid.get("uricacid");
                setWebValue("ua", uricacid);

            } else if (mJumpType.equals("4")) {
                Util.log(htQ21ECG);

                long ecgstartTime = Long.parseLong((String)htQ21ECG.get("ecgstartTime"));
                Date date = new Date(ecgstartTime);
                Util.log(Util.getDateFormat(Util.FORMAT_DATETIME, date));

            }
        }
    }

}
