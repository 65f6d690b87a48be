/*
 * Lists tracking points in a RecyclerView, using the platform two-line row layout. The host pushes
 * lists through updatePoints, which swaps the adapter's list and redraws every row. The adapter
 * exists from construction, so updatePoints works even before the view is created. Tapping a row
 * opens Maps2Activity with that point as a one-element JSON array under "data", the same form the
 * map tab sends.
 */
package mobi.calrono.app.tracking.trackingpointslog;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * The points tab: one row per visible point with its time, activity, accuracy and address. A tap
 * opens the point on the map.
 */
public class PointsTabFragment extends Fragment {

    private final PointsAdapter adapter = new PointsAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    public void updatePoints(ArrayList<TrackingPoint> points) {
        // The adapter keeps the caller's list object itself. Changes to that list appear on screen
        // only after another notify.
        adapter.points = points;
        adapter.notifyDataSetChanged();
    }

    private class PointsAdapter extends RecyclerView.Adapter<PointsAdapter.PointHolder> {
        /**
         * Starts empty, so the list shows no rows until the first updatePoints.
         */
        ArrayList<TrackingPoint> points = new ArrayList<>();

        @NonNull
        @Override
        public PointHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            return new PointHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull PointHolder holder, int position) {
            TrackingPoint point = points.get(position);
            // For example, serial 3 with activity "walking" and event "start" reads "3. <time> -
            // walking start".
            holder.title.setText(point.getSerial() + ". " + point.getFormattedTime() + " - " + point.getActivity() + " " + point.getEvent());
            // The colour comes from Maps2Activity, based on the activity and the event.
            holder.title.setTextColor(Maps2Activity.getColorForActivity(point.getActivity(), point.getEvent()));
            // Accuracy is shown as stored text and distance as a double in metres, e.g. "Acc. 12,
            // 35.0 m, <address>".
            holder.details.setText("Acc. " + point.getAccuracy() + ", " + point.getDistance() + " m, " + point.getAddress());
            // The listener captures this row's point. When a recycled row is bound again, the
            // listener is replaced.
            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(getContext(), Maps2Activity.class);
                intent.putExtra("data", new JSONArray().put(point.toJson()).toString());
                startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            return points.size();
        }

        class PointHolder extends RecyclerView.ViewHolder {
            final TextView title;
            final TextView details;

            PointHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(android.R.id.text1);
                details = itemView.findViewById(android.R.id.text2);
            }
        }
    }
}
