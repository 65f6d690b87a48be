/*
 * Shows suggestions as tappable tags and keeps the picked names in selectedNames. Each bind
 * colours a tag blue when its name is selected and grey when not, and attaches a listener that
 * toggles that name and redraws the list.
 */
package mobi.calrono.appsv2;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.fair_exports.R;

/**
 * The suggestions to pick from, as tags. A tap selects or unselects a suggestion by name; no more
 * than maxSelection can be selected when a maximum is set.
 */
public class SuggestionsAdapter extends RecyclerView.Adapter<SuggestionsAdapter.TagHolder> {
    public ArrayList<ContactItem> items = new ArrayList<>();
    /**
     * Selection is kept by name, so two items with the same name are selected and unselected
     * together.
     */
    public List<String> selectedNames = new ArrayList<>();
    public int minSelection;
    /**
     * Zero or less means no cap. With 3 and three names selected, tapping a fourth tag only shows
     * a toast, while tapping a selected tag still removes it.
     */
    public int maxSelection;
    Context context;

    public SuggestionsAdapter(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public TagHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TagHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_tag_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TagHolder holder, int position) {
        final ContactItem item = items.get(position);
        boolean selected = selectedNames.contains(item.getName());
        holder.name.setText(item.getName());
        // Both colours are set on every bind because holders are reused, and a recycled tag would
        // otherwise keep the last item's look.
        holder.name.setBackgroundColor(selected ? Color.parseColor("#1E88E5") : Color.parseColor("#E0E0E0"));
        holder.name.setTextColor(selected ? Color.WHITE : Color.BLACK);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal is checked before the cap, so a full selection can still shrink.
                if (selectedNames.contains(item.getName())) {
                    selectedNames.remove(item.getName());
                } else if (maxSelection > 0 && selectedNames.size() >= maxSelection) {
                    Toast.makeText(context, "Maximum " + maxSelection, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    selectedNames.add(item.getName());
                }
                // Redrawing every row repaints the tapped tag in its new colours.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class TagHolder extends RecyclerView.ViewHolder {
        TextView name;

        TagHolder(View view) {
            super(view);
            name = view.findViewById(R.id.tag);
        }
    }
}
