/*
 * Keeps the rows, section titles and display settings for an ATableView and builds the table on
 * request. getTableView wires a new table to an inner data source and delegate. Both read the
 * controller's fields each time the table asks, so cells built later pick up changes to Sections
 * or to the style fields. Sections holds one ArrayList per section, and each row is either a
 * String or a Hashtable with "text", "detail" and optional "image" entries. savePostion and
 * restorePostion work on the table from the latest getTableView call, so that call must come
 * first.
 */
package eclipse.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.nakardo.atableview.foundation.NSIndexPath;
import com.nakardo.atableview.internal.ATableViewCellAccessoryView;
import com.nakardo.atableview.protocol.ATableViewDataSource;
import com.nakardo.atableview.protocol.ATableViewDelegate;
import com.nakardo.atableview.view.ATableView;
import com.nakardo.atableview.view.ATableViewCell;

import eclipse.Util;

import java.util.ArrayList;
import java.util.Hashtable;

public class TableViewController {

    public com.nakardo.atableview.view.ATableView TableView;
    public ATableViewCell SelectedCell;
    /**
     * Outer list index is the section and inner list index is the row; cellForRowAtIndexPath casts
     * each element to ArrayList.
     */
    public ArrayList Sections = new ArrayList();
    public ArrayList Titles = new ArrayList();
    /**
     * First visible row recorded by savePostion and scrolled back to by restorePostion.
     */
    public int Position;
    public ATableView.ATableViewStyle TableViewStyle = ATableView.ATableViewStyle.Plain;
    public ATableViewCell.ATableViewCellStyle TableViewCellStyle = ATableViewCell.ATableViewCellStyle.Default;
    public ATableViewCell.ATableViewCellSelectionStyle SelectionStyle = ATableViewCell.ATableViewCellSelectionStyle.None;
    public ATableViewCellAccessoryView.ATableViewCellAccessoryType AccessoryType = ATableViewCellAccessoryView.ATableViewCellAccessoryType.None;
    public int TextLabelTextSize = 20;
    public int DetailLabelTextSize = 18;
    /**
     * -1 means the label width is left as the cell lays it out; any other value is applied on
     * every cell.
     */
    public int TextLabelWidth = -1;
    public int DetailLabelWidth = -1;
    public boolean AllowsSelection = true;
    public boolean AllowsMultipleSelection = false;
    public boolean isEditing = false;
    private Context Context;

    public TableViewController(Context c) {
        Context = c;
    }

    /**
     * A fresh instance on each call; being inner classes, they see this controller's current
     * fields rather than a snapshot.
     */
    public ATableViewDataSource getDataSource() {
        return new TableViewDataSource();
    }

    public ATableViewDelegate getDelegate() {
        return new TableViewDelegate();
    }

    /**
     * Entry i becomes the header of section i; sections past the end of Titles get an empty
     * header.
     */
    public void setTitle(String csv) {
        Titles = Util.toArrayList(csv);
    }

    public void setTitle(ArrayList items) {
        Titles = items;
    }

    /**
     * Replaces all sections with one section built from the csv text.
     */
    public void setData(String csv) {
        Sections.clear();
        ArrayList al = Util.toArrayList(csv);
        Sections.add(al);
    }

    public void setData(ArrayList array_items) {
        Sections.clear();
        ArrayList array_items2;
        // A null list becomes one section with one empty-string row. An empty list passed in has
        // "" appended to it, so the caller's own list changes.
        if (array_items == null)
            array_items2 = new ArrayList();
        else
            array_items2 = array_items;
        if (array_items2.size() == 0)
            array_items2.add("");

        if (array_items2.size() > 0) {
            Object obj = array_items2.get(0);
            // A flat list of strings or Hashtables is one section; a list of lists is copied into
            // the sections, so a later setData does not clear the caller's list. Any other
            // element type leaves Sections empty.
            if (obj instanceof String || obj instanceof Hashtable) {
                Sections.add(array_items2);
            } else if (obj instanceof ArrayList) {
                Sections = new ArrayList(array_items2);
            }
        }
    }

    /**
     * Each call creates a new table and overwrites TableView. TableViewStyle is read only here, so
     * changing it later needs another call.
     */
    public com.nakardo.atableview.view.ATableView getTableView() {
        TableView = new com.nakardo.atableview.view.ATableView(TableViewStyle, Context);
        TableView.setAllowsSelection(AllowsSelection);
        TableView.setAllowsMultipleSelection(AllowsMultipleSelection);
        TableView.setDataSource(getDataSource());
        TableView.setDelegate(getDelegate());
        return TableView;
    }

    /**
     * Counts every row of each earlier section plus two more per section. For row counts 3 and 5,
     * section 2 gives (3+2)+(5+2)=12, and section 0 gives 0.
     */
    public int getSectionTitlePosition(int section) {
        int position = 0;
        for (int i = 0; i < section; i++)
            position += ((ArrayList) Sections.get(i)).size() + 2;

        return position;
    }

