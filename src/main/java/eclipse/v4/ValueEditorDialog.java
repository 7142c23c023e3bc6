/*
 * Edits a list of names in a dialog: add with a button, edit or delete by swiping a row. With an
 * empty TABLE the names are Strings kept only in Items. Otherwise Items holds the rows of TABLE
 * that match WHERE_COND, and every change is written through DB or, when DATA_SYNC is set, through
 * DataSync. Each change shows a toast and calls refresh, which rebuilds the adapter so list
 * positions match Items again.
 */
package eclipse.v4;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import eclipse.DB;
import eclipse.DataSync;
import eclipse.R;
import eclipse.Util;
import eclipse.adapter.SimpleAdapter;

import java.util.ArrayList;
import java.util.Hashtable;

public class ValueEditorDialog extends BaseDialogFragment {
	public String      TITLE = "";
	public String      TABLE = "";					// 資料表名稱
	/**
	 * Column holding the shown and edited value; it is also the column checked for duplicates.
	 */
	public String      FIELD_NAME = "name";			// 欄位名稱
	public String	   FIELD_SORT = "id";			// 排序欄位名稱
	public String	   WHERE_COND = "1=1";			// 查詢條件
	public String      BUTTON_TEXT_COLOR = "#0000EE";
	public boolean     SHOW_ADD = true;				// 顯示新增按鈕
	public boolean     DATA_SYNC = false;			// 是否透過 DataSync 寫入
	/**
	 * Base row for inserts: insertItem sets FIELD_NAME in it and writes it along with any other
	 * values the caller put there. The same map is reused, so FIELD_NAME keeps the last inserted
	 * name.
	 */
	public Hashtable   InsertRow = new Hashtable<>();
	ViewGroup 	       layout;
	Button 		       btnAdd;
    SwipeMenuListView  listView = null;

	/**
	 * Holds Strings when TABLE is empty, and Hashtable rows after refresh otherwise; the code
	 * casts according to TABLE, so the contents must match that mode.
	 */
	public ArrayList   Items = new ArrayList<>();   // items
	/**
	 * Sent an empty message 0 only when the close button is pressed.
	 */
	public Handler     CloseHandler = null;	        // 關閉時的 Callback

    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    // Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		layout = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.fragment_value_editor, null);
		btnAdd = layout.findViewById(R.id.btnAdd);
        listView = layout.findViewById(R.id.listView);

