package mobi.calrono.app.newfeeds;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The wall: every post of the account, newest first, paged from the wall URL. It is the feeds
 * list with type "all", so the pages follow seq_id; its rows and the screens they open call it
 * "wall".
 */
public class FeedListFragment extends FeedsFragment {

    public FeedListFragment() {
        Bundle args = new Bundle();
        args.putString("type", "all");
        args.putString("tagsType", "all");
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        adapter.feedType = "wall";
        return view;
    }
}