    private class TableViewDataSource extends ATableViewDataSource {
        @Override
        public ATableViewCell cellForRowAtIndexPath(ATableView tableView, NSIndexPath indexPath) {
            // Cells are reused under the one identifier "Cell", so selection style, accessory,
            // typeface and sizes are set again on every call.
            ATableViewCell cell = dequeueReusableCellWithIdentifier("Cell");
            if (null == cell) {
                cell = new ATableViewCell(TableViewCellStyle, "Cell", Context);
            }
            cell.setSelectionStyle(SelectionStyle);
            cell.setAccessoryType(AccessoryType);

            cell.getTextLabel().setTypeface(Typeface.DEFAULT);
            cell.getTextLabel().setTextSize(TypedValue.COMPLEX_UNIT_DIP, TextLabelTextSize);
            if (TextLabelWidth != -1)
                Util.setViewWidth(cell.getTextLabel(), TextLabelWidth);
            if (cell.getDetailTextLabel() != null) {
                cell.getDetailTextLabel().setTypeface(Typeface.DEFAULT);
                cell.getDetailTextLabel().setTextSize(TypedValue.COMPLEX_UNIT_DIP, DetailLabelTextSize);
                if (DetailLabelWidth != -1)
                    Util.setViewWidth(cell.getDetailTextLabel(), DetailLabelWidth);
            }

            ArrayList dataList = (ArrayList) Sections.get(indexPath.getSection());
            // An empty section list leaves the cell's text as it was; otherwise the row index must
            // be within the list.
            if (dataList != null && dataList.size() != 0) {
                Object obj = dataList.get(indexPath.getRow());
                if (obj instanceof String) {
                    cell.getTextLabel().setText((String) obj);
                } else if (obj instanceof Hashtable) {
                    Hashtable ht = (Hashtable) obj;
                    cell.getTextLabel().setText((String) ht.get("text"));
                    if (cell.getDetailTextLabel() != null)
                        cell.getDetailTextLabel().setText((String) ht.get("detail"));
                    // A String names an asset file, and an empty name gives a null bitmap. A
                    // Bitmap is used as is, and any other type also gives null.
                    Object oimage = ht.get("image");
                    if (oimage != null) {
                        Bitmap bitmap = null;
                        if (oimage instanceof String) {
                            String filename = (String) oimage;
                            if (!filename.isEmpty())
                                bitmap = Util.bitmapFromAsset(filename);
                        } else if (oimage instanceof Bitmap) {
                            bitmap = (Bitmap) oimage;
                        }
                        cell.getImageView().setImageBitmap(bitmap);
                    }
                }
            }
            // Records the touched cell, then returns false so the touch is not consumed and normal
            // row selection still runs.
            cell.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    SelectedCell = (ATableViewCell) view;
                    return false;
                }
            });
            return cell;
        }

        @Override
        public String titleForHeaderInSection(ATableView tableView, int section) {
            // A section with no title returns "" instead of throwing.
            if (section < Titles.size())
                return (String) Titles.get(section);
            else
                return "";
        }

        @Override
        public int numberOfSectionsInTableView(ATableView tableView) {
            return Sections.size();
        }

        @Override
        public int numberOfRowsInSection(ATableView tableView, int section) {
            // Sections beyond the data report zero rows.
            if (section < Sections.size())
                return ((ArrayList) Sections.get(section)).size();
            else
                return 0;
        }
    }

    private class TableViewDelegate extends ATableViewDelegate {
        /**
         * Shows the index path of the tapped row as a toast; "accessory:" marks taps on the
         * accessory button instead.
         */
        public void didSelectRowAtIndexPath(ATableView tableView, NSIndexPath indexPath) {
            String msg = "select:" + indexPath.toString();
            Util.showToast(msg);
        }

        public void accessoryButtonTappedForRowWithIndexPath(ATableView tableView, NSIndexPath indexPath) {
            String msg = "accessory:" + indexPath.toString();
            Util.showToast(msg);
        }
    }

    /**
     * Builds sample data in the Sections shape. For 2 and 3 it returns two sections, each with
     * three Hashtables from "text 0"/"detail 0" to "text 2"/"detail 2".
     */
    public static ArrayList genTestData(int max_section, int max_row) {
        ArrayList sections = new ArrayList();
        for (int section = 0; section < max_section; section++) {
            ArrayList rows = new ArrayList();
            for (int row = 0; row < max_row; row++) {
                Hashtable item = new Hashtable();
                item.put("text", "text " + String.valueOf(row));
                item.put("detail", "detail " + String.valueOf(row));
                rows.add(item);
            }
            sections.add(rows);
        }
        return sections;
    }

    /**
     * Makes one row per key parsed from keys_csv, with the key as "text" and its value in ht as
     * "detail". A missing key gets "" as its detail, and a value that is not a String throws
     * ClassCastException. For keys a and b with ht holding only a→1, the rows are a/1 and b/"".
     */
    public static ArrayList getArrayListFromHashtable(Hashtable ht, String keys_csv) {
        ArrayList hs_array = new ArrayList();
        ArrayList keys = Util.toArrayList(keys_csv);
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i).toString();
            String value = (String) ht.get(key);
            if (value == null) value = "";
            Hashtable hs = new Hashtable();
            hs.put("text", key);
            hs.put("detail", value);
            hs_array.add(hs);
        }
        return hs_array;
    }

    public int savePostion() {
        // TableView is null until getTableView runs, so this must come after that call.
        Position = TableView.getFirstVisiblePosition();
        return Position;
    }

    public int restorePostion() {
        // View.post runs setSelection after the work already queued on the UI thread, so the table
        // can lay out first. The method returns Position at once, before the scroll takes place.
        TableView.post(new Runnable() {
            @Override
            public void run() {
                TableView.setSelection(Position);
            }
        });
        return Position;
    }
}
