/*
 * Shows tag strings that the user can toggle between a selected and an unselected style, and
 * reports a long press to a PositionCallback. tags holds every displayed tag in order, while
 * selectedTags holds the chosen subset. bind styles each item by checking selectedTags, so a tap
 * only edits that list and redraws one item. setSelectedTags appends the given tags to the display
 * list and also adopts that same list object as the selection, so later taps change the caller's
 * list. submitList appends tags and clear empties the display list without touching the selection.
 */
package mobi.calrono.app.feedsV2;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.appsv2.PositionCallback;

public class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagViewHolder> {

    public List<String> selectedTags = new ArrayList<>();
    public List<String> tags = new ArrayList<>();
    PositionCallback listener;
    int selectedBackground = R.drawable.rounded_calrono_blue_shape;
    int unselectedBackground = R.drawable.rounded_white_shape_blue_stroke;
    int unselectedTextColor = Color.BLACK;
    int selectedTextColor = Color.WHITE;


    public TagAdapter( PositionCallback listener) {
        this.listener=listener;
    }


    public void clear() {
        tags.clear();
        notifyDataSetChanged();
    }


    @Override
    public void onBindViewHolder(TagViewHolder holder, int position) {
        holder.bind(tags.get(position));
    }

    @Override
    public int getItemCount() {
        if (tags == null)
            return 0;
        return tags.size();
    }

    @Override
    public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.projects_custom_tags_item, parent, false);
        return new TagViewHolder(view);
    }

    public void removeTag(int pos) {
        // The tag is read before it is removed from tags; remove(Object) drops only the first
        // equal entry from the selection.
        selectedTags.remove(tags.get(pos));
        tags.remove(pos);
        notifyItemRemoved(pos);
    }

    public void setSelectedTags(List<String> selectedTags) {
        this.selectedTags = selectedTags;
        tags.addAll(selectedTags);
    }

    public class TagViewHolder extends RecyclerView.ViewHolder {
        TextView tagText;

        public TagViewHolder(View itemView) {
            super(itemView);
            this.tagText = itemView.findViewById(R.id.tagTxt);

        }

        public void bind(String tag) {
            tagText.setText(tag);
            // Selection is matched by string equality, so two equal tags share one selected state.
            if (selectedTags.contains(tag)) {
                tagText.setBackgroundResource(selectedBackground);
                tagText.setTextColor(selectedTextColor);
            } else {
                tagText.setBackgroundResource(unselectedBackground);
                tagText.setTextColor(ContextCompat.getColor(tagText.getContext(), R.color.calrono_blue));
            }

            tagText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedTags.contains(tag))
                        selectedTags.remove(tag);
                    else
                        selectedTags.add(tag);
                    // Redrawing just this item makes bind reapply the style from the updated
                    // selection.
                    getOuter().notifyItemChanged(getAdapterPosition());
                }
            });
            tagText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    int position = getAdapterPosition();
                    if(listener!=null)
                        listener.onPosition(position);
                    // Returning true consumes the long press, so the click toggle does not also
                    // fire.
                    return true;
                }
            });

        }

        final TagAdapter getOuter() {
            return TagAdapter.this;
        }

    }

    public void submitList(List<String> subList) {
        int initLen = tags.size();
        tags.addAll(subList);
        // Only the appended range is announced, starting at the old size; with 3 tags present and
        // 2 added, positions 3 and 4 are inserted.
        notifyItemRangeInserted(initLen, subList.size());
    }
}
