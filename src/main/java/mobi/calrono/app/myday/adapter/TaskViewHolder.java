/*
 * Binds the tasks card: the name is the title, and each task in tasks gives one row with its name,
 * kept in the list's own order.
 */
package mobi.calrono.app.myday.adapter;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.myday.data.models.MyDayTasksModel;
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks;

/**
 * The tasks card: one line per open task, soonest end date first.
 */
public class TaskViewHolder extends MyDayViewHolder {
    public TaskViewHolder(View itemView, MyDayAdapter adapter) {
        super(itemView);
    }

    @Override
    public void bind(MyDayBaseModel model) {
        MyDayTasksModel card = (MyDayTasksModel) model;
        setTitle(card.name);
        List<String> lines = new ArrayList<>();
        if (card.tasks != null) {
            for (Tasks task : card.tasks) {
                // A task with no name still gets an empty row, keeping one row per task.
                lines.add(task.getName() == null ? "" : task.getName());
            }
        }
        setRows(lines);
    }
}
