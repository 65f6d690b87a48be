/*
 * Holds a list of pin names and binds each one to a chip with a leading "#". A tap opens
 * TagSearchActivity through the attached Activity, falling back to the tapped view's context.
 * loadPins, setItems and setCallback each redraw all rows. The title, source and sourceId are read
 * at tap time, so values set after binding still reach the next search.
 */
package mobi.calrono.app.feedsV2;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.appsv2.ContactsConfig;
import mobi.calrono.appsv2.TagSearchActivity;

import org.json.JSONArray;

/**
 * The pins (tags) of one post as a row of chips. Tapping a pin opens the tag search for it,
 * scoped to where the post was made (source and sourceId). Inside the tag search itself the pins
 * only show. A pin the config reports as enabled is shown selected.
 */
public class FeedPinsAdapter extends RecyclerView.Adapter<FeedPinsAdapter.PinViewHolder> {

    private List<String> pins = new ArrayList<>();
    private String source;
    private boolean inTagSearch;
    private String sourceId;
    private String title;
    private Activity activity;
    private ContactsConfig config;

    public FeedPinsAdapter(List<String> pins, String source, boolean inTagSearch, String sourceId) {
        loadPins(pins, source, inTagSearch, sourceId);
    }

    public FeedPinsAdapter(String source) {
        this.source = source;
    }

    public void loadPins(List<String> pins, String source, boolean inTagSearch, String sourceId) {
        // A null list is replaced by an empty one, so binding and counting work on a list.
        this.pins = pins != null ? pins : new ArrayList<>();
        this.source = source;
        this.inTagSearch = inTagSearch;
        this.sourceId = sourceId;
        notifyDataSetChanged();
    }

    public void setItems(List<String> pins) {
        this.pins = pins != null ? pins : new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * Unlike the setters for pins and config, this does not redraw rows. The title is only read
     * when a pin is tapped.
     */
    public void setHeaderTitle(String title) {
        this.title = title;
    }

    public void setTitle(String title) {
        setHeaderTitle(title);
    }

    public void attachActivity(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(ContactsConfig config) {
        this.config = config;
        // A config that is itself an Activity also becomes the host that opens the tag search,
        // replacing any activity attached before.
        if (config instanceof Activity) {
            this.activity = (Activity) config;
        }
        notifyDataSetChanged();
    }

    public void setConfig(ContactsConfig config) {
        setCallback(config);
    }

    @Override
    public PinViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_pin_item, parent, false);
        return new PinViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PinViewHolder holder, int position) {
        holder.bind(pins.get(position));
    }

    @Override
    public int getItemCount() {
        return pins == null ? 0 : pins.size();
    }

    private void openTagSearch(View view, String pin) {
        Activity host = activity;
        // Without an attached activity the view's context is tried. If that is not an Activity
        // either, the tap does nothing.
        if (host == null && view.getContext() instanceof Activity) {
            host = (Activity) view.getContext();
        }
        if (host == null) return;
        Intent intent = new Intent(host, TagSearchActivity.class);
        // The search gets a JSON array holding just this pin; for example, pin "sale" is sent as
        // ["sale"].
        intent.putExtra("pins", new JSONArray().put(pin).toString());
        intent.putExtra("source", source);
        intent.putExtra("source_id", sourceId);
        intent.putExtra("title", title);
        host.startActivity(intent);
    }

    class PinViewHolder extends RecyclerView.ViewHolder {
        TextView tagText;

        PinViewHolder(View itemView) {
            super(itemView);
            tagText = itemView.findViewById(R.id.tagTxt);
        }

        void bind(final String pin) {
            tagText.setText("#" + pin);
            // Selection is recomputed on every bind, so the redraw in setCallback updates which
            // pins look chosen.
            tagText.setSelected(config != null && config.isFieldEnabled(pin));
            if (inTagSearch) {
                // The listener is cleared rather than left alone because recycled holders may
                // still carry one from an earlier bind.
                tagText.setOnClickListener(null);
            } else {
                tagText.setOnClickListener(v -> openTagSearch(v, pin));
            }
        }
    }
}
