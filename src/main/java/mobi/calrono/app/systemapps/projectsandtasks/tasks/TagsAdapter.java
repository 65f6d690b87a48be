/*
 * Binds a list of tags to chip rows inflated from projects_display_tag_item, showing each tag's
 * name in its tagTxt view. The adapter holds its own list, replaced as a whole by setTags, and the
 * mode and listener fixed at construction decide whether rows react to taps.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.systemapps.projectsandtasks.models.TagsDetail;

/**
 * A row of tag chips. In VIEW_MODE the chips only show; in CLICK_MODE a tap hands the tag to the
 * listener.
 */
public class TagsAdapter extends RecyclerView.Adapter<TagsAdapter.TagViewHolder> {

    public static final int VIEW_MODE = 0;
    public static final int CLICK_MODE = 1;

    public interface TagClickListener {
        void onTagClicked(TagsDetail tag);
    }

    private final Context context;
    private final int mode;
    private final TagClickListener listener;
    private final List<TagsDetail> tags = new ArrayList<>();

    public TagsAdapter(Context context, int mode, TagClickListener listener) {
        this.context = context;
        this.mode = mode;
        this.listener = listener;
    }

    /**
     * Copies the given tags instead of keeping the caller's list; null just clears the rows. The
     * whole list is redrawn because no per-item change is reported.
     */
    public void setTags(List<TagsDetail> newTags) {
        tags.clear();
        if (newTags != null) {
            tags.addAll(newTags);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public TagViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.projects_display_tag_item, parent, false);
        return new TagViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TagViewHolder holder, int position) {
        TagsDetail tag = tags.get(position);
        holder.tagText.setText(tag.getName());
        // Holders are recycled, so the listener is set or cleared on every bind; without the null
        // branch a view-mode row could keep a tap handler from an earlier bind. Any mode other
        // than CLICK_MODE, or a missing listener, behaves as view mode.
        if (mode == CLICK_MODE && listener != null) {
            holder.itemView.setOnClickListener(v -> listener.onTagClicked(tag));
        } else {
            holder.itemView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    static class TagViewHolder extends RecyclerView.ViewHolder {
        final TextView tagText;

        TagViewHolder(View view) {
            super(view);
            tagText = view.findViewById(R.id.tagTxt);
        }
    }
}
