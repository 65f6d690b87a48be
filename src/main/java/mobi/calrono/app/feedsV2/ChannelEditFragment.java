/*
 * Lets the user create a new channel or edit a stored one: name, description, tags, privacy, cover
 * picture and profile picture. onCreateView reads the arguments and binds the views. In edit mode
 * it then loads the stored channel from the local database on a background thread; in new mode it
 * builds a fresh model. Listeners attached afterwards write every edit straight into the shared
 * channel model. Typing a name starts a delayed server check that sets nameValid, which saving
 * requires before it posts the serialized model, stores the server's result locally and finishes
 * the host activity. Pictures pass through gallery or camera, then a crop screen, and
 * onActivityResult routes each result by request code.
 */
package mobi.calrono.app.feedsV2;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.flexbox.FlexboxLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.CalronoTagsActivity;
import mobi.calrono.app.network.ApiCall;
import mobi.calrono.app.network.ApiCallback;
import mobi.calrono.app.network.ApiClient;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.ApiRequestTask;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.feeds.ResponseCallback;
import mobi.calrono.app.feedsV2.models.ChannelModel;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.appsv2.ToolbarController;
import mobi.calrono.appsv2.camera.CameraActivity;
import mobi.calrono.appsv2.theme.ThemeConfig;

import okhttp3.ResponseBody;
import okhttp3.MultipartBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelEditFragment extends Fragment {
    View rootView;
    /**
     * Live model that the text watchers, picture callbacks and tag results all change in place. In
     * edit mode it stays null until loadChannel's background read finishes.
     */
    ChannelModel channel;
    /**
     * Deep copy of the channel taken before any edit. confirmDiscard compares it with the live
     * model to decide whether to prompt.
     */
    ChannelModel originalChannel;
    /**
     * Only "new" and "edit" are compared against. readArguments treats any value other than "new"
     * as an existing channel and reads its id.
     */
    String mode = "new"; // new or edit
    EditText nameEdit;
    EditText descriptionEdit;
    ImageView updateCoverPic;
    ImageView coverPic;
    ImageView cameraIcon;
    ImageView profilePic;
    View categorySection;
    ImageView clearNameButton;
    FlexboxLayout tagsLayout;
    /**
     * Holds the name-validation request in flight. It is cancelled on each keystroke and before
     * each new check, so only the newest request is left running.
     */
    ApiCall<ResponseBody> apiCall;
    /**
     * Set only when editing. It is the key for the local database read and for the server delete.
     */
    String channelId;
    Toolbar toolbar;
    ToolbarController toolbarController;
    ThemeConfig themeConfig;
    private LinearLayout deleteLayout;
    private Button deleteButton;
    RelativeLayout orgChannelLayout;


    /**
     * onActivityResult matches results against these codes, so they must stay distinct. The camera
     * also returns through the two PICK codes.
     */
    public static int REQUEST_TAGS =5 ;
    public static int REQUEST_COVER_CROP =7 ;
    public static int REQUEST_PROFILE_CROP =8 ;
    public static int REQUEST_COVER_PICK = 10;
    public static int REQUEST_PROFILE_PICK = 11;

    BaseActivity activity;
    /**
     * Says which picture the next gallery or camera result is for. pickImage reads this field
     * instead of taking a parameter, so callers set it first.
     */
    boolean isProfilePicture;
    private ProgressDialog progressDialog;
    private TextView defaultText;
    private TextView textLimitText;

    /**
     * True only after the server reports is_valid, or from the start in edit mode. Every name
     * change resets it, and validateForm refuses to save while it is false.
     */
    boolean nameValid = false;
    /**
     * Delays the name check. Removing all its callbacks drops a check that is still waiting, which
     * gives the debounce.
     */
    Handler handler = new Handler();
    // radio buttons
    private RadioButton orgRadio;
    private RadioButton privateRadio;

    /**
     * Mirrors the name field into the model and restarts availability checking on each change.
     */
    TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
            // The clear button shows only while the field has text.
            if (text.length() ==0 )
                clearNameButton.setVisibility(View.GONE);
            else
                clearNameButton.setVisibility(View.VISIBLE);

            nameEdit.setError(null);
            channel.setName(text.toString());
            // The name being typed has not been checked yet, so it counts as invalid until the
            // server answers for this exact text.
            nameValid = false;
            if (apiCall != null)
                apiCall.cancel();

            // Each keystroke drops the pending check and posts a new one 400 ms out. For example,
            // typing "abc" with 100 ms between keys runs one check, 400 ms after "c".
            if (!text.toString().equals("")) {
                // debounce the name availability check
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(validateRunnable, 400);
            }
            else {
                // No check runs for an empty name; validateForm rejects an empty name before
                // nameValid is even read.
                nameValid = false;
                nameEdit.setError(null);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Shows the current length against the 50-character cap that bindViews sets through
            // LengthFilter, for example "12" and "50".
            textLimitText.setText(activity.getString(R.string.text_limit,editable.length(),50));
        }
    };

    /**
     * Copies the description into the model on every change. There is no validation and no server
     * call.
     */
    TextWatcher descriptionWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
            channel.setDescription(text.toString());
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Sets the follower count before onCreateView takes the snapshot, so this starting value does
     * not count as an unsaved change.
     */
    private void initNewChannel(){
        channel.setFollowers(1);
    }

    /**
     * Posted with a delay by nameWatcher so that the server check runs only once typing pauses.
     */
    Runnable validateRunnable = new Runnable() {
        @Override
        public void run() {
            checkNameAvailability();
        }
    };

    /**
     * For a channel with a non-empty id, asks the server to delete the picture and clears the
     * model only when the response reports success. For an unsaved channel, it clears the model
     * fields straight away. On success, the response's "pic" value picks which fields are cleared,
     * while the isProfilePicture argument picks how saveLocalChannel propagates the change.
     */
    public void deletePicture(boolean isProfilePicture) {
        if (channel.getId() != null && !channel.getId().equals("")) {
            JSONObject data = new JSONObject();
            JsonUtils.putValue(data, "_id", channel.getId());
            MultipartBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("bulkData", data.toString())
                    .build();
            ApiCall<ResponseBody> apiResponse;

            // The same "bulkData" form body goes to the profile or cover endpoint, depending on
            // the argument.
            if (isProfilePicture)
                apiResponse = ApiClient.from(getContext()).create(ApiService.class).deleteProfilePic(requestBody);
            else
                apiResponse = ApiClient.from(getContext()).create(ApiService.class).deleteCoverPic(requestBody);

            apiResponse.enqueue(new ApiCallback<ResponseBody>() {
                @Override
                public void onMessage(String message) {

                }

                @Override
                public void onResponse(ResponseBody response) {
                    JSONObject json;
                    try {
                        // A body that cannot be read or parsed becomes an empty object, so
                        // optBoolean gives false and nothing changes.
                        json = JsonUtils.parseObject(response.string());
                    } catch (Exception e) {
                        json = new JSONObject();
                    }

                    if (json.optBoolean("success")) {
                        // The response can arrive after the fragment is detached. Touching the
                        // views then would fail, so the update is skipped.
                        if (isAdded()) {
                            if (json.optString("pic").equals("cover")){
                                channel.setCover_pic(null);
                                loadCoverPic();
                            }

                            else if (json.optString("pic").equals("profile")) {
                                channel.setProfile_pic_thumbnail(null);
                                channel.setProfile_pic_original(null);

                                loadProfilePic();
                            }
                            // Writes the cleared picture to the local database. For profile
                            // pictures it also updates the stored profile rows and unsynced posts.
                            saveLocalChannel(isProfilePicture);
                        }
                    }
                }

                @Override
                public void onFailure(IOException t) {

                }

                @Override
                public void onError(Throwable t) {

                }
            });
        }
        else {
            // The server holds nothing for an unsaved channel, so clearing the model and reloading
            // the placeholder image is enough.
            if (isProfilePicture) {
                channel.setProfile_pic_thumbnail(null);
                channel.setProfile_pic_original(null);

                loadProfilePic();
            }
            else {
                channel.setCover_pic(null);
                loadCoverPic();
            }
        }
    }

    /**
     * Opens the cropper. The cover is locked to a 3:2 rectangle, and every other request code gets
     * a 1:1 aspect ratio. Each output goes to a new cache file whose name ends in a timestamp, so
     * repeated crops get different file names. requestCode comes back in onActivityResult, which
     * decides there whether the cover or the profile field is updated.
     */
    private void startCrop(Uri source, int requestCode) {
        if (requestCode == REQUEST_COVER_CROP) {
            Uri dest = Uri.fromFile(new File(getContext().getCacheDir(), "cover_cropped" + DialogUtils.getTimeStamp()));

            Intent intent = CropImage.activity(source)
                    .setFixAspectRatio(true)
                    .setAspectRatio(3, 2)
                    .setCropShape(CropImageView.CropShape.RECTANGLE)
                    .setOutputUri(dest)
                    .getIntent(getContext());

            startActivityForResult(intent, requestCode);
        }
        else{
            Uri dest = Uri.fromFile(new File(getContext().getCacheDir(), "cropped" + DialogUtils.getTimeStamp()));

            Intent intent = CropImage.activity(source)
                    .setAspectRatio(1, 1)
                    .setOutputUri(dest)
                    .getIntent(getContext());

            startActivityForResult(intent, requestCode);
        }

    }

    /**
     * Reads the stored channel off the main thread, then binds it and attaches the listeners on
     * the main thread. The listeners go on after bindChannel so that filling the fields does not
     * fire nameWatcher, which would reset nameValid and start a server check.
     */
    private void loadChannel() {
        new AsyncTask<Void, Void, Void>() {


            @Override
            protected Void doInBackground(Void... voids) {
                channel = CalronoDBTools.getInstance(getContext()).feedsDao().getChannel(channelId);
                // A Gson round trip makes an independent copy, so later edits to channel do not
                // reach the snapshot.
                originalChannel = new Gson().fromJson(new Gson().toJson(channel), ChannelModel.class);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                bindChannel();
                setupListeners();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Reads the mode and channel id from the fragment arguments. With no arguments at all it shows
     * a toast and finishes the host activity.
     */
    private void readArguments() {
        activity = (BaseActivity) getActivity();
        Bundle data = getArguments();
        if (data != null) {
            mode = data.getString("mode", "new");

            if (mode.equals("new"))
            {
                // A new channel gets its model here; edit mode gets its model later from
                // loadChannel.
                channel = new ChannelModel();
                initNewChannel();
            }
            else
                channelId = data.getString("_id");
        }
        else {
            Toast.makeText(getContext(), "add mode", Toast.LENGTH_LONG).show();
            getActivity().finish();
        }

    }

    /**
     * Builds the picture menu for the cover or the profile. The listener captures isProfile, and
     * "update picture" copies it into isProfilePicture because pickImage reads that field. The
     * return value is always false.
     */
    private boolean showPhotoMenu(View view, final boolean isProfile, final ImageView imageView) {
        PopupMenu popupMenu = new PopupMenu(getContext(), view);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.view_image:
                       DialogUtils.viewImage(getActivity(), isProfile, imageView);
                        return true;
                    case R.id.update_picture:
                        isProfilePicture = isProfile;
                        pickImage();
                        return true;
                    case R.id.take_picture:
                        checkCameraAndCapture(isProfile);
                        return true;
                    case R.id.delete_picture:
                        confirmDeletePicture(isProfile);
                        return true;
                    default:
                }
                return false;
            }
        });
        // The menu is inflated before hidePopupItems runs, because that method hides items by
        // position.
        popupMenu.inflate(R.menu.profile_popup);
        hidePopupItems(popupMenu, isProfile);
        popupMenu.show();
        return false;
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * onCreateOptionsMenu reads both themeConfig and toolbarController, so onCreateView must call
     * this before the menu is built.
     */
    private void setupToolbar() {
        themeConfig = ThemeConfig.create(getContext(), 1);
        toolbarController = new ToolbarController(toolbar, themeConfig);
    }

    /**
     * Looks up every view, installs the toolbar as the support action bar, sets the name length
     * cap and shows or hides the organization section.
     */
    private void bindViews() {
        // radio buttons
        orgRadio = rootView.findViewById(R.id.org);
        privateRadio = rootView.findViewById(R.id.rbPvt);
        orgChannelLayout = rootView.findViewById(R.id.org_Channel);
        nameEdit = rootView.findViewById(R.id.txt_channelName);
        // The 50-character limit here matches the "of 50" shown by the counter text.
        nameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        descriptionEdit = rootView.findViewById(R.id.description);
        updateCoverPic = rootView.findViewById(R.id.updateCoverPic);
        coverPic = rootView.findViewById(R.id.coverPic);
        profilePic = rootView.findViewById(R.id.profilePic);
        defaultText = rootView.findViewById(R.id.defText);
        cameraIcon = rootView.findViewById(R.id.iv_camera);
        clearNameButton = rootView.findViewById(R.id.nameClearButtom);
        tagsLayout = rootView.findViewById(R.id.tagsList);
        categorySection = rootView.findViewById(R.id.categorySection);
        toolbar = rootView.findViewById(R.id.tool_bar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);

        deleteButton = rootView.findViewById(R.id.deleteBtn);
        deleteLayout = rootView.findViewById(R.id.ll_delete);
        textLimitText = rootView.findViewById(R.id.tv_text_limit);
        textLimitText.setText(activity.getString(R.string.text_limit,0,50));


        // The organization section is shown only for new channels when the user holds the
        // org_channel permission. When it is hidden, both radios are unchecked, and getPrivacy
        // would return "public".
        if (mode.equals("edit") || !hasOrgChannelPermission() ) {
            orgChannelLayout.setVisibility(View.GONE);
            orgRadio.setChecked(false);
            privateRadio.setChecked(false);
        } else {
            orgChannelLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Saves only when the device reports a network connection; otherwise it shows a toast and
     * leaves the form as it is.
     */
    private void onSaveClicked(View view) {
        if (NetworkUtils.isOnline(getContext()))
            saveChannel();
        else
            Toast.makeText(getContext(), getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
    }

    private void onCoverPicClicked(View view) {
        showPhotoMenu(view, false, coverPic);
    }

    private void onProfilePicClicked(View view) {
        showPhotoMenu(view, true, profilePic);
    }

    private void onClearNameClicked(View view) {
        nameEdit.setText("");
    }

    /**
     * Records which picture is targeted. On API 23 and above without camera permission, it only
     * asks for the permission and returns without opening the camera.
     */
    private void checkCameraAndCapture(boolean isProfile) {
        isProfilePicture = isProfile;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 121);
            }
            else
                launchCamera(isProfile);
        }
        else
            launchCamera(isProfile);
    }

    /**
     * Camera results use the PICK codes, so they go through handlePickedImage and cropping exactly
     * like gallery picks.
     */
    private void launchCamera(boolean isProfile) {
        Intent intent = new Intent(getContext(), CameraActivity.class);

        if (isProfile)
            startActivityForResult(intent, REQUEST_PROFILE_PICK);
        else
            startActivityForResult(intent, REQUEST_COVER_PICK);
    }

    /**
     * Checks READ_MEDIA_IMAGES on API 33 and above and READ_EXTERNAL_STORAGE below that. Without
     * the permission it only requests it; with it, it opens the gallery with the PICK code for
     * isProfilePicture.
     */
    private void pickImage() {
        String permission = "";
        if(Build.VERSION.SDK_INT >= 33){
            permission =  Manifest.permission.READ_MEDIA_IMAGES;
        }else{
            permission =  Manifest.permission.READ_EXTERNAL_STORAGE;
        }
        if (
                ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED)
        {
            try {
                if (isProfilePicture)
                    DialogUtils.openGallery(ChannelEditFragment.this, REQUEST_PROFILE_PICK, false);
                else
                    DialogUtils.openGallery(ChannelEditFragment.this, REQUEST_COVER_PICK, false);

            } catch (Exception e) {
                // A failure to open the gallery is only logged; the form is not changed.
                e.printStackTrace();
            }
        }

        else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{permission}, 181);
        }

    }

    /**
     * Validates the form, posts the whole model serialized by Gson, and adds "action":"update"
     * when editing. On success it stores the server's returned channel locally, then either opens
     * the new channel's details or hands the result back to the caller, and finishes the host. An
     * unsuccessful response shows the server's "reason" or a generic error.
     */
    private void saveChannel() {
        if (!validateForm())
            return;

        JSONObject post = new JSONObject();
        JsonUtils.putValue(post, "url", ApiConfig.BASE_URL + "feeds//channel/");
        // Privacy is written only for new channels by users with the org permission. Otherwise the
        // model's current value is sent.
        if (mode.equals("new") && hasOrgChannelPermission()) {
            // This is the only place privacy is taken from the radio buttons.
            channel.setPrivacy(getPrivacy());
        }
        JSONObject data = JsonUtils.parseObject(new Gson().toJson(channel));

        if (mode.equals("edit"))
            JsonUtils.putValue(data, "action", "update");

        JsonUtils.putValue(post, "data", data);

        // The progress dialog cannot be cancelled, so the form stays blocked until the response
        // callback dismisses it.
        showProgress();

        new ApiRequestTask(getContext(), new ResponseCallback() {
            public void onResponse(String response, int statusCode) {
                if (statusCode == 200) {
                    JSONObject json = JsonUtils.parseObject(response);

                    if (json.optBoolean("success")) {
                        // This local variable shadows the field. What gets stored and forwarded is
                        // the server's result, not the edited model.
                        ChannelModel channel = new Gson().fromJson(String.valueOf(json.optJSONObject("result")), new TypeToken<ChannelModel>() {
                        }.getType());
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                // New channels are inserted. Edits update the channel row and also
                                // copy the name and pictures into the profile rows and the
                                // unsynced posts that carry this channel id.
                                if (mode.equals("new")) {
                                    channel.setSourceType("channel");
                                    CalronoDBTools.getInstance(getContext()).feedsDao().insertChannel(channel);
                                } else {
                                    channel.setSourceType("channel");
                                    CalronoDBTools.getInstance(getContext()).feedsDao().updateChannel(channel);
                                    CalronoDBTools.getInstance(getContext()).feedsDao().updateChannelProfile(channel.getName(), channel.getProfile_pic_thumbnail(), channel.getProfile_pic_original(), channel.getId());
                                    CalronoDBTools.getInstance(getContext()).otherPostsDao().updateUnsyncedProfile( channel.getName(), channel.getProfile_pic_thumbnail(), channel.getProfile_pic_original(), channel.getId());

                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                super.onPostExecute(result);
                                // New channels open their details screen using the id the server
                                // assigned. Both paths then finish the host activity if it is
                                // still attached.
                                if (mode.equals("new")) {
                                    Intent intent = new Intent(getActivity(), ChannelDetailsActivity.class);
                                    intent.putExtra("_id", channel.getId());
                                    getActivity().startActivity(intent);
                                } else if (getActivity() != null) {
                                    // The channel screen rebinds the saved channel from result 1's "data".
                                    getActivity().setResult(1, new Intent().putExtra("data", String.valueOf(json.optJSONObject("result"))));
                                }
                                if (getActivity() != null)
                                    getActivity().finish();
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        // The server's "reason" text is shown when present; otherwise a generic
                        // error toast appears.
                        if (json.has("reason"))
                            Toast.makeText(getContext(), json.optString("reason"), Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(getContext(), getString(R.string.errorToast), Toast.LENGTH_LONG).show();
                    }
                }
                // Runs for every status code, so a non-200 response only closes the dialog and
                // shows nothing else.
                dismissProgress();
            }
        }, 2, ((BaseActivity)getActivity()).getAccountId()).execute(post);
    }


    /**
     * Writes the current model to the local database in the background. For profile changes it
     * also updates the profile rows and unsynced posts.
     */
    private void saveLocalChannel(final boolean isProfile) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                CalronoDBTools.getInstance(getContext()).feedsDao().updateChannel(channel);
                if (isProfile) {
                    CalronoDBTools.getInstance(getContext()).feedsDao().updateChannelProfile(channel.getName(), channel.getProfile_pic_thumbnail(), channel.getProfile_pic_original(), channel.getId());
                    CalronoDBTools.getInstance(getContext()).otherPostsDao().updateUnsyncedProfile( channel.getName(), channel.getProfile_pic_thumbnail(), channel.getProfile_pic_original(), channel.getId());

                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Shows the cover from its stored URI, or the default cover drawable when none is set.
     */
    private void loadCoverPic() {
        if (channel.getCover_pic() != null) {
            ImageLoader.loadThumbnail(channel.getCover_pic(), coverPic);
        } else {
            coverPic.setImageResource(R.drawable.default_channel_cover_picture);
        }
    }

    /**
     * Attaches the text watchers and click handlers. The tag screen receives the current pins as a
     * JSON array string under "tags", which is left out when there are no pins, together with
     * "type" set to "channel". Its result returns through REQUEST_TAGS.
     */
    private void setupListeners() {
        nameEdit.addTextChangedListener(nameWatcher);
        descriptionEdit.addTextChangedListener(descriptionWatcher);
        updateCoverPic.setOnClickListener(view -> onCoverPicClicked(view));
        profilePic.setOnClickListener(view -> onProfilePicClicked(view));
        clearNameButton.setOnClickListener(view -> onClearNameClicked(view));
        categorySection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONArray tags = null;
                if (channel.getPins() != null) {
                    tags = JsonUtils.parseArray(new Gson().toJson(channel.getPins()));
                }
                Intent intent = new Intent(activity, CalronoTagsActivity.class);
                if (tags != null) {
                    intent.putExtra("tags", tags.toString());
                }
                intent.putExtra("type", "channel");
                startActivityForResult(intent, REQUEST_TAGS);
            }
        });

    }

    /**
     * Only the thumbnail decides which state is shown. With a picture, the camera icon is visible;
     * without one, a grey placeholder and the default text are shown.
     */
    private void loadProfilePic() {
        if (channel.getProfile_pic_thumbnail() != null) {
            ImageLoader.loadThumbnail(channel.getProfile_pic_thumbnail(), profilePic);
            defaultText.setVisibility(View.GONE);
            cameraIcon.setVisibility(View.VISIBLE);
        } else {
            cameraIcon.setVisibility(View.GONE);
            defaultText.setVisibility(View.VISIBLE);
            profilePic.setImageResource(R.drawable.circle_light_grey_vector);
        }
    }

    /**
     * Only loadChannel calls this, so only a stored channel in edit mode gets filled fields, tag
     * chips and the delete section. If no stored channel was found, the form stays empty.
     */
    private void bindChannel() {
        if (channel != null) {
            loadProfilePic();
            loadCoverPic();
            nameEdit.setText(channel.getName());
            // The counter is set here directly because nameWatcher is not attached yet.
            textLimitText.setText(activity.getString(R.string.text_limit,channel.getName().length(),50));
            nameEdit.setSelection(channel.getName().length());
            if (channel.getName().length() >0)
                clearNameButton.setVisibility(View.VISIBLE);
            else
                clearNameButton.setVisibility(View.GONE);

            descriptionEdit.setText(channel.getDescription());
            // One chip is inflated into the flexbox for each pin, in list order.
            if (channel.getPins() != null) {
                for (int i = 0; i < channel.getPins().size(); i++) {
                    View v = getLayoutInflater().inflate(R.layout.projects_custom_tags_item, null, false);
                    ((TextView) v.findViewById(R.id.tagTxt)).setText(channel.getPins().get(i));
                    tagsLayout.addView(v);
                }
            }

            deleteLayout.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogUtils.showConfirmDialog(getActivity(), getString(R.string.delete_channel_prompt),
                            0,  getResources().getColor(R.color.black),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Deletes only when online. Offline, it closes the shared
                                    // confirm dialog itself and shows a toast.
                                    if (NetworkUtils.isOnline(getContext()))
                                        requestDeleteChannel();
                                    else {
                                        if (DialogUtils.dialog != null)
                                            DialogUtils.dialog.dismiss();
                                        Toast.makeText(getContext(),getString(R.string.network_not_available),Toast.LENGTH_LONG).show();
                                    }
                                }
                            },getString(R.string.cancel) ,
                            getString(R.string.yes));

                }
            });
        }
    }

    /**
     * The message depends on the mode: creating for "new", updating otherwise.
     */
    private void showProgress() {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(mode.equals("new") ? getString(R.string.create_channel) : getString(R.string.update_channel));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Asks for confirmation. On confirm it runs deletePicture for the chosen picture and closes
     * the shared dialog.
     */
    public void confirmDeletePicture(boolean isProfile) {
        String title = getString(R.string.delete_assurance_prompt );
        DialogUtils.showConfirmDialog(getActivity(), title,
                R.drawable.icon_delete_header,  getResources().getColor(R.color.logout_header),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                     deletePicture(isProfile);

                        DialogUtils.dialog.dismiss();
                    }
                },   null,
                getString(R.string.delete));
    }

    /**
     * Returns "organization" only when the organization radio is checked. Otherwise, including
     * when neither radio is checked, it returns "public".
     */
    public String getPrivacy() {
        if (orgRadio.isChecked()) {
            return "organization";
        }
        return "public";
    }

    /**
     * Sends the trimmed name, for example " Foo " as "Foo", and adds the channel id when not in
     * new mode. nameValid becomes the server's result.is_valid only when the response reports
     * success and has a result; otherwise it is false. Any invalid outcome shows the field error.
     * Network failures leave nameValid false, as the last keystroke left it.
     */
    private void checkNameAvailability() {
        if (apiCall != null)
            apiCall.cancel();

        String url = ApiConfig.BASE_URL + "feeds/channel/name/validate/";
        JSONObject json = new JSONObject();
        JsonUtils.putValue(json, "name", channel.getName() == null ? "" : channel.getName().trim());
        if (!mode.equals("new"))
            JsonUtils.putValue(json, "_id", channel.getName() == null ? "" : channel.getId());
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("bulkData", json.toString())
                .build();

        apiCall = ApiClient.from(getContext()).create(ApiService.class).validateChannelName(requestBody);
        apiCall.enqueue(new ApiCallback<ResponseBody>() {
            @Override
            public void onResponse(ResponseBody response) {
                JSONObject json;
                try {
                    json = JsonUtils.parseObject(response.string());
                } catch (Exception e) {
                    json = new JSONObject();
                }

                if (json.optBoolean("success")) {
                    if (json.optJSONObject("result") != null)
                        nameValid = json.optJSONObject("result").optBoolean("is_valid");
                    else
                        nameValid = false;
                }
                else
                    nameValid = false;

                if (nameValid)
                    nameEdit.setError(null);
                else
                    nameEdit.setError("Name already exist");
            }

            @Override
            public void onFailure(IOException t) {

            }

            @Override
            public void onMessage(String message) {

            }

            @Override
            public void onError(Throwable t) {

            }
        });
    }

    /**
     * Takes the single URI from getData. Otherwise it loops over the ClipData and keeps the last
     * item, so picking three images crops only the third. requestCodeToStore is the crop code that
     * onActivityResult will later see.
     */
    public void handlePickedImage(Intent data, int requestCodeToStore) {
        Uri selectedImage = null;

        if (data.getData() == null) { // if multiple images are selected
            ClipData clip = data.getClipData();
            for (int i = 0; i < clip.getItemCount(); i++)
                selectedImage = clip.getItemAt(i).getUri();
        } else
            selectedImage = data.getData();

        if (selectedImage != null) {
            startCrop(selectedImage, requestCodeToStore);
        }
    }

    /**
     * Asks the server to delete the channel using the user id, access token and channel id. On
     * success it removes the channel, its posts and other posts with that channel id from the
     * local database. If the fragment is still attached, it then returns RESULT_OK with "data" set
     * to 1 and finishes the host.
     */
    private void requestDeleteChannel() {
        ApiCall<ResponseBody> call = ApiClient.from(getContext()).create(ApiService.class).deleteChannel(activity.getUserId(), activity.getAccessToken(), channelId);

        call.enqueue(new ApiCallback<ResponseBody>() {
            @Override
            public void onMessage(String message) {

            }

            @Override
            public void onResponse(ResponseBody response) {
                JSONObject json;
                try {
                    json = JsonUtils.parseObject(response.string());
                } catch (Exception e) {
                    json = new JSONObject();
                }

                if (json.optBoolean("success")) {
                    // These writes run in the response callback itself, not on a separate
                    // AsyncTask as the save path does.
                    CalronoDBTools.getInstance(getContext()).feedsDao().deleteChannel(channelId);
                    CalronoDBTools.getInstance(getContext()).feedsDao().deleteChannelPosts(channelId);
                    CalronoDBTools.getInstance(getContext()).otherPostsDao().deleteByChannelId(channelId);


                    if (isAdded() && getActivity() != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("data", 1);
                        getActivity().setResult(Activity.RESULT_OK, resultIntent);
                        getActivity().finish();
                    }
                }
            }

            @Override
            public void onFailure(IOException t) {

            }

            @Override
            public void onError(Throwable t) {

            }
        });

    }



    /**
     * Dispatches by request code, and only when the result is RESULT_OK. PICK results go on to
     * cropping. Crop results write the new file URI into the model: the cover field, or only the
     * profile thumbnail and not the original. Tag results rebuild the chips.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
Log.i("tag", "onActivityResult: ");
        if (requestCode == REQUEST_COVER_CROP && resultCode == Activity.RESULT_OK) {
            channel.setCover_pic(CropImage.getActivityResult(data).getUri().toString());
            ImageLoader.loadSmall(channel.getCover_pic(), coverPic);
        } else if (requestCode == REQUEST_PROFILE_CROP && resultCode == Activity.RESULT_OK) {
            channel.setProfile_pic_thumbnail(CropImage.getActivityResult(data).getUri().toString());
            loadProfilePic();
        }
        else if (requestCode == REQUEST_COVER_PICK && resultCode == Activity.RESULT_OK) {
            handlePickedImage(data, REQUEST_COVER_CROP);
        }
        else if (requestCode == REQUEST_PROFILE_PICK && resultCode == Activity.RESULT_OK) {
            handlePickedImage(data, REQUEST_PROFILE_CROP);
        }
        else if (requestCode == REQUEST_TAGS && resultCode == Activity.RESULT_OK) {
            // The old chips are removed first, so the layout shows only the returned selection.
            tagsLayout.removeAllViews();
            JSONArray selectedTags = JsonUtils.parseArray(data.getStringExtra("tags"));

            List<String> tags = new ArrayList<String>();

            if (selectedTags != null && selectedTags.length() > 0) {
                for (int i = 0; i < selectedTags.length(); i++) {
                    View v = getLayoutInflater().inflate(R.layout.projects_custom_tags_item, null, false);
                    ((TextView) v.findViewById(R.id.tagTxt)).setText(selectedTags.optString(i));
                    tagsLayout.addView(v);
                    tags.add(selectedTags.optString(i));
                }
            }
            // When no tags are returned, the model gets an empty list rather than null.
            channel.setPins(tags);


        }
    }


    // hides the first two entries, and the view entry when there is no picture
    public void hidePopupItems(PopupMenu popupMenu, boolean isProfile) {
        // Items are hidden by position, so reordering the profile_popup menu resource changes
        // which actions disappear.
        popupMenu.getMenu().getItem(0).setVisible(false);
        popupMenu.getMenu().getItem(1).setVisible(false);

        if (!isProfile && channel.getCover_pic() == null)
            popupMenu.getMenu().getItem(4).setVisible(false);
        if (isProfile && channel.getProfile_pic_thumbnail() == null)
            popupMenu.getMenu().getItem(4).setVisible(false);
    }

    /**
     * Leaves without prompting when no snapshot is loaded yet or ChannelModel.equals reports no
     * change from the snapshot. Otherwise asks before discarding.
     */
    void confirmDiscard() {
        if (originalChannel == null || originalChannel.equals(channel)) {
            // The back stack is popped and the host activity finished, on this path and after a
            // confirmed discard.
            getActivity().getSupportFragmentManager().popBackStack();
            getActivity().finish();
        }
        else {
            // Prompts only when the model differs from the snapshot. Confirming closes the shared
            // dialog and leaves without saving.
            DialogUtils.showConfirmDialog(getActivity(), getString(R.string.discard_confirmation_text),
                    R.drawable.icon_discard_header,  getResources().getColor(R.color.logout_header),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (DialogUtils.dialog != null)
                                DialogUtils.dialog.dismiss();
                            getActivity().getSupportFragmentManager().popBackStack();
                            getActivity().finish();
                        }
                    }, null,
                    getString(R.string.discard));
        }
    }

    /**
     * The done action's label reads Create or Update by mode, and tapping it runs onSaveClicked.
     * The toolbar's back arrow goes through confirmDiscard, so unsaved edits are not dropped
     * silently.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.filter_page_menu, menu);

        MenuItem done = menu.findItem(R.id.action_done);
        View view = done.getActionView();
        TextView textView = view.findViewById(R.id.menuItemText);
        textView.setText(getString(mode.equals("new") ? R.string.create : R.string.update));
        textView.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ripple_menu_item));
        textView.setOnClickListener(view1 -> onSaveClicked(view1));




        ((BaseActivity)getActivity()).setThemeColor(themeConfig.primaryColor);

        toolbarController.setTitle(getString(mode.equals("new") ? R.string.new_channel : R.string.update_channel_title));
        toolbarController.setNavigationIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_back));
        toolbarController.setMenu(menu);
        toolbarController.setNavigationClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDiscard();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is kept, so a later onCreateView returns the same hierarchy without
        // reading, binding or loading again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.new_channel, null, false);
            setHasOptionsMenu(true);
            readArguments();
            bindViews();
            setupToolbar();

            if (mode.equals("edit")) {
                // An unchanged existing name passes validateForm without a server check; the first
                // keystroke resets this flag.
                nameValid = true;
                loadChannel();
            }
            else {
                // In new mode the snapshot is taken at once from the fresh model, and the
                // listeners are attached immediately because there is nothing to load.
                originalChannel = new Gson().fromJson(new Gson().toJson(channel), ChannelModel.class);
                setupListeners();
            }
        }

        return rootView;
    }

    /**
     * Rejects a null or whitespace-only name, such as "   ", which trims to length 0, and focuses
     * the field. It then rejects a name that has not been confirmed available.
     */
    public boolean validateForm() {
        if (channel.getName() == null || channel.getName().trim().length() <= 0) {
            nameEdit.requestFocus();
            Toast.makeText(getContext(),getString(R.string.channel_mandatory_msg), Toast.LENGTH_LONG).show();
            return false;
        }
        else {
            if (!nameValid){
                Toast.makeText(getContext(),getString(R.string.channel_name_already_exist), Toast.LENGTH_LONG).show();
                return false;
            }
            return true;
        }
    }

    /**
     * Scans the stored permission array for "org_channel" and returns true on the first match. It
     * returns false when the array is null or has no such entry.
     */
    public boolean hasOrgChannelPermission(){
        JSONArray userPermission = DialogUtils.getUserPermissions(getActivity().getApplicationContext());
        if (userPermission !=null) {
            for (int i = 0; i < userPermission.length(); i++) {
                if (userPermission.optString(i).equals("org_channel"))
                    return true;
            }
        }
        return false;
    }
}
