/*
 * Shows a list of suggestion chips for UserInterestFragment. An entry that has an add key is drawn
 * as a centred action chip that opens the fragment's suggestion picker. Because rows are recycled,
 * bind switches each row fully between the two looks. The plain look restores the text colour,
 * background, gravity and layout params captured when the holder was created, and removes the
 * click listener.
 */
package mobi.calrono.appsv2;

import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.fair_exports.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserSuggestionAdapter extends RecyclerView.Adapter<UserSuggestionAdapter.SuggestionViewHolder> {
    JSONArray suggestions;
    UserInterestFragment callback;

    UserSuggestionAdapter(JSONArray suggestions, UserInterestFragment callback) {
        this.suggestions = suggestions;
        this.callback = callback;
    }

    class SuggestionViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        RelativeLayout rowLayout;
        /**
         * Captured from the inflated layout before bind changes anything. The add look installs a
         * new params object, so this one stays untouched and can be restored.
         */
        ViewGroup.LayoutParams defaultParams;
        int defaultTextGravity;
        int defaultRowGravity;
        public SuggestionViewHolder(@NonNull View itemView) {
            super(itemView);
            nameView = (TextView)itemView.findViewById(R.id.text);
            rowLayout = (RelativeLayout)itemView.findViewById(R.id.rv);
            defaultParams = nameView.getLayoutParams();
            defaultTextGravity = nameView.getGravity();
            defaultRowGravity = rowLayout.getGravity();
        }

        private void onAddClicked(View v) {
            callback.launchSuggestionPicker();
        }

        public void bind(JSONObject suggestion) {
            if(suggestion.has("add")) {
                nameView.setBackgroundResource(R.drawable.add_new_suggestions_bg);
                // The label uses edit_plus_custom when the list has more than one entry and
                // add_plus_custom otherwise, with the entry's name filled in. For example, a list
                // holding only the add entry gets the add text, and one with three entries gets
                // the edit text.
                nameView.setText(String.format(callback.getString(suggestions.length()>1?R.string.edit_plus_custom:R.string.add_plus_custom), suggestion.optString("name")));
                nameView.setTextColor(Color.WHITE);
                nameView.setOnClickListener(v -> onAddClicked(v));
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Margins are in pixels: 15 above and 5 below.
                params.setMargins(0,15,0,5);
                nameView.setGravity(Gravity.CENTER);
                rowLayout.setGravity(Gravity.CENTER);
                nameView.setLayoutParams(params);
            } else {
                nameView.setText(suggestion.optString("name"));
                nameView.setTextColor(Color.parseColor("#323232"));
                nameView.setBackgroundResource(R.drawable.user_suggestion_bg);
                // Plain entries are not clickable, so a recycled add row's listener is removed
                // here.
                nameView.setOnClickListener(null);
                nameView.setGravity(defaultTextGravity);
                rowLayout.setGravity(defaultRowGravity);
                nameView.setLayoutParams(defaultParams);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull SuggestionViewHolder holder, int position) {
        holder.bind(suggestions.optJSONObject(position));
    }

    @NonNull
    @Override
    public SuggestionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_suggestion_list_item, parent, false);
        return new SuggestionViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        if(suggestions==null) {
            return 0;
        }
        return suggestions.length();
    }
}
