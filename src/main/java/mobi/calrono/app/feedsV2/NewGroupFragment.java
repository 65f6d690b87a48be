/*
 * Runs the screen that collects a group's name, description, open or closed type, join and posting
 * policy, tags and picture, then creates a new group or updates an existing one. onCreateView
 * reads the arguments, binds the views and wires the listeners. In edit mode it also observes the
 * stored group so the form is filled from the database. The toolbar button validates the form. In
 * edit mode it posts the update at once; in create mode it opens a member picker, and that
 * picker's result starts the create request. Gallery, crop and tag picker results come back
 * through onActivityResult and are kept in imageUri and pins, which the request builders read.
 * After a successful response the returned group is written to the local database on a background
 * thread, and the hosting activity is finished.
 */
package mobi.calrono.app.feedsV2;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.google.android.flexbox.FlexboxLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.CalronoTagsActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.ApiRequestTask;
import mobi.calrono.app.feeds.ResponseCallback;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.feedsV2.models.GroupModel;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.util.CircularImageView;
import mobi.calrono.app.util.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewGroupFragment extends Fragment {

    /**
     * Request codes that onActivityResult compares against to decide which picker has returned.
     */
    static int memberPickRequest = 2;
    static int cropRequest = 4;
    static int tagsRequest = 5;
    static int galleryRequest = 6;

    View rootView;
    private EditText groupNameInput;
    RadioButton openRadio;
    RadioButton closeRadio;
    RadioButton requestJoinRadio;
    RadioButton directJoinRadio;
    RadioButton adminRadio;
    RadioButton everyoneRadio;
    private EditText aboutInput;
    private ImageView clearTextButton;
    LinearLayout postingPolicyLayout;
    CircularImageView profilePic;
    LinearLayout joinPolicyLayout;
    LinearLayout tagSection;
    FlexboxLayout tagsList;
    LinearLayout groupTypeLayout;
    /**
     * Tag strings as a JSON array. It stays null until the tag picker returns or a stored group
     * supplies pins, and it is copied into both request bodies.
     */
    JSONArray pins;
    /**
     * Latest group emitted by the database observer in edit mode.
     */
    GroupModel group;
    /**
     * Set from the "edit" argument. It selects update or create in onNextClicked, relaxes the
     * group type check in validateInput, and picks the progress message and the menu label.
     */
    boolean editMode;
    String groupId;

    NewGroupActiviy activity;
    private ProgressDialog progressDialog;
    /**
     * Local URI of the cropped picture. It stays null until a crop succeeds, and its string form
     * is sent as profile_pic_thumbnail.
     */
    private Uri imageUri;
    private TextView textLimitView;
    private TextView placeholderText;


    /**
     * Without an arguments bundle, editMode stays false and groupId stays null, so the screen
     * behaves as create mode.
     */
    private void readArguments() {
        Bundle arguments = getArguments();
        if (arguments!=null) {
            editMode = arguments.getBoolean("edit");
            groupId = arguments.getString("_id");
        }
    }

    /**
     * Attached to the name field. Every edit clears the error set by validateInput, the clear
     * button shows only while there is text, and the counter shows the current length against 50,
     * for example 12 of 50. That 50 matches the LengthFilter applied in bindViews.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            groupNameInput.setError(null);
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.length() > 0) {
                if (clearTextButton.getVisibility() == View.GONE) {
                    clearTextButton.setVisibility(View.VISIBLE);
                }
            } else {
                clearTextButton.setVisibility(View.GONE);
            }

            textLimitView.setText(activity.getString(R.string.text_limit, editable.length(), 50));
        }
    };

    /**
     * Rebuilds the tag chips from pins. It removes the old views first, so rendering again after
     * the picker or the database observer does not duplicate chips.
     */
    private void renderTags() {

        tagsList.removeAllViews();

        List<String> l = new ArrayList<>();

        if (pins != null && pins.length() > 0) {

            for (int i = 0; i < pins.length(); i++) {

                View view = getLayoutInflater().inflate(R.layout.projects_custom_tags_item, null, false);
                TextView tv = view.findViewById(R.id.tagTxt);
                tv.setText(pins.optString(i));
                tagsList.addView(view);

                l.add(pins.optString(i));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is built only once and then reused when the fragment's view is recreated, so
        // the setup steps and the listener registrations do not run twice. readArguments must run
        // before observeGroup, because observeGroup needs editMode and groupId.
        if (rootView == null) {
            setHasOptionsMenu(true);
            rootView = inflater.inflate(R.layout.new_group_fragment, null, false);

            readArguments();
            bindViews();
            setupListeners();
            setupGroupTypeListener();

            observeGroup();
        }

        return rootView;
    }

    /**
     * Writes the crop to a new cache file with a unique suffix, so successive crops do not replace
     * each other's output. The 1:1 ratio suits the circular picture, and the result returns under
     * the given request code.
     */
    private void startCrop(Uri uri, int requestCode) {
        Uri mDestinationUri = Uri.fromFile(new File(getContext().getCacheDir(), "cover_cropped" + DialogUtils.uniqueSuffix()));
        Intent intent = CropImage.activity(uri)
                .setAspectRatio(1, 1)
                .setOutputUri(mDestinationUri)
                .getIntent(getContext());
        startActivityForResult(intent, requestCode);
    }

    /**
     * Builds the create body. temp_id is a fresh UUID on every call, and newlines in the name
     * become spaces. For example, an open group with request-to-join and everyone-may-post yields
     * group_type "open", join_type "request_join" and feed_create_scope "everyone". A closed group
     * sends only group_type "close". The description is not part of this body.
     */
    private JSONObject buildCreateRequest(JSONArray members) {

        String s = UUID.randomUUID().toString();
        JSONObject data = new JSONObject();
        JsonUtils.put(data, "temp_id", s);
        JsonUtils.put(data, "name", groupNameInput.getText().toString().replaceAll("\n", " "));
        JsonUtils.put(data, "type", "group");
        JsonUtils.put(data, "members", members);

        if (imageUri != null) {
            JsonUtils.put(data, "profile_pic_thumbnail", imageUri.toString());
        }

        JsonUtils.put(data, "group_type", openRadio.isChecked() ? "open" : "close");

        if (openRadio.isChecked()) {
            JsonUtils.put(data, "join_type", requestJoinRadio.isChecked() ? "request_join" : "direct_join");
            JsonUtils.put(data, "feed_create_scope", adminRadio.isChecked() ? "admin" : "everyone");
        }

        // Pins are omitted when empty, so an empty tag list sends no key at all.
        if (pins != null && pins.length() > 0) {
            JsonUtils.put(data, "pins", pins);
        }

        return data;
    }

    /**
     * Builds the update body keyed by _id, adding the description. group_type is never sent
     * because the type radios are locked in edit mode.
     */
    private JSONObject buildUpdateRequest() {
        JSONObject data = new JSONObject();
        JsonUtils.put(data, "name", groupNameInput.getText().toString().replaceAll("\n", " "));
        JsonUtils.put(data, "_id", groupId);
        JsonUtils.put(data, "description", aboutInput.getText().toString());

        if (imageUri != null) {
            JsonUtils.put(data, "profile_pic_thumbnail", imageUri.toString());
        }


        if (openRadio.isChecked()) {
            JsonUtils.put(data, "join_type", requestJoinRadio.isChecked() ? "request_join" : "direct_join");
            JsonUtils.put(data, "feed_create_scope", adminRadio.isChecked() ? "admin" : "everyone");
        }

        // Unlike create, an empty pins array is still sent here, so removing every tag reaches the
        // server.
        if (pins != null) {
            JsonUtils.put(data, "pins", pins);
        }

        return data;
    }

    /**
     * Only a successful crop under cropRequest replaces the picture. The image is set to null
     * before loading, which drops the previous drawable.
     */
    private void handleCropResult(int resultCode, int requestCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if(requestCode == cropRequest) {
                imageUri = CropImage.getActivityResult(data).getUri();
                profilePic.setImageURI(null);
                ImageLoader.loadSmall(imageUri.toString(), profilePic);
                placeholderText.setText("");
            }

        } else if(resultCode == 204) {
            // crop error result
            Toast.makeText(getContext(), CropImage.getActivityResult(data).getError().getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The LiveData is bound to the view lifecycle. Each emission refills the form from stored
     * values, including emissions caused by later database writes while the screen is open.
     */
    private void observeGroup() {
        if (editMode) {
            CalronoDBTools.getInstance(getContext()).feedsDao().getGroup(groupId).observe(getViewLifecycleOwner(), new Observer<GroupModel>() {
                @Override
                public void onChanged(GroupModel groupModel) {
                    group = groupModel;
                    populateFields(groupModel);
                }
            });
        }
    }

    /**
     * Checking "open" shows both policy sections and clears all four policy radios, so the user
     * must choose them again. Unchecking it hides the sections.
     */
    private void setupGroupTypeListener() {
        openRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    joinPolicyLayout.setVisibility(View.VISIBLE);
                    postingPolicyLayout.setVisibility(View.VISIBLE);

                    // Because this also fires when populateFields checks openRadio, the stored
                    // policies must be applied after the group type.
                    adminRadio.setChecked(false);
                    everyoneRadio.setChecked(false);
                    requestJoinRadio.setChecked(false);
                    directJoinRadio.setChecked(false);

                } else {
                    joinPolicyLayout.setVisibility(View.GONE);
                    postingPolicyLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    private void dismissProgress() {
        if (progressDialog!=null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Casts the host to NewGroupActiviy, so hosting this fragment in any other activity throws a
     * ClassCastException.
     */
    private void bindViews() {

        activity = (NewGroupActiviy) getActivity();

        groupNameInput = rootView.findViewById(R.id.groupName);
        aboutInput = rootView.findViewById(R.id.etAbout);
        openRadio = rootView.findViewById(R.id.rbOpen);
        closeRadio = rootView.findViewById(R.id.rbClose);
        requestJoinRadio = rootView.findViewById(R.id.req_to_join);
        directJoinRadio = rootView.findViewById(R.id.direct_join);
        adminRadio = rootView.findViewById(R.id.rbAdmin);
        everyoneRadio = rootView.findViewById(R.id.rbEveryone);
        postingPolicyLayout = rootView.findViewById(R.id.postingPolicy);
        joinPolicyLayout = rootView.findViewById(R.id.joinPolicy);
        tagsList = rootView.findViewById(R.id.tagsList);
        tagSection = rootView.findViewById(R.id.tagSection);
        groupTypeLayout = rootView.findViewById(R.id.groupType);
        groupNameInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(50)});
        profilePic = rootView.findViewById(R.id.profilePic);
        clearTextButton = rootView.findViewById(R.id.btn_clearText);
        placeholderText = rootView.findViewById(R.id.defText);

        textLimitView = rootView.findViewById(R.id.tv_text_limit);
        // Initialises the counter to 0 of 50 before any text is entered.
        textLimitView.setText(activity.getString(R.string.text_limit, 0, 50));
    }

    /**
     * In create mode no request is sent here. The create call waits for the member picker's result
     * in onActivityResult.
     */
    private void onNextClicked(View view) {
        if (validateInput()) {
            if (editMode) {
                updateGroup();
            } else {
                openMemberPicker();
            }
        }
    }

    private void onPickImageClicked(View view) {
        requestStoragePermission();
    }

    private void onClearNameClicked(View view) {
        groupNameInput.setText("");
    }

    /**
     * Android 13 and later need READ_MEDIA_IMAGES instead of READ_EXTERNAL_STORAGE. When
     * permission is missing, it is requested through the activity with code 181, so the answer
     * goes to the activity rather than this fragment. Nothing here reopens the gallery after a
     * grant, so the user has to tap the picture again.
     */
    private void requestStoragePermission() {
        try {
            String permissionName = Manifest.permission.READ_EXTERNAL_STORAGE;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissionName = Manifest.permission.READ_MEDIA_IMAGES;
            }
            int permissionCheck = ContextCompat.checkSelfPermission(activity,permissionName);
            if(permissionCheck == PackageManager.PERMISSION_GRANTED){

                DialogUtils.openGallery(this, galleryRequest, false);
            } else {
                String[] permissions = {permissionName};
                ActivityCompat.requestPermissions(activity, permissions, 181);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Passes the current pins as a JSON string so the picker can start from them. The picker's
     * answer comes back under tagsRequest.
     */
    private void openTagsPicker() {
        Intent intent = new Intent(activity, CalronoTagsActivity.class);
        if (pins !=null) {
            intent.putExtra("tags", pins.toString());
        }
        intent.putExtra("type", "channel");
        startActivityForResult(intent, tagsRequest);
    }

    /**
     * The id is empty because the group does not exist on the server yet.
     */
    private void openMemberPicker() {
        Bundle data = new Bundle();
        data.putString("_id", "");
        data.putString("type", "group");
        data.putString("icon_text", "Add");
        activity.showMemberPicker(this, data);
    }

    /**
     * Sends the create request through ApiRequestTask with mode 2 and the current account id. Only
     * a 200 status whose body has success true stores the group and leaves the screen.
     * dismissProgress runs for every status, so a failure only closes the dialog and leaves the
     * form as it was, with no message.
     */
    private void createGroup(JSONArray members) {
        JSONObject data = buildCreateRequest(members);

        JSONObject request = new JSONObject();
        JsonUtils.put(request, "data", data);
        JsonUtils.put(request, "url", ApiConfig.BASE_URL + "feeds/group/");

        showProgress();
        ApiRequestTask apiRequestTask = new ApiRequestTask(getContext(), new ResponseCallback() {
            @Override
            public void onResponse(String result, int statusCode) {
                if (statusCode == 200) {
                    JSONObject response = JsonUtils.toJsonObject(result);
                    if (response.optBoolean("success")) {
                        Gson gson = new Gson();
                        // This is the type token of a single object, so it parses the same way as
                        // passing GroupModel.class.
                        Type listType = new TypeToken<GroupModel>() {}.getType();
                        final GroupModel g = gson.fromJson(String.valueOf(response.optJSONObject("result")), listType);

                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {

                                // The account id is stamped on the model before insertion so the
                                // stored row belongs to the signed-in account.
                                g.setAccount_id(activity.getAccountId());
                                CalronoDBTools.getInstance(getContext()).feedsDao().insertGroup(g);
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);

                                // The insert may finish after the fragment has been detached. In
                                // that case the activity is left alone.
                                if (isAdded()) {
                                    activity.finish();
                                    activity.openGroup(g.getId(), g.getName());
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }

                dismissProgress();
            }
        }, 2, activity.getAccountId());

        apiRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * A null group, for example one not yet in the database, leaves the form untouched. Group type
     * is applied before the policies because checking openRadio clears the policy radios through
     * its listener.
     */
    private void populateFields(GroupModel group) {
        if (group!=null) {
            groupNameInput.setText(group.getName());
            aboutInput.setText(group.getDescription());
            applyGroupType(group);
            applyJoinPolicy(group);
            applyPostingPolicy(group);
            applyPins(group);
            applyProfilePic(group);
        }
    }

    /**
     * An unrecognised type unchecks both options. The section is then disabled whatever the value,
     * because the type cannot change in edit mode, which is why validateInput skips the type check
     * there.
     */
    private void applyGroupType(GroupModel group) {
        if("open".equals(group.getGroup_type())) {
            openRadio.setChecked(true);
        } else if ("close".equals(group.getGroup_type())) {
            closeRadio.setChecked(true);
        } else {
            openRadio.setChecked(false);
            closeRadio.setChecked(false);
        }
        groupTypeLayout.setEnabled(false);
        openRadio.setEnabled(false);
        closeRadio.setEnabled(false);
    }

    /**
     * A value other than the two known ones leaves both join options unchecked, and validateInput
     * will then block saving an open group.
     */
    private void applyJoinPolicy(GroupModel group) {
        if("request_join".equals(group.getJoin_type())) {
            requestJoinRadio.setChecked(true);
        } else if ("direct_join".equals(group.getJoin_type())) {
            directJoinRadio.setChecked(true);
        } else {
            requestJoinRadio.setChecked(false);
            directJoinRadio.setChecked(false);
        }
    }

    /**
     * Focuses the name field and forces the soft keyboard open as soon as the screen is built.
     */
    private void setupListeners() {
        groupNameInput.addTextChangedListener(textWatcher);

        profilePic.setOnClickListener((v) -> {
            onPickImageClicked(v);
        });

        clearTextButton.setOnClickListener((v) -> {
            onClearNameClicked(v);
        });

        groupNameInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.toggleSoftInputFromWindow(
                groupNameInput.getApplicationWindowToken(),
                InputMethodManager.SHOW_FORCED, 0);

        tagSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTagsPicker();
            }
        });
    }

    /**
     * A value other than the two known ones leaves both posting options unchecked.
     */
    private void applyPostingPolicy(GroupModel group) {
        if("admin".equals(group.getFeed_create_scope())) {
            adminRadio.setChecked(true);
        } else if ("everyone".equals(group.getFeed_create_scope())) {
            everyoneRadio.setChecked(true);
        } else {
            adminRadio.setChecked(false);
            everyoneRadio.setChecked(false);
        }
    }

    /**
     * When the stored pins are null, the pins already held are kept and the chips are not redrawn.
     */
    private void applyPins(GroupModel group) {
        if (group.getPins() != null) {
            pins = new JSONArray(group.getPins());
            renderTags();
        }
    }

    /**
     * A new dialog is created on every call. It cannot be cancelled, so the user stays on the
     * screen until the response arrives, and its message depends on editMode.
     */
    private void showProgress() {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(editMode ? R.string.updating_group : R.string.create_group));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Uses a different endpoint from create and sends the body built by buildUpdateRequest.
     */
    private void updateGroup() {
        String url = ApiConfig.BASE_URL + "feeds/group/rest/";
        JSONObject request = new JSONObject();
        JSONObject data = buildUpdateRequest();
        JsonUtils.put(request, "url", url);
        JsonUtils.put(request, "data", data);

        showProgress();
        ApiRequestTask requestTask = new ApiRequestTask(getContext(), new ResponseCallback() {
            @Override
            public void onResponse(String result, int statusCode) {

                if (statusCode == 200) {
                    JSONObject response = JsonUtils.toJsonObject(result);

                    if (response.optBoolean("success")) {

                        // On success it writes three stores in the background: the group row, the
                        // group details, and the group name and pictures cached in other posts.
                        // This keeps posts showing the new name and image.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                Gson gson = new Gson();
                                // The response is parsed on the background thread. The application
                                // context is used because the fragment may be gone by the time
                                // this runs.
                                GroupModel g = gson.fromJson(response.optJSONObject("result").toString(), GroupModel.class);
                                CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).feedsDao().updateGroup(g);
                                CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).feedsDao().updateGroupDetails(g.getName(), g.getProfile_pic_thumbnail(), g.getProfile_pic_original(), g.getId());
                                CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).otherPostsDao().updateGroupInfo(g.getName(), g.getProfile_pic_thumbnail(), g.getProfile_pic_original(), g.getId());
                                return null;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        // The activity finishes without waiting for the background writes to
                        // complete.
                        if (isAdded()) {
                            activity.finish();
                        }
                    }
                }

                dismissProgress();
            }
        }, 2, activity.getAccountId());

        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * The placeholder text is cleared only when a stored thumbnail exists.
     */
    private void applyProfilePic(GroupModel group) {
        if (group.getProfile_pic_thumbnail() != null) {

            ImageLoader.loadSmall(group.getProfile_pic_thumbnail(), profilePic);
            placeholderText.setText("");
        }
    }

    /**
     * Checks run in order and stop at the first failure, showing its message. A name made only of
     * spaces fails the first check. In edit mode a closed group is checked only for its name,
     * while an open group must still have both a join policy and a posting policy chosen.
     */
    private boolean validateInput() {

        if (groupNameInput.getText().toString().trim().equals("")) {
            groupNameInput.setError(getString(R.string.group_name_mandatory));
            return false;
        }

        if (!editMode && !(openRadio.isChecked() || closeRadio.isChecked())) {
            Toast.makeText(openRadio.getContext(), getString(R.string.select_group_type), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (openRadio.isChecked() && !(requestJoinRadio.isChecked() || directJoinRadio.isChecked())) {
            Toast.makeText(openRadio.getContext(), getString(R.string.select_join_policy), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (openRadio.isChecked() && !(adminRadio.isChecked() || everyoneRadio.isChecked())) {
            Toast.makeText(openRadio.getContext(), getString(R.string.select_posting_policy), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * An empty name leaves at once. Any other text, even spaces only, asks for confirmation first,
     * and the discard button dismisses the shared dialog before popping the back stack.
     */
    public void handleBackPress() {

        if (groupNameInput.getText().toString().equals("")) {
            activity.getSupportFragmentManager().popBackStack();
        } else {
            DialogUtils.showConfirmDialog(
                    getActivity(),
                    getString(R.string.discard_confirmation_text),
                    R.drawable.icon_discard_header,
                    getResources().getColor(R.color.logout_header),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (DialogUtils.dialog != null) {
                                DialogUtils.dialog.dismiss();
                            }
                            activity.getSupportFragmentManager().popBackStack();
                        }
                    },
                    null,
                    getString(R.string.discard)
            );
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The network is checked before creating. When offline a toast is shown and nothing is
        // sent, so the user must press Next and pick members again.
        if (requestCode == memberPickRequest && resultCode == Activity.RESULT_OK && data != null) {

            boolean networkAvailable = NetworkUtils.isNetworkAvailable(getContext());

            if (networkAvailable) {
                createGroup(JsonUtils.toJsonArray(data.getStringExtra("selected_users")));
            } else {
                Toast.makeText(getActivity(), getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
            }

        } else if (requestCode == cropRequest) {
            handleCropResult(resultCode, requestCode, data);
        } else if (requestCode == galleryRequest && resultCode == Activity.RESULT_OK) {
            // This local variable shadows the field. The field is updated only after the crop
            // succeeds.
            Uri imageUri = null;

            // With several images selected, the loop leaves the last item's URI, so only that
            // image is cropped.
            if (data.getData() == null) {
                ClipData clipData = data.getClipData();
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    imageUri = item.getUri();
                }
            } else {
                imageUri = data.getData();
            }

            if (imageUri != null) {
                startCrop(imageUri, cropRequest);
            }
        } else if (requestCode == tagsRequest && resultCode == Activity.RESULT_OK) {

            // Pins are replaced wholesale by the picker's list, then redrawn.
            pins = JsonUtils.toJsonArray(data.getStringExtra("tags"));
            renderTags();
        }
    }

    /**
     * The done item uses a custom action view, so the click listener is set on its text view
     * rather than handled as a menu selection. The label reads Update or Next depending on
     * editMode.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.filter_page_menu, menu);
        MenuItem item = menu.findItem(R.id.action_done);

        TextView nextButton = item.getActionView().findViewById(R.id.menuItemText);

        if (editMode) {
            nextButton.setText(getString(R.string.update));
        } else {
            nextButton.setText(getString(R.string.next));
        }

        nextButton.setOnClickListener(view -> {
            onNextClicked(view);
        });

        // navigation icon drawable
        activity.getToolbarHelper().setNavigationIcon(ContextCompat.getDrawable(activity, R.drawable.ic_close));
        activity.getToolbarHelper().setMenu(menu);
        activity.getToolbarHelper().setTitle(getString(R.string.new_group));
        // The close icon finishes the activity directly, without the discard confirmation that
        // handleBackPress shows.
        activity.getToolbarHelper().setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });
    }
}
