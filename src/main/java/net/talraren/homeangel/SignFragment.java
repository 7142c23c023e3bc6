/*
 * Confirms a sign-in, sign-out or no-show for one order, chosen by TYPE, on a screen with a map
 * and the day's service details. The caller sets ORDER_ID, TYPE and FROM before showing it.
 * initControl builds the view once, whether the fragment is shown as a dialog or embedded. The
 * confirm button then calls signIn or signOut, or marks the order as not met. Each path writes
 * through App or DataSync and then syncs table data. Closing this fragment also closes the
 * OrderViewFragment that opened it.
 */
package net.talraren.homeangel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

import eclipse.DB;
import eclipse.Util;
import eclipse.v4.BaseFragment;

import java.util.Hashtable;

public class SignFragment extends BaseFragment {
    /**
     * When set, the map first moves to the device location and then centres on this value.
     */
    public Object LOCATION;
    public Object FROM = null;
    public String TITLE = null;
    public String ORDER_ID = "";
    public int TYPE = 0; // 0: service not met, 1: sign-in, 2: sign-out
    MapView mapView = null;
    GoogleMap map = null;
    /**
     * Applies only to the LOCATION view; the device location view uses a fixed 14.
     */
    public int ZOOM = 14;

    Button btnConfirm;
    View layout = null;
    ViewGroup vLinear;

    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initControl returns false when the layout already exists or the fragment runs as a
        // dialog, and in those cases the base class result is returned instead.
        if(!initControl(inflater, container, savedInstanceState))
            return super.onCreateView(inflater, container, savedInstanceState);
        return layout;
    }
    @Override
    public Dialog onCreateDialog(Bundle saveInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        initControl(null, null, saveInstanceState);
        builder.setView(layout);
        return builder.create();
    }

    private boolean initControl(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Guards against building the view twice; a repeat call returns false and leaves the
        // layout untouched.
        if (layout != null)
            return false;
        if (inflater == null) // means for dialog fragment
            inflater = getActivity().getLayoutInflater();
        else if (getShowsDialog())
            return false;
        if (container == null) { // means for dialog fragment
            layout = (ViewGroup)inflater.inflate(R.layout.fragment_sign, null);
        } else {
            layout = (ViewGroup)inflater.inflate(R.layout.fragment_sign, container, false);
        }

        if (Util.isGooglePlayServicesAvailable()) {
            Util.log("isGooglePlayServicesAvailable:TRUE");
        } else {
            Util.log("isGooglePlayServicesAvailable:FALSE");
        }
        mapView = (MapView) layout.findViewById(R.id.mapView);
        vLinear = layout.findViewById(R.id.vLinear);

        // The MapView needs these lifecycle calls forwarded; onResume, onPause and onDestroy below
        // forward the rest.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // add My Location
                googleMap.setMyLocationEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                Util.setMapMyLocation(googleMap, 14);

                // set custom location to 服務位置
                if (LOCATION != null)
                    Util.setMapLocation(googleMap, Util.getMapLocation(LOCATION), ZOOM);
            }
        });

        // 服務資料
        Hashtable htOrder = DB.getRecord("order", "id", ORDER_ID);
        String service_addr = (String)htOrder.get("service_addr");
        // Looks up the slot App.getOrderSubId finds for today. If there is none, the service time
        // row stays empty.
        Hashtable htOrderSub = DB.getRecord("order_sub", "id", App.getOrderSubId(ORDER_ID, Util.getToday()));

        String service_start_end = "";
        if (htOrderSub != null) {
            String date_start = (String) htOrderSub.get("date_start");
            String date_end = (String) htOrderSub.get("date_end");
            service_start_end = App.getServiceTimeRange(date_start, date_end);
        }

        vLinear.addView(ViewUtil.createLinearLayout("訂單編號", ORDER_ID));
        vLinear.addView(ViewUtil.createLinearLayout("服務時間", service_start_end));
        vLinear.addView(ViewUtil.createLinearLayout("服務地址", service_addr));

        // 打卡資訊
        Hashtable HD = new Hashtable();
        HD.put("user_id", App.UserId);
        HD.put("order_id", ORDER_ID);
        HD.put("date", Util.getToday());
        // Today's sign record for this user and order decides the extra rows. With no record, only
        // the current time is shown. Status 1 adds the sign-in time and the current time. Any
        // other status adds neither.
        Hashtable htSign = DB.getRecord("sign", HD);
        if (htSign == null) {
            vLinear.addView(ViewUtil.createLinearLayout("目前時間", Util.getNow()));
        } else {
            String status = (String)htSign.get("status");
            String signin_date = (String)htSign.get("signin_date");
            if (status.equals("1")) {
                vLinear.addView(ViewUtil.createLinearLayout("簽到時間", signin_date));
                vLinear.addView(ViewUtil.createLinearLayout("目前時間", Util.getNow()));
            }
        }

        LinearLayout btnBox = ViewUtil.createLinearLayout("btnBox");

        Handler handlerConfirm = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // TYPE 0 sets the order to status 4 only after the user confirms, and the screen
                // stays open. TYPE 1 and TYPE 2 close it only when their write succeeds.
                if (TYPE == 0) {
                    Util.showConfirm("確認服務未遇？", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Util.showToastLong("確認服務未遇完成");

                            App.setOrderStatus(ORDER_ID, "4");
                            App.syncTableData(false, null);
                        }
                    });
                } else if (TYPE == 1) {
                    if (signIn()) {
                        Util.showToastLong("簽到完成");
                        dismiss();
                    }
                } else if (TYPE == 2) {
                    if (signOut()) {
                        Util.showToastLong("簽退完成");
                        dismiss();
                    }
                }
            }
        };

        // TYPE must be set before the view is built, since the button label and action are fixed
        // here.
        if (TYPE == 0) btnConfirm = ViewUtil.createButton("確認服務未遇", handlerConfirm);
        else if (TYPE == 1) btnConfirm = ViewUtil.createButton("確認簽到", handlerConfirm);
        else if (TYPE == 2) btnConfirm = ViewUtil.createButton("確認簽退", handlerConfirm);

        btnBox.addView(btnConfirm);
        vLinear.addView(btnBox);

        return true;
    }

    /**
     * Inserts a sign record with status 1 for today's slot and moves the order to status 5. It
     * returns false with an alert when today has no slot, or when a record already exists for this
     * user, order and slot.
     */
    public boolean signIn() {
        Hashtable HD = new Hashtable();

        // get order sub_id
        String signin_date = Util.getToday();
        String order_sub_id = App.getOrderSubId(ORDER_ID, signin_date);
        // App.getOrderSubId returns an empty string when the date has no slot.
        if (order_sub_id.isEmpty()) {
            Util.showAlert("不符合訂單時段");
            return false;
        }

        HD.put("user_id", App.UserId);
        HD.put("order_id", ORDER_ID);
        HD.put("order_sub_id", order_sub_id);

        if (!DB.checkExists("sign", HD)) {
            HD.put("signin_date", Util.getNow());
            Location location = Util.getLocation();
            // Stored as latitude,longitude, for example 12.5,34.25. Without a location fix, the
            // column is left out.
            if (location != null)
                HD.put("signin_loc", String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude()));
            HD.put("status", "1");
            DataSync.insertRecord("sign", HD);

            App.setOrderStatus(ORDER_ID,"5");
            App.syncTableData(false, null);

            return true;
        } else {
            Util.showAlert("已有簽到記錄");
            return false;
        }
    }

    /**
     * Finds the sign record for this user, order and today's slot, then updates it by id with
     * status 2 and the sign-out time and location. It then moves the order to status 6. Without a
     * sign record, it alerts and returns false.
     */
    public boolean signOut() {
        Hashtable HD = new Hashtable();

        // get order_sub_id
        String date = Util.getToday();
        String order_sub_id = App.getOrderSubId(ORDER_ID, date);
        if (order_sub_id.isEmpty()) {
            Util.showAlert("不符合訂單時段");
            return false;
        }

        HD.put("user_id", App.UserId);
        HD.put("order_id", ORDER_ID);
        HD.put("order_sub_id", order_sub_id);
        Hashtable htSign = DB.getRecord("sign", HD);
        if (htSign != null) {
            Hashtable hashtable = new Hashtable();
            hashtable.put("id", htSign.get("id"));
            hashtable.put("signout_date", Util.getNow());
            Location location = Util.getLocation();
            if (location != null)
                hashtable.put("signout_loc", String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude()));
            hashtable.put("status", "2");
            DataSync.updateRecord("sign", hashtable);

            App.setOrderStatus(ORDER_ID,"6");
            App.syncTableData(false, null);
            return true;
        } else {
            Util.showAlert("尚未執行簽到");
            return false;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Util.log("onDismiss");
        // Closing this fragment also dismisses the order dialog that opened it, so that dialog's
        // own dismiss handling runs next.
        if (FROM instanceof OrderViewFragment) {
            ((OrderViewFragment) FROM).dismiss();
        }
    }

    @Override
    public void onResume() {
        Util.log("onResume");
        // Forwards lifecycle calls to the MapView. mapView stays null when initControl never
        // inflated the layout, hence the null checks.
        if (mapView != null) mapView.onResume();
        super.onResume();
    }
    @Override
    public void onPause() {
        Util.log("onPause");
        super.onPause();
        if (mapView != null) mapView.onPause();
    }
    @Override
    public void onDestroy() {
        // Destroys the MapView before the fragment itself is torn down.
        if (mapView != null) mapView.onDestroy();
        super.onDestroy();
    }
    // handle function selected by user here
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onHiddenChanged(boolean hidden) {
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }
}
