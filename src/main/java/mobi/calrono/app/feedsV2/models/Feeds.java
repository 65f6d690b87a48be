/*
 * Extends BaseFeeds with a temp string and a cached SpannableString used for display. equals and
 * hashCode build on the superclass's result and add temp only. spanString is left out of both, so
 * setting or clearing the cached text never changes equality or the hash.
 */
package mobi.calrono.app.feedsV2.models;

import android.text.SpannableString;
import java.util.Objects;

/**
 * A row of feeds_wall. spanString caches the formatted text of the post and is neither stored
 * nor sent.
 */
public class Feeds extends BaseFeeds {

    private String temp;

    private transient SpannableString spanString;

    public String getTemp() {
        return temp;
    }

    public void setTemp(String temp) {
        this.temp = temp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        Feeds that = (Feeds) o;
        return Objects.equals(temp, that.temp);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hash(temp);
    }

    public SpannableString getSpanString() {
        return spanString;
    }

    public void setSpanString(SpannableString spanString) {
        this.spanString = spanString;
    }
}
