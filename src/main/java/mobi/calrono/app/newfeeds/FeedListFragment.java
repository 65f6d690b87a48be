package mobi.calrono.app.newfeeds;

import android.os.Bundle;

/**
 * The wall: every post of the account, newest first, paged from the wall URL. It is the feeds
 * list with type "all", so the pages follow seq_id.
 */
public class FeedListFragment extends FeedsFragment {

    public FeedListFragment() {
        Bundle args = new Bundle();
        args.putString("type", "all");
        args.putString("tagsType", "all");
        setArguments(args);
    }
}
