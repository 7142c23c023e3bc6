/*
 * Shows the rows of one database table in a swipe-menu list, either embedded as a fragment view or
 * inside an AlertDialog. The caller fills the public fields and calls addSwipeMenu, addButton and
 * addJoin before the view is created, because initControl reads them to build the layout, the
 * swipe menu and up to five bottom buttons. refresh then builds a SELECT, with column aliases when
 * joins are set, loads Rows and binds them to a CustomArrayAdapter. Taps, long taps, swipe items
 * and buttons are reported by sending a Message to the Handler the caller supplied.
 */
package net.talraren.homeangel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import eclipse.DB;
import eclipse.Util;
import eclipse.adapter.CustomArrayAdapter;
import eclipse.v4.BaseFragment;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;

public class TableListFragment extends BaseFragment {

    public String TITLE = "";
    public String TABLE = "";
    /**
     * Inserted unchanged after ORDER BY in the query that refresh builds.
     */
    public String SORT = "id ASC";
    /**
     * Inserted unchanged after WHERE; the default 1=1 matches every row.
     */
    public String WHERE_COND = "1=1";
    public boolean FULLSCREEN = false;
    public boolean CLOSE_BUTTON = true;
    /**
     * Button width in dp; 0 leaves the width given by the layout file.
     */
    public int BUTTON_SIZE = 0;
    public String BUTTON_TEXT_COLOR = "#0000EE";
    /**
     * The layout must contain listView and btn1 to btn5, since initControl looks all of them up.
     */
    public int LAYOUT_RES_ID = 0;
    public int ITEM_RES_ID = 0;
    ViewGroup layout;
    /**
     * Column names of TABLE, used as adapter keys when the query returns no rows.
     */
    public ArrayList Fields;
    /**
     * Each element is a Hashtable for one result row, indexed by list position.
     */
    public ArrayList Rows = new ArrayList();
    /**
     * The row last tapped, long-tapped or swiped, replaced before each handler message is sent.
     */
    public Hashtable Row = new Hashtable();
    /**
     * Swipe labels; SwipeHandler holds the handler at the same index, and the swipe listener picks
     * it by that index.
     */
    public ArrayList SwipeMenu = new ArrayList();
    public ArrayList SwipeHandler = new ArrayList();
    public ArrayList Buttons = new ArrayList();
    /**
     * Button labels; ButtonHandler holds the handler at the same index, and each label goes on the
     * button at that index in Buttons.
     */
    public ArrayList ButtonItem = new ArrayList();
    public ArrayList ButtonHandler = new ArrayList();
    public Handler OnItemClickHandler = null;
    public Handler OnItemLongClickHandler = null;
    /**
     * Both join maps are keyed by table name and read in insertion order by refresh.
     */
    public LinkedHashMap JoinType = new LinkedHashMap();
    public LinkedHashMap JoinCond = new LinkedHashMap();

    Button btn1;
    Button btn2;
    Button btn3;
    Button btn4;
    Button btn5;

