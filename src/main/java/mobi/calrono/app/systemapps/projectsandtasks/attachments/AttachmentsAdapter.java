/*
 * Shows a list of Attachments in a RecyclerView where each cell is as tall as half the screen
 * width, and lets the user remove entries one by one. The constructor works out the cell height
 * once, and onCreateViewHolder applies it to every new cell. onBindViewHolder fills in the name
 * and picture and wires the remove button. The remove handler edits the same list object the
 * caller passed in or set through setAttachments, so the caller's list shrinks as well. When the
 * last entry goes, the AttachmentListener is told through onAttachmentsEmpty.
 */
package mobi.calrono.app.systemapps.projectsandtasks.attachments;

import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.systemapps.projectsandtasks.models.Attachments;

/**
 * Grid of the files picked for upload, two to a row, each with a remove button. Images show a
 * preview of their local copy; other files show their name.
 */
public class AttachmentsAdapter extends RecyclerView.Adapter<AttachmentsAdapter.AttachmentViewHolder> {

    public interface AttachmentListener {
        void onAttachmentsEmpty();
    }

    private final Context context;
    private List<Attachments> attachments;
    private final int cellSize;
    private final AttachmentListener listener;

    public AttachmentsAdapter(Context context, List<Attachments> attachments, DisplayMetrics displayMetrics,
                              AttachmentListener listener) {
        this.context = context;
        this.attachments = attachments;
        // Integer division, so a 1080 px wide screen gives 540 px cells and an odd width drops one
        // pixel.
        this.cellSize = displayMetrics.widthPixels / 2;
        this.listener = listener;
    }

    public void setAttachments(List<Attachments> attachments) {
        this.attachments = attachments;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public AttachmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.attachment_grid_item, parent, false);
        // Inflating with the parent, even without attaching, gives the view layout params, so they
        // are not null here when the height is set.
        view.getLayoutParams().height = cellSize;
        return new AttachmentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AttachmentViewHolder holder, int position) {
        Attachments attachment = attachments.get(position);
        holder.name.setText(attachment.getName());
        // Only a content type of exactly "image" with a local URI gets a preview. Setting the
        // placeholder in the other branch also replaces a picture left over from a recycled
        // holder.
        if ("image".equals(attachment.getContentType()) && attachment.getTempUri() != null) {
            Picasso.get().load(Uri.parse(attachment.getTempUri())).fit().centerCrop().into(holder.image);
        } else {
            holder.image.setImageResource(R.drawable.circle_vector);
        }
        holder.remove.setOnClickListener(v -> {
            // The position is read at click time and not captured at bind time, because earlier
            // removals shift rows. NO_POSITION means the row is already leaving, so the click is
            // ignored.
            int index = holder.getAdapterPosition();
            if (index == RecyclerView.NO_POSITION) return;
            attachments.remove(index);
            notifyItemRemoved(index);
            // The listener is called after the row is removed, once the list is empty; it must be
            // non-null when that happens.
            if (attachments.isEmpty()) {
                listener.onAttachmentsEmpty();
            }
        });
    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }

    static class AttachmentViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;
        final ImageView remove;

        AttachmentViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.attachmentImage);
            name = view.findViewById(R.id.attachmentName);
            remove = view.findViewById(R.id.removeAttachment);
        }
    }
}
