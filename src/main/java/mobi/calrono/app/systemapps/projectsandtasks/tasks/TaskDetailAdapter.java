/*
 * Drives the task detail RecyclerView from a list of TaskItem rows, mapping each row's type string
 * to a view type and a holder class. Checklist rows are inserted starting at index 4, and
 * extraCount tracks how many, so positions past 3 can be shifted by that count. Two public flags,
 * inSelectionMode and checkboxEnabled, go into every holder's bind and decide which edit and
 * status actions each row allows.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import mobi.calrono.app.databinding.TaskActivityBinding;
import mobi.calrono.app.databinding.TaskDescriptionBinding;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.systemapps.projectsandtasks.models.Checklists;

public class TaskDetailAdapter extends RecyclerView.Adapter<BaseTaskViewHolder> {

    private TaskDetailActivity activity;
    /**
     * The list is stored as given and returned by getItems, so changes made by either side are
     * seen by the other. Each change needs a matching notify call.
     */
    private List<TaskItem> items;
    public boolean inSelectionMode;
    public boolean checkboxEnabled;

    /**
     * Counts checklist rows added through addChecklistItem minus those removed; setItems leaves it
     * unchanged.
     */
    private int extraCount = 0;
    private int pendingOffset = 0;
    private TaskActionListener listener;

    TaskDetailAdapter(TaskDetailActivity taskDetailActivity, List<TaskItem> list, TaskActionListener listener) {
        activity = taskDetailActivity;
        items = list;
        this.listener = listener;
    }

    void addChecklistItem(int position, Checklists checklists) {
        // Checklist items are stored after the first four entries
        int overallPosition = position + 4;
        TaskItem taskItem = new TaskItem();
        taskItem.setData(checklists);
        taskItem.setType("checkListItem");
        // For example, position 0 lands at index 4, and rows already at that index and beyond
        // shift down.
        items.add(overallPosition, taskItem);
        extraCount++;
        notifyItemInserted(overallPosition);
    }

    void updateChecklistItem(int i, Checklists checklists) {
        int overallPosition = i + 4;
        // fixed is true, so there is no extraCount shift: for example, i 2 reads index 6.
        TaskItem taskItem = getItemAt(overallPosition, true);
        taskItem.setData(checklists);
        notifyItemChanged(overallPosition);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Unknown types fall to 7, which onCreateViewHolder builds as a users row. "priority" and
        // "due_date" share the due date holder.
        switch (items.get(position).getType()) {
            case "description":
                return 0;
            case "priority":
            case "due_date":
                return 1;
            case "checkList":
                return 2;
            case "checkListItem":
                return 3;
            case "activity":
                return 4;
            case "tags":
                return 5;
            case "attachments":
                return 6;
            default:
                return 7;
        }
    }

    void setSelectionMode(boolean enable) {
        // Turns inSelectionMode off but sets checkboxEnabled, so holders receive false and enable
        // as their last two bind arguments.
        inSelectionMode = false;
        checkboxEnabled = enable;
        notifyDataSetChanged();
    }

    public void enableSelection() {
        // With both flags true, every holder attaches all of its edit and status listeners on the
        // full rebind.
        inSelectionMode = true;
        checkboxEnabled = true;
        notifyDataSetChanged();
    }

    int adjustPosition(int position, boolean fixed) {
        // Maps a section position to a list index. For example, with extraCount 3, position 5
        // becomes 8 unless fixed; positions 0 to 3 never move.
        return (position > 3 && !fixed) ? position + extraCount : position;
    }

    int getExtraCount() {
        return extraCount;
    }

    public List<TaskItem> getItems() {
        return items;
    }

    TaskItem getItemAt(int position, boolean fixed) {

        return (position > 3 && !fixed) ? items.get(position + extraCount) : items.get(position);
    }

    @Override
    public void onBindViewHolder(BaseTaskViewHolder baseTaskViewHolder, int i) {
        // inSelectionMode becomes the holder's second bind argument and checkboxEnabled the third.
        baseTaskViewHolder.bind(items.get(i), inSelectionMode, checkboxEnabled);
    }


    @Override
    public BaseTaskViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        BaseTaskViewHolder baseTaskViewHolder;
        // Looks up the inflater by its service name. Views are inflated with attachToRoot false,
        // as RecyclerView adds them itself.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService("layout_inflater");

        switch (i) {
            case 0:
                TaskDescriptionBinding descriptionBinding = TaskDescriptionBinding.inflate(inflater, viewGroup, false);
                baseTaskViewHolder = new TaskDescriptionViewHolder(activity, descriptionBinding, listener);
                break;
            case 1:
                View dueDateView = inflater.inflate(R.layout.task_detail_due_date_item, viewGroup, false);
                baseTaskViewHolder = new TaskDueDateViewHolder(activity, dueDateView);
                break;
            case 6:
                View view = inflater.inflate(R.layout.task_detail_attachments_item, viewGroup, false);
                baseTaskViewHolder = new TaskAttachmentsSection(activity, view);
                break;
            case 5:
                View tagsView = inflater.inflate(R.layout.task_detail_tags_item, viewGroup, false);
                baseTaskViewHolder = new TaskTagsViewHolder(activity, tagsView);
                break;
            case 2:
                View checkListView = inflater.inflate(R.layout.task_detail_subtask_item, viewGroup, false);
                baseTaskViewHolder = new TaskCheckListSection(activity, checkListView);
                break;
            case 3:
                View checkListItem = inflater.inflate(R.layout.multi_select_editable_list_item, viewGroup, false);
                baseTaskViewHolder = new ChecklistItemViewHolder(activity, checkListItem);
                break;
            case 4:
                TaskActivityBinding binding = TaskActivityBinding.inflate(inflater, viewGroup, false);
                baseTaskViewHolder = new TaskActivitySection(activity, binding);
                break;
            default:
                View usersView = inflater.inflate(R.layout.task_detail_users_item, viewGroup, false);
                baseTaskViewHolder = new TaskUsersViewHolder(activity, usersView);
        }

        return baseTaskViewHolder;
    }

    void removeChecklistItem(int position) {
        int overallPosition = position + 4;
        // The index is position + 4, as in addChecklistItem, and extraCount drops by one to match.
        items.remove(overallPosition);
        extraCount--;
        notifyItemRemoved(overallPosition);
    }

    public void setItems(List<TaskItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Callbacks used by the description row: chip taps call onDismiss, and a project tap sends the
     * project id to onTextSubmitted.
     */
    interface TaskActionListener {
        void onDismiss();

        void onTextSubmitted(String text);
    }
}
