/*
 * Renders a leaderboard passed as a JSON string in the intent's "data" extra. onCreate inflates
 * the layout, wires the collapsing toolbar, parses the extra, hides the header, list and self row,
 * and then starts LoadLeaderboardTask. That task reads the JSON and the current user id from this
 * activity. It builds and sorts entries off the main thread and hands them to onLeaderboardLoaded,
 * which fills the top-three header, the pinned self row and a RecyclerView of the rest. Leader 1's
 * loaded avatar supplies palette colors for the toolbar scrims and filter, whose opacity, like the
 * title color and back icon, follows the app bar's collapse.
 */
package mobi.calrono.app.leaderboard;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.palette.graphics.Palette;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.feeds.FeedBaseActivity;
import mobi.calrono.app.feeds.FileUtils;
import mobi.calrono.app.util.CircularImageView;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.app.views.SemiBoldAutoHideTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardDetailsActivity extends FeedBaseActivity implements LeaderboardListener  {

    private RecyclerView.Adapter adapter;
    /**
     * This is the same list object the task built. Once three or more entries load, it holds only
     * fourth place onward, because the top three are removed after binding.
     */
    public ArrayList<LeaderboardEntry> entries;
    public View headerView;
    public View contentView;
    public SemiBoldAutoHideTextView leaderboardTitleView;
    public View selfItemView;
    /**
     * Overlay whose background takes the scrim color and whose alpha follows how far the app bar
     * has collapsed.
     */
    public View opacityFilterView;
    private SemiBoldAutoHideTextView leader1NameView;
    private SemiBoldAutoHideTextView leader2NameView;
    private SemiBoldAutoHideTextView leader3NameView;
    private TextView leader1DesignationView;
    private TextView leader2DesignationView;
    private TextView leader3DesignationView;
    private CircularImageView image1View;
    private CircularImageView image2View;
    private CircularImageView image3View;
    private CollapsingToolbarLayout collapsingToolbar;
    private TextView leader1InitialsView;
    private TextView leader2InitialsView;
    private TextView leader3InitialsView;
    private TextView value1View;
    private TextView value2View;
    private TextView value3View;
    private ImageView trend1View;
    private ImageView trend2View;
    private ImageView trend3View;
    private RecyclerView recyclerView;
    private Toolbar profileToolbar;
    private Bitmap paletteBitmap;
    /**
     * Read by the task's background thread, so it must be set before the task starts.
     */
    private JSONObject dataJson;
    /**
     * Compared with each entry's _id to pick out the self entry and to label the header with
     * "you".
     */
    private String currentUserId;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Mixes two colors channel by channel: ratio 0 gives color1 and ratio 1 gives color2, and
     * alpha is dropped, so the result is opaque. Halfway between black and white each channel is
     * 127.5, truncated to 127.
     */
    private int blendColors(int color1, int color2, float ratio){
        final float inverseRatio = 1f - ratio;
        final float r = Color.red(color2) * ratio + Color.red(color1) * inverseRatio;
        final float g = Color.green(color2) * ratio + Color.green(color1) * inverseRatio;
        final float b = Color.blue(color2) * ratio + Color.blue(color1) * inverseRatio;
        return Color.rgb((int) r, (int) g, (int) b);
    }

    /**
     * Derives scrim and filter colors from leader 1's avatar. It expects image1View to hold a
     * BitmapDrawable, so it is called only from the image load's success callback. Palette
     * generation is asynchronous, so the colors land after this method returns and replace any
     * defaults bindTopThree set earlier.
     */
    private void applyPaletteColors() {
        paletteBitmap = ((BitmapDrawable) image1View.getDrawable()).getBitmap();
        Palette.from(paletteBitmap).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {
                Palette.Swatch paletteSwatch = palette.getVibrantSwatch();
                // Without that swatch, the call falls back to calrono_title, so the scrims and the
                // filter always get one shared color.
                if(paletteSwatch != null){
                    collapsingToolbar.setContentScrimColor(paletteSwatch.getRgb());
                    collapsingToolbar.setStatusBarScrimColor(paletteSwatch.getRgb());
                    opacityFilterView.setBackgroundColor(paletteSwatch.getRgb());
                }
                else{
                    collapsingToolbar.setContentScrimColor(palette.getMutedColor(getResources().getColor(R.color.calrono_title)));
                    collapsingToolbar.setStatusBarScrimColor(palette.getMutedColor(getResources().getColor(R.color.calrono_title)));
                    opacityFilterView.setBackgroundColor(palette.getMutedColor(getResources().getColor(R.color.calrono_title)));
                }
                // The filter starts transparent, and the app bar listener raises its alpha as the
                // bar collapses.
                opacityFilterView.setAlpha(0.0f);
            }
        });
    }

    /**
     * Same fallback colors as picassoCallback's error path, applied when a leader has no picture.
     */
    private void applyDefaultColors(){
        collapsingToolbar.setContentScrimColor(getResources().getColor(R.color.calrono_title));
        collapsingToolbar.setStatusBarScrimColor(getResources().getColor(R.color.calrono_title));
        opacityFilterView.setBackgroundColor(getResources().getColor(R.color.calrono_title));
        opacityFilterView.setAlpha(0.0f);
    }

    /**
     * Fills the pinned row above the list with the current user's entry. It shows the "you" string
     * instead of a name and uses the entry's own rank.
     */
    private void bindSelfEntry(LeaderboardEntry entry) {
        selfItemView.setVisibility(View.VISIBLE);
        selfItemView.setBackgroundColor(getResources().getColor(R.color.leaderboard_self_item_color));
        final TextView initialsView = selfItemView.findViewById(R.id.nameInitials);
        final TextView rankView = selfItemView.findViewById(R.id.rank);
        final TextView nameView = selfItemView.findViewById(R.id.name);
        final TextView designationView = selfItemView.findViewById(R.id.designation);
        final TextView valueView = selfItemView.findViewById(R.id.value);
        final CircularImageView avatarView = selfItemView.findViewById(R.id.image);
        JSONObject user = entry.getUser();
        JSONObject data = entry.getStats();
        rankView.setText("#" + entry.getRank());
        nameView.setText(getString(R.string.you));
        designationView.setText(user.optString("designations"));
        valueView.setText(getString(R.string.rupees) + " " + String.valueOf(data.optInt("value")));
        ImageView trendView = selfItemView.findViewById(R.id.current);
        // The task stores the not_available string as the trend when the JSON has none, so this
        // test hides the arrow for such entries.
        if (data.optString("trend").equals(getString(R.string.not_available))) {
            trendView.setVisibility(View.INVISIBLE);
        } else {
            trendView.setImageResource(LeaderboardAdapter.trendIconFor(data.optString("trend")));
        }
        // Without a thumbnail, the avatar is tinted with pic_color and shows initials.
        // Color.parseColor throws if pic_color cannot be parsed.
        if (user.optString("profile_pic_thumbnail").equals("")) {
            avatarView.setColorFilter(Color.parseColor(user.optString("pic_color")));
            initialsView.setText(DialogUtils.getInitials(user.optString("name")));
        } else {
            // The callback recolors on success only for leader 1's view, so here it acts only
            // through onError, which resets the default colors.
            ImageLoader.loadMedium(user.optString("profile_pic_thumbnail"), avatarView, picassoCallback(avatarView));
        }
    }

    /**
     * Binds indices 0 to 2 of entries into the header, so the caller must guarantee at least three
     * entries and call this before removing them. An entry whose _id matches the current user,
     * ignoring case, is shown as "you". The task keeps the user in the list only when the user
     * sits at one of the first three array positions.
     */
    private void bindTopThree() {
        leader1InitialsView = findViewById(R.id.imageLayout1).findViewById(R.id.nameInitials);
        leader2InitialsView = findViewById(R.id.imageLayout2).findViewById(R.id.nameInitials);
        leader3InitialsView = findViewById(R.id.imageLayout3).findViewById(R.id.nameInitials);
        leader1NameView = findViewById(R.id.learder1Name);
        if (entries.get(0).getUser().optString("_id").equalsIgnoreCase(currentUserId)) {
            leader1NameView.setText(getString(R.string.you));
        } else {
            leader1NameView.setText(entries.get(0).getUser().optString("name"));
        }
        leader2NameView = findViewById(R.id.learder2Name);
        if (entries.get(1).getUser().optString("_id").equalsIgnoreCase(currentUserId)) {
            leader2NameView.setText(getString(R.string.you));
        } else {
            leader2NameView.setText(entries.get(1).getUser().optString("name"));
        }
        leader3NameView = findViewById(R.id.learder3Name);
        if (entries.get(2).getUser().optString("_id").equalsIgnoreCase(currentUserId)) {
            leader3NameView.setText(getString(R.string.you));
        } else {
            leader3NameView.setText(entries.get(2).getUser().optString("name"));
        }
        leader1DesignationView = findViewById(R.id.learder1Designation);
        leader1DesignationView.setText(entries.get(0).getUser().optString("designations"));
        leader2DesignationView = findViewById(R.id.learder2Designation);
        leader2DesignationView.setText(entries.get(1).getUser().optString("designations"));
        leader3DesignationView = findViewById(R.id.learder3Designation);
        leader3DesignationView.setText(entries.get(2).getUser().optString("designations"));
        value1View = findViewById(R.id.value1);
        value1View.setText(getString(R.string.rupees) + " " + String.valueOf(entries.get(0).getStats().optInt("value")));
        trend1View = findViewById(R.id.trend1);
        if (entries.get(0).getStats().optString("trend").equals(getString(R.string.not_available))) {
            trend1View.setVisibility(View.INVISIBLE);
        } else {
            trend1View.setImageResource(LeaderboardAdapter.trendIconFor(entries.get(0).getStats().optString("trend")));
        }
        value2View = findViewById(R.id.value2);
        value2View.setText(getString(R.string.rupees) + " " + String.valueOf(entries.get(1).getStats().optInt("value")));
        trend2View = findViewById(R.id.trend2);
        if (entries.get(1).getStats().optString("trend").equals(getString(R.string.not_available))) {
            trend2View.setVisibility(View.INVISIBLE);
        } else {
            trend2View.setImageResource(LeaderboardAdapter.trendIconFor(entries.get(1).getStats().optString("trend")));
        }
        value3View = findViewById(R.id.value3);
        value3View.setText(getString(R.string.rupees) + " " + String.valueOf(entries.get(2).getStats().optInt("value")));
        trend3View = findViewById(R.id.trend3);
        if (entries.get(2).getStats().optString("trend").equals(getString(R.string.not_available))) {
            trend3View.setVisibility(View.INVISIBLE);
        } else {
            trend3View.setImageResource(LeaderboardAdapter.trendIconFor(entries.get(2).getStats().optString("trend")));
        }
        // Leader 1's image sits directly in imageLayout1, while leaders 2 and 3 are nested one
        // level deeper, under image_view.
        image1View = findViewById(R.id.imageLayout1).findViewById(R.id.image1);
        if (entries.get(0).getUser().optString("profile_pic_thumbnail").equals("")) {
            image1View.setColorFilter(Color.parseColor(entries.get(0).getUser().optString("pic_color")));
            leader1InitialsView.setText(DialogUtils.getInitials(entries.get(0).getUser().optString("name")));
            // Any leader without a picture sets the default colors at once. If leader 1 has a
            // picture, its later palette result replaces them. For example, when leader 2 lacks a
            // picture the defaults appear first, then leader 1's vibrant color.
            applyDefaultColors();
        } else {
            ImageLoader.loadMedium(entries.get(0).getUser().optString("profile_pic_thumbnail"), image1View, picassoCallback(image1View));
        }
        image2View = findViewById(R.id.imageLayout2).findViewById(R.id.image_view).findViewById(R.id.image);
        if (entries.get(1).getUser().optString("profile_pic_thumbnail").equals("")) {
            image2View.setColorFilter(Color.parseColor(entries.get(1).getUser().optString("pic_color")));
            leader2InitialsView.setText(DialogUtils.getInitials(entries.get(1).getUser().optString("name")));
            applyDefaultColors();
        } else {
            ImageLoader.loadMedium(entries.get(1).getUser().optString("profile_pic_thumbnail"), image2View, picassoCallback(image2View));
        }
        image3View = findViewById(R.id.imageLayout3).findViewById(R.id.image_view).findViewById(R.id.image);
        if (entries.get(2).getUser().optString("profile_pic_thumbnail").equals("")) {
            image3View.setColorFilter(Color.parseColor(entries.get(2).getUser().optString("pic_color")));
            leader3InitialsView.setText(DialogUtils.getInitials(entries.get(2).getUser().optString("name")));
            applyDefaultColors();
        } else {
            ImageLoader.loadMedium(entries.get(2).getUser().optString("profile_pic_thumbnail"), image3View, picassoCallback(image3View));
        }
    }

    /**
     * Runs on every load and creates a fresh layout manager. Fixed size tells RecyclerView that
     * adapter changes never resize the view itself.
     */
    private void setupRecyclerView() {
        recyclerView = findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setSaveEnabled(true);
    }

    /**
     * The app bar listener below reads opacityFilterView and leaderboardTitleView, which are assigned later
     * in onCreate. It relies on no offset change arriving before that.
     */
    private void setupToolbar() {
        collapsingToolbar = findViewById(R.id.collapsing_toolbar);
        profileToolbar = findViewById(R.id.profile_toolbar);
        profileToolbar.setTitle("");
        profileToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
        profileToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Must come before getSupportActionBar, which then returns this toolbar.
        setSupportActionBar(profileToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        leaderboardTitleView = findViewById(R.id.title);
        leaderboardTitleView.setText(getString(R.string.leaderboard_title));
        collapsingToolbar = findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setCollapsedTitleTextAppearance(R.style.collapsedappbar);
        collapsingToolbar.setExpandedTitleTextAppearance(R.style.expandedappbar);
        AppBarLayout appBarLayout = findViewById(R.id.appBar);
        // AppBarPercentListener passes the collapse percentage second and the raised figure third.
        // So here maxScrollSize carries the percentage and multiplication carries the raised
        // figure.
        appBarLayout.addOnOffsetChangedListener(new AppBarPercentListener() {

            @Override
            public void onOffsetPercentChanged(AppBarLayout appBarLayout, int maxScrollSize, int multiplication) {
                float alpha;
                // With a 400-pixel range and offset -200, multiplication is 100, so the filter is
                // fully opaque once the bar is 200 pixels short of full collapse. At offset -100
                // it is 75, giving alpha 0.75.
                if (multiplication != 0)
                    alpha = (float) multiplication / 100;
                else
                    alpha = (float) 0;
                opacityFilterView.setAlpha(alpha);
                // The title goes from leaderboard_title_dark when expanded toward white as the bar
                // collapses. At half collapse the ratio is 0.5.
                leaderboardTitleView.setTextColor(blendColors(getResources().getColor(R.color.leaderboard_title_dark), Color.WHITE, (float) maxScrollSize / 100));

                // the navigation icon switches once the bar is mostly collapsed
                if(maxScrollSize >= 65) {
                    profileToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
                }
                else
                    profileToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
            }
        });
    }

    /**
     * Called on the main thread from the task's onPostExecute, and only after a successful load.
     */
    @Override
    public void onLeaderboardLoaded(ArrayList<LeaderboardEntry> entries, LeaderboardEntry selfEntry) {
        this.entries = entries;
        boolean hasTopThree = entries.size() >= 3;
        headerView.setVisibility(hasTopThree ? View.VISIBLE : View.GONE);
        contentView.setVisibility(View.VISIBLE);
        // Must run before the removal below, because it reads indices 0 to 2 of this same list.
        if (hasTopThree)
            bindTopThree();
        // selfEntry is non-null only when the task found the current user beyond the third array
        // position.
        if(selfEntry != null)
            bindSelfEntry(selfEntry);
        else
            selfItemView.setVisibility(View.GONE);
        setupRecyclerView();
        // Drops the three leaders shown in the header, so the list starts at fourth place. This
        // mutates the task's list in place; with fewer than three entries the header stays hidden
        // and all entries stay in the list.
        if (hasTopThree) {
            entries.remove(0);
            entries.remove(0);
            entries.remove(0);
        }
        // The adapter keeps this list itself, so it shows the entries that remain after the
        // removal.
        adapter = new LeaderboardAdapter(entries, this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Builds an image-load callback. On success it recolors only when target is leader 1's view.
     * Any failure, for any target, resets the default scrim and filter colors.
     */
    public com.squareup.picasso.Callback picassoCallback(final ImageView target){
        return new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                if(target.equals(image1View))
                    applyPaletteColors();
            }

            @Override
            public void onError(Exception e) {
                collapsingToolbar.setContentScrimColor(getResources().getColor(R.color.calrono_title));
                collapsingToolbar.setStatusBarScrimColor(getResources().getColor(R.color.calrono_title));
                opacityFilterView.setBackgroundColor(getResources().getColor(R.color.calrono_title));
                opacityFilterView.setAlpha(0.0f);
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Finishes before any layout is set when shouldFinish reports so for this session. The
        // return stops the rest of setup on a finishing activity.
        if (FileUtils.shouldFinish(getApplicationContext(), getSessionData())) {
            finish();
            return;
        }
        // The theme must be set before setContentView inflates the views it styles.
        setTheme(R.style.LeaderBoardTheme);
        setContentView(R.layout.activity_leaderboard_deatils);
        setupToolbar();
        try {
            // A malformed extra falls back to an empty object. optJSONArray then returns null, the
            // task's loop throws, its catch returns null, and the screen stays hidden.
            dataJson = new JSONObject(getIntent().getStringExtra("data"));
        } catch (JSONException e) {
            dataJson = new JSONObject();
            e.printStackTrace();
        }
        headerView = findViewById(R.id.header);
        // Header, list and self row stay hidden until onLeaderboardLoaded decides what to show.
        headerView.setVisibility(View.GONE);
        contentView = findViewById(R.id.content_list);
        contentView.setVisibility(View.GONE);
        selfItemView = findViewById(R.id.listHeader);
        selfItemView.setVisibility(View.GONE);
        opacityFilterView = findViewById(R.id.opacityFilter);
        currentUserId = userDetails.optString("userId");
        // Started last, because the task reads dataJson and currentUserId, which are both set
        // above.
        new LoadLeaderboardTask(this, this).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Loader over dataJson: collects entries, separates the current user's entry, sorts by sNo,
     * and reports back through the listener.
     */
    class LoadLeaderboardTask extends AsyncTask<Void, Void, String> {

        private ArrayList<LeaderboardEntry> entries = new ArrayList<>();
        /**
         * doInBackground resets this to null first, so it is non-null only when the user is found.
         */
        private LeaderboardEntry selfEntry = new LeaderboardEntry();
        private Activity activity;
        private LeaderboardListener listener;

        public LoadLeaderboardTask(Activity activity, LeaderboardListener listener) {

            this.activity = activity;
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... parms) {

            try {
                JSONArray dataArray = dataJson.optJSONArray("data");
                selfEntry = null;
                // Every element needs a "data" object. If one lacks it, data.has throws, the catch
                // returns null, and nothing is shown.
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject object = dataArray.optJSONObject(i);
                    JSONObject data = object.optJSONObject("data");
                    // The user is separated only past the first three array positions, and if the
                    // id matches there more than once, the last match wins. A user at one of the
                    // first three positions stays in entries and is labelled in the header
                    // instead.
                    if (object.optString("_id").equals(currentUserId) && i > 2) {
                        selfEntry = new LeaderboardEntry();
                        selfEntry.setUser(object.optString("_id"), object.optString("name"), object.optString("designations"), object.optString("profile_pic_thumbnail"), object.optString("pic_color"));
                        // Entries without a trend get the not_available string, which the header
                        // and self row test to hide the arrow.
                        if (data.has("trend"))
                            selfEntry.setStats(data.optInt("value"), data.optString("trend"));
                        else
                            selfEntry.setStats(data.optInt("value"), getString(R.string.not_available));

                        selfEntry.setRank(data.optInt("sNo"));
                    } else {
                        LeaderboardEntry entry = new LeaderboardEntry();
                        entry.setUser(object.optString("_id"), object.optString("name"), object.optString("designations"), object.optString("profile_pic_thumbnail"), object.optString("pic_color"));
                        if (data.has("trend"))
                            entry.setStats(data.optInt("value"), data.optString("trend"));
                        else
                            entry.setStats(data.optInt("value"), getString(R.string.not_available));

                        entry.setRank(data.optInt("sNo"));
                        entries.add(entry);
                    }
                }
                // Sorts in ascending order by the sNo in each entry's stats, so 3, 1, 2 become 1,
                // 2, 3. Collections.sort is stable, so equal values keep their array order.
                Collections.sort(entries, new Comparator<LeaderboardEntry>() {
                    @Override
                    public int compare(LeaderboardEntry e1, LeaderboardEntry e2) {
                        return Integer.valueOf(e1.getStats().optInt("sNo")).compareTo(e2.getStats().optInt("sNo"));
                    }
                });
                // The returned string serves only as a success flag for onPostExecute.
                return "success";
            } catch (Exception e) {
                Log.e(getString(R.string.error), Log.getStackTraceString(e));
                return null;
            }
        }

        @Override
        protected void onPostExecute(String fileUrl) {

            super.onPostExecute(fileUrl);
            // On failure the listener is never called, so the screen stays hidden.
            if (fileUrl != null) {
                listener.onLeaderboardLoaded(entries, selfEntry);
            }
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }
    }
}
