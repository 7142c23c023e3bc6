/*
 * Shows rows of a database table, optionally joined to other tables, in a swipe-menu list with up
 * to five toolbar buttons, either as an embedded view or as an AlertDialog. A caller sets the
 * public fields and calls the add methods before the view is built. initControl then inflates
 * LAYOUT_RES_ID, wires list clicks, swipe-menu picks and buttons to the given Handlers, and calls
 * refresh. refresh builds the SQL from TABLE, the joins, WHERE_COND and SORT, loads Rows, runs the
 * process hook and rebinds the adapter. Every list event stores the picked row in Row and sends it
 * as the message obj, with the position as what.
 */
package eclipse.v4;

import android.app.AlertDialog;
import android.app.Dialog;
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

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;

public class TableListFragment extends BaseFragment {
    /**
     * An empty title leaves the dialog without a title area; a non-empty one is set on the dialog
     * builder.
     */
    public String       TITLE       = "";                       // 標題
    public String       TABLE       = "";                       // 資料表
    /**
     * SORT and WHERE_COND are pasted into the SQL as given, so they must be valid SQL fragments. A
     * column must be qualified with its table name when a joined table has a column of the same
     * name.
     */
    public String       SORT        = "id ASC";                 // 排序
    public String       WHERE_COND  = "1=1";                    // 查詢資料
    /**
     * When true, the dialog gets a white background and is sized to fill the screen, both at
     * creation and again in onStart.
     */
    public boolean      FULLSCREEN  = false;                    // 是否為全螢幕 Dialog
    public boolean      CLOSE_BUTTON= true;                     // 是否顯示關閉按鈕
    /**
     * Width in dp for each shown toolbar button; 0 keeps the sizes from the layout.
     */
    public int          BUTTON_SIZE = 0;
    /**
     * Parsed by Color.parseColor for the swipe menu text, so it must be a form that method
     * accepts, such as "#RRGGBB"; otherwise initControl throws.
     */
    public String       BUTTON_TEXT_COLOR = "#0000EE";
    /**
     * The layout must hold a SwipeMenuListView tagged "listView" and Buttons tagged "btn1" to
     * "btn5", since initControl looks them up by tag and uses them without null checks.
     */
    public int          LAYOUT_RES_ID = 0;                      // View 版型
    public int          ITEM_RES_ID = 0;                        // ListView Item 版型

    /**
     * Replaced on every refresh; list positions index straight into it, so it and the adapter must
     * stay in step.
     */
    public ArrayList Rows        = new ArrayList<>();       // 要顯示的資料
    /**
     * Set by initControl from the main table alone, and used as the adapter keys when the query
     * returns no rows.
     */
    public ArrayList Fields;        // 所有資料欄位
    /**
     * The swipe-menu, click and long-click listeners overwrite this before each message is sent.
     */
    public Hashtable Row         = new Hashtable<>();       // 目前的資料列

    /**
     * SwipeMenu and SwipeHandler are parallel lists filled by addSwipeMenu. The swipe item at
     * index i sends to the handler at index i, and a null handler is skipped.
     */
    public ArrayList SwipeMenu    = new ArrayList<>();       // 加入向左滑動的選單
    public ArrayList SwipeHandler = new ArrayList<>();       // 點選第幾個按鈕的 Handler
    /**
     * Buttons holds btn1..btn5 of the current view; initControl refills it each time the view is
     * built.
     */
    public ArrayList Buttons      = new ArrayList<>();       // 加入工具列按鈕
    /**
     * ButtonItem and ButtonHandler are parallel lists filled by addButton. Entry 0 labels and
     * drives btn1, entry 1 drives btn2, and so on.
     */
    public ArrayList ButtonItem   = new ArrayList<>();       // 子選項
    public ArrayList ButtonHandler= new ArrayList<>();       // 子點選 Handler
    /**
     * Read only when the view is built; a handler set later is not registered until the view is
     * built again.
     */
    public Handler   OnItemClickHandler = null;              // ListView 的 onItemClick handler
    public Handler   OnItemLongClickHandler = null;          // ListView 的 onItemLongClick handler
    /**
     * JoinType and JoinCond are keyed by joined table name and keep the order addJoin was called
     * in. Adding the same table twice replaces the earlier join in its first place.
     */
    public LinkedHashMap JoinType = new LinkedHashMap<>();   // Join 類型
    public LinkedHashMap JoinCond = new LinkedHashMap<>();   // Join 條件

