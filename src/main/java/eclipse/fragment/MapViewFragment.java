/*
 * Hosts a MapView whose layout is inflated once and cached, so later onCreateView calls return the
 * same view. The fragment forwards its resume and pause events to the MapView.
 */
package eclipse.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.MapView;

import eclipse.R;
import eclipse.Util;

public class MapViewFragment extends Fragment {
    MapView mapView = null;
    ViewGroup layout;
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        if (layout != null) {
            return layout;
        } else {
            layout = (ViewGroup) inflater.inflate(R.layout.fragment_mapview, container, false);
            if (Util.isGooglePlayServicesAvailable()) {
                Util.log("isGooglePlayServicesAvailable:FALSE");
            } else {
                Util.log("isGooglePlayServicesAvailable:TRUE");
            }
            mapView = (MapView) layout.findViewById(R.id.mapView);
            // Receives savedInstanceState only on the first creation, because later calls return
            // the cached layout early.
            Util.initMap(mapView, savedInstanceState);
            return layout;
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        Util.log("onStart");
    }

    @Override
    public void onResume() {
        Util.log("onResume");
        // mapView is set only in onCreateView, so this check skips forwarding before a view
        // exists.
        if (mapView != null)
            mapView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        Util.log("onPause");
        super.onPause();
        if (mapView != null)
            mapView.onPause();
    }

    @Override
    public void onStop() {
        Util.log("onStop");
        super.onStop();
    }
    public void addMapMarker()
    {

    }
}
