/*
 * Keeps the compose screen's attachment list for a RecyclerView: each row shows the file name, an
 * icon chosen by file extension and a formatted size. The adapter owns the list, and add and
 * addAll append to it. A row's remove button calls back into the adapter with the row's current
 * position, and remove updates the activity's attachmentBytes counter directly, so the adapter
 * must be built with the NewMailActivity whose counter it adjusts.
 */
package mobi.calrono.app.email;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.calrono.app.email.models.Attachments;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.FileUtils;

/**
 * The attachments of the mail being composed. The remove button drops one and gives its size
 * back to the compose screen's size limit.
 */
public class ComposeAttachmentAdapter extends RecyclerView.Adapter<ComposeAttachmentAdapter.ComposeAttachmentHolder> {

    ArrayList<Attachments> attachments = new ArrayList<>();
    final NewMailActivity mail;

    ComposeAttachmentAdapter(NewMailActivity mail) {
        this.mail = mail;
    }

    public void add(Attachments attachment) {
        attachments.add(attachment);
        // Only the last index is reported, since add always appends to the end.
        notifyItemInserted(attachments.size() - 1);
    }

    public void addAll(ArrayList<Attachments> newAttachments) {
        attachments.addAll(newAttachments);
        // Every row is rebound, not only the newly added range.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }

    @NonNull
    @Override
    public ComposeAttachmentHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.email_compose_attachment_row, parent, false);
        return new ComposeAttachmentHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ComposeAttachmentHolder holder, int position) {
        holder.bind(attachments.get(position));
    }

    private void remove(int position) {
        // getAdapterPosition returns RecyclerView.NO_POSITION (-1) when the holder is not bound to
        // a row, for example during a removal animation, so such clicks and out-of-range positions
        // are ignored.
        if (position < 0 || position >= attachments.size()) {
            return;
        }
        Attachments removed = attachments.remove(position);
        // Attachments with no size or marked as forwarded leave the counter unchanged; for
        // example, removing a 2,000,000-byte file takes attachmentBytes from 5,000,000 to
        // 3,000,000.
        if (removed.getFile_size() != null && !removed.is_forwarded()) {
            mail.attachmentBytes -= removed.getFile_size();
        }
        notifyItemRemoved(position);
    }

    class ComposeAttachmentHolder extends RecyclerView.ViewHolder {

        TextView fileName;
        TextView fileSize;
        ImageView fileIcon;

        ComposeAttachmentHolder(@NonNull View itemView) {
            super(itemView);
            fileName = itemView.findViewById(R.id.tv_file_name);
            fileSize = itemView.findViewById(R.id.tv_file_size);
            fileIcon = itemView.findViewById(R.id.iv_file);
            // The position is read when the click happens rather than when the row is bound, so
            // rows that shifted after an earlier removal still remove the right item.
            itemView.findViewById(R.id.iv_remove).setOnClickListener(view -> remove(getAdapterPosition()));
        }

        void bind(Attachments attachment) {
            fileName.setText(attachment.getFilename());
            fileIcon.setImageResource(FileUtils.getFileIcon(attachment.getFile_extension()));
            // An empty string is set when the size is unknown, so a recycled row does not keep the
            // previous file's size.
            fileSize.setText(attachment.getFile_size() != null ? FileUtils.formatFileSize(attachment.getFile_size()) : "");
        }
    }
}
