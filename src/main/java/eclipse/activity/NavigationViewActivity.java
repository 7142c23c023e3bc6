/*
 * Builds a screen with a toolbar and a side drawer whose entries come either from a menu resource
 * or from tab data, and shows the matching fragment in R.id.frame when an entry is tapped.
 * onCreate fills the drawer menu, then installs the selection listener and the drawer toggle. The
 * listener shares menu, Titles, Fragments and drawerLayout with onCreate. The static HEADER_ID and
 * MENU_ID choose the header layout and the menu source, with -1 meaning none; being static, they
 * must be set before onCreate runs and they apply to every later instance.
 */
package eclipse.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import eclipse.R;
import eclipse.Util;
import eclipse.util.TabUtil;

import java.util.ArrayList;

public class NavigationViewActivity extends AppCompatActivity {
    /**
     * Header layout inflated into the drawer; -1 skips the header.
     */
    public static int HEADER_ID = R.layout.navview_header;
    /**
     * Menu resource for the drawer; the default -1 builds the entries from TabUtil tab data
     * instead.
     */
    public static int MENU_ID = -1;
    public Toolbar toolbar;
    public NavigationView navigationView;
    /**
     * Parallel lists: index i of Titles, Fragments and Icons describe the same drawer entry.
     */
    public ArrayList Titles = new ArrayList();
    public ArrayList Fragments = new ArrayList();
    public ArrayList Icons = new ArrayList();
    private DrawerLayout drawerLayout;
    private Menu menu;

    /**
     * Does nothing until onCreate has stored the drawer menu in this.menu; inflation adds to the
     * items already there.
     */
    public void setMenu(int res_id) {
        if (this.menu != null) {
            getMenuInflater().inflate(res_id, this.menu);
        }
    }

    /**
     * Each call adds another header view to the drawer rather than replacing one, and -1 is
     * ignored.
     */
    public void setHeaderView(int res_id) {
        if (this.navigationView != null && res_id != -1) {
            this.navigationView.inflateHeaderView(res_id);
        }
    }

    public void setToolbar(int res_id) {
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navview);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.navigationView = (NavigationView) findViewById(R.id.navigation_view);
        if (HEADER_ID != -1) {
            setHeaderView(HEADER_ID);
        }
        this.menu = this.navigationView.getMenu();
        // Removes the items the layout's own menu brought, so only the entries built below appear.
        this.menu.clear();
        if (MENU_ID != -1) {
            setMenu(MENU_ID);
            // Titles comes from the inflated menu, and Fragments stays empty on this path unless a
            // subclass fills it; an entry with no fragment only closes the drawer.
            this.Titles.addAll(Util.getMenuTitleArray(this.menu));
            Util.log(this.Titles);
        } else {
            // If Icons is not empty it must hold at least as many entries as Titles, because the
            // loop reads Icons.get(i) for every title.
            TabUtil.getTabData(this.Titles, this.Fragments, this.Icons, "v4");
            for (int i = 0; i < this.Titles.size(); i++) {
                // Items added by title alone share the default id, which is why the listener
                // matches the tapped entry by its title.
                MenuItem item = this.menu.add((String) this.Titles.get(i));
                // Items are checkable only when ITEM_CHECKABLE is set, so the listener can mark
                // the current entry.
                if (TabUtil.ITEM_CHECKABLE) {
                    item.setCheckable(true);
                }
                if (this.Icons.size() != 0) {
                    item.setIcon(Util.getDrawable((String) this.Icons.get(i)));
                }
            }
        }
        this.navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                if (TabUtil.ITEM_CHECKABLE) {
                    // Clears every check first, so only the tapped entry stays checked.
                    Util.uncheckMenu(NavigationViewActivity.this.menu);
                    menuItem.setChecked(true);
                }
                NavigationViewActivity.this.drawerLayout.closeDrawers();
                // The lookup is by title text, so two entries with the same title always open the
                // first one's fragment. A title with no match or no fragment only closes the drawer.
                int index = NavigationViewActivity.this.Titles.indexOf(menuItem.getTitle().toString().trim());
                if (index != -1 && index < NavigationViewActivity.this.Fragments.size()) {
                    Fragment frag = (Fragment) NavigationViewActivity.this.Fragments.get(index);
                    Util.switchSupportFragment(NavigationViewActivity.this, R.id.frame, frag);
                }
                int id = menuItem.getItemId();

                return true;
            }
        });
        // Assigned after the listener is set, but the listener only reads it on a tap, which comes
        // after onCreate has finished.
        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        // The toggle ties the toolbar's drawer icon to the drawer state; the two strings describe
        // the open and close actions for accessibility.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, this.toolbar, R.string.openDrawer, R.string.closeDrawer) {
            public void onDrawerClosed(View view) {
                // The keyboard is hidden on both close and open, so it never stays over the drawer
                // or the new fragment.
                Util.hideKeyboard();
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View view) {
                Util.hideKeyboard();
                super.onDrawerOpened(view);
            }
        };
        this.drawerLayout.setDrawerListener(actionBarDrawerToggle);
        // Sets the toolbar icon to match the drawer's current open or closed state.
        actionBarDrawerToggle.syncState();
    }

    /**
     * Toolbar options come from R.menu.menu_main, a menu separate from the drawer's.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * No item id is handled here, so every selection goes to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
