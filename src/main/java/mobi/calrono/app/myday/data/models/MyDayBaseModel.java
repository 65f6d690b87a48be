package mobi.calrono.app.myday.data.models;

/**
 * One My Day card as the server lists it: its _id, type and name. disabled cards render empty;
 * deleted cards are left out of the list.
 */
public class MyDayBaseModel {
    public String _id;
    public String type;
    public String name;
    public boolean disabled;
    public boolean deleted;
}
