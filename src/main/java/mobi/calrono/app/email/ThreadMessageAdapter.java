/*
 * Binds a list of thread messages to rows that all use one item layout, and each message's view
 * type decides whether its row shows only a summary or opens its details section. The list comes
 * in from outside through setMessages. Each holder builds its own attachment list once and fills
 * it again on every bind. Its taps go to the listener with the row's position as it stands at tap
 * time.
 */
package mobi.calrono.app.email;

import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mobi.calrono.app.email.models.ThreadMessage;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.myday.IndexActionListener;

/**
 * The messages of a thread. A collapsed message (view type 0) shows its sender, date and snippet;
 * an expanded one (view type 1) its body, recipients, attachments and the reply and forward
 * buttons. A tap on a message is reported as onSwipe, reply as onDelete and forward as onSelect.
 */
public class ThreadMessageAdapter extends RecyclerView.Adapter<ThreadMessageAdapter.MessageViewHolder> {

    EmailListActivity activity;
    IndexActionListener listener;
    List<ThreadMessage> messages;

    public ThreadMessageAdapter(EmailListActivity activity, IndexActionListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Keeps the caller's list itself, not a copy, and redraws every row.
     */
    public void setMessages(List<ThreadMessage> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return messages == null ? 0 : messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Both view types inflate the same layout, so the type only tells RecyclerView which
        // holders it may reuse for a row; bind makes the actual switch.
        return messages.get(position).getViewType();
    }

    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.email_message_item, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
        holder.bind(messages.get(position));
    }

    class MessageViewHolder extends RecyclerView.ViewHolder {

        TextView senderView;
        TextView dateView;
        TextView messageView;
        View detailsSection;
        TextView recipientsView;
        RecyclerView attachmentList;
        AttachmentAdapter attachmentAdapter;

        MessageViewHolder(@NonNull View itemView) {
            super(itemView);
            senderView = itemView.findViewById(R.id.name);
            dateView = itemView.findViewById(R.id.time);
            messageView = itemView.findViewById(R.id.message);
            detailsSection = itemView.findViewById(R.id.details);
            recipientsView = itemView.findViewById(R.id.recipients);
            attachmentList = itemView.findViewById(R.id.rv_attachments);
            // Each holder gets its own attachment adapter and layout manager, created once and
            // reused on every later bind of that holder.
            attachmentAdapter = new AttachmentAdapter(activity);
            attachmentList.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
            attachmentList.setAdapter(attachmentAdapter);
            // getAdapterPosition is read when the tap happens, so the position follows inserts and
            // removals; it is RecyclerView.NO_POSITION (-1) while the row is being removed.
            itemView.setOnClickListener(view -> listener.onSwipe(getAdapterPosition()));
            itemView.findViewById(R.id.reply).setOnClickListener(view -> listener.onDelete(getAdapterPosition()));
            itemView.findViewById(R.id.forward).setOnClickListener(view -> listener.onSelect(getAdapterPosition()));
        }

        void bind(ThreadMessage message) {
            // Falls back to the sender's address when there is no sender object or the sender has
            // no name.
            senderView.setText(message.getSender() != null && message.getSender().getName() != null
                    ? message.getSender().getName() : message.getFrom_mail());
            // getDate is taken as ms since the epoch and shown in the device's locale and time
            // zone, e.g. "05 Mar, 02:30 PM" in an English locale; no date leaves the field blank.
            dateView.setText(message.getDate() != null
                    ? new SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault()).format(new Date(message.getDate())) : "");
            // Holders are reused between the two types, so each branch sets the details section's
            // visibility itself; the collapsed branch leaves the old recipients and attachments in
            // place but hidden.
            if (message.getViewType() == 1) {
                // The HTML body wins over the plain text body whenever it is present.
                messageView.setText(message.getHtml_body() != null
                        ? Html.fromHtml(message.getHtml_body(), Html.FROM_HTML_MODE_COMPACT) : message.getText_body());
                recipientsView.setText(message.getTo() != null ? "To: " + TextUtils.join(", ", message.getTo()) : "");
                attachmentAdapter.setAttachments(message.getAttachments());
                detailsSection.setVisibility(View.VISIBLE);
            } else {
                messageView.setText(message.getSnippet());
                detailsSection.setVisibility(View.GONE);
            }
        }
    }
}
