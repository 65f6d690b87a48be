package mobi.calrono.app.myday.data.models;

import java.util.ArrayList;

import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks;

/**
 * The tasks card: the user's open tasks, in the order of their end dates.
 */
public class MyDayTasksModel extends MyDayBaseModel {
    public transient ArrayList<Tasks> tasks = new ArrayList<>();
}
