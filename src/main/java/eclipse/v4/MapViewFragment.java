/*
 * Shows a Google Maps MapView centred on LOCATION at ZOOM, either as an AlertDialog or embedded.
 * initControl inflates the layout once, gets the map through Util.initMap and moves the camera.
 * onCreateView returns that layout only when a map exists and the fragment is embedded. The
 * resume, pause and destroy callbacks forward to the MapView, and each checks mapView because the
 * layout may not have been built.
 */
package eclipse.v4;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import eclipse.R;
import eclipse.Util;

//Google Map (MapView) 表示フラグメント
public class MapViewFragment extends DialogFragment {
    MapView mapView=null;
    /**
     * Null when Util.initMap gives no map; then the camera is not moved and onCreateView falls
     * back to the base class.
     */
    GoogleMap map=null;
    public Object LOCATION;
    public int ZOOM=14;

    ViewGroup layout;

    Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(!initControl(inflater,container,savedInstanceState)) {
            return super.onCreateView(inflater,container,savedInstanceState);
        };
        return layout;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //NOTE:DialogFragmentは    return Dialogを使う
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        initControl(null,null, savedInstanceState);

        builder.setView(layout).
                setNegativeButton(Util.DIALOG_CLOSE, null);

        return builder.create();
    }

    private boolean initControl(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Keeps the map from being initialised twice. An embedded view made again (e.g. back
        // from the back stack) reuses the layout and its map.
        if(layout!=null) {
            // Example: embedded with a map gives true and the old layout; dialog mode or a missing
            // map gives false, so onCreateView uses the base class.
            return map!=null && !getShowsDialog();
        }

        //inflaterを取得
        if(inflater==null){
            inflater = getActivity().getLayoutInflater();
        } else {
            // A supplied inflater in dialog mode means the call came from onCreateView, and the
            // dialog path builds the layout instead.
            if(getShowsDialog()) {
                return false;
            }
        }

        //レイアウトを取得
        if(container==null){
            //レイアウト設定
            layout = (ViewGroup) inflater.inflate(R.layout.fragment_mapview, null);
        } else {
            //レイアウト設定
            layout = (ViewGroup) inflater.inflate(R.layout.fragment_mapview, container, false);
        }

        // The result is only logged; the map is initialised either way.
        if(Util.isGooglePlayServicesAvailable()) {
            Util.log("isGooglePlayServicesAvailable:TRUE");
        } else {
            Util.log("isGooglePlayServicesAvailable:FALSE");
        }

        //マップを初期化
        mapView=(MapView) layout.findViewById(R.id.mapView);
        map=Util.initMap(mapView, savedInstanceState);

        // onCreateDialog ignores this false and still shows the inflated layout, just without a
        // positioned map.
        if(map==null) {
            return false;
        }

        //地図の中心点
        if(LOCATION!=null) {
            // Without LOCATION the camera stays wherever Util.initMap left it.
            LatLng latlng = Util.getMapLocation(LOCATION);
            Util.setMapLocation(map,latlng,ZOOM);
        }
        return true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
    }
    @Override
    public void onStart() {
        super.onStart();
        Util.log("onStart");
    }

    @Override
    public void onResume() {
        Util.log("onResume");
        // mapView stays null until initControl inflates the layout, so each forward is guarded.
        if(mapView!=null) {
            mapView.onResume();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        Util.log("onPause");
        // Here super runs first and the map is paused after it, the reverse of the order in
        // onResume.
        super.onPause();

        if(mapView!=null) {
            mapView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        Util.log("onDestroy");
        super.onDestroy();

        if(mapView!=null) {
            // Releases the MapView after the fragment itself is destroyed.
            mapView.onDestroy();
        }
    }

}
