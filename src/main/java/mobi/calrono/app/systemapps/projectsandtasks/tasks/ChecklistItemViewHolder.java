/*
 * Shows one checklist row in the task detail list. The row is either an existing entry with a
 * checkbox, title and remove icon, or an add-subtask row when the model status is "create". bind
 * reads the Checklists model and picks the state, then updateClickListeners sets the row height
 * and click handling for the edit mode. User actions go back to the activity: toggles and deletes
 * through onChecklistChanged, renames and creation through ChecklistEditFragment. The holder
 * writes the checkbox state into the model status, so a rebind of the same object shows the same
 * state.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.databinding.ViewDataBinding;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.systemapps.projectsandtasks.models.Checklists;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.ChecklistData;

public class ChecklistItemViewHolder extends BaseTaskViewHolder {

    // UI elements for both states
    private CheckBox checkBox;
    /**
     * These view fields have no initializers because bindViews fills them from the base
     * constructor, which runs before this class's field initializers.
     */
    private TextView titleView;
    private ImageView removeImage;
    private ImageView addImage;

    // Common state
    private String checklistTitle;
    /**
     * The model status decides the row: "create" marks the add row, "closed" a completed entry,
     * and anything else an open entry.
     */
    private String status;
    private Checklists checklist;
    /**
     * Set from the second bind argument and set again by updateClickListeners.
     */
    private boolean editable;
    private String newTitle = "";

    /**
     * Opens the create dialog with no name or id, the same dialog a title tap on the add row opens
     * in edit mode.
     */
    private View.OnClickListener addClickListener = v -> showCreateDialog(v);

    /**
     * Returning false lets the text view carry on with its default handling of the action.
     */
    private TextView.OnEditorActionListener clearFocusListener = (v, actionId, event) -> {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            titleView.clearFocus();
        }
        return false;
    };

    /**
     * Trims the typed text, ignores blank input, passes the rest to the activity and empties the
     * field; focus is dropped in both cases.
     */
    private TextView.OnEditorActionListener submitListener = (v, actionId, event) -> {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            String newTitle = titleView.getText().toString().trim();
            if (newTitle.length() != 0) {
                activity.onChecklistCreated(newTitle);
                titleView.setText("");
            }
            titleView.clearFocus();
        }
        return false;
    };

    ChecklistItemViewHolder(TaskDetailActivity taskDetailActivity, View view) {
        super(view, taskDetailActivity);
    }

    @Override
    void bindViews(View view) {
        checkBox = (CheckBox) view.findViewById(R.id.check);
        titleView = (TextView) view.findViewById(R.id.title);
        removeImage = (ImageView) view.findViewById(R.id.remove);
        addImage = (ImageView) view.findViewById(R.id.addImg);
    }

    @Override
    protected void applyTheme() {
        titleView.setTypeface(activity.theme.typefaceProvider.regular());
        titleView.setTextColor(activity.theme.textColor);
    }

    @Override
    void bind(TaskItem taskItem, boolean enableCheckboxes, boolean showDeleteForAll) {
        super.bind(taskItem, enableCheckboxes, showDeleteForAll);

        editable = enableCheckboxes;
        // The cast relies on the adapter binding only checkListItem rows here, whose data is a
        // Checklists.
        checklist = (Checklists) taskItem.getData();
        status = checklist.getStatus();

        // Detach the listener before the checked state is set programmatically
        checkBox.setOnCheckedChangeListener(null);

        // The model status must be non-null at this point, since equals is called on it.
        if (status.equals("create")) {
            // Add subtask state
            titleView.setPaintFlags(titleView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            titleView.setTextColor(ContextCompat.getColor(activity, R.color.black));
            bindAddSubtask();
        } else {
            // Checklist state
            bindChecklist();
        }

        // This runs last because it reads status and expects the views to be set up for that state
        // already.
        updateClickListeners(enableCheckboxes, showDeleteForAll);
    }

    private void bindChecklist() {
        // Show checkbox
        checkBox.setVisibility(View.VISIBLE);
        addImage.setVisibility(View.GONE);

        // Set title
        String title = checklist.getName() == null ? "Name is null" : checklist.getName();
        // The shown title is kept so the delete and toggle events can send it as the new value.
        this.checklistTitle = title;
        titleView.setText(title);

        // Show/hide remove based on editable mode
        if (editable) {
            removeImage.setVisibility(View.VISIBLE);
        } else {
            removeImage.setVisibility(View.GONE);
        }

        // Remove icon click
        removeImage.setOnClickListener(v -> deleteChecklist(v));

        // Set checkbox state
        if ("closed".equals(status)) {
            // setChecked fires no callback here because bind detached the listener first.
            // applyStrikeStyle also rewrites the model status.
            checkBox.setChecked(true);
            applyStrikeStyle(checklist, activity, true);
        } else {
            checkBox.setChecked(false);
            applyStrikeStyle(checklist, activity, false);
        }

        // Set checkbox listener
        if (editable) {
            // The listener is attached only in editable mode, so read-only rows never report
            // toggles.
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onStatusToggled(buttonView, isChecked));
        }
    }

    private void bindAddSubtask() {
        // Hide checkbox and show add icon
        checkBox.setVisibility(View.INVISIBLE);
        // INVISIBLE rather than GONE keeps the checkbox's layout space in the add row.
        checkBox.setClickable(false);
        addImage.setVisibility(View.VISIBLE);
        removeImage.setVisibility(View.GONE);

        // Set title
        titleView.setText(R.string.add_subtask);

        // Click on add icon
        addImage.setOnClickListener(addClickListener);
    }

    private void deleteChecklist(View view) {
        // Sends the document id with action and field both "deleted" and the value TRUE. The list
        // row itself is not removed in this method.
        ChecklistData checklistData = new ChecklistData();
        checklistData.setNewValue(checklistTitle);
        checklistData.setId(checklist.getDocumentId());
        activity.onChecklistChanged(checklist.getDocumentId(), "deleted", checklistData, "deleted", Boolean.TRUE);
    }

    private void onStatusToggled(CompoundButton buttonView, boolean isChecked) {
        // Restyles the row and updates the model first, then reports. For example, checking an
        // open entry sends action "closed" with field "status" and value "closed".
        applyStrikeStyle(checklist, activity, isChecked);
        ChecklistData checklistData = new ChecklistData();
        checklistData.setNewValue(checklistTitle);
        checklistData.setId(checklist.getDocumentId());
        if (isChecked) {
            activity.onChecklistChanged(checklist.getDocumentId(), "closed", checklistData, "status", "closed");
        } else {
            activity.onChecklistChanged(checklist.getDocumentId(), "opened", checklistData, "status", "opened");
        }
    }

    private void showCreateDialog(View view) {
        ChecklistEditFragment.newInstance(null, null, true).show(activity.getSupportFragmentManager(), "create_checklist");
    }

    /**
     * Besides styling, this writes "closed" or "opened" into the model, so a later rebind of the
     * same object matches the checkbox.
     */
    private void applyStrikeStyle(Checklists checklists, Context context, boolean completed) {
        if (completed) {
            titleView.setPaintFlags(titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            titleView.setTextColor(ContextCompat.getColor(context, R.color.light_grey_text_color));
            checklists.setStatus("closed");
        } else {
            titleView.setPaintFlags(titleView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            titleView.setTextColor(ContextCompat.getColor(context, R.color.black));
            checklists.setStatus("opened");
        }
    }

    @Override
    void bindBinding(ViewDataBinding binding) {
        // Not using databinding in this viewholder
    }

    /**
     * In read-only mode an add row gets height 0 and takes no space, and entries lose title taps
     * and checkbox clicks. In edit mode a title tap on the add row opens the create dialog. Open
     * entries open the rename dialog with their name and id, while closed entries get no title
     * tap.
     */
    void updateClickListeners(boolean editable, boolean showDeleteForAll) {
        this.editable = editable;

        if (!editable) {
            if (status.equals("create")) {
                // New layout params on each call replace whatever height a recycled view had from
                // its previous state.
                rootView.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, 0));
                titleView.setOnClickListener(null);
                addImage.setClickable(false);
            } else {
                rootView.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
                titleView.setOnClickListener(null);
                checkBox.setClickable(false);
            }
        } else {
            if (status.equals("create")) {
                rootView.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
                addImage.setClickable(true);
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChecklistEditFragment.newInstance(null, null, true).show(activity.getSupportFragmentManager(), "create_checklist");
                    }
                });
            } else {
                rootView.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
                if ("closed".equals(status)) {
                    titleView.setOnClickListener(null);
                } else {
                    titleView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The name and id are read at tap time, so the dialog uses the model
                            // bound at that moment.
                            ChecklistEditFragment.newInstance(checklist.getName(), checklist.getDocumentId(), false)
                                    .show(activity.getSupportFragmentManager(), "update_checklist");
                        }
                    });
                }
                checkBox.setClickable(true);
            }
        }
    }
}
