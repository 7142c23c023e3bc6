/*
 * Holds tab and drawer settings in mutable static fields, shared across the whole process, plus a
 * one-shot hand-off of tab titles, fragments and icons. A caller stages lists with setTitles,
 * setFragments and setIcons, and getTabData then appends them into the caller's own lists and
 * clears the staging. When nothing is staged, getTabData instead builds MAX_TABS placeholder tabs
 * with blank fragments. Staged data is therefore consumed by exactly one getTabData call, and the
 * set methods must run before it.
 */
package eclipse.util;

import android.graphics.Color;

import androidx.fragment.app.Fragment;

import eclipse.Util;

import java.util.ArrayList;

public class TabUtil {

    /**
     * Number of placeholder tabs that getTabData creates when no titles have been staged.
     */
    public static int MAX_TABS = 4;

    public static boolean SHOW_ICON = false;

    public static int TEXT_SIZE = 14;

    public static int THEME = android.R.style.Theme_Holo_Light;

    public static int TEXT_COLOR = Color.parseColor("#000000");

    public static int TEXT_SPACE = 50;

    public static int INDICATOR_COLOR = Color.parseColor("#FF3F9FE0");

    public static boolean ICON_HORIZONTAL = true;

    public static boolean BOTTOM_TAB = false;

    public static int DRAWER_ITEM_HEIGHT = 85;

    public static int DRAWER_ITEM_TEXT_SIZE = 18;

    public static boolean HIDE_ACTIONBAR = true;

    public static boolean ITEM_CHECKABLE = true;

    public static boolean HEADER_VIEW = true;

    /**
     * Staged lists waiting for getTabData; null means nothing is staged.
     */
    public static ArrayList Titles = null;

    public static ArrayList Fragments = null;

    public static ArrayList Icons = null;

    /**
     * Copies the elements into a fresh list, so later add or remove calls on the caller's list do
     * not change what has been staged.
     */
    public static void setTitles(ArrayList al) {
        Titles = new ArrayList();
        Titles.addAll(al);
    }

    public static void setFragments(ArrayList al) {
        Fragments = new ArrayList();
        Fragments.addAll(al);
    }

    public static void setIcons(ArrayList al) {
        Icons = new ArrayList();
        Icons.addAll(al);
    }

    /**
     * Appends into the caller's lists and never replaces them. fragment_type "v4" produces
     * androidx Fragments; any other value produces android.app.Fragment.
     */
    public static void getTabData(ArrayList titles, ArrayList fragments, ArrayList icons, String fragment_type) {
        Util.log("TabUtil.getTabData");
        // A non-empty titles list is left alone, so calling this again on an already-filled list
        // does not duplicate the tabs.
        if (titles.size() > 0) {
            return;
        }
        if (Titles == null) {
            for (int i = 0; i < MAX_TABS; i++) {
                titles.add("Tab " + (i + 1));
                if (fragment_type.equals("v4")) {
                    if (i == 1) {
                        Fragment f = new Fragment();
                        fragments.add(f);
                    } else {
                        fragments.add(new Fragment());
                    }
                } else {
                    if (i == 1) {
                        android.app.Fragment f = new android.app.Fragment();
                        fragments.add(f);
                    } else {
                        fragments.add(new android.app.Fragment());
                    }
                }
                // With SHOW_ICON on, icons must be non-null on this path, because every
                // placeholder tab adds "ic_drawer" to it.
                if (SHOW_ICON) {
                    icons.add("ic_drawer");
                }
            }
        } else {
            titles.addAll(Titles);
            // Fragments is passed straight to addAll, so it must have been staged along with
            // Titles.
            fragments.addAll(Fragments);
            if (SHOW_ICON) {
                if (icons != null) {
                    // Icons must also have been staged when SHOW_ICON is on and a non-null icons
                    // list is passed in.
                    icons.addAll(Icons);
                }
            }
            // Clearing the staging makes the next call fall back to placeholders unless the lists
            // are staged again.
            Titles = null;
            Fragments = null;
            Icons = null;
        }
    }
}
