package mobi.calrono.appsv2;

/**
 * A suggestion that can be picked: its id and name.
 */
public class ContactItem {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
