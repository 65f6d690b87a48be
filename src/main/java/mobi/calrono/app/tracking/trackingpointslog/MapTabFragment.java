/*
 * Draws tracking points on a Google map and sends marker taps to the detail screen. The map
 * arrives asynchronously, so updatePoints may run before or after onMapReady. Both paths store or
 * use the shared points and keepCamera fields and then call drawPoints, which does nothing until
 * the map exists; whichever comes last does the drawing. Each draw clears the map, plots only
 * entries of type "point" with a marker and a connecting line, and frames them unless the caller
 * asked to keep the camera. Each marker carries its TrackingPoint as its tag so that openPoint can
 * hand it on to Maps2Activity.
 */
package mobi.calrono.app.tracking.trackingpointslog;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;

import java.util.ArrayList;

import mobi.calrono.app.fair_exports.R;

/**
 * The map tab: the visible points as markers joined by a line in time order. A marker tap opens
 * the point's details; the refresh button asks the refresh listener to load the points again.
 */
public class MapTabFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Set by the host. While it is null the refresh button does nothing.
     */
    public RefreshListener refreshListener;

    private GoogleMap map;
    private ArrayList<TrackingPoint> points = new ArrayList<>();
    /**
     * Read on every draw, including the one in onMapReady, so the latest updatePoints choice also
     * governs the first draw.
     */
    private boolean keepCamera;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        FrameLayout mapContainer = new FrameLayout(inflater.getContext());
        // The container needs a generated id so the child fragment transaction below can place the
        // map into it.
        mapContainer.setId(View.generateViewId());
        root.addView(mapContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Button refreshButton = new Button(inflater.getContext());
        refreshButton.setText(R.string.refresh);
        refreshButton.setOnClickListener(v -> {
            if (refreshListener != null) refreshListener.onRefresh();
        });
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.TOP | Gravity.END;
        root.addView(refreshButton, buttonParams);

        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        getChildFragmentManager().beginTransaction().replace(mapContainer.getId(), mapFragment).commit();
        mapFragment.getMapAsync(this);
        return root;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setOnMarkerClickListener(this::openPoint);
        drawPoints();
    }

    /**
     * keepFormat true keeps the camera where it is; otherwise it moves to show all the points.
     */
    public void updatePoints(ArrayList<TrackingPoint> points, boolean keepFormat) {
        this.points = points;
        this.keepCamera = keepFormat;
        drawPoints();
    }

    /**
     * Redraws from scratch, so repeated calls never stack markers or lines.
     */
    private void drawPoints() {
        if (map == null) {
            return;
        }
        map.clear();
        PolylineOptions line = new PolylineOptions();
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        int plotted = 0;
        for (int i = 0; i < points.size(); i++) {
            TrackingPoint point = points.get(i);
            // Rows of any other type, such as extras rows without coordinates, get neither a
            // marker nor a line vertex.
            if (!"point".equals(point.getType())) {
                continue;
            }
            LatLng latLng = new LatLng(point.getLatitude(), point.getLongitude());
            line.add(latLng);
            bounds.include(latLng);
            // Relevant points get azure markers and the rest get red ones.
            float hue = point.isRelevant() ? BitmapDescriptorFactory.HUE_AZURE : BitmapDescriptorFactory.HUE_RED;
            Marker marker = map.addMarker(new MarkerOptions().position(latLng)
                    .title(point.getSerial() + " - " + point.getActivity())
                    .icon(BitmapDescriptorFactory.defaultMarker(hue)));
            if (marker != null) {
                // The tag lets openPoint recover the point from the tapped marker.
                marker.setTag(point);
            }
            plotted++;
        }
        // The line joins the points in list order, so the list order is the drawn route.
        map.addPolyline(line);
        // The count check is needed because LatLngBounds.Builder.build throws when no point was
        // included.
        if (plotted > 0 && !keepCamera) {
            LatLngBounds area = bounds.build();
            // newLatLngBounds with only a padding throws IllegalStateException before the map has
            // been laid out. In that case the same move, with the same area and 80 px padding, is
            // repeated once the map has loaded.
            try {
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(area, 80));
            } catch (IllegalStateException notLaidOut) {
                map.setOnMapLoadedCallback(() -> map.moveCamera(CameraUpdateFactory.newLatLngBounds(area, 80)));
            }
        }
    }

    private boolean openPoint(Marker marker) {
        Object tag = marker.getTag();
        if (tag instanceof TrackingPoint) {
            Intent intent = new Intent(getContext(), Maps2Activity.class);
            intent.putExtra("data", new JSONArray().put(((TrackingPoint) tag).toJson()).toString());
            startActivity(intent);
            // Returning true consumes the tap, so the map's default marker handling does not run.
            // Markers without a TrackingPoint tag return false and keep the default.
            return true;
        }
        return false;
    }
}
