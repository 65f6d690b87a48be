/*
 * Shows attachments as grid items, each with a name and a thumbnail. Image content is loaded
 * through Picasso, fitted and center-cropped; any other type shows a fixed drawable. An item's url
 * is its stored file url, or its temporary uri when it has no file url yet. The layout's remove
 * button is hidden, so the list is view-only, and setItems replaces the whole contents.
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.systemapps.projectsandtasks.models.Attachments;

/**
 * The stored attachments of a task or project, in a row. A tap opens the file's url.
 */
public class AttachmentsAdapter extends RecyclerView.Adapter<AttachmentsAdapter.AttachmentViewHolder> {

    private final Context context;
    private final boolean isTask;
    private final String projectId;
    private final String taskId;
    /**
     * One list instance is kept, and setItems clears and refills it.
     */
    private final List<Attachments> items = new ArrayList<>();

    public AttachmentsAdapter(Context context, boolean isTask, String projectId, String taskId) {
        this.context = context;
        this.isTask = isTask;
        this.projectId = projectId;
        this.taskId = taskId;
    }

    public void setItems(List<Attachments> attachments) {
        items.clear();
        items.addAll(attachments);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public AttachmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.attachment_grid_item, parent, false);
        // The remove button is hidden once, when the view is created, and recycled holders keep it
        // hidden.
        view.findViewById(R.id.removeAttachment).setVisibility(View.GONE);
        return new AttachmentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AttachmentViewHolder holder, int position) {
        Attachments attachment = items.get(position);
        holder.name.setText(attachment.getName());
        String url = attachment.getFileUrl() != null ? attachment.getFileUrl() : attachment.getTempUri();
        if ("image".equals(attachment.getContentType()) && url != null) {
            Picasso.get().load(Uri.parse(url)).fit().centerCrop().into(holder.image);
        } else {
            // A recycled holder may still have a pending load from an earlier image row.
            // Cancelling it stops that image from landing over the placeholder.
            Picasso.get().cancelRequest(holder.image);
            holder.image.setImageResource(R.drawable.circle_vector);
        }
        holder.itemView.setOnClickListener(v -> {
            // An item with neither a file url nor a temporary uri does nothing when tapped.
            if (url == null) return;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // FLAG_GRANT_READ_URI_PERMISSION lets the chosen viewer read a content uri. NEW_TASK
            // is needed because the context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The chooser is titled with the file name. It needs its own NEW_TASK flag, because
            // only the intent passed to startActivity decides how the start is made.
            context.startActivity(Intent.createChooser(intent, attachment.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class AttachmentViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;

        AttachmentViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.attachmentImage);
            name = view.findViewById(R.id.attachmentName);
        }
    }
}