        builder.setTitle(TITLE)
            .setView(layout)
            .setNegativeButton(Util.DIALOG_CLOSE, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                  if (CloseHandler != null) CloseHandler.sendEmptyMessage(0);
              }
          });

		  btnAdd.setText("新增項目");

        if (SHOW_ADD) btnAdd.setVisibility(View.VISIBLE);
        else btnAdd.setVisibility(View.GONE);

        // 按鈕
        int iTextColor = Color.parseColor(BUTTON_TEXT_COLOR);

		btnAdd.setOnClickListener(new View.OnClickListener() { // 新增按鈕
			@Override
			public void onClick(View view) {
                Util.log("btnAdd");

                // Empty input is rejected. Otherwise duplicates are checked with an exact,
                // case-sensitive Items.contains in memory mode, or with a query in table mode.
                Util.showInput("新增項目", null, "", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int id) {
                        String name = Util.getInputValue(dlg);
                        if (name.isEmpty()) {
                            Util.showToast("項目不能空白");
                        }
                        else {
                            if (TABLE.isEmpty()) {
                                if (Items.contains(name))
                                    Util.showToast("新增失敗，已存在該項目");
                                else {
                                    insertItem(name);
                                }
                            }
                            else {  // 資料表方式
                                // Single quotes in the name are doubled so it stays one SQL string
                                // literal; for example, O'Neil becomes 'O''Neil'. A null or empty
                                // result counts as no row having that name.
                                String sql = String.format(
                                    "SELECT %s FROM %s WHERE %s = '%s'",
                                    FIELD_NAME,
                                    TABLE,
                                    FIELD_NAME,
                                    name.replace("'", "''")
                                );
                                String s = DB.getOne(sql);
                                if (s == null || s.isEmpty()) {
                                    insertItem(name);
                                }
                                else
                                    Util.showToast("新增失敗，已存在該項目");
                            }
                        }
                    }
                });
			}
		});


        // Swipe item 0 is edit and item 1 is delete, matching the index checks below; both widths
        // are 0.
        ArrayList menu = Util.createSwipeMenuItem(new String[] {"編輯", "刪除"}, new int[]{0,0}, iTextColor);
        Util.setSwipeMenu(listView, menu);

        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu swipeMenu, int index) {
                // 編輯
                if (index == 0)
                    updateItem(position);
                // 刪除
                else if (index == 1)
                    deleteItem(position);
                return false;
            }
        });

        // This must run after listView is found, since refresh sets its adapter.
        refresh();

		// Create the AlertDialog object and return it
        return builder.create();
	}

    /** 新增項目 */
	public void insertItem(String name) {
        if (TABLE.isEmpty()) {
            Items.add(name);
        }
        else {
            InsertRow.put(FIELD_NAME, name);
            if (DATA_SYNC)
                DataSync.insertRecord(TABLE, InsertRow);
            else
                DB.insertRecord(TABLE, InsertRow);
        }

        Util.showToast("項目新增完成");
        refresh();
    }

	/** 修改項目資料 */
	public void updateItem(final int pos) {
	    // 顯示 item
        String name;
	    // Gets the current value to prefill the input: the String itself in memory mode, or the
	    // FIELD_NAME column of the row in table mode.
	    if (TABLE.isEmpty())
	        name = (String) Items.get(pos);
	    else {
	        Hashtable row = (Hashtable) Items.get(pos);
	        name = (String) row.get(FIELD_NAME);
        }

        Util.showInput("編輯資料", null, name, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int id) {
                // The value is stored as entered, without the empty and duplicate checks that
                // adding runs. In table mode the row map in Items is changed in place and passed
                // whole to the update.
                String name = Util.getInputValue(dlg);
                if (TABLE.isEmpty())
                    Items.set(pos, name);
                else {
                    Hashtable item = (Hashtable) Items.get(pos);
                    item.put(FIELD_NAME, name);
                    if (DATA_SYNC)
                        DataSync.updateRecord(TABLE, item);
                    else
                        DB.updateRecord(TABLE, item);
                }
                Util.showToast("項目更新完成");
                refresh();
            }
        });
    }


	/** 刪除項目 */
	public void deleteItem(int pos) {
        // ArrayList.remove(int) removes by position here, not by value.
        if (TABLE.isEmpty())
            Items.remove(pos);
        else {
            Hashtable row = (Hashtable) Items.get(pos);
            // The whole row, as loaded by refresh, is passed to the delete.
            if (DATA_SYNC)
                DataSync.deleteRecord(TABLE, row);
            else
                DB.deleteRecord(TABLE, row);
        }

        Util.showToast("項目刪除完成");
        refresh();
    }

	public void refresh() {
		// 更新畫面上的資料
		if (TABLE.isEmpty()) {
            // Memory mode shows each String in the platform's single-text row layout.
            ArrayAdapter adapter =
                    new ArrayAdapter<String>(
                            getActivity(),
                            android.R.layout.simple_list_item_1,
                            Util.toArray(Items));
            listView.setAdapter(adapter);
        }
        else {
		    String sql = String.format(
                "SELECT * FROM %s WHERE %s ORDER BY %s ASC",
                TABLE, WHERE_COND, FIELD_SORT);
            // Replaces Items with fresh rows sorted ascending by FIELD_SORT, so swipe positions
            // index this new list.
            Items = DB.getAll(sql);

            // Only FIELD_NAME is shown, bound to the text view of each row.
            String[]  from = new String[] { FIELD_NAME };
            int[]        to = new int[]   { R.id.text };
            SimpleAdapter adapter =
                    new SimpleAdapter(
                            getActivity(),
                            Items,
                            R.layout.listview_item_value,
                            from,
                            to);
            listView.setAdapter(adapter);
        }

        // Item taps get an empty listener and do nothing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
    }
}
