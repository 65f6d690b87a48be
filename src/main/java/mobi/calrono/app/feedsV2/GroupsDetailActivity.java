/*
 * Shows one group's header and tabbed pages, keeping the header in step with the locally stored
 * group row or, when opened from a notification, with a single server fetch. onCreate reads the
 * group id, then either observes the database row (fetching from the server when the row is
 * missing) or fetches by the id in the notification payload. Each result flows into bindGroup,
 * which fills the header and builds the tabs once per join setting. The shared group field must be
 * set before bindGroup runs, because the pager adapter, the overflow menu and most server
 * responses read it. Admin actions (picture change, rename, adding members) and member actions
 * (join, exit) send requests and write the results back to both the views and the local tables.
 */
package mobi.calrono.app.feedsV2;

import androidx.core.view.MenuItemCompat;
import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.IOException;
import java.util.List;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.ApiRequestTask;
import mobi.calrono.app.feeds.ApiRequestTask2;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.feeds.ResponseCallback;
import mobi.calrono.app.feedsV2.models.GroupModel;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.newfeeds.FeedsFragment;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.util.CircularImageView;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.app.network.ApiCallback;
import mobi.calrono.app.network.ApiClient;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.appsv2.IntentContactsConfig;
import mobi.calrono.appsv2.ContactsConfig;
import mobi.calrono.appsv2.FeedNavigator;
import mobi.calrono.appsv2.ToolbarController;
import mobi.calrono.appsv2.camera.CameraActivity;
import mobi.calrono.appsv2.theme.ThemeConfig;
import mobi.calrono.appsv2.theme.tabs.TabStyler;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onBundle acts only on a "name" entry. onJsonArray posts the array it receives as group members.
 * Each ContactsConfig method delegates to IntentContactsConfig, except getSubtitle.
 */
public class GroupsDetailActivity extends BaseActivity implements BundleCallback, JsonArrayCallback, ContactsConfig {
    CircularImageView profilePic;
    RelativeLayout profileLayout;
    TextView nameView;
    TextView membersCountView;
    ViewPager viewPager;
    TabLayout tabLayout;
    Toolbar toolBar;
    /**
     * Titles of the current tabs, in page order. The adapter's count, titles and choice of
     * fragment all come from this array, and null means there are no tabs yet (count 0).
     */
    String[] tabTitles;
    MenuItem moreItem;
    private PopupMenu moreMenu;
    /**
     * Labels of the overflow popup, rebuilt each time it opens. A popup item's id is its index in
     * this array, which is how the click handler finds its label.
     */
    private JSONArray moreMenuItems;
    /**
     * Kept so that the previous listener can be removed before setupListeners adds a new one on
     * each bind.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * Request codes for startActivityForResult. onActivityResult routes results on
     * requestSelectUsers, requestCamera, requestCrop and requestGallery.
     */
    final int requestFetch = 1;
    final int requestCrop = 2;
    final int requestGallery = 3;
    final int requestCamera = 10;
    final int requestSelectUsers = 11;
    final int requestEditGroup = 12;

    ThemeConfig pagerStyle;
    GroupPagerAdapter pagerAdapter;
    ProgressBar progressBar;
    View parentView;
    String groupId;
    /**
     * Current search text. It is seeded from the launching intent and overwritten by
     * applySearchToTab, and the adapter passes it to fragments it creates so that new pages start
     * filtered.
     */
    String searchKey;
    EditText searchText;
    GroupModel group;
    /**
     * The most recently created fragment of each kind, assigned in the adapter's getItem. Each
     * stays null until that page has been built, and the search and refresh code checks for that.
     */
    UsersFragment membersFragment;
    UsersFragment invitedFragment;
    UsersFragment requestedFragment;
    FeedsFragment postFragment;
    /**
     * Set once the tabs are built. It is cleared when the group's type or join type changes, so
     * the next bindGroup rebuilds the tab set for the new settings.
     */
    boolean tabsInitialized;
    ImageView cameraIcon;
    ImageView adminIcon;
    ImageView lockIcon;
    /**
     * Created on the activity's thread and used only to debounce search input.
     */
    Handler handler = new Handler();

