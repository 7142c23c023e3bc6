/*
 * Lists orders newest first, keeping those whose status is not negative and whose cg_id equals
 * App.UserId, using settings the table-list base class reads. process then rewrites each fetched
 * row for display. A button resyncs table data and refreshes the list once the sync handler fires.
 * Tapping a row hands its id to App.showOrderView, with this fragment as the caller.
 */
package net.talraren.homeangel;

import android.os.Handler;
import android.os.Message;

import eclipse.Util;

import java.util.Hashtable;

public class OrderListFragment extends TableListFragment {
    Hashtable StatusName;

    public OrderListFragment() {
        TITLE = "訂單列表";
        TABLE = "order";
        SORT = "id DESC";
        // App.UserId is read once, at construction, so the filter keeps whatever id was current
        // then.
        WHERE_COND = "status >= 0 AND cg_id=" + App.UserId;
        LAYOUT_RES_ID = R.layout.fragment_table_list;
        ITEM_RES_ID = R.layout.listview_item_order;
        FULLSCREEN = true;
        CLOSE_BUTTON = false;
        // Maps status codes to display names from the CSV stored under order_status. The table is
        // built once for each instance.
        StatusName = Util.getHashtableFromCSV((String) App.ItemCSV.get("order_status"));

        addButton("立即更新資料", new Handler(){
            @Override
            public void handleMessage(Message msg) {
                App.syncTableData(true, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        refresh();
                    }
                });
            }
        });

        // A row opens its order; closing that view refreshes this list.
        OnItemClickHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // msg.obj carries the tapped row as a Hashtable, and its id is passed on as a
                // String.
                App.showOrderView(OrderListFragment.this, (String) ((Hashtable) msg.obj).get("id"));
            }
        };
    }

    @Override
    public void process() {
        // Rows are edited in place: user_name and patient_name are replaced with labelled text,
        // and start_end, status_name and id_name are added.
        for (int i = 0; i < Rows.size(); i++) {
            Hashtable htPair = (Hashtable) Rows.get(i);
            String user_name = (String) htPair.get("user_name");
            String patient_name = (String) htPair.get("patient_name");
            String date_start = (String) htPair.get("date_start");
            String date_end = (String) htPair.get("date_end");
            String service_time_range = App.getServiceTimeRange(date_start, date_end);
            String status = (String) htPair.get("status");

            htPair.put("user_name", "客戶：" + user_name);
            htPair.put("patient_name", "個案：" + patient_name);
            htPair.put("start_end",service_time_range);

            String status_name = (String) StatusName.get(status);
            // A status code with no entry in the CSV table shows as empty text rather than null.
            if (status_name == null) status_name = "";
            htPair.put("status_name", status_name);

            htPair.put("id_name", "訂單編號：" + htPair.get("id"));
        }
    }
}