    SwipeMenuListView listView = null;

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initControl returns false when the fragment is shown as a dialog, so the base view is
        // returned and the dialog keeps the layout built in onCreateDialog.
        if (initControl(inflater, container, savedInstanceState)) {
            return layout;
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // A null inflater makes initControl use the activity's inflater and skip its dialog check.
        initControl(null, null, savedInstanceState);

        if (! TITLE.isEmpty()) {
            builder.setTitle(TITLE);
        }

        builder
                .setView(layout)
                .setNegativeButton(Util.DIALOG_CLOSE, null);

        AlertDialog dlg = builder.create();

        // The title feature must be removed before the dialog is shown, so an empty TITLE is
        // handled here rather than in onStart.
        if (TITLE.isEmpty()) {
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        if (FULLSCREEN) {
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            dlg.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        return dlg;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The full-screen size is applied again after super.onStart has shown the dialog, so that
        // it sets the size of the window as it is displayed.
        if (FULLSCREEN) {
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }

        // The AlertDialog's buttons can be fetched only after the dialog has been shown, which
        // super.onStart does, so the Close button is hidden here.
        if (! CLOSE_BUTTON) {
            Button closeBtn = ((android.app.AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE);

            closeBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Call before the view is created; initControl builds the swipe menu from the lists as they
     * are at that time.
     */
    public void addSwipeMenu(String btnText, Handler handler) {
        SwipeMenu.add(btnText);
        SwipeHandler.add(handler);
    }

    /**
     * Call before the view is created; the label goes on the next of the five buttons, so the
     * sixth call has no button to use.
     */
    public void addButton(String btnText, Handler handler) {
        ButtonItem.add(btnText);
        ButtonHandler.add(handler);
    }

    /**
     * One join per table: adding the same table again replaces its type and condition. Joins
     * keep the order of their first adding, so a condition may name a table joined before it.
     */
    public void addJoin(String type, String table, String cond) {
        JoinType.put(table, type);
        JoinCond.put(table, cond);
    }

    /**
     * Builds layout, wires every listener and loads the rows; it returns true when layout is ready
     * to use.
     */
    private boolean initControl(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (inflater == null) {
            inflater = getActivity().getLayoutInflater();
        } else {
            // In dialog mode onCreateView defers to onCreateDialog, which calls this again with a
            // null inflater.
            if (getShowsDialog()) { return false; }
        }

        if (container == null) {
            layout = (ViewGroup) inflater.inflate(this.LAYOUT_RES_ID, null);
        } else {
            layout = (ViewGroup) inflater.inflate(this.LAYOUT_RES_ID, container, false);
        }

        // Read again on every call, so a change to TABLE is picked up the next time the view is
        // built.
        Fields = DB.getAllField(TABLE);

        int showTextColor = Color.parseColor(BUTTON_TEXT_COLOR);

        int menuCount = SwipeMenu.size();
        // One zero per swipe entry, passed alongside the labels to Util.createSwipeMenuItem.
        int[] iList = new int[menuCount];
        for (int i = 0; i < menuCount; i++) {
            iList[i] = 0;
        }

        listView = (SwipeMenuListView)layout.findViewById(R.id.listView);

        if (SwipeMenu.size() > 0) {
            ArrayList mainSwipeMenu = Util.createSwipeMenuItem(Util.toArray(SwipeMenu), iList, showTextColor);

            Util.setSwipeMenu(listView, mainSwipeMenu);

            listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                    // position is the row index and index is the swipe item, so both Rows and
                    // SwipeHandler are read by position in their lists.
                    Row = (Hashtable)Rows.get(position);
                    String pk = (String)Row.get("id");

                    Handler hdr = (Handler)SwipeHandler.get(index);

                    if (hdr != null) {
                        Message msg = new Message();
                        msg.what = position;
                        msg.obj = Row;
                        hdr.sendMessage(msg);
                    }

                    // return false : close the menu;
                    return false;
                }
            });
        }

        // Listeners are attached only when a handler was set before the view was built; setting
        // one later has no effect on this view.
        if (OnItemClickHandler != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Util.log("onItemClick");

                    Row = (Hashtable)Rows.get(i);
                    String pk = (String)Row.get("id");

                    Message msg = new Message();
                    msg.what = i;
                    msg.obj = Row;
                    OnItemClickHandler.sendMessage(msg);
                }
            });
        }

