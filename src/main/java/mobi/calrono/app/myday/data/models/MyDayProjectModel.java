package mobi.calrono.app.myday.data.models;

import java.util.ArrayList;

import mobi.calrono.app.systemapps.projectsandtasks.models.Projects;

/**
 * The projects card: the open projects the user is in, newest first.
 */
public class MyDayProjectModel extends MyDayBaseModel {
    public transient ArrayList<Projects> projects = new ArrayList<>();
}
