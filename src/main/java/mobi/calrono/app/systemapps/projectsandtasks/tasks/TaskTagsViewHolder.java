/*
 * Draws a task's tags as chips inside tagsContainer, rebuilding them from the item data on each
 * bind, and switches the label between the add-tags and tags text by whether any exist. The data
 * is cast to a pair of tag list and string, and only the list is read here.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.systemapps.projectsandtasks.models.TagsDetail;

/**
 * Tags row of the task detail list. The data pairs the task's tags with its project id. A tap
 * opens the tag editor when the task can be edited.
 */
public class TaskTagsViewHolder extends BaseTaskViewHolder {

    private TextView tagsLabel;
    private ViewGroup tagsContainer;

    public TaskTagsViewHolder(TaskDetailActivity context, View view) {
        super(view, context);
    }

    @Override
    void bindViews(View root) {
        tagsLabel = root.findViewById(R.id.tagsLbl);
        tagsContainer = root.findViewById(R.id.tagsContainer);
    }

    @Override
    protected void applyTheme() {
        tagsLabel.setTextColor(context.theme.primaryColor);
        tagsLabel.setTypeface(context.theme.typefaceProvider.getRegularTypeface());
    }

    @Override
    void bind(TaskItem taskItem, boolean hasEditAccess, boolean isClosed) {
        Pair<List<TagsDetail>, String> data = (Pair<List<TagsDetail>, String>) taskItem.getData();
        // A missing pair or a missing list is treated as no tags.
        List<TagsDetail> tags = data == null || data.first == null ? new ArrayList<>() : data.first;
        // Chips from an earlier bind of this reused row are removed first, or they would pile up.
        tagsContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(rootView.getContext());
        for (TagsDetail tag : tags) {
            TextView tagView = (TextView) inflater.inflate(R.layout.projects_display_tag_item, tagsContainer, false)
                    .findViewById(R.id.tagTxt);
            // tagTxt can be nested inside the inflated layout; addView throws for a view that
            // already has a parent, so it is detached first and the rest of that layout is
            // dropped.
            if (tagView.getParent() != null) {
                ((ViewGroup) tagView.getParent()).removeView(tagView);
            }
            tagView.setText(tag.getName());
            tagsContainer.addView(tagView);
        }
        tagsLabel.setText(tags.isEmpty() ? R.string.add_tags : R.string.tags);
        if (hasEditAccess) {
            // The editor gets a copy, so changes made there don't alter the list bound to this
            // row.
            rootView.setOnClickListener(v -> activity.showEditorFor(5, new ArrayList<>(tags)));
        } else {
            rootView.setOnClickListener(null);
        }
    }

    @Override
    void bindBinding(ViewDataBinding binding) {

    }
}
