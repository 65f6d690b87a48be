/*
 * Feeds a list of email attachments to a RecyclerView, inflating one email_attachment_row per item
 * and giving each AttachmentViewHolder the owning EmailListActivity so the row can download and
 * open its file. Until setAttachments is called the list is null and the adapter reports zero
 * rows.
 */
package mobi.calrono.app.email;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.calrono.app.email.models.Attachments;
import mobi.calrono.app.fair_exports.R;

public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentViewHolder> {
    EmailListActivity activity;
    ArrayList<Attachments> attachments;

    AttachmentAdapter(EmailListActivity activity) {
        this.activity = activity;

    }

    @Override
    public AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.email_attachment_row, parent, false);
        return new AttachmentViewHolder(view, activity);
    }

    @Override
    public void onBindViewHolder(AttachmentViewHolder holder, int position) {
        holder.bind(attachments.get(position));
    }

    @Override
    public int getItemCount() {
        return attachments == null ? 0 : attachments.size();
    }

    /**
     * The list is kept by reference and every row is redrawn, so later changes to the same list
     * show only after another notifyDataSetChanged.
     */
    public void setAttachments(ArrayList<Attachments> attachments) {
        this.attachments = attachments;
        notifyDataSetChanged();
    }
}
