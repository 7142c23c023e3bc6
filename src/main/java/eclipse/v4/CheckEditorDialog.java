/*
 * Shows the rows of a database table as a checkbox list inside an AlertDialog, and writes the
 * user's choices back when the confirm button is pressed. The caller sets the configuration fields
 * before the dialog is created. onCreateDialog inflates the list, then refresh loads the rows into
 * Items and binds them through MySimpleAdapter. Checkbox clicks only edit the row maps in Items.
 * The confirm handler walks those maps, issues UPDATE and DELETE statements, and then signals
 * CloseHandler.
 */
package eclipse.v4;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import eclipse.DB;
import eclipse.R;
import eclipse.Util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

//チェックダイアログ
public class CheckEditorDialog extends BaseDialogFragment {
    ViewGroup layout;
    ListView listView=null;
    /**
     * Row maps from DB.getAll, one per list entry in query order; checkbox clicks write "checked"
     * and FIELD_CHECK into them, so they hold the pending edits until confirm.
     */
    ArrayList Items;

    /**
     * An empty TABLE turns off both loading and saving; an empty FIELD_CHECK means no column is
     * updated and only the in-memory "checked" key is tracked.
     */
    String TITLE="",TABLE="",FIELD_NAME="name",FIELD_CHECK="",FIELD_SORT="id";
    String WHERE_COND="1=1";
    String CONFIRM_BUTTON="";
    boolean DELETE_CHECKED=false;

    /**
     * Gets an empty message with what=0 after a confirm with a non-empty TABLE; cancel never
     * signals it.
     */
    Handler CloseHandler=null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        layout = (ViewGroup) (getActivity().getLayoutInflater()).inflate(R.layout.fragment_check_editor, null);
        listView = (ListView) layout.findViewById(R.id.listView);

        String strConfirm=(!CONFIRM_BUTTON.isEmpty()) ? CONFIRM_BUTTON : Util.DIALOG_OK;

        builder.setTitle(TITLE).setView(layout).
            setPositiveButton(strConfirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                        if(!TABLE.isEmpty()) {
                            // Rows are processed in list order; for one row both statements can
                            // run, the UPDATE first and then the DELETE.
                            for (int i=0; i<Items.size(); i++) {
                                Hashtable row = (Hashtable) Items.get(i);
                                String id=(String) row.get("id");
                                String checked=(String) row.get("checked");
                                String check=(String) row.get(FIELD_CHECK);
                                String sql="";

                                //CHECKを更新
                                if(!FIELD_CHECK.isEmpty()) {
                                    // The value comes from the row map: the "1" or "0" set by a
                                    // click, or the loaded value if untouched. Example: TABLE
                                    // "task", FIELD_CHECK "done" and id "7" give UPDATE task SET
                                    // done=1 WHERE id=7.
                                    sql=String.format("UPDATE %s SET %s=%s WHERE id=%s",TABLE,FIELD_CHECK,check,id);
                                    Util.log(sql);
                                    DB.exec(sql);
                                }
                                //選択したレコードを削除
                                if(DELETE_CHECKED) {
                                    // A row gains a "checked" key only from a checkbox click,
                                    // unless the query returns such a column, so rows not clicked
                                    // in this dialog are kept.
                                    if (checked != null && checked.equals("1")) {
                                        sql=String.format("DELETE FROM %s WHERE id=%s",TABLE,id);
                                        Util.log(sql);
                                        DB.exec(sql);
                                    }
                                }
                            }
                            if(CloseHandler!=null) {
                                CloseHandler.sendEmptyMessage(0);
                            }
                        }
                };
            }
        ).setNegativeButton(Util.DIALOG_CANCEL, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            }
        );

        // Must run after listView is found above, since refresh dereferences listView even when
        // TABLE is empty.
        refresh();
        return builder.create();
    }

    public void refresh(){
        //リストの更新
        if(!TABLE.isEmpty()) {
            // With the defaults WHERE_COND "1=1" and FIELD_SORT "id", TABLE "task" gives SELECT *
            // FROM task WHERE 1=1 ORDER BY id ASC, which returns every row in id order.
            Items = DB.getAll(String.format("SELECT * FROM %s WHERE %s ORDER BY %s ASC", TABLE, WHERE_COND, FIELD_SORT));
            String[] from = {FIELD_NAME, FIELD_CHECK};
            int[] to = {R.id.text, R.id.check};
            MySimpleAdapter adapter = new MySimpleAdapter(getActivity(), Items, R.layout.listview_item_check, from, to);
            listView.setAdapter(adapter);
        }

        // Taps on a row outside its checkbox do nothing; state changes come only from the
        // checkbox's own listener in getView.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

    }

    public class MySimpleAdapter extends eclipse.adapter.SimpleAdapter {

        public MySimpleAdapter(Context c, List<? extends Map<String, ?>> l, int resource, String[] from, int[] to) {
            super(c, l, resource, from, to);
        }

        /**
         * Reuses a recycled row view through its ViewHolder tag, then resets the text, the check
         * state and the listener, because a recycled view still shows the previous row.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.listview_item_check, null);
                viewHolder = new ViewHolder();
                viewHolder.text = (TextView) v.findViewById(R.id.text);
                viewHolder.checkbox = (CheckBox) v.findViewById(R.id.check);
                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) v.getTag();
            }

            final Hashtable row = (Hashtable) Items.get(position);
            String text=(String) row.get(FIELD_NAME);

            //チェックボックス名
            viewHolder.text.setText(text);

            //デフォルトはOFFにする
            viewHolder.checkbox.setChecked(false);

            //checkedフィールド
            if(row.containsKey("checked")) {
                // The state is set in this order: off by default, then from "checked", then from
                // FIELD_CHECK, which wins when present. Example: "checked" "1" with a FIELD_CHECK
                // value of "0" shows as unchecked.
                if (((String)row.get("checked")).equals("1")) {
                    viewHolder.checkbox.setChecked(true);
                } else {
                    viewHolder.checkbox.setChecked(false);
                }
            }

            //CHECKフィールド チェックされていたらON
            if(!FIELD_CHECK.isEmpty()) {
                if(row.containsKey(FIELD_CHECK)) {
                    if (((String) row.get(FIELD_CHECK)).equals("1")) {
                        viewHolder.checkbox.setChecked(true);
                    } else {
                        viewHolder.checkbox.setChecked(false);
                    }
                }
            }
            //クリックイベント ONは1 OFFは0
            viewHolder.checkbox.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {
                           // The listener is replaced on every bind, so it refers to this
                           // position; it mirrors the box into both keys, keeping the display and
                           // the confirm handler in agreement after scrolling.
                           Hashtable row2 = (Hashtable) Items.get(position);
                           //チェックをつけた情報
                           if(viewHolder.checkbox.isChecked()) {
                                   row2.put("checked",  "1");
                           } else {
                                   row2.put("checked", "0");
                           }

                           //CHECKフィールドを更新する場合
                           if(!FIELD_CHECK.isEmpty()) {
                               if(viewHolder.checkbox.isChecked()) {
                                   row2.put(FIELD_CHECK, "1");
                               } else {
                                   row2.put(FIELD_CHECK, "0");
                               }
                           }
                       }
                   });
            return v;
        }
    }
    /**
     * Caches the two child views of one row layout, so getView skips findViewById on recycled
     * views.
     */
    class ViewHolder {
        TextView text;
        CheckBox checkbox;
    }
}