    Button btn1, btn2, btn3, btn4 ,btn5;
    ViewGroup layout;
    SwipeMenuListView listView = null;

    Handler handler = new Handler() {
        public void handleMessage(final Message msg) {   // 自訂 Handler
            super.handleMessage(msg);
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * When the fragment shows as a dialog, initControl returns false without building anything and
     * the base class view is returned; the content is built in onCreateDialog instead.
     */
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        if (!initControl(inflater, container, savedInstanceState))  // 為 Dialog 的 Fragment
            return super.onCreateView(inflater, container, savedInstanceState);
        else
            return layout;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // With no inflater and no container, initControl takes the activity's inflater and
        // inflates the layout without a parent, since the dialog builder supplies the window.
        initControl(null, null, savedInstanceState);
        if (!TITLE.isEmpty()) builder.setTitle(TITLE);
        // The close button has no listener, so pressing it only dismisses the dialog.
        builder.setView(layout)
               .setNegativeButton(Util.DIALOG_CLOSE, null);

        // Create the AlertDialog object and return it
        Dialog dialog = builder.create();
        if (TITLE.isEmpty()) dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (FULLSCREEN) {   // 全螢幕 Dialog
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The full-screen size is applied again here, after the dialog has started, in addition to
        // onCreateDialog.
        if (FULLSCREEN) { // 設定對話盒的尺寸
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }

        // The negative button exists only after the dialog is shown, which is why it is hidden in
        // onStart. When not showing as a dialog, getDialog() is null and there is no button.
        if (!CLOSE_BUTTON && getDialog() != null) { // 隱藏關閉按鈕
            Button btnClose = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE); //Button_Positive(確定)、BUTTON_NEGATIVE(取消)、BUTTON_NEUTRAL(中立)
            btnClose.setVisibility(View.GONE);    // GONE、VISIBLE、INVISIBLE
        }
    }

    /**
     * Call this before the view is built; the menu is made only in initControl, from the titles
     * present at that time.
     */
    public void addSwipeMenu(String title, Handler handler) {
        SwipeMenu.add(title);
        SwipeHandler.add(handler);
    }

    /**
     * Call this before the view is built. At most five entries are shown, and the button for an
     * entry sends an empty message 0 to its handler.
     */
    public void addButton(String title, Handler handler) {
        ButtonItem.add(title);
        ButtonHandler.add(handler);
    }

    /**
     * joinType is written before the table name and joinCondition after ON. For addJoin("LEFT
     * JOIN", "customer", "[orders].cid = [customer].id"), refresh adds "LEFT JOIN [customer] ON
     * [orders].cid = [customer].id".
     */
    public void addJoin(String joinType, String joinTable, String joinCondition) {
        JoinType.put(joinTable, joinType);
        JoinCond.put(joinTable, joinCondition);
    }

    /** 初始化 UI 控制項 */
    private boolean initControl(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null inflater means the call came from onCreateDialog. A non-null one comes from
        // onCreateView, which builds nothing when the fragment is shown as a dialog.
        if (inflater == null) {// 為 Dialog 的 Fragment
            inflater = getActivity().getLayoutInflater();
        } else {    // 不為 Dialog 的 Fragment
            if (getShowsDialog()) return false;
        }
        if (container == null) {
            layout = (ViewGroup) inflater.inflate(LAYOUT_RES_ID, null);
        }
        else
            layout = (ViewGroup) inflater.inflate(LAYOUT_RES_ID, container, false);

        Fields = DB.getAllField(TABLE);    // 資料表欄位
        // A malformed colour string throws here, before any listener is wired.
        int iTextColor = Color.parseColor(BUTTON_TEXT_COLOR);
        int size = SwipeMenu.size();
        // One width per swipe item, all 0, passed to Util.createSwipeMenuItem with the titles.
        int[] width = new int[size];
        for (int i = 0; i < size; i++) width[i] = 0;

        listView = (SwipeMenuListView) layout.findViewWithTag("listView");
        // With no swipe items, the list gets no menu and no menu listener.
        if (SwipeMenu.size() > 0) { // 有項目向左滑動
            ArrayList menu = Util.createSwipeMenuItem(Util.toArray(SwipeMenu), width, iTextColor);
            Util.setSwipeMenu(listView, menu);

            listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                // position picks the row in Rows and index picks the swipe item. SwipeHandler must
                // therefore have an entry at every index SwipeMenu has, which addSwipeMenu keeps
                // true by adding to both lists.
                @Override
                public boolean onMenuItemClick(int position, SwipeMenu swipeMenu, int index) {
                    // 第幾行、項目、按鈕
                    Row = (Hashtable) Rows.get(position);

                    // 有設定按鈕 Callback 才呼叫
                    Handler handler = (Handler) SwipeHandler.get(index);
                    if (handler != null) {
                        Message msg = new Message();
                        msg.what = position;
                        msg.obj = Row;
                        handler.sendMessage(msg);
                    }
                    return false;
                }
            });
        }