        if (OnItemLongClickHandler != null) {
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Util.log("onItemLongClick");

                    Row = (Hashtable)Rows.get(i);
                    String pk = (String)Row.get("id");

                    Message msg = new Message();
                    msg.what = i;
                    msg.obj = Row;
                    OnItemLongClickHandler.sendMessage(msg);
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }
            });
        }

        btn1 = (Button)layout.findViewById(R.id.btn1);
        btn2 = (Button)layout.findViewById(R.id.btn2);
        btn3 = (Button)layout.findViewById(R.id.btn3);
        btn4 = (Button)layout.findViewById(R.id.btn4);
        btn5 = (Button)layout.findViewById(R.id.btn5);

        // Buttons is refilled on every initControl call, so indexes 0 to 4 are this layout's
        // buttons.
        Buttons.clear();
        Buttons.add(btn1);
        Buttons.add(btn2);
        Buttons.add(btn3);
        Buttons.add(btn4);
        Buttons.add(btn5);

        // Every button starts hidden; only those with a label from ButtonItem are shown below.
        btn1.setVisibility(View.GONE);
        btn2.setVisibility(View.GONE);
        btn3.setVisibility(View.GONE);
        btn4.setVisibility(View.GONE);
        btn5.setVisibility(View.GONE);

        for (int i = 0; i < ButtonItem.size(); i++) {
            Button btn = (Button)Buttons.get(i);

            btn.setVisibility(View.VISIBLE);
            btn.setText((String)ButtonItem.get(i));

            // Weight 0 stops the buttons sharing the row's width, so each keeps the fixed
            // BUTTON_SIZE width.
            if (BUTTON_SIZE != 0) {
                LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(Util.dp2px(BUTTON_SIZE), LinearLayout.LayoutParams.WRAP_CONTENT);
                lineParams.weight = 0;
                btn.setLayoutParams(lineParams);
            }
        }

        // ボタンのクリックリスナーを登録
        View.OnClickListener onClickListener = new View.OnClickListener() {
            // One listener serves all five buttons; it matches the clicked view to its index and
            // sends message 0 to the handler at that index in ButtonHandler.
            @Override
            public void onClick(View view) {
                Handler hdr = null;

                if (view == btn1) hdr = (Handler)ButtonHandler.get(0);
                if (view == btn2) hdr = (Handler)ButtonHandler.get(1);
                if (view == btn3) hdr = (Handler)ButtonHandler.get(2);
                if (view == btn4) hdr = (Handler)ButtonHandler.get(3);
                if (view == btn5) hdr = (Handler)ButtonHandler.get(4);

                if (hdr != null) hdr.sendEmptyMessage(0);
            }
        };

        btn1.setOnClickListener(onClickListener);
        btn2.setOnClickListener(onClickListener);
        btn3.setOnClickListener(onClickListener);
        btn4.setOnClickListener(onClickListener);
        btn5.setOnClickListener(onClickListener);

        // テーブル一覧データを読み込み
        refresh();

        return true;
    }

    /**
     * With no joins this selects all columns of TABLE; otherwise it lists every column, table by
     * table, and aliases any name already taken.
     */
    public void refresh() {
        String sql;

        if (JoinType.size() == 0) {
            sql = String.format("SELECT * FROM [%s] WHERE %s ORDER BY %s", TABLE, WHERE_COND, SORT);
        } else {
            // Join order is the order in which tables were first added, so each ON clause follows
            // the joins before it.
            ArrayList joinKeys = new ArrayList(JoinType.keySet());
            ArrayList fromManual = DB.getAllField(TABLE);
            ArrayList fromList = new ArrayList();
            ArrayList fieldList = new ArrayList();

            // fromManual starts as TABLE's column names and grows with every name already used, so
            // later clashes are caught as well.
            for (int i = 0; i < fromManual.size(); i++) {
                String fName = (String)fromManual.get(i);
                fromList.add(String.format("[%s].[%s]", TABLE, fName));
            }

            for (int i = 0; i < joinKeys.size(); i++) {
                String table = (String)joinKeys.get(i);

                String joinStr = (String)JoinType.get(table);
                String condStr = (String)JoinCond.get(table);

                ArrayList list = DB.getAllField(table);

                for (int j = 0; j < list.size(); j++) {
                    String fName = (String)list.get(j);

                    if (fromManual.indexOf(fName) == -1) {
                        String from = String.format("[%s].[%s]", table, fName);
                        fromManual.add(fName);
                        fromList.add(from);
                    } else {
                        // Example: TABLE a has id and name, and b joined with LEFT JOIN has id and
                        // a_id; b.id becomes [b].[id] AS b_id, while a_id is selected as
                        // [b].[a_id].
                        String select = String.format("%s_%s", table, fName);
                        fromManual.add(select);
                        String from = String.format("[%s].[%s] AS %s", table, fName, select);
                        fromList.add(from);
                    }
                }

                // With the example above, type LEFT JOIN and condition a.id=b.a_id give LEFT JOIN
                // [b] ON a.id=b.a_id.
                String cd = String.format("%s [%s] ON %s", joinStr, table, condStr);

                fieldList.add(cd);
            }

            String selects = Util.join(fromList);
            String joins = Util.join(fieldList, " ");

            sql = String.format("SELECT %s FROM [%s] %s WHERE %s ORDER BY %s", selects, TABLE, joins, WHERE_COND, SORT);
        }

        // Rows is replaced with a new list, so positions sent to handlers refer to the latest
        // load.
        Rows = DB.getAll(sql);

        Util.log(Rows);

        // Runs after Rows is loaded and before it is bound, so a subclass can override process to
        // change the rows shown.
        process();

        try {
            Util.log(Fields);

            String[] fs;
            // Adapter keys come from the first row's keys, which include join aliases; with no
            // rows, only TABLE's own columns are used.
            if (Rows.size() > 0) {
                fs = Util.toArray(Util.getHashtableKeys((Hashtable)Rows.get(0)));
            } else {
                fs = Util.toArray(Fields);
            }

            // The same name array is passed as both of the adapter's last two arguments; any
            // exception here is printed and the earlier adapter stays in place.
            CustomArrayAdapter ca = new CustomArrayAdapter(getActivity(), Rows, ITEM_RES_ID, fs, fs);

            listView.setAdapter(ca);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void process() {
    }
}
