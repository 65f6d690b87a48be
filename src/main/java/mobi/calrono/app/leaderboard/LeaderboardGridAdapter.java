/*
 * Shows one grid card per board in the JSON array. Each card reads the board's "name" and treats
 * the first entry of its "data" array as the leader. The value shown comes from that entry's own
 * "data" object. Binding also sets the tap listener, so a recycled card always opens the board it
 * currently shows.
 */
package mobi.calrono.app.leaderboard;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.fair_exports.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The grid of the account's leaderboards: each card shows the board's name and its leader. A tap
 * opens the board's ranking, handing the board over as the "data" extra.
 */
public class LeaderboardGridAdapter extends RecyclerView.Adapter<LeaderboardGridAdapter.BoardViewHolder> {

    private final JSONArray boards;
    private final LeaderboardActivity activity;

    public LeaderboardGridAdapter(JSONArray boards, LeaderboardActivity activity) {
        // A null array gives an empty grid rather than failing in getItemCount.
        this.boards = boards == null ? new JSONArray() : boards;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return boards.length();
    }

    @NonNull
    @Override
    public BoardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.leaderboard_grid_item, parent, false);
        return new BoardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BoardViewHolder holder, int position) {
        holder.bind(boards.optJSONObject(position));
    }

    class BoardViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView leaderView;
        TextView valueView;

        BoardViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            leaderView = itemView.findViewById(R.id.name);
            valueView = itemView.findViewById(R.id.value);
        }

        void bind(JSONObject board) {
            titleView.setText(board.optString("name"));
            JSONArray data = board.optJSONArray("data");
            // Only the first entry is read as the leader. An absent or empty "data" array leaves
            // no leader, and the card falls back to the not-available text.
            JSONObject leader = data != null ? data.optJSONObject(0) : null;
            if (leader != null) {
                leaderView.setText(leader.optString("name"));
                JSONObject stats = leader.optJSONObject("data");
                // A value of 1500 shows as the rupees text, a space, then 1500. A missing "value"
                // reads as 0, and a leader without a stats object shows a blank value.
                valueView.setText(stats != null ? activity.getString(R.string.rupees) + " " + stats.optInt("value") : "");
            } else {
                // Both views are set again because a recycled holder may still show the previous
                // board's leader.
                leaderView.setText(activity.getString(R.string.not_available));
                valueView.setText("");
            }
            itemView.setOnClickListener(view -> {
                Intent intent = new Intent(activity, LeaderboardDetailsActivity.class);
                // The whole board goes over as a string, so the details screen gets its ranking
                // without another request.
                intent.putExtra("data", board.toString());
                activity.startActivity(intent);
            });
        }
    }
}
