/*
 * Radio-button list of JSON items, shown by each item's "title", that keeps at most one choice.
 * The first choice is the first bound item whose field named by key equals value. From then on the
 * selection is the item object itself (selectedJson) together with the radio button currently
 * showing it (selectedButton). Each change made by the user sets hasSelection on the
 * ProjectEditorTask listener and calls its onSelectionChanged.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.systemapps.projectsandtasks.ProjectEditorTask;
import mobi.calrono.appsv2.theme.fonts.FontProvider;

import org.json.JSONObject;

public class SingleSelectAdapter extends RecyclerView.Adapter<SingleSelectAdapter.SingleSelectViewHolder> {

    private ArrayList<JSONObject> items;
    private String key;
    private String value;
    /**
     * Compared by identity in bind, so it has to be one of the objects in items.
     */
    private JSONObject selectedJson = null;
    private ProjectEditorTask listener;
    /**
     * The recycled button currently showing the selection, or null once that row has been rebound
     * to another item.
     */
    private RadioButton selectedButton = null;

    public SingleSelectAdapter(ArrayList<JSONObject> items, String key, String value, ProjectEditorTask listener) {
        this.items = items;
        this.key = key;
        this.value = value;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public JSONObject getSelected() {
        return selectedJson;
    }

    @Override
    public void onBindViewHolder(@NonNull SingleSelectViewHolder holder, int position) {
        holder.bind(position);
    }

    @NonNull
    @Override
    public SingleSelectViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_select_list_item, parent, false);
        return new SingleSelectViewHolder(view);
    }

    class SingleSelectViewHolder extends RecyclerView.ViewHolder {

        private RadioButton radioButton;
        private TextView titleView;

        SingleSelectViewHolder(View itemView) {
            super(itemView);
            radioButton = itemView.findViewById(R.id.radioButton);
            titleView = itemView.findViewById(R.id.title);
            titleView.setTypeface(FontProvider.getInstance(itemView.getContext()).getRegularTypeface());
            titleView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.black));
        }

        void bind(int position) {
            // The listener is detached first so the setChecked calls below are not taken as user
            // selections.
            radioButton.setOnCheckedChangeListener(null);
            // If the item is the current selection, or its key value matches before any selection
            JSONObject item = items.get(position);
            // Before any selection exists, rows are matched by key and value. After that, only the
            // identical selected object is checked.
            if (selectedJson != null ? item == selectedJson : item.optString(key).equals(value)) {
                radioButton.setChecked(true);
                selectedJson = items.get(position);
                selectedButton = radioButton;
            } else {
                radioButton.setChecked(false);
                // A recycled button that now shows a different item no longer stands for the
                // selection.
                if (selectedButton == radioButton)
                    selectedButton = null;
            }

            titleView.setText(items.get(position).optString("title"));

            radioButton.setOnCheckedChangeListener(this::onCheckedChanged);
            itemView.setOnClickListener(this::onItemClick);

            // select reads this tag to map the button back to its position in items.
            radioButton.setTag(Integer.valueOf(position));
        }

        /**
         * isChecked is ignored here. When select unchecks the previous button, this runs again for
         * that button, and the equality check in select returns early.
         */
        private void onCheckedChanged(CompoundButton btn, boolean isChecked) {
            select(btn);
        }

        private void onItemClick(View view) {
            // Tapping the row checks the radio button; the check-change listener then does the
            // selection.
            radioButton.setChecked(true);
        }

        private void select(CompoundButton v) {
            // This check also stops the re-entry caused by unchecking the previous button just
            // below.
            if (v.equals(selectedButton))
                return;

            if (selectedButton != null)
                selectedButton.setChecked(false);
            selectedButton = (RadioButton) v;
            int position = (Integer) v.getTag();
            selectedJson = items.get(position);
            listener.hasSelection = true;
            listener.onSelectionChanged();
        }

    }
}
