/*
 * Shows one group's feed under a toolbar header with the group's name, member count and picture.
 * onCreate binds the views and toolbar. It takes the group id either from plain extras or from
 * notification data, then observes that group's row in the local database. The observer fills the
 * header and, on the first non-null row, adds a FeedsFragment into the holder. When the row is
 * missing, or the screen came from a notification, the group is fetched from the server and
 * inserted, which fires the observer again. A search key from the intent shows a banner and is
 * handed to the fragment; tapping the toolbar opens group details, and an OK result from there
 * closes this screen too.
 */
package mobi.calrono.app.feedsV2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feedsV2.models.GroupModel;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.newfeeds.FeedsFragment;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.network.ApiCallback;
import mobi.calrono.app.network.ApiClient;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.appsv2.IntentContactsConfig;
import mobi.calrono.appsv2.ContactsConfig;
import mobi.calrono.appsv2.ToolbarController;
import mobi.calrono.appsv2.theme.ThemeConfig;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupsFeedsActivity extends BaseActivity implements ContactsConfig
{
    Toolbar toolbar;
    private String groupId;
    /**
     * Stays 0 until it is set from the extras (default 1) or from the stored group row.
     */
    private int memberCount = 0;
    private String groupName;
    private String groupType;

    private String imageUrl;
    View searchResultSection;

    TextView searchLabel;
    Button clearSearchButton;

    private String searchKey;
    FeedsFragment feedFragment;

    /**
     * While true, the observer ignores the stored row and fetches from the server. A successful
     * fetch clears it.
     */
    boolean fromNotification = false;
    /**
     * Makes sure the feed fragment is created only once; later row changes only refresh the
     * header.
     */
    boolean firstLoad = true;

    /**
     * Created during field initialization, so it is bound to the looper of the thread that
     * constructs the activity.
     */
    private Handler handler=new Handler();

    EditText searchInput;
    ThemeConfig theme;


    // debounces typing before the feed is filtered
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Dropping all pending callbacks before posting means only the last change inside 200
            // ms runs a search. For example, three letters typed 100 ms apart trigger one search,
            // 200 ms after the third.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(searchRunnable, 200);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            // Does nothing until observeGroup has created the feed fragment.
            if(feedFragment!=null) feedFragment.updateSearchKey(searchInput.getText().toString());
        }
    };

    // resizes the toolbar image view that shows the given logo
    private void setLogoSize(Drawable d) {
        // Scans the toolbar's direct children for an AppCompatImageView whose drawable is the very
        // object d, compared by identity, and sizes it to 40 by 40 dp. The check uses the exact
        // class, so subclasses are skipped. It must run after setLogo(d), so that an image view
        // already holds d.
        for(int i = 0; i< toolbarController.getToolbar().getChildCount(); i++) {
            View v = toolbarController.getToolbar().getChildAt(i);
            if (v != null && v.getClass() == androidx.appcompat.widget.AppCompatImageView.class) {
                androidx.appcompat.widget.AppCompatImageView iv = (androidx.appcompat.widget.AppCompatImageView) v;
                if (iv.getDrawable() == d) {
                    iv.setAdjustViewBounds(true);
                    iv.getLayoutParams().height = JsonUtils.dpToPx(40, getApplicationContext());
                    iv.getLayoutParams().width = JsonUtils.dpToPx(40, getApplicationContext());
                }
            }
        }
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // On the notification path only group_id is read from the JSON payload, and the type is
        // fixed to "group". Name, count and image come later from the database or the server.
        if(intent.getBooleanExtra("notification", false)) {
            fromNotification = true;
            JSONObject notificationData = JsonUtils.parseObject(getIntent().getStringExtra("notification_data"));
            groupId = notificationData.optString("group_id");
            groupType = "group";
        }
        else {
            groupId = intent.getStringExtra("_id");
            groupType = intent.getStringExtra("type");
            groupName = intent.getStringExtra("name");
            // The member count defaults to 1 when the extra is absent.
            memberCount = intent.getIntExtra("members", 1);
            imageUrl = intent.getStringExtra("image");

            if(intent.hasExtra("search_key")){
                searchKey = intent.getStringExtra("search_key");
                // A blank or whitespace-only key leaves the banner hidden but is still stored and
                // passed to the fragment. This needs bindViews to have run, since it touches
                // searchResultSection and searchLabel.
                if(searchKey!=null && !searchKey.trim().equals("")) {
                    searchResultSection.setVisibility(View.VISIBLE);
                    searchLabel.setText(getString(R.string.showing_search_result_for) + " '" + searchKey + "'");
                }
            }
        }
    }

    private void bindViews() {
        toolbar = findViewById(R.id.tool_bar);
        searchResultSection = findViewById(R.id.searchResultSection);
        searchLabel = findViewById(R.id.searchLbl);
        clearSearchButton = findViewById(R.id.clearSearch);
    }

    private void openGroupDetail(View v) {
        Intent detail = new Intent(this, GroupsDetailActivity.class);
        detail.putExtra("_id", groupId);
        // Only a non-blank key is forwarded as a global search.
        if(searchKey!=null && !searchKey.trim().equals("")){
            detail.putExtra("is_global_search", true);
            detail.putExtra("global_search_text", searchKey);
        }
        // Request code 100 is the one onActivityResult checks before closing this screen.
        startActivityForResult(detail, 100);
    }

    private void fetchGroupFromServer() {
        if(NetworkUtils.isNetworkAvailable(getApplicationContext())){
            ApiService api = ApiClient.getInstance(getApplicationContext()).create(ApiService.class);
            api.getGroupDetails(groupId).enqueue(new ApiCallback<ResponseBody>() {
                @Override
                public void onSuccess(ResponseBody response) {
                    JSONObject res;
                    try{
                        // A body that can't be read or parsed becomes an empty object, which then
                        // counts as an unsuccessful reply.
                        res = JsonUtils.parseObject(response.string());
                    }catch (Exception e){
                        res = new JSONObject();
                    }

                    // A reply without success set to true closes the screen.
                    if(res.optBoolean("success", false)){
                        GroupModel groupModel = new Gson().fromJson(res.optJSONObject("result").toString(), GroupModel.class);
                        // The member count is read from result.count.members_count (default 0) and
                        // the account id is set before the insert. The insert changes the observed
                        // row, so the observer runs again.
                        groupModel.setMember_count(res.optJSONObject("result").optJSONObject("count").optInt("members_count", 0));
                        groupModel.setAccount_id(getAccountId());
                        CalronoDBTools.getInstance(getApplicationContext()).feedsDao().insert(groupModel);
                        // Clearing the flag makes the observer use the newly inserted row.
                        // Otherwise each insert would start another fetch, and that fetch another
                        // insert.
                        if(fromNotification) fromNotification = false;
                    }else{
                        GroupsFeedsActivity.this.finish();
                    }
                }

                // A failed fetch leaves the screen without its group, so it says so.
                @Override
                public void onFailure(IOException e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onError(Throwable t) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onErrorMessage(String message) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
                }
            });
        }else{
            Toast.makeText(getApplicationContext(), getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
        }
    }

    private void observeGroup() {
        // The LiveData is tied to this activity's lifecycle. onChanged fires for the current value
        // and for each later change to the row.
        CalronoDBTools.getInstance(getApplicationContext()).feedsDao().findLiveById(groupId)
                .observe(this, new Observer<GroupModel>() {
                    @Override
                    public void onChanged(GroupModel groupModel) {
                        // After a notification the stored row is bypassed, even when it exists,
                        // until a fetch succeeds.
                        if(fromNotification){
                            fetchGroupFromServer();
                        }else{
                            if(groupModel!=null){
                                groupName = groupModel.getName();
                                memberCount = groupModel.getMember_count();
                                imageUrl = groupModel.getProfile_pic_thumbnail();
                                updateHeader();
                                if(firstLoad) showFeedFragment(groupModel);
                                firstLoad = false;
                            }else{
                                fetchGroupFromServer();
                            }
                        }
                    }
                });
    }

    private void updateHeader(){
        // Removes the inset between the navigation icon and the content, so the logo sits right
        // beside it.
        getActionBarHelper().getToolbar().setContentInsetStartWithNavigation(0);
        toolbarController.setTitle(groupName);
        // The count_members format string receives memberCount as its argument.
        toolbarController.setSubtitle(
                R.color.grey_text_clr,
                String.format(getString(R.string.count_members), memberCount)
        );

        // A null or empty URL falls back to the bundled group icon.
        if(imageUrl==null || imageUrl.length()==0){
            Drawable d = getResources().getDrawable(R.drawable.ic_group);
            toolbarController.getToolbar().setLogo(d);
            setLogoSize(d);
        }else{
            Picasso.get().load(imageUrl).into(new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // The loaded bitmap is cropped to a circle and set as the logo. If loading
                    // fails, the logo stays as it was.
                    RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                    dr.setCircular(true);
                    toolbarController.getToolbar().setLogo(dr);
                    setLogoSize(dr);
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            });
        }

        // Tapping the toolbar opens the group detail screen. The listener is set again on every
        // header refresh.
        getActionBarHelper().getToolbar().setOnClickListener(this::openGroupDetail);
    }

    private void showFeedFragment(GroupModel groupModel) {
        feedFragment = new FeedsFragment();
        Bundle b = new Bundle();
        b.putString("_id", groupId);
        b.putString("type", groupType);
        // Since && binds tighter than ||, admins may always post. Others may post only when joined
        // and the feed scope is "everyone". For example, not admin, joined, with scope "admins",
        // gives false.
        b.putBoolean("newPost",
                groupModel.getAdmin() ||
                "joined".equals(groupModel.getJoin_status()) &&
                "everyone".equals(groupModel.getFeed_create_scope())
        );
        b.putString("search_key", searchKey);
        feedFragment.setArguments(b);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace swaps out whatever is in the holder and tags the fragment "feed".
        transaction.replace(R.id.holder, feedFragment, "feed");
        transaction.commit();
    }

    private void setupClearSearch() {
        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before the feed fragment exists the tap does nothing, and the banner stays
                // visible.
                if(feedFragment!=null){
                    feedFragment.updateSearchKey("");
                    searchResultSection.setVisibility(View.GONE);
                    searchKey = "";
                }
            }
        });
    }

    /**
     * Must run after bindViews, since it uses the toolbar. It creates the toolbarController that
     * updateHeader and the menu rely on.
     */
    public void setupToolbar() {
        setSupportActionBar(toolbar);
        theme = ThemeConfig.load(getApplicationContext(), 1);
        toolbarController = new ToolbarController(toolbar, theme);
        applyStatusBarColor(theme.statusBarColor);
    }


    // the group detail screen returning OK closes this feed as well
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the detail screen's request (100) with RESULT_OK closes this screen. Other results
        // are ignored.
        if(requestCode == 100 && resultCode == RESULT_OK)
            GroupsFeedsActivity.this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groups_feeds);
        // The order matters: views first, then the toolbar, then the extras (which set groupId and
        // may show the banner), then the observer, which needs groupId.
        bindViews();
        setupToolbar();
        readIntentExtras();
        observeGroup();
        setupClearSearch();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.group_list, menu);
        // The shared group_list menu is reused, but its search item is hidden here.
        menu.findItem(R.id.action_search).setVisible(false);
        toolbarController.setupMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean isFieldEnabled(String key) {
        // Each ContactsConfig method hands this activity to the matching IntentContactsConfig
        // method.
        return IntentContactsConfig.isFieldEnabled(this, key);
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    public boolean canEditContacts() {
        return IntentContactsConfig.canEditContacts(this);
    }

    @Override
    public boolean hasContactsAccess() {
        return IntentContactsConfig.hasContactsAccess(this);
    }

    @Override
    public JSONArray getContactFields() {
        return IntentContactsConfig.getContactFields(this);
    }
}
