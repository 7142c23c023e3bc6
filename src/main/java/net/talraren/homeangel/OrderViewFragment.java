/*
 * Shows one order read-only. setOrderId then adds action buttons chosen by the order's stored
 * status. These buttons open the order's slot list, cancel the order, or open SignFragment for
 * sign-in, sign-out or a no-show, passing this dialog as its caller. On dismiss, the dialog
 * refreshes FROM when it is an OrderListFragment.
 */
package net.talraren.homeangel;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import eclipse.DB;
import eclipse.Util;
import eclipse.v4.MultiValueEditorDialog;

import java.util.Hashtable;

public class OrderViewFragment extends MultiValueEditorDialog {
    public Object FROM;
    public OrderViewFragment() {
        TITLE = "訂單資料";
        TABLE = "order";
        // FIELDS and HINTS are parallel lists. Removing by value from both keeps each label beside
        // its field, as when cg_name and its label are dropped for the cg role.
        FIELDS = Util.toArrayList("id,date,date_start,date_end,user_name,patient_name,cg_name,service_item,service_addr,amount");
        HINTS = Util.toArrayList("訂單編號,訂單日期,服務開始時間,服務結束時間,客戶姓名,個案姓名,家天使,服務項目,服務地址,費用合計");
        if (App.UserRole.equals("cg")) {
            FIELDS.remove("cg_name");
            HINTS.remove("家天使");
        }
        VIEW_MODE = true;
        CLOSE_BUTTON = false;
    }
    public void setOrderId(String id) {
        ID = id;

        Handler handlerSign = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Util.log("msg.what:" + String.valueOf(msg.what));

                // Without fine location permission the tap does nothing; SignFragment reads the
                // device location.
                if (!App.checkPermission("android.permission.ACCESS_FINE_LOCATION")) return;

                SignFragment F = new SignFragment();
                F.FROM = OrderViewFragment.this;
                F.ORDER_ID = ID;

                // The tapped button's label arrives in msg.obj and selects TYPE. These labels must
                // match those passed to addButton1 and addButton2 below, or TYPE keeps its default
                // of 0.
                String tag = (String) msg.obj;
                if (tag.equals("簽到")) F.TYPE = 1;
                else if (tag.equals("簽退")) F.TYPE = 2;
                else if (tag.equals("服務未遇")) F.TYPE = 0;
                F.show(getChildFragmentManager(), "");
            }
        };

        // default status
        String user_id = "";
        String status = "";
        // When no order record is found, status stays empty and only the time slot button is
        // added.
        Hashtable htOrder = DB.getRecord("order", "id", ID);
        if(htOrder!=null) {
            user_id = (String) htOrder.get("user_id");
            status = (String) htOrder.get("status");
        }

        addButton1("服務時段", new Handler() {
            public void handleMessage(Message msg) {
                OrderSubListFragment F = new OrderSubListFragment();
                // Replaces the slot list's match-all condition with this order's id.
                F.WHERE_COND = "order_sub.order_id="+ID;
                F.show(getChildFragmentManager(), "");
            }
        });

        if (status.equals("0")) {
        } else if (status.equals("1") || status.equals("2")) {
            // user_id is assigned twice, so it is not effectively final; this copy lets the
            // listener capture it.
            String finalUser_id = user_id;
            addButton1("取消訂單", new Handler() {
                public void handleMessage(Message msg) {
                    Util.showConfirm("確定要取消訂單？", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Status -5 marks the order cancelled. The schedule link is then
                            // reset, data synced and the customer notified before the dialog
                            // closes.
                            App.setOrderStatus(ID,"-5");
                            App.resetScheduleOrderId(ID);

                            App.syncTableData(false, null);

                            String notMsg = "";
                            notMsg = String.format("您好，訂單編號(%s)已經被家天使取消。", ID);
                            App.notify(finalUser_id, "order", notMsg, "", "1");

                            dismiss();
                        }
                    });
                }
            });
        }
        // A paid order (2) can be cancelled and also signed in, so this chain stands apart.
        if (status.equals("2") || status.equals("3")) {
            // Status 2 or 3 offers sign-in and no-show. Status 5, which signIn sets, offers
            // sign-out.
            addButton1("簽到", handlerSign);
            addButton2("服務未遇", handlerSign);
        } else if (status.equals("5")) {
            addButton1("簽退", handlerSign);
        }
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Util.log("onDismiss");
        if (FROM instanceof OrderListFragment) {
            ((OrderListFragment) FROM).refresh();
        }
    }
}
