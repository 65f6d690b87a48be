/*
 * Adds sourceType to BaseFeeds and checks it in equals and hashCode after the superclass's own
 * result. One post loaded for two lists therefore gives two unequal rows.
 */
package mobi.calrono.app.feedsV2.models;

import java.util.Objects;

/**
 * A row of events: an event post and the list (sourceType) it was loaded for.
 */
public class Events extends BaseFeeds {

    private String sourceType = "";

    public Events() {
    }

    public Events(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        Events that = (Events) o;
        return Objects.equals(sourceType, that.sourceType);
    }

    @Override
    public int hashCode() {
        // Combines the two hashes. For example, a superclass hash of 2 and a sourceType hash h
        // give 31*2 + (31 + h) = 93 + h, because Objects.hash of one value is 31 plus that value's
        // hash.
        return 31 * super.hashCode() + Objects.hash(sourceType);
    }
}
