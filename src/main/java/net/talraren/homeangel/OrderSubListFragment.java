/*
 * Lists one order's service time slots, oldest first, joined with their sign records, and rewrites
 * each row for display. WHERE_COND starts as a condition that matches every row. OrderViewFragment
 * narrows it to a single order before showing the list.
 */
package net.talraren.homeangel;

import eclipse.Util;

import java.util.Hashtable;

public class OrderSubListFragment extends TableListFragment {
    Hashtable StatusName;
    public OrderSubListFragment() {
        TITLE = "詳細服務時段";
        TABLE = "order_sub";
        SORT = "order_sub.id ASC";
        WHERE_COND = "1=1";
        LAYOUT_RES_ID = R.layout.fragment_table_list;
        ITEM_RES_ID = R.layout.listview_item_order_sub;
        FULLSCREEN = false;
        CLOSE_BUTTON = false;

        StatusName = Util.getHashtableFromCSV((String) App.ItemCSV.get("sign_status"));
        // LEFT JOIN keeps slots that have no sign record yet.
        addJoin("LEFT JOIN", "sign", "order_sub.id=sign.order_sub_id");
    }
    @Override
    public void process() {
        for (int i = 0; i < Rows.size(); i++) {
            Hashtable htPair = (Hashtable) Rows.get(i);
            String id = (String) htPair.get("id");
            String date_start = (String) htPair.get("date_start");
            String date_end = (String) htPair.get("date_end");
            htPair.put("start_end", App.getServiceTimeRange(date_start, date_end));
            String signin_date = (String) htPair.get("signin_date");
            String signout_date = (String) htPair.get("signout_date");

            // 簽到/退狀態轉換
            String status = (String) htPair.get("status");
            htPair.put("signin_date", "簽到：" + signin_date);
            htPair.put("signout_date", "簽退：" + signout_date);
            String status_name = (String) StatusName.get(status);
            if (status_name == null) status_name = "";
            // The raw status value is overwritten in the row with its sign_status display name, or
            // with empty text when the code has no entry.
            htPair.put("status", status_name);
        }
    }
}
