/*
 * Shows a list of tracking points, passed in as a JSON array string, on a Google map with a detail
 * panel above it. onCreate parses the intent extra "data" into dataArray and fills the panel
 * before asking for the map asynchronously. onMapReady later reads the same dataArray to place
 * markers. dataArray must therefore be set first, and the JSONException branch replaces it with an
 * empty array so that no markers are placed.
 */
package mobi.calrono.app.tracking.trackingpointslog;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import mobi.calrono.app.fair_exports.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Maps2Activity extends FragmentActivity implements OnMapReadyCallback {

    private GoogleMap map;
    private JSONArray dataArray;
    private RelativeLayout detailLayout;

    /**
     * Picks a text color for an activity name. The event is compared case-insensitively and
     * overrides the activity only for the low-confidence text. Activities are matched exactly. Any
     * unmatched name falls through to black. For example, ("cycling", "x") gives #FF47AE0B, the
     * same color as "running".
     */
    public static int getColorForActivity(String activity, String event) {
        if(event.equalsIgnoreCase("*LOW confidence activity detection")) return Color.parseColor("#000000");
        switch (activity) {
            case "login":
                return Color.parseColor("#FF10B1F1");
            case "logout":
                return Color.parseColor("#FF103DF1");
            case "walking":
                return Color.parseColor("#10b1f1");
            case "cycling":
                return Color.parseColor("#FF47AE0B");
            case "automotive":
                return Color.parseColor("#FFF19F10");
            case "running":
                return Color.parseColor("#FF47AE0B");
            case "stationary":
                return Color.parseColor("#FFF11093");

        }
        return Color.parseColor("#000000");
    }

    /**
     * Fills the single-point panel. optString gives "" for a missing key, so absent fields show as
     * empty text after their labels.
     */
    private void showPointDetails(JSONObject point) {
        detailLayout.setVisibility(View.VISIBLE);
        ((TextView) detailLayout.findViewById(R.id.latlong)).setText(point.optString("serial")+". "+point.optString("latitude") + "," + point.optString("longitude"));
        ((TextView) detailLayout.findViewById(R.id.time)).setText( point.optString("date"));
        TextView tv = ((TextView) detailLayout.findViewById(R.id.activity));
        tv.setText("Activity- " + point.optString("activity") + "," + point.optString("event"));
        // "NA" is passed as the event so that the low-confidence override never applies here; the
        // color depends on the activity alone.
        tv.setTextColor(getColorForActivity(point.optString("activity"), "NA"));
        ((TextView) detailLayout.findViewById(R.id.accuracy)).setText("Acc.-" + point.optString("accuracy"));
        ((TextView) detailLayout.findViewById(R.id.distance)).setText(point.optString("distance") + " m");
        ((TextView) detailLayout.findViewById(R.id.address)).setText("Address- " + point.optString("address"));
    }

    /**
     * Fills only the start and end address views, from the first and last entries that onCreate
     * passes in.
     */
    private void showRangeDetails(JSONObject sp, JSONObject ep) {
        detailLayout.setVisibility(View.VISIBLE);
        ((TextView) detailLayout.findViewById(R.id.startAddress)).setText("Start- "+sp.optString("date") + "-" + sp.optString("address"));
        ((TextView) detailLayout.findViewById(R.id.endAddress)).setText("End- "+ep.optString("date") + "-" + ep.optString("address"));
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Entries without "latitude" are skipped. The camera is moved for every marker, so it ends
        // centred on the last entry that has coordinates.
        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject point = dataArray.optJSONObject(i);
            if (point.has("latitude")) {
                LatLng latLng = new LatLng(Double.parseDouble(point.optString("latitude")), Double.parseDouble(point.optString("longitude")));
                map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                // Zoom level 13 is animated after each move. Only the final one is in effect once
                // the loop finishes.
                map.animateCamera(CameraUpdateFactory.zoomTo(13));
                map.addMarker(new MarkerOptions().position(latLng)
                        .title(point.optString("serial") + " - " + point.optString("activity"))
                        .snippet(point.optString("event") + " " + getString(R.string.and_accuracy_) + point.optString("accuracy")));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps2);

        detailLayout = (RelativeLayout) findViewById(R.id.detailLayout);

        try {
            dataArray = new JSONArray(getIntent().getStringExtra("data"));
            // Exactly one entry gets point details. Two or more entries are treated as a range between
            // the first and last entries.
            if (dataArray.length() == 1) {
                showPointDetails(dataArray.optJSONObject(0));
            } else if (dataArray.length() > 1) {
                showRangeDetails(dataArray.optJSONObject(0), dataArray.optJSONObject(dataArray.length() - 1));
            }

        } catch (JSONException e) {
            // The empty array keeps onMapReady from looping over stale or half-parsed data; it
            // then adds no markers.
            dataArray = new JSONArray();
            e.printStackTrace();
        }

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady runs later through this callback, by which time dataArray has been assigned
        // on both paths above.
        mapFragment.getMapAsync(this);
    }
}
