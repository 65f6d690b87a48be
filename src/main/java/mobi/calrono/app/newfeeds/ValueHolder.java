/*
 * A mutable box for one String, null until set, read and replaced through its accessors.
 */
package mobi.calrono.app.newfeeds;

/**
 * Holds a single string value.
 */

public final class ValueHolder {
    private String value;

    public final String getValue() {
        return value;
    }

    public final void setValue(String value) {
        this.value = value;
    }
}
