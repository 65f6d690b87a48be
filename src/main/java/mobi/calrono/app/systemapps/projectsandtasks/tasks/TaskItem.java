/*
 * Generic row model for the task detail list. It holds a type string the adapter maps to a view
 * type, plus a data object the matching holder casts to its model.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TaskItem<T> {

    private String type;
    private T data;
    private List<Map<String, Object>> attributes=new ArrayList<>();

    public String getType() {
        return type;
    }

    public T getData() {
        return data;
    }
    public void setType(String type) {
        this.type = type;
    }
    public void setData(T data) {
        this.data = data;
    }
}