        if (OnItemClickHandler != null) {   // 註冊項目點選事件
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Util.log("onItemClick");
                    // 第幾行、項目、按鈕
                    Row = (Hashtable) Rows.get(position);
                    Message msg = new Message();
                    msg.what = position;
                    msg.obj  = Row;
                    OnItemClickHandler.sendMessage(msg);
                }
            });
        }

        if (OnItemLongClickHandler != null) {   // 註冊項目長按事件
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    Util.log("onItemLongClick");
                    // 第幾行、項目、按鈕
                    Row = (Hashtable) Rows.get(position);
                    Message msg = new Message();
                    msg.what = position;
                    msg.obj  = Row;
                    OnItemLongClickHandler.sendMessage(msg);
                    // Returning true consumes the long press, so the item's normal click does not
                    // also fire.
                    return true;
                }
            });
        }

        btn1 = (Button) layout.findViewWithTag("btn1");
        btn2 = (Button) layout.findViewWithTag("btn2");
        btn3 = (Button) layout.findViewWithTag("btn3");
        btn4 = (Button) layout.findViewWithTag("btn4");
        btn5 = (Button) layout.findViewWithTag("btn5");
        // Cleared first so that building the view again does not keep the old view's buttons next
        // to the new ones.
        Buttons.clear();
        Buttons.add(btn1);
        Buttons.add(btn2);
        Buttons.add(btn3);
        Buttons.add(btn4);
        Buttons.add(btn5);

        // 先隱藏所有 Button
        btn1.setVisibility(View.GONE);
        btn2.setVisibility(View.GONE);
        btn3.setVisibility(View.GONE);
        btn4.setVisibility(View.GONE);
        btn5.setVisibility(View.GONE);
        // Only five button views exist, so entries of ButtonItem past the fifth are not shown.
        for (int i = 0; i < ButtonItem.size() && i < Buttons.size(); i++) {
            Button target = (Button) Buttons.get(i);
            target.setVisibility(View.VISIBLE);
            String text = (String) ButtonItem.get(i);
            target.setText(text);
            // A fixed width with weight 0 keeps the LinearLayout from stretching the button. For
            // example, BUTTON_SIZE 80 gives a button Util.dp2px(80) pixels wide with content
            // height.
            if (BUTTON_SIZE != 0) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    Util.dp2px(BUTTON_SIZE),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
                params.weight = 0;
                target.setLayoutParams(params);
            }
        }

        // One listener serves all five buttons and finds the handler by comparing the clicked
        // view. Only visible buttons can be clicked, and each of those has an entry in
        // ButtonHandler because addButton fills both lists together.
        View.OnClickListener onClickListener = new View.OnClickListener () {
            @Override
            public void onClick(View view) {
                Handler handler = null;
                if (view == btn1)
                    handler = (Handler) ButtonHandler.get(0);
                if (view == btn2)
                    handler = (Handler) ButtonHandler.get(1);
                if (view == btn3)
                    handler = (Handler) ButtonHandler.get(2);
                if (view == btn4)
                    handler = (Handler) ButtonHandler.get(3);
                if (view == btn5)
                    handler = (Handler) ButtonHandler.get(4);

                // A null handler is allowed and ignored.
                if (handler != null) handler.sendEmptyMessage(0);
            }
        };

        btn1.setOnClickListener(onClickListener);
        btn2.setOnClickListener(onClickListener);
        btn3.setOnClickListener(onClickListener);
        btn4.setOnClickListener(onClickListener);
        btn5.setOnClickListener(onClickListener);

        // The data is loaded last, after the list view and its listeners are in place.
        refresh();

        return true;
    }

    public void refresh() {
        // 更新畫面上的資料
        String sql = "";

        // Without joins, every column of TABLE is selected with no table prefix.
        if (JoinType.size() == 0) { // 不需要 Join
            sql = String.format(
                    "SELECT * FROM [%s] WHERE %s ORDER BY %s",
                    TABLE, WHERE_COND, SORT);
        }
        else { // 需要 Join
            // JoinType keeps the addJoin call order, so the tables and their clauses follow that
            // order.
            ArrayList tables = new ArrayList(JoinType.keySet());
            // dbField starts with the main table's column names and grows with every name the
            // result will have, so each later table is checked against all earlier ones.
            ArrayList dbField = DB.getAllField(TABLE);
            // 1. SELECT 欄位清單
            ArrayList fieldList = new ArrayList<>();
            for (int i = 0; i < dbField.size(); i++) {
                String field = (String) dbField.get(i);
                String fieldName = String.format("[%s].[%s]", TABLE, field);
                fieldList.add(fieldName);
            }
            // 2. Join 關係
            ArrayList RelationList = new ArrayList<>();
            for (int i = 0; i < tables.size(); i++) {
                String table = (String) tables.get(i);
                String relation = (String) JoinType.get(table);
                String cond     = (String) JoinCond.get(table);
                // 2.1 Join 欄位清單
                ArrayList joinField;
                joinField = DB.getAllField(table);
                for (int fi = 0; fi < joinField.size(); fi++) {
                    String field = (String) joinField.get(fi);

                    // A column name not yet in the result is selected as is, and a repeated one is
                    // renamed to table_field. With TABLE orders (id, name) joined to customer (id,
                    // name, phone), the list becomes [orders].[id], [orders].[name],
                    // [customer].[id] AS customer_id, [customer].[name] AS customer_name,
                    // [customer].[phone].
                    if (dbField.indexOf(field) == -1) { // 沒重複
                        String fieldName = String.format("[%s].[%s]", table, field);
                        dbField.add(field);
                        fieldList.add(fieldName);
                    }
                    else { // 有重複
                        String alias = table + "_" + field;
                        dbField.add(alias);
                        fieldList.add(String.format("[%s].[%s] AS %s", table, field, alias));
                    }
                }
                // 2.2 Join 條件
                String joinSql = String.format(
                        "%s [%s] ON %s",
                        relation, table, cond);
                RelationList.add(joinSql);
            }
            String sField = Util.join(fieldList);
            // Join clauses are joined by spaces in the order addJoin was called in, so a join
            // condition may name a table joined before it.
            String sJoin = Util.join(RelationList, " ");
            sql = String.format(
                    "SELECT %s FROM [%s] %s WHERE %s ORDER BY %s",
                    sField, TABLE, sJoin, WHERE_COND, SORT);
        }
        // Rows is replaced with a new list, so references kept to the old list no longer follow
        // the screen.
        Rows = DB.getAll(sql);
        Util.log(Rows);

        // Hook for subclasses to change Rows after loading and before the adapter is built.
        process();

        try {
            Util.log(Fields);
            String[] fieldArray;
            // The column keys come from the first loaded row, so aliased join columns are
            // included. With no rows, only the main table's fields from Fields are used.
            if (Rows.size() > 0) {
                Hashtable row = (Hashtable) Rows.get(0);
                fieldArray = Util.toArray(Util.getHashtableKeys(row));
            }
            else
                fieldArray = Util.toArray(Fields);

            // The same key array is passed twice to CustomArrayAdapter.
            CustomArrayAdapter adapter =
                    new CustomArrayAdapter(
                            getActivity(),
                            Rows,
                            ITEM_RES_ID,
                            fieldArray,
                            fieldArray);
            listView.setAdapter(adapter);

        } catch (Exception e) {
            // Any failure while building or setting the adapter is only printed, so refresh
            // returns normally even when the list could not be rebound.
            e.printStackTrace();
        }
    }
    /**
     * Does nothing here; refresh calls it between loading Rows and binding them.
     */
    public void process() {}
}
