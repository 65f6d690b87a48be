/*
 * Displays each element of a JSONArray as a filled blue tag with white text, one item per element.
 * The array is read directly on every count and bind. Changes to the public tags field therefore
 * reach the screen only after the caller notifies the adapter.
 */
package mobi.calrono.app.feedsV2;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.fair_exports.R;

import org.json.JSONArray;

public class SearchTagAdapter extends RecyclerView.Adapter<SearchTagAdapter.SearchTagViewHolder> {

    public JSONArray tags;

    public SearchTagAdapter(JSONArray tags2) {
        this.tags = tags2;
    }

    @Override
    public void onBindViewHolder(SearchTagViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public SearchTagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.projects_custom_tags_search_item, parent, false);
        return new SearchTagViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // The tags array must not be null, because its length is read without a check.
        return tags.length();
    }

    public class SearchTagViewHolder extends RecyclerView.ViewHolder {
        TextView tagText;

        public SearchTagViewHolder(View itemView) {
            super(itemView);
            this.tagText = itemView.findViewById(R.id.tagTxt);
            // The styling is applied once per holder, since every item looks the same and only the
            // text changes on bind.
            tagText.setBackgroundResource(R.drawable.rounded_calrono_blue_shape);
            tagText.setTextColor(Color.WHITE);
        }

        public void bind(int pos) {
            // optString yields an empty string for a missing element and turns non-string values
            // into their text form.
            tagText.setText(tags.optString(pos));

        }

    }
}
