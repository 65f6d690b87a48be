/*
 * Parses the "map" extra in onCreate and shows a lite-mode Google map. When the map is ready,
 * onMapReady walks the array in order, joins the usable points into one line, marks the first and
 * last, and frames them all. A missing or unparsable extra leaves the array empty, and the map is
 * then shown with no line, marker or camera move.
 */
package mobi.calrono.app.tracking.trackingpointslog;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The route of the points passed as a JSON array string in the "map" extra, drawn as one line on a
 * map that does not move, with the first and last points marked.
 */
public class StaticMapActivity extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Stays empty when the extra is absent or fails to parse.
     */
    private JSONArray points = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(View.generateViewId());
        setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        String map = getIntent().getStringExtra("map");
        if (map != null) {
            try {
                points = new JSONArray(map);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Lite mode shows a still image of the map, without gestures or animation.
        SupportMapFragment mapFragment = SupportMapFragment.newInstance(new GoogleMapOptions().liteMode(true));
        getSupportFragmentManager().beginTransaction().replace(container.getId(), mapFragment).commit();
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        PolylineOptions line = new PolylineOptions();
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        LatLng first = null;
        LatLng last = null;
        for (int i = 0; i < points.length(); i++) {
            JSONObject point = points.optJSONObject(i);
            // Entries that are not objects or lack "latitude" are skipped. Longitude is read with
            // optDouble.
            if (point == null || !point.has("latitude")) {
                continue;
            }
            LatLng latLng = new LatLng(point.optDouble("latitude"), point.optDouble("longitude"));
            line.add(latLng);
            bounds.include(latLng);
            // first is set by the first usable entry only. last is overwritten each time, so it
            // ends as the final usable entry.
            if (first == null) first = latLng;
            last = latLng;
        }
        // Stops when no entry was usable, because building empty bounds would throw.
        if (first == null) {
            return;
        }
        googleMap.addPolyline(line);
        googleMap.addMarker(new MarkerOptions().position(first).title("Start"));
        googleMap.addMarker(new MarkerOptions().position(last).title("End"));
        // Passing an explicit 400×400 size with 40 px padding lets the camera be set without
        // waiting for the map's own layout.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 400, 400, 40));
    }
}
