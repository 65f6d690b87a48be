/*
 * Binds the projects card: the name is the title, and each project in projects gives one row with
 * its name, in the list's own order.
 */
package mobi.calrono.app.myday.adapter;

import android.view.View;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.myday.data.models.MyDayProjectModel;
import mobi.calrono.app.systemapps.projectsandtasks.models.Projects;

/**
 * The projects card: one line per open project of the user, newest first.
 */
public class ProjectViewHolder extends MyDayViewHolder {
    public ProjectViewHolder(View itemView, JSONObject userInfo, MyDayAdapter adapter) {
        super(itemView);
    }

    @Override
    public void bind(MyDayBaseModel model) {
        MyDayProjectModel card = (MyDayProjectModel) model;
        setTitle(card.name);
        List<String> lines = new ArrayList<>();
        if (card.projects != null) {
            for (Projects project : card.projects) {
                // A project with no name still gets an empty row, so there is always one row per
                // project.
                lines.add(project.getName() == null ? "" : project.getName());
            }
        }
        setRows(lines);
    }
}
