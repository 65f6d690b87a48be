/*
 * Binds a list of conversation JSON objects to two-line rows and opens DetailedConversation on a
 * tap. The first line shows the other user's name, with the unread count in brackets and in bold
 * when there are unread messages. The second line shows the latest message text and then a
 * relative time, measured against one cached timestamp. Callers replace, insert or remove items,
 * and each of these calls notifies the RecyclerView.
 */
package mobi.calrono.app.systemapps.messaging;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mobi.calrono.app.helpers.JsonUtils;

/**
 * The conversations of the message inbox: the other user's name with the unread count, and the
 * latest message with how long ago it came. A tap opens the conversation.
 */
public class InboxAdapter extends RecyclerView.Adapter<InboxAdapter.ConversationHolder> {

    /**
     * Used to start DetailedConversation, which is why that intent adds FLAG_ACTIVITY_NEW_TASK: it
     * lets the start work when this context is not an Activity.
     */
    private final Context context;
    private final JSONObject account;
    private ArrayList<JSONObject> items = new ArrayList<>();
    /**
     * Every row's "ago" label is measured against this one value, so the labels only move forward
     * when refreshState is called.
     */
    private long now = System.currentTimeMillis();

    public InboxAdapter(Context context, JSONObject account) {
        this.context = context;
        // With a null account the extras become an empty JSON object and an empty accountId,
        // rather than a crash in openConversation.
        this.account = account != null ? account : new JSONObject();
    }

    @SuppressWarnings("unchecked")
    public void setItems(List items) {
        // Copies the given list, so later changes to the caller's list don't reach the adapter.
        this.items = new ArrayList<JSONObject>(items);
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, and changes made through it are not notified to the RecyclerView.
     */
    public ArrayList<JSONObject> getItems() {
        return items;
    }

    public JSONObject getItem(int position) {
        return items.get(position);
    }

    /**
     * The position must be between 0 and the size, or ArrayList throws IndexOutOfBoundsException.
     */
    public void addItem(int position, JSONObject conversation) {
        items.add(position, conversation);
        notifyItemInserted(position);
    }

    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Takes the current time again, so the "ago" labels are redrawn against it.
     */
    public void refreshState() {
        now = System.currentTimeMillis();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ConversationHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        return new ConversationHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ConversationHolder holder, int position) {
        JSONObject conversation = items.get(position);
        JSONObject user = conversation.optJSONObject("user");
        JSONObject message = conversation.optJSONObject("message");
        // A missing count reads as 0, which gives the plain name in normal weight. For example,
        // "Ann" with unread 3 is shown as "Ann (3)" in bold.
        int unread = conversation.optInt("unread", 0);
        String name = user != null ? user.optString("name") : "";
        holder.nameView.setText(unread > 0 ? name + " (" + unread + ")" : name);
        // The typeface is set in both cases because holders are recycled, and a bold row reused
        // for a read conversation would otherwise stay bold.
        holder.nameView.setTypeface(null, unread > 0 ? Typeface.BOLD : Typeface.NORMAL);
        String text = message != null ? message.optString("text") : "";
        Date at = JsonUtils.parseDate(conversation.optString("at"), "dd-MM-yyyy HH:mm:ss");
        if (at != null) {
            // A message stamped 5 minutes before now gets a label such as "5 minutes ago" after
            // two spaces. When the date can't be parsed, the text is shown with no time.
            text = text + "  " + DateUtils.getRelativeTimeSpanString(at.getTime(), now, DateUtils.MINUTE_IN_MILLIS);
        }
        holder.messageView.setText(text);
        // A row without a user object opens nothing when tapped.
        holder.itemView.setOnClickListener(v -> openConversation(user));
    }

    private void openConversation(JSONObject user) {
        if (user == null) {
            return;
        }
        Intent intent = new Intent(context, DetailedConversation.class);
        intent.putExtra("accountDetailsDto", account.toString());
        intent.putExtra("user", user.toString());
        intent.putExtra("conversation_page_entry_point", "entry_point_inbox");
        intent.putExtra("accountId", account.optString("accountId"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ConversationHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView messageView;

        ConversationHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(android.R.id.text1);
            messageView = itemView.findViewById(android.R.id.text2);
        }
    }
}