    /**
     * Kept in a field so that the offline branch of its own positive button can dismiss it.
     */
    AlertDialog exitDialog = null;

    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Clearing every pending message and posting again restarts the 200 ms wait on each
            // keystroke. For example, typing three letters 100 ms apart runs one search, 200 ms
            // after the third letter.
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
            // Searches within whichever tab is selected when the delay ends. A position of -1 (no
            // tab selected) is ignored by applySearchToTab.
            applySearchToTab(tabLayout.getSelectedTabPosition());
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groups_detail);

        toolBar = findViewById(R.id.tool_bar);
        // Theme and toolbar come first because setupTabs and the options menu later read
        // pagerStyle and toolbarController. Views are bound before either loading path, since both
        // paths touch progressBar or parentView.
        setupToolbar();
        readIntentExtras();
        bindViews();
        // Notification launches take the group id from the payload and fetch the group once. Other
        // launches watch the stored row, and only that path observes the database.
        if(getIntent().getBooleanExtra("notification", false)) {
            loadFromNotification();
        } else {
            observeGroup();
        }

    }

    public void setupToolbar() {
        setSupportActionBar(toolBar);
        pagerStyle = ThemeConfig.create(getApplicationContext(), 1);
        toolbarController = new ToolbarController(toolBar, pagerStyle);
        applyTheme(pagerStyle.statusBarColor);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // The "_id" extra may be absent. On the notification path it is replaced by the payload's
        // group_id.
        groupId = intent.getStringExtra("_id");
        if (intent.hasExtra("search_key")) {
            searchKey = intent.getStringExtra("search_key");
        }
    }

    private void bindViews() {
        cameraIcon = findViewById(R.id.iv_camera);
        profilePic = findViewById(R.id.profilePic);
        nameView = findViewById(R.id.tv_name);
        membersCountView = findViewById(R.id.tv_members_count);

        profileLayout = findViewById(R.id.profileLayout);
        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tab);

        adminIcon = findViewById(R.id.iv_admin);
        adminIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.orange));
        lockIcon = findViewById(R.id.iv_org);
        lockIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_lock));
        parentView = findViewById(R.id.parentView);
        progressBar = findViewById(R.id.loader);

        membersCountView.setVisibility(View.VISIBLE);
        nameView.setTextSize(18);
    }

    private void observeGroup() {
        // Observing with this activity as lifecycle owner delivers the current row and each later
        // write to it, but only while the activity is started.
        CalronoDBTools.getInstance(getApplicationContext()).feedsDao().getGroupLiveData(groupId).observe(this, new Observer<GroupModel>() {
            @Override
            public void onChanged(GroupModel group) {
                if(group != null) {
                    // Compared against the previous group before the field is replaced, so that
                    // the old and new settings can both be seen.
                    if (GroupsDetailActivity.this.hasJoinSettingChanged(group)) {
                        tabsInitialized = false;
                    }
                    GroupsDetailActivity.this.group = group;
                    bindGroup(group);
                } else {
                    // A missing row arrives as null and triggers a server fetch. That fetch
                    // inserts its result into the same table.
                    fetchGroup();
                }
            }
        });
    }

    /**
     * Returns true only when both the old and the new value exist for group type or join type and
     * they differ. For example, old type "open" and new "close" gives true, while old null and new
     * "close" gives false. The first delivery (no previous group) also gives false, which leaves
     * tabsInitialized unchanged.
     */
    private boolean hasJoinSettingChanged(GroupModel updatedGroup) {
        try {
            if (group == null || updatedGroup == null) {
                return false;
            }
            if (group.getGroup_type() != null && updatedGroup.getGroup_type() != null) {
                if (!group.getGroup_type().equals(updatedGroup.getGroup_type())) {
                    return true;
                }
            }
            if (group.getJoin_type() != null && updatedGroup.getJoin_type() != null) {
                if (!group.getJoin_type().equals(updatedGroup.getJoin_type())) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void fetchGroup() {
        if (NetworkUtils.isConnected(getApplicationContext())) {
            progressBar.setVisibility(View.VISIBLE);
            JSONObject apiCallData = new JSONObject();
            // With a groupId of g1, the URL is BASE_URL followed by feeds/group/g1/.
            String url = String.format("%sfeeds/group/%s/", ApiConfig.BASE_URL, groupId);
            JsonUtils.putValue(apiCallData, "url", url);
            ApiRequestTask2 task = new ApiRequestTask2(getApplicationContext(), new ResponseCallback() {
                @Override
                public void onResponse(String data, int responseCode) {
                    if (responseCode == 200 && data != null) {
                        // The body must be a JSON object with a boolean "success". When it is
                        // true, "result" is mapped onto GroupModel with Gson.
                        JsonElement json = new JsonParser().parse(data);
                        if (json.getAsJsonObject().get("success").getAsBoolean()) {
                            GroupModel groupTmp = new Gson().fromJson(json.getAsJsonObject().get("result").getAsJsonObject(), GroupModel.class);
                            // Stored locally first, then bound. group is assigned before bindGroup
                            // because the pager adapter reads the field rather than the argument.
                            CalronoDBTools.getInstance(getApplicationContext()).feedsDao().insertGroup(groupTmp);
                            group = groupTmp;
                            bindGroup(groupTmp);
                        } else {
                            // Both a false success flag and any response code other than 200 close
                            // the screen.
                            finish();
                        }
                    } else {
                        finish();
                    }
                    // Reveals the content that loadFromNotification hid, whatever the outcome of
                    // the request.
                    parentView.setVisibility(View.VISIBLE);
                }
            }, 1, getAccountId());
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apiCallData);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
            // Without a connection this path cannot show anything, so it toasts and closes the
            // screen. This applies both to a missing row and to a notification launch.
            finish();
        }
    }
    private void loadFromNotification() {
        // Hidden until the fetch answers, so an empty header is never shown.
        parentView.setVisibility(View.GONE);
        String data = getIntent().getStringExtra("notification_data");
        JSONObject json = JsonUtils.parseObject(data);
        groupId = json.optString("group_id");
        fetchGroup();
    }

    /**
     * Runs on every new copy of the group, so each step here must be safe to repeat. Only the tab
     * setup is guarded.
     */
    private void bindGroup(GroupModel group) {
        progressBar.setVisibility(View.VISIBLE);
        showProfilePic(group);
        showName(group);
        showMemberCount(group);
        setupListeners(group);
        showAdminAndLockIcons(group);

        // Tabs are built at most once per join setting, because rebuilding replaces the adapter
        // and every page.
        if (!tabsInitialized) {
            tabsInitialized = true;
            setupTabs(group);
        }
        progressBar.setVisibility(View.GONE);
    }

    private void showName(GroupModel group) {
        if (group != null) {
            nameView.setText(group.getName());
        }
    }

    private void showMemberCount(GroupModel group) {
        if (group != null) {
            int count = group.getMember_count();
            // The count both selects the plural form and fills in the number. For example, 1 picks
            // the singular text and 5 the plural, each with its count inserted.
            String membersText = getResources().getQuantityString(R.plurals.members_with_count, count, group.getMember_count());
            membersCountView.setText(membersText);
        }
    }

    private AlertDialog createProgressDialog() {
        // ProgressDialog is an AlertDialog subclass. It is not cancelable, so the back key cannot
        // close it while a request runs.
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.please_wait));
        dialog.setCancelable(false);
        return dialog;
    }
    private void showAdminAndLockIcons(GroupModel group) {
        if (group.getAdmin()) {
            adminIcon.setVisibility(View.VISIBLE);
        } else {
            adminIcon.setVisibility(View.GONE);
        }

        // Only the type "close" shows the lock. Any other value, or null, hides it.
        if (group.getGroup_type() != null && "close".equals(group.getGroup_type())) {
            lockIcon.setVisibility(View.VISIBLE);
        } else {
            lockIcon.setVisibility(View.GONE);
        }
    }

    private void setupListeners(GroupModel group) {
        // The lambda captures the group passed to this bind. Each bind replaces the listener, so a
        // click always uses the newest copy.
        profilePic.setOnClickListener(view -> onProfilePicClick(group, view));
        // Without this removal, each rebind would add another listener, and every page change
        // would run the search once per earlier bind.
        if (pageChangeListener != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageSelected(int i) {
                // Highlights the new tab, then reapplies the current search text, so switching
                // tabs filters the list that is now shown.
                TabStyler.highlightTab(tabLayout, i, pagerStyle);
                applySearchToTab(i);
            }
        };
        viewPager.addOnPageChangeListener(pageChangeListener);
    }

    private void onProfilePicClick(GroupModel group, View view) {
        // Admins get the edit menu for the picture. Everyone else, including a null group, goes
        // straight to the full-size viewer.
        if (group != null && group.getAdmin()) {
            showPictureMenu(view, group);
        } else {
            viewProfilePic(group);
        }
    }

    private void showProfilePic(GroupModel group) {
        // A null or empty thumbnail URL falls back to the default group drawable.
        if (group != null && group.getProfile_pic_thumbnail() != null && !group.getProfile_pic_thumbnail().equals("")) {
            ImageLoader.loadSmall(group.getProfile_pic_thumbnail(), profilePic);
        } else {
            profilePic.setImageDrawable(getResources().getDrawable(R.drawable.ic_group_big));
        }
    }

    private boolean showPictureMenu(View view, GroupModel group) {
        // The menu's item ids route each choice. The method's false return value is not used by
        // its caller.
        PopupMenu menu = new PopupMenu(getApplicationContext(), view);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.update_picture:
                        pickImageFromGallery();
                        return true;
                    case R.id.take_picture:
                        checkCameraPermission();
                        return true;
                    case R.id.view_picture:
                        viewProfilePic(group);
                        return true;
                    case R.id.delete_picture:
                        showDeletePictureDialog();
                        return true;
                }
                return false;
            }
        });
        menu.inflate(R.menu.group_profilepic_popup);
        if (group != null) {
            // Only a null thumbnail hides positions 0 and 3 of the inflated menu, so this depends
            // on the item order in group_profilepic_popup. An empty-string thumbnail keeps both
            // items.
            if (group.getProfile_pic_thumbnail() == null) {
                menu.getMenu().getItem(0).setVisible(false);
                menu.getMenu().getItem(3).setVisible(false);
            }
        }
        menu.show();
        return false;
    }

    private void pickImageFromGallery() {
        String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        // From API 33, image reads need READ_MEDIA_IMAGES instead of READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permission = Manifest.permission.READ_MEDIA_IMAGES;
        }
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                permission) == PackageManager.PERMISSION_GRANTED) {
            try {
                // The picker's answer returns under requestGallery and is then cropped in
                // onActivityResult.
                DialogUtils.openPicker(GroupsDetailActivity.this, requestGallery, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Without the permission, only the request is made, with code 180. The picker is not
            // opened in this call.
            ActivityCompat.requestPermissions(this,
                    new String[]{permission},
                    180);
        }
    }

    private void checkCameraPermission() {
        // Runtime permission checks exist from API 23. Below that, the camera permission is
        // granted at install time, so the camera opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 121);
            } else {
                openCamera();
            }
        } else {
            openCamera();
        }
    }

    private void openCamera() {
        Intent intent = new Intent(this, CameraActivity.class);
        // The camera returns under requestCamera, and onActivityResult sends its data URI to the
        // cropper.
        startActivityForResult(intent, requestCamera);
    }

    /**
     * Chooses the tab set from admin status and the group's type and join type, then installs a
     * fresh adapter. For example, an admin of an open group with join type request_join gets six
     * tabs (post, about, photos, members, invited, requested). A non-admin always gets the first
     * four.
     */
    void setupTabs(GroupModel group) {
        if (group.getAdmin()) {
            if ("open".equals(group.getGroup_type()) && "direct_join".equals(group.getJoin_type())) {
                tabTitles = new String[] {
                        getString(R.string.post),
                        getString(R.string.about),
                        getString(R.string.photos),
                        getString(R.string.members2),
                        getString(R.string.invited)
                };
            } else if ("open".equals(group.getGroup_type()) && "request_join".equals(group.getJoin_type())) {
                tabTitles = new String[] {
                        getString(R.string.post),
                        getString(R.string.about),
                        getString(R.string.photos),
                        getString(R.string.members2),
                        getString(R.string.invited),
                        getString(R.string.requested_title)
                };
            } else {
                tabTitles = new String[] {
                        getString(R.string.post),
                        getString(R.string.about),
                        getString(R.string.photos),
                        getString(R.string.members2)
                };
            }
        } else {
            tabTitles = new String[] {
                    getString(R.string.post),
                    getString(R.string.about),
                    getString(R.string.photos),
                    getString(R.string.members2)
            };
        }


        // A limit equal to the tab count creates every page up front and keeps it, so each
        // fragment field points to a live page and searches and refreshes reach pages that are off
        // screen.
        viewPager.setOffscreenPageLimit(tabTitles.length);
        pagerAdapter = new GroupPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setSelectedTabIndicatorColor(pagerStyle.accentColor);
        tabLayout.setTabTextColors(pagerStyle.textColor, pagerStyle.accentColor);
        tabLayout.setBackgroundColor(pagerStyle.backgroundColor);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // The tab labels come from the adapter's getPageTitle, that is, from tabTitles.
        tabLayout.setupWithViewPager(viewPager);
        TabStyler.styleTabs(tabLayout, getApplicationContext(), tabTitles, 0, pagerStyle);
    }

    private void viewProfilePic(GroupModel group) {
        if (group != null) {
            // Only the original-size URL is used. It is shown in the image viewer as a one-element
            // list opened at index 0.
            if (group.getProfile_pic_original() != null) {
                JSONArray imageUrls = new JSONArray();
                imageUrls.put(group.getProfile_pic_original());
                FeedNavigator.openImages(this, imageUrls, 0);
            }
        }
    }

    /**
     * Builds one fragment per title. The fields assigned here are the ones applySearchToTab and
     * refreshCurrentFragment use. It reads the activity's group field, which is always set before
     * setupTabs runs.
     */
    class GroupPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        public GroupPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabTitles == null ? 0 : tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            // The switch compares the resolved string resources with literal English labels.
            // "Members" has no case here, so the members title, and any title matching no case,
            // falls to the default branch and gets a members list.
            switch (tabTitles[position]) {
                case "About":
                    return new AboutFragment();
                case "Photos":
                    return ProfileImagesFragment.newInstance(groupId, "group");
                case "Post":
                    postFragment = new FeedsFragment();
                    Bundle args = new Bundle();
                    args.putString("_id", groupId);
                    args.putString("type", "group");
                    // Posting is allowed for admins, or for users whose join_status is "joined"
                    // when feed_create_scope is "everyone". For example, a joined user with any
                    // other scope gets false.
                    args.putBoolean("newPost", group.getAdmin() ||
                            ("joined".equals(group.getJoin_status()) &&
                                    "everyone".equals(group.getFeed_create_scope())));
                    args.putString("search_key", searchKey);
                    postFragment.setArguments(args);
                    return postFragment;
                case "Requested":
                    requestedFragment = new UsersFragment();
                    Bundle argsRequested = new Bundle();
                    argsRequested.putString("_id", groupId);
                    argsRequested.putString("type", "group");
                    argsRequested.putString("sub_type", "requested");
                    argsRequested.putBoolean("profileAdmin", group.getAdmin());
                    // A blank or whitespace-only key counts as no search, so the list opens
                    // unfiltered.
                    if (searchKey != null && !searchKey.trim().equals("")) {
                        argsRequested.putBoolean("is_global_search", true);
                        argsRequested.putString("global_search_text", searchKey);
                    }
                    requestedFragment.setArguments(argsRequested);
                    return requestedFragment;

                case "Invited":
                    invitedFragment = new UsersFragment();
                    Bundle argsInvited = new Bundle();
                    argsInvited.putString("_id", groupId);
                    argsInvited.putString("type", "group");
                    argsInvited.putString("sub_type", "invited");
                    argsInvited.putBoolean("profileAdmin", group.getAdmin());
                    if (searchKey != null && !searchKey.trim().equals("")) {
                        argsInvited.putBoolean("is_global_search", true);
                        argsInvited.putString("global_search_text", searchKey);
                    }
                    invitedFragment.setArguments(argsInvited);
                    return invitedFragment;
                default:
                    membersFragment = new UsersFragment();
                    // Only the members list is attached to this activity and put into admin mode.
                    // The other lists get only the profileAdmin flag.
                    membersFragment.attachActivity(GroupsDetailActivity.this);
                    Bundle argsMembers = new Bundle();
                    argsMembers.putString("_id", groupId);
                    argsMembers.putString("type", "group");
                    argsMembers.putBoolean("profileAdmin", group.getAdmin());
                    if (searchKey != null && !searchKey.trim().equals("")) {
                        argsMembers.putBoolean("is_global_search", true);
                        argsMembers.putString("global_search_text", searchKey);
                    }
                    membersFragment.setArguments(argsMembers);
                    membersFragment.setAdminMode(group.getAdmin());
                    return membersFragment;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Codes other than these four, such as requestEditGroup, are passed only to super.
        if (requestCode == requestSelectUsers && resultCode == RESULT_OK) {
            addMembers(intent);
        } else if (requestCode == requestCamera && resultCode == RESULT_OK) {
            // The camera's URI goes to the cropper, whose result returns under requestCrop.
            Uri result = intent.getData();
            startCrop(result, requestCrop);
        } else if (requestCode == requestCrop) {
            // Passed on whatever the result code, so handleCropResult also sees the cropper's
            // error results.
            handleCropResult(resultCode, requestCode, intent);
        } else if (requestCode == requestGallery && resultCode == RESULT_OK) {
            Uri imageUri = null;
            // When the picker returns its images through ClipData, the loop keeps the last one.
            // For example, with three images selected, the third is cropped.
            if (intent.getData() == null) {
                ClipData mClipData = intent.getClipData();
                for (int i = 0; i < mClipData.getItemCount(); i++) {
                    ClipData.Item item = mClipData.getItemAt(i);
                    imageUri = item.getUri();
                }
            } else {
                imageUri = intent.getData();
            }

            if (imageUri != null) {
                startCrop(imageUri, requestCrop);
            }
        }
    }

    private void handleCropResult(int resultCode, int requestCode, Intent result) {
        if (resultCode == RESULT_OK) {
            if (requestCode == requestCrop) {
                if (NetworkUtils.isConnected(getApplicationContext())) {
                    Uri resultUri = CropImage.getActivityResult(result).getUri();
                    // Only the picture changes here (the name is null). The cropped file's URI
                    // string is sent as the thumbnail value, and the response supplies the stored
                    // thumbnail and original URLs.
                    updateGroup(null, resultUri.toString());
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
                }
            }
        } else if (resultCode == 204) {
            // For a result code of 204, the cropper's error is read from the result and its
            // message is toasted.
            Exception error = CropImage.getActivityResult(result).getError();
            Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends _id plus whichever of name and thumbnail is non-null. Each caller passes exactly one
     * of them. The response checks the picture branch first, so the name branch runs only when no
     * thumbnail was sent.
     */
    private void updateGroup(String name, String profilePicThumb) {
        CalronoDBTools.getInstance(getApplicationContext()).feedsDao().getGroupLiveData(groupId);
        String url = ApiConfig.BASE_URL + "feeds/group/rest/";
        JSONObject data = new JSONObject();
        JSONObject params = new JSONObject();
        JsonUtils.putValue(params, "_id", groupId);
        if (name != null) {
            JsonUtils.putValue(params, "name", name);
        }
        if (profilePicThumb != null) {
            JsonUtils.putValue(params, "profile_pic_thumbnail", profilePicThumb);
        }

        JsonUtils.putValue(data, "url", url);
        JsonUtils.putValue(data, "data", params);

        ApiRequestTask task = new ApiRequestTask(getApplicationContext(), new ResponseCallback() {
            @Override
            public void onResponse(String data, int responseCode) {
                if (responseCode == 200) {
                    JSONObject jsonObject = JsonUtils.parseObject(data);
                    boolean success = jsonObject.optBoolean("success");
                    if (success) {
                        // Both the group table and otherPostsDao get the new pictures, so rows
                        // there show the same name and pictures as the header.
                        if (profilePicThumb != null) {
                            // Both URLs are read from the response's "result" object, not from the
                            // values sent.
                            String profilePicThumbnail = jsonObject.optJSONObject("result").optString("profile_pic_thumbnail");
                            String profilePicOriginal = jsonObject.optJSONObject("result").optString("profile_pic_original");
                            group.setProfile_pic_thumbnail(profilePicThumbnail);
                            group.setProfile_pic_original(profilePicOriginal);
                            CalronoDBTools.getInstance(getApplicationContext()).feedsDao().updateProfilePics(profilePicThumbnail, profilePicOriginal, groupId);
                            CalronoDBTools.getInstance(getApplicationContext()).feedsDao().updateGroupInfo(group.getName(), group.getProfile_pic_thumbnail(), group.getProfile_pic_original(), groupId);
                            CalronoDBTools.getInstance(getApplicationContext()).otherPostsDao().updateGroupInfo(group.getName(), group.getProfile_pic_thumbnail(), group.getProfile_pic_original(), groupId);
                            showProfilePic(group);
                        } else if (name != null) {
                            String newName = jsonObject.optJSONObject("result").optString("name");
                            group.setName(newName);
                            // The name returned by the server, not the one typed, is stored and
                            // shown.
                            CalronoDBTools.getInstance(getApplicationContext()).feedsDao().updateName(groupId, newName);
                            CalronoDBTools.getInstance(getApplicationContext()).feedsDao().updateGroupInfo(group.getName(), group.getProfile_pic_thumbnail(), group.getProfile_pic_original(), groupId);
                            CalronoDBTools.getInstance(getApplicationContext()).otherPostsDao().updateGroupInfo(group.getName(), group.getProfile_pic_thumbnail(), group.getProfile_pic_original(), groupId);
                            showName(group);
                        }
                    }
                }
            }
        }, 2, getAccountId());
        // Runs on the thread pool rather than AsyncTask's serial executor, so it does not wait
        // behind other serial tasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
    }

    private void startCrop(Uri imageUri, int code) {
        // A unique suffix gives each crop its own file in the cache directory, so a new crop does
        // not overwrite the previous output.
        Uri dest = Uri.fromFile(new File(getApplicationContext().getCacheDir(),
                "cover_cropped" + DialogUtils.uniqueSuffix()));
        // A 1:1 aspect ratio makes the result square, matching the circular header image.
        Intent cropIntent = CropImage.activity(imageUri).
                setAspectRatio(1, 1).
                setOutputUri(dest).getIntent(getApplicationContext());
        startActivityForResult(cropIntent, code);
    }

    public void showDeletePictureDialog() {
        // The confirm button deletes the picture. The negative action is passed as null.
        DialogUtils.showConfirmDialog(this,
                getString(R.string.delete_assurance_prompt),
                R.drawable.icon_delete_header, getResources().getColor(R.color.logout_header),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (NetworkUtils.isConnected(getApplicationContext())) {
                            deleteProfilePic();
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.network_not_available, Toast.LENGTH_LONG).show();
                        }
                        // The dialog is hidden whether or not the delete request was sent.
                        DialogUtils.dialog.hide();
                    }
                }, null, getString(R.string.delete));
    }

    public void deleteProfilePic() {
        // With account a, user u and group g, the path is
        // feeds/a/u/delete-profile-picture/group/g/.
        String url = String.format("%sfeeds/%s/%s/delete-profile-picture/group/%s/",
                ApiConfig.BASE_URL, getAccountId(), getUserId(), groupId);
        JSONObject postData = new JSONObject();
        JsonUtils.putValue(postData, "url", url);
        ApiRequestTask task = new ApiRequestTask(getApplicationContext(), new ResponseCallback() {
            @Override
            public void onResponse(String data, int responseCode) {
                if (responseCode == 200) {
                    JSONObject jsonObject = JsonUtils.parseObject(data);
                    boolean success = jsonObject.optBoolean("success");
                    if (success) {
                        // Clearing both URLs makes showProfilePic fall back to the default
                        // drawable and makes the picture menu hide its positional items.
                        group.setProfile_pic_thumbnail(null);
                        group.setProfile_pic_original(null);
                        CalronoDBTools.getInstance(getApplicationContext()).feedsDao().saveGroup(group);
                        CalronoDBTools.getInstance(getApplicationContext()).feedsDao().updateGroupInfo(group.getName(), group.getProfile_pic_thumbnail(), group.getProfile_pic_original(), groupId);
                        CalronoDBTools.getInstance(getApplicationContext()).otherPostsDao().updateGroupInfo(group.getName(), group.getProfile_pic_thumbnail(), group.getProfile_pic_original(), groupId);
                        showProfilePic(group);
                    }
                }
            }
        }, 1, getAccountId());
        // execute uses AsyncTask's serial executor, unlike the thread-pool calls elsewhere, so
        // this request waits behind other serial tasks.
        task.execute(postData);
    }

    @Override
    public void onBundle(Bundle inputs) {
        if (inputs != null) {
            if (inputs.getString("name") != null) {
                if (NetworkUtils.isConnected(getApplicationContext())) {
                    updateGroup(inputs.getString("name"), null);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.network_not_available, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void closeActivity(View view) {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.group_detail, menu);
        // Sets a back icon with an empty title. The navigation click closes the screen.
        getActionBarController().setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_back));
        getActionBarController().setTitle("");
        getActionBarController().setupMenu(menu);
        getActionBarController().setNavigationClickListener(view -> {
            closeActivity(view);
        });
        moreItem = menu.findItem(R.id.menu_item_more);
        MenuItem menuItemSearch = menu.findItem(R.id.search);
        toolbarController.setupMenu(menu);
        // The SearchView is the search item's action view. When it is null, no search box is
        // wired.
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItemSearch);

        if (searchView != null) {
            toolbarController.toggleSearch(menuItemSearch);
            View v = searchView.findViewById(R.id.search_plate);
            // The search plate's own background is replaced with transparent so the toolbar colour
            // shows through.
            v.setBackgroundColor(getResources().getColor(R.color.transparent));
            searchText = searchView.findViewById(R.id.search_src_text);
            if (searchText != null) {
                searchText.setHint(getString(R.string.search));
                // The watcher is added before the saved key is appended, so the append itself
                // schedules the first debounced search.
                searchText.addTextChangedListener(searchWatcher);
                if(searchKey != null && !searchKey.trim().equals("")) {
                    searchText.append(searchKey);
                    // Posted so that the view expands after layout, showing the key that arrived
                    // with the intent.
                    searchView.post(new Runnable() {
                        @Override
                        public void run() {
                            searchView.setIconified(false);
                        }
                    });
                }
            }
            toolbarController.toggleSearch(menuItemSearch);
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The popup is rebuilt on each tap so that it reflects the current role and join status.
        // Before the group loads, moreMenu is still null and nothing is shown.
        if (itemId == R.id.menu_item_more) {
            showMoreMenu();
            if (moreMenu != null) {
                moreMenu.show();
            }
        }
        // Returns true for every item, so the superclass never sees a menu selection.
        return true;
    }

    private void openEditGroup(GroupModel group) {
        // Opens the group form in edit mode for this group id.
        Intent intent = new Intent(this, NewGroupActiviy.class);
        intent.putExtra("edit", true);
        intent.putExtra("_id", group.getId());
        startActivityForResult(intent, requestEditGroup);
    }

    private void openUserSelection() {
        Intent intent = new Intent(this, UserSelectionActivity.class);
        // The chosen users return under requestSelectUsers and are passed to addMembers.
        intent.putExtra("_id", group.getId());
        intent.putExtra("type", "group");
        intent.putExtra("icon_text", "Add");
        startActivityForResult(intent, requestSelectUsers);
    }

    /**
     * Refreshes the members list, when the adapter has created it.
     * Nothing happens before the adapter exists.
     */
    private void refreshCurrentFragment() {
        if (pagerAdapter != null) {
            if (membersFragment != null) {
                membersFragment.refresh();
            }
        }
    }

    public void showMoreMenu() {
        if (group != null) {
            buildMoreMenu(group);
            // Anchored to the action view that has the menu item's id.
            moreMenu = new PopupMenu(this, findViewById(R.id.menu_item_more));
            for (int i = 0; i < moreMenuItems.length(); i++) {
                // The item id and the order are both the index i, so the click handler can map an
                // id back to its label.
                moreMenu.getMenu().add(0, i, i, moreMenuItems.optString(i));
            }

            moreMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    String label = moreMenuItems.optString(menuItem.getItemId());
                    // Labels come from string resources but are matched against English literals.
                    // A label that matches no case does nothing but still consumes the click.
                    switch (label) {
                        case "Share link":
                            shareText(group.getShare_link());
                            break;
                        case "Add Members":
                            openUserSelection();
                            break;
                        case "Edit":
                            openEditGroup(group);
                            break;
                        case "Join":
                        case "Accept invitation":
                            // Joining and accepting an invitation call the same join endpoint.
                            joinGroup();
                            break;
                        case "Exit from group":
                            showExitConfirmation();
                            break;
                    }
                    return true;
                }
            });
        }
    }

    private void shareText(String text) {
        if (text != null) {
            // A plain-text send intent wrapped in a chooser. A null share link sends nothing.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            sendIntent.putExtra("source", "share");
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, "Send To"));
        }
    }

    /**
     * For example, for an open group whose user is an admin and has joined, the list is share
     * link, edit, add members, exit from group, with ids 0 to 3. A given join status matches at
     * most one of the three status checks.
     */
    private void buildMoreMenu(GroupModel group) {
        moreMenuItems = new JSONArray();
        if ("open".equals(group.getGroup_type())) {
            moreMenuItems.put(getString(R.string.share_link));
        }
        if (group.getAdmin()) {
            moreMenuItems.put(getString(R.string.edit));
            moreMenuItems.put(getString(R.string.add_members));
        }
        if ("none".equals(group.getJoin_status())) {
            moreMenuItems.put(getString(R.string.join));
        }
        if ("invited".equals(group.getJoin_status())) {
            moreMenuItems.put(getString(R.string.accept_invitation));
        }
        if ("joined".equals(group.getJoin_status())) {
            moreMenuItems.put(getString(R.string.exit_from_group));
        }
    }

    private void addMembers(Intent intent) {
        // Reads the JSON list of selected users from the selection screen's result.
        JSONArray selectedContacts = JsonUtils.parseArray(intent.getStringExtra("selected_users"));
        JSONObject bulkData = new JSONObject();
        JsonUtils.putValue(bulkData, "_id", groupId);
        JsonUtils.putValue(bulkData, "type", "group");
        JsonUtils.putValue(bulkData, "members", selectedContacts);
        // Open groups send the action "invited". Other types send no action key.
        if (group != null && "open".equals(group.getGroup_type())) {
            JsonUtils.putValue(bulkData, "action", "invited");
        }
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("bulkData", (bulkData.toString()))
                .build();

        ApiService apiService = ApiClient.getInstance(getApplicationContext()).createService(ApiService.class);
        // The call is queued asynchronously. Only onResponse acts, and messages and failures are
        // ignored.
        apiService.postBulkData(body).enqueue(new ApiCallback<ResponseBody>() {
            @Override
            public void onMessage(String message) {

            }

            @Override
            public void onResponse(ResponseBody response) {
                JSONObject jsonObject = null;
                try {
                    // If reading or parsing the body throws, an empty JSONObject is used, so
                    // success reads false and nothing changes.
                    jsonObject = JsonUtils.parseObject(response.string());
                } catch (Exception e) {
                    jsonObject = new JSONObject();
                }
                boolean success = jsonObject.optBoolean("success");
                if (success) {
                    // The server's users_count (0 when absent) becomes the new count, which is
                    // saved locally, followed by a refresh of the members list.
                    group.setMember_count(jsonObject.optInt("users_count"));
                    showMemberCount(group);
                    CalronoDBTools.getInstance(getApplicationContext()).feedsDao().saveGroup(group);
                    refreshCurrentFragment();
                }
            }

            @Override
            public void onFailure(IOException e) {

            }

            @Override
            public void onThrowable(Throwable t) {

            }
        });
    }

    /**
     * Examples: with Post selected, the feed and all three user lists get the key. With Invited
     * selected, the invited, requested and members lists get it. About and Photos match no case,
     * so only searchKey changes.
     */
    private void applySearchToTab(int position) {
        // Returns early before tabs exist, before the search box is wired, or when no tab is
        // selected.
        if (position == -1 || tabTitles == null || searchText == null) {
            return;
        }
        // The trimmed text is stored in searchKey, so pages created later start with the same
        // filter.
        searchKey = searchText.getText().toString().trim();
        // Cases fall through, so a search on one tab also reaches the tabs below it.
        switch (tabTitles[position]) {
            case "Post":
                if (postFragment != null) {
                    postFragment.updateSearchKey(searchKey);
                }
            case "Invited":
                if (invitedFragment != null) {
                    invitedFragment.search(searchKey);
                }
            case "Requested":
                if (requestedFragment != null) {
                    requestedFragment.search(searchKey);
                }
            case "Members":
                if (membersFragment != null) {
                    membersFragment.search(searchKey);
                }
                break;
        }
    }

    private void showExitConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.exit_group_assurance_prompt));
        builder.setPositiveButton(getString(R.string.exit),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (NetworkUtils.isConnected(getApplicationContext())) {
                            exitGroup();
                        } else {
                            // Dismissed only while the activity is still running, so no dialog is
                            // dismissed on a finishing window.
                            if (!isFinishing() && exitDialog != null) {
                                exitDialog.dismiss();
                            }
                            Toast.makeText(getApplicationContext(), R.string.network_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
        );

        exitDialog = builder.create();
        exitDialog.show();
    }

    private void exitGroup() {
        String url = ApiConfig.BASE_URL + "feeds/group/exit/";
        JSONObject data = new JSONObject();
        JSONObject params = new JSONObject();
        // This endpoint takes "group_id", whereas the other group calls here send "_id".
        JsonUtils.putValue(params, "group_id", groupId);
        JsonUtils.putValue(data, "url", url);
        JsonUtils.putValue(data, "data", params);
        AlertDialog progressDialog = createProgressDialog();
        progressDialog.show();
        ApiRequestTask task = new ApiRequestTask(getApplicationContext(), new ResponseCallback() {
            @Override
            public void onResponse(String response, int code) {
                if (code != 200) {
                    Toast.makeText(getApplicationContext(), getString(R.string.exit_group_failed_msg), Toast.LENGTH_LONG).show();
                } else {
                    JSONObject jsonObject = JsonUtils.parseObject(response);
                    if (jsonObject.optBoolean("success")) {
                        // On success, the group's row, its member rows and its posts are deleted
                        // locally, and RESULT_OK is set before the screen closes.
                        CalronoDBTools.getInstance(getApplicationContext()).feedsDao().deleteGroup(groupId);
                        CalronoDBTools.getInstance(getApplicationContext()).feedsDao().deleteGroupMembers(groupId);
                        CalronoDBTools.getInstance(getApplicationContext()).otherPostsDao().deletePostsByGroup(groupId);
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        // A server "reason" is shown when present. Otherwise a generic failure
                        // message is shown.
                        if (jsonObject.has("reason")) {
                            Toast.makeText(getApplicationContext(), jsonObject.optString("reason"), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.exit_group_failed_msg), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                // Dismissed after every outcome, including non-200 codes.
                progressDialog.dismiss();
            }
        }, 2, getAccountId());
        task.execute(data);
    }

    private void joinGroup() {
        JSONObject params = new JSONObject();
        JSONObject data = new JSONObject();
        // Sends only the group id under "data". The join status comes back in the response.
        JsonUtils.putValue(params, "_id", groupId);
        JsonUtils.putValue(data, "data", params);
        JsonUtils.putValue(data, "url", ApiConfig.BASE_URL + "feeds/group/join/");
        AlertDialog progressDialog = createProgressDialog();
        progressDialog.show();
        // Unlike the other requests, this one passes no account id.
        ApiRequestTask2 task = new ApiRequestTask2(getApplicationContext(), (response, code) -> {
            onJoinResponse(progressDialog, response, code);
        }, 2);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
    }

    /**
     * Saves the server's join_status and member_count (0 when absent) only while the activity is
     * not finishing. A non-200 code or a false success leaves the group unchanged. For example, a
     * reply with success true, join_status "joined" and member_count 12 stores those values in the
     * group row.
     */
    private void onJoinResponse(AlertDialog progressDialog, String response, int code) {
        if (code == 200) {
            JSONObject result = JsonUtils.parseObject(response);
            if (result.optBoolean("success") && !isFinishing()) {
                group.setJoin_status(result.optString("join_status"));
                group.setMember_count(result.optInt("member_count", 0));
                CalronoDBTools.getInstance(getApplicationContext()).feedsDao().saveGroup(group);
            }
        }
        // The same isFinishing guard keeps the dialog from being dismissed on a closing window.
        if (!isFinishing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean isFieldEnabled(String s) {
        return IntentContactsConfig.isFieldEnabled(this, s);
    }

    @Override
    public String getSubtitle() {
        // No subtitle is supplied, unlike the other contact settings, which come from
        // IntentContactsConfig.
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
    public void onJsonArray(JSONArray jsonArray) {
        // Posts the received users with the action "member" through postBulkDataWithIds, which
        // also carries the account and user ids. Unlike addMembers, this writes only the member
        // count to the table, not the whole group.
        JSONObject bulkData = new JSONObject();
        JsonUtils.putValue(bulkData, "type", "group");
        JsonUtils.putValue(bulkData, "_id", groupId);
        JsonUtils.putValue(bulkData, "action", "member");
        JsonUtils.putValue(bulkData, "members", jsonArray);
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("bulkData", (bulkData.toString()))
                .build();

        ApiService apiService = ApiClient.getInstance(getApplicationContext()).createService(ApiService.class);
        apiService.postBulkDataWithIds(getAccountId(), getUserId(), body).enqueue(new ApiCallback<ResponseBody>() {
            @Override
            public void onMessage(String message) {

            }

            @Override
            public void onResponse(ResponseBody response) {
                JSONObject jsonObject = null;
                try {
                    // A body that cannot be read or parsed becomes an empty JSONObject, so success
                    // reads false and the count is left unchanged.
                    jsonObject = JsonUtils.parseObject(response.string());
                } catch (Exception e) {
                    jsonObject = new JSONObject();
                }
                boolean success = jsonObject.optBoolean("success");
                if (success) {
                    // users_count defaults to 0 when absent. That value is written to the table
                    // before the header shows it.
                    int userCount = jsonObject.optInt("users_count");
                    CalronoDBTools.getInstance(getApplicationContext()).feedsDao().updateMemberCount(userCount, groupId);
                    group.setMember_count(userCount);
                    showMemberCount(group);
                }
            }

            @Override
            public void onFailure(IOException e) {

            }

            @Override
            public void onThrowable(Throwable t) {

            }
        });
    }

    @Override
    public JSONArray getContactFields() {
        return IntentContactsConfig.getContactFields(this);
    }
}
