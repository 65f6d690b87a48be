/*
 * Builds a new feed post (text with tags, picked or camera images, a single voice recording,
 * documents, or a video) or a reshare of an existing post, and either hands it back to the calling
 * screen or sends it directly. onCreate parses the intent through onNewIntent, handleIntentExtras
 * and setupFromAction, binds the views and loads the per-account upload limits. If no limits are
 * cached yet, it blocks with a sync dialog until syncReceiver fills them in. Pickers report back
 * through onActivityResult and permission prompts through onRequestPermissionsResult, both keyed
 * by request codes. Attachments accumulate in selectedUris, in doc mode alongside actualFileNames
 * and displayFileNames, with docMode, totalFileSize and tempFilePath as shared state. submitPost
 * reads all of this into one JSON payload.
 */
package mobi.calrono.app.feeds;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import mobi.calrono.app.ActivityListener;
import mobi.calrono.app.ComposerController;
import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.media.MimeTypeChecker;
import mobi.calrono.app.feeds.tagview.TaggableEditText;
import mobi.calrono.app.gcm.registration.GcmRegistry;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.permissions.PermissionCallback;
import mobi.calrono.app.permissions.PermissionHelper;
import mobi.calrono.app.newfeeds.FullScreenPlayer;
import mobi.calrono.app.sync.SyncTask;
import mobi.calrono.app.util.CircularImageView;
import mobi.calrono.app.util.AppUtils;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.app.util.SnackbarHelper;
import mobi.calrono.appsv2.camera.CameraActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is the new post activity
 */
public class NewPost extends FeedBaseActivity implements Animation.AnimationListener, ActivityListener {

    TaggableEditText postText;
    CircularImageView profileImage;
    TextView nameText;
    TextView desigText;
    LinearLayout audioLayout, bottomLayout, bottomOptions,
            imageContainer, playButton, docCollectionLayout, spinnerLayout;
    View linkDisplaySection;
    RelativeLayout folderLayout, recordingOptions, progressLayout, cameraLayout, textContainer, profileSection, videoLayout;
    ImageView headerCloseButton, playPauseIcon, closeButton, startRecordBtn, attachFilesButton,
            deleteButton;
    private ImageView imageUploadBtn;
    private ImageView cameraBtnIcon;
    TextView durationText, recButton, recordingTime;
    SeekBar seekBar;
    CircularImageView downloadButton;
    private ScrollView postContainer;
    Spinner feedbackSpinner;
    String audioFileBase;
    RelativeLayout voiceRecord;
    ProgressBar progressBar;
    TimerTask recordingTimerTask;
    private Timer recordingTimer;
    ComposerController tagHelper;
    private MediaRecorder mRecorder;
    View mediaPlayerView;
    /**
     * Attached media in the order added: image Uris in image mode, document Uris in doc mode, plus
     * the video Uri from buildVideoAttachment. In doc mode, index i here matches index i of
     * actualFileNames and displayFileNames, and submitPost reads the three lists together by that
     * index.
     */
    List<Uri> selectedUris = new ArrayList<>();
    /**
     * Generated upload names ("DOC-<millis>.<ext>") for local documents, kept parallel to
     * selectedUris.
     */
    ArrayList<String> actualFileNames = new ArrayList<>();
    /**
     * User-visible document names, kept parallel to selectedUris; removal code finds the index in
     * selectedUris before removing so this list stays aligned.
     */
    ArrayList<String> displayFileNames = new ArrayList<>();
    String action;
    JSONObject postData;
    JSONObject userDetails;
    Animation zoomInAnimation;
    PermissionHelper permissionHelper;
    Channel channel;
    Group group;
    Object sharedStream;
    /**
     * Request codes passed to startActivityForResult and compared in onActivityResult; the video
     * picker uses the literal 5 instead of a field.
     */
    int cameraRequestCode = 1;
    int imagePickRequestCode = 2;
    int docPickRequestCode = 3;
    int searchRequestCode = 4;
    /**
     * sharing makes submitPost send the post itself through NewPostTask instead of returning it to
     * the caller. docMode selects whether attachments go out as "docs" objects or as "images"
     * strings.
     */
    boolean sharing = false, docMode = false;

    /**
     * videoPickPending tells the permission result for request 180 to open the video picker when
     * docMode is false.
     */
    boolean videoPickPending = false, feedbackMode = false;
    /**
     * Path of the recorded audio, set as a side effect of getRecordingPath. While non-null,
     * submitPost treats the post as having content and attaches it under the audio keys.
     */
    private String tempFilePath = null;
    final Handler mainHandler = new Handler();
    /**
     * Seconds shown by the recording clock; each timer tick increments it, and stopRecordingTimer
     * resets it to zero.
     */
    int recordingSeconds = 0;
    private Handler progressHandler = new Handler();
    boolean recording = false;
    /**
     * Post target: "profile", "channel" or "group". submitPost adds target keys only for the last
     * two, and the header close button switches behaviour on it.
     */
    String postedIn = "profile";
    int selectedIndex;
    /**
     * Running byte total of attached local documents, compared against maxUploadSize in submitPost
     * and reduced again when a document is removed.
     */
    private float totalFileSize = 0;
    /**
     * Background fetches of remote documents. hasRunningDownloads scans them so a post cannot go
     * out while a file is still arriving.
     */
    private ArrayList<FileDownloadTask> downloadTasks = new ArrayList<>();
    /**
     * Limits from FileUtils.getUploadLimits: index 0 is the file count and index 1 the byte limit.
     * If the sync gives none, they fall back to 1 file and 1024 * 1024 = 1,048,576 bytes.
     */
    private int maxFileCount;
    private float maxUploadSize;
    private ProgressDialog syncDialog;

    /**
     * Returns true if at least one document fetch is still RUNNING. Pending, finished and
     * cancelled tasks do not count, so an empty list returns false.
     */
    private boolean hasRunningDownloads() {
        for (int i = 0; i < downloadTasks.size(); i++) {
            if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING) {
                return true;
            }
        }
        return false;
    }

    /**
     * A handler that is called with the fetching of the sync data is done.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Closing the dialog sits in a try so that a failure while closing it is only logged
            // and the limits below are still read.
            try {
                syncDialog.hide();
                syncDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // On a null result the limits fall back to one file of 1 MiB, so the screen stays
            // usable even when the sync brought no limits.
            int[] limits = FileUtils.getUploadLimits(getApplicationContext(), accountData.optString("accountId"));
            if (limits == null) {
                maxFileCount = 1;
                maxUploadSize = 1024 * 1024;
            } else {
                maxFileCount = limits[0];
                maxUploadSize = limits[1];
            }
            // The receiver removes itself after the first "app-updated" broadcast, so a later
            // broadcast does not overwrite limits that were already applied.
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(NewPost.this).unregisterReceiver(syncReceiver);
        }


    };
    /**
     * Number of document rows counted by restoreDocs, addDocument and the removal paths. When it
     * returns to zero, image, voice and camera attachment are re-enabled and doc mode ends.
     */
    int attachmentCount = 0;
    /**
     * Filled by onNewIntent from a "post" extra when an existing post is reshared: its documents,
     * tags and the whole post JSON.
     */
    JSONArray existingDocs = null;
    JSONArray existingTags = null;
    JSONObject existingPost = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results attach anything. The search screen answers with result code 1, so
        // it is handled in the else-if branch below instead.
        if (resultCode == Activity.RESULT_OK) {
            // CameraActivity returns the captured image Uri in getData. Document attach is
            // disabled because a post carries either images or documents, never both.
            if (requestCode == cameraRequestCode) {
                selectedUris.add(data.getData());
                new ImageAttachTask().execute(data.getData());
                setDocAttachEnabled(false);
                tagHelper.setMediaAttached(true);
            } else if (requestCode == imagePickRequestCode) {
                // With multi-select, getData is null and the chosen items come in ClipData
                // instead.
                if (data.getData() == null) { //multiple images selected

                    progressBar.setVisibility(View.VISIBLE);

                    // clip data present

                    ClipData mClipData = data.getClipData();

                    // Every picked image is attached. The maxFileCount limit applies only to
                    // documents, so no item is skipped here.
                    for (int i = 0; i < mClipData.getItemCount(); i++) {

                        ClipData.Item item = mClipData.getItemAt(i);

                        Uri uri = item.getUri();

                        selectedUris.add(uri);

                        // Each Uri gets its own ImageAttachTask, which inflates and adds one
                        // preview tile.
                        new ImageAttachTask().execute(uri);

                    }

                } else {
                    Uri uri = data.getData();

                    progressBar.setVisibility(View.VISIBLE);

                    selectedUris.add(uri);

                    new ImageAttachTask().execute(uri);
                }
                tagHelper.setMediaAttached(true);
                setDocAttachEnabled(false);
            } else if(requestCode == 5)
            {
                if(data!=null && data.getData()!= null) {
                    MimeTypeChecker checker = new MimeTypeChecker(getApplicationContext());
                    // The display name from DocumentFile becomes the base of the local file name
                    // built in buildVideoAttachment.
                    androidx.documentfile.provider.DocumentFile df = androidx.documentfile.provider.DocumentFile.fromSingleUri(NewPost.this,data.getData());
                    String name = df.getName();
                    if (checker.isSupported(df)) {
                        buildVideoAttachment(data.getData(), name, "video");
                    }
                    else {
                        buildVideoAttachment(data.getData(), name, "video");
                    }
                }
            }
            else if (requestCode == docPickRequestCode) {
                // Only the first maxFileCount clip items reach addDocument. For example, with a
                // limit of 3 and 5 files picked, items 0 to 2 are offered and a toast reports the
                // limit. addDocument then also counts documents already attached.
                if (data.getData() == null) { //multiple docs selected
                    ClipData mClipData = data.getClipData();
                    for (int i = 0; i < mClipData.getItemCount(); i++) {
                        if (i < maxFileCount) {
                            ClipData.Item item = mClipData.getItemAt(i);
                            Uri uri = item.getUri();
                            addDocument(uri);
                        } else {
                            break;
                        }
                    }
                    if (mClipData.getItemCount() > maxFileCount) {
                        Toast.makeText(getApplicationContext(), getString(R.string.max_upload_file_limit) + maxFileCount + " file(s).", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Uri uri = data.getData();
                    addDocument(uri);
                }
                // The scroll is delayed 500 ms so the newly added document rows are laid out
                // before the container scrolls to its bottom.
                postContainer.postDelayed(new Runnable() {
                    public void run() {
                        postContainer.scrollTo(0, postContainer.getBottom());
                    }
                }, 500);
            }
        } else if (requestCode == searchRequestCode) {
            // The search screen signals a chosen target with result code 1 and puts the kind in
            // the "activity" extra. The header close icon then changes so a tap returns to the
            // profile target.
            if (resultCode == 1) {
                headerCloseButton.setImageResource(R.drawable.icon_audio_close);
                String activity = data.getStringExtra("activity");
                // The search hands back the chosen channel or group under "_id" and "data"; it is
                // kept where loadChannelFromIntent and loadGroupFromIntent read it.
                if (activity.equals("channel")) {
                    new ChannelStore(getApplicationContext()).cacheChannels(new JSONArray().put(JsonUtils.parseObject(data.getStringExtra("data"))));
                    data.putExtra("channel_id", data.getStringExtra("_id"));
                    loadChannelFromIntent(data);
                } else if (activity.equals("group")) {
                    new GroupStore(getApplicationContext()).cacheGroups(new JSONArray().put(JsonUtils.parseObject(data.getStringExtra("data"))));
                    data.putExtra("group_id", data.getStringExtra("_id"));
                    loadGroupFromIntent(data);
                }
            }
        } else {
            // For a cancelled or failed pick, doc mode survives only if document rows already
            // exist. Cancelling the first document pick therefore drops back to image mode.
            docMode = docMode && docCollectionLayout.getChildCount() > 0;
        }
    }

    /**
     * Only image tiles get their Uri as tag (set in ImageAttachTask.onPostExecute), so the tile's
     * Uri is removed from selectedUris by equals before the tile leaves the container.
     */
    private void removeImageView(View viewToRemove, View element) {
        Log.v("calrono", "tag" + viewToRemove.getTag());
        boolean b = selectedUris.remove(viewToRemove.getTag());
        imageContainer.removeView(viewToRemove);
        Log.v("calrono", "remove result->"+b+"image"+selectedUris.toString());
        updateRecordEnabled();

        // Once the last attachment is gone, the composer is told no media is attached and
        // documents become selectable again.
        if (selectedUris.size() == 0) {
            tagHelper.setMediaAttached(false);
            setDocAttachEnabled(true);
        }
    }

    /**
     * Captures the tile so each delete icon removes only its own tile, even when several tasks add
     * tiles in any order.
     */
    public View.OnClickListener deleteClickListener(View viewToRemove) {
        return (v) -> {
            removeImageView(viewToRemove, v);
        };
    }

    public View.OnClickListener videoPickClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before any permission prompt, so the result for request 180 knows it was a
                // video pick and opens pickVideo.
                videoPickPending = true;
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(postText.getWindowToken(), 0);
                // From API 33 on, video access needs READ_MEDIA_VIDEO instead of
                // READ_EXTERNAL_STORAGE. Below API 23, permissions are granted at install, so the
                // picker opens at once.
                if (Build.VERSION.SDK_INT >= 23) {
                    String perm = Manifest.permission.READ_EXTERNAL_STORAGE;
                    if (Build.VERSION.SDK_INT >= 33) {
                        perm = Manifest.permission.READ_MEDIA_VIDEO;
                    }

                    if (androidx.core.content.ContextCompat.checkSelfPermission(getApplicationContext(), perm) != PackageManager.PERMISSION_GRANTED) {
                        androidx.core.app.ActivityCompat.requestPermissions(NewPost.this, new String[]{perm}, 180);
                    } else {
                        pickVideo();
                    }

                } else {
                    pickVideo();
                }
            }
        };

    }

    /**
     * Adds one image preview tile per Uri. The tile is inflated on the UI thread in onPreExecute,
     * the background step only records the Uri, and onPostExecute loads the image and adds the
     * tile to imageContainer.
     */
    public class ImageAttachTask extends AsyncTask<Uri, Bitmap, Bitmap> {
        ImageView pictureImg;
        ProgressBar loadingProgress;
        Uri imageUri;
        View deleteLayout;
        ImageView deleteIcon;

        @Override
        protected Bitmap doInBackground(Uri... uris) {

            try {
                // If execute is called with no Uri, the array access throws, the error is logged
                // and imageUri stays null, so onPostExecute adds no tile.
                imageUri = uris[0];
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // The tile is added even before the image finishes loading; the tile's spinner stays
            // until Picasso's onSuccess hides it.
            if (imageUri != null) {
                ImageLoader.loadMedium(imageUri.toString(), pictureImg, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        try {
                            loadingProgress.setVisibility(View.GONE);

                            // The placeholder background is cleared only after a successful load;
                            // on error the spinner and background remain.
                            pictureImg.setBackgroundColor(Color.parseColor("#00000000"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                    }
                });

                // The tag ties the tile to its entry in selectedUris so removeImageView can find
                // and remove the right Uri.
                deleteLayout.setTag(imageUri);

                imageContainer.addView(deleteLayout);

                // Hides the shared spinner shown by onActivityResult. With several images, the
                // first task to finish hides it.
                progressBar.setVisibility(View.GONE);

                updateRecordEnabled();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Inflated with a null parent; it is attached to imageContainer only in onPostExecute.
            deleteLayout = getLayoutInflater().inflate(R.layout.feed_image_disply, null, false);

            pictureImg = deleteLayout.findViewById(R.id.picture);
            deleteIcon = deleteLayout.findViewById(R.id.ivDelete);
            deleteIcon.setOnClickListener(deleteClickListener(deleteLayout));

            pictureImg.setOnClickListener(v -> {
            });

            loadingProgress = deleteLayout.findViewById(R.id.imageLoaderProgress);
            loadingProgress.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Tapping the text area shows the keyboard if the post text is not focused; if it is, the tap
     * clears focus and hides the keyboard.
     */
    private void toggleKeyboard(View v) {
        if (!postText.hasFocus()) {
            postText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInputFromWindow(postText
                    .getApplicationWindowToken(), 2, 0);
        } else {
            postText.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(postText.getWindowToken(), 0);
        }

    }


    private void scrollToBottom() {
        postContainer.scrollTo(0, postContainer.getBottom());
    }

    /**
     * Used by showDifferentFilesDialog: closing the dialog also closes the whole screen.
     */
    private void dismissAndFinish(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }


    private void launchCamera() {
        Intent cameraintent = new Intent(NewPost.this, CameraActivity.class);
        // The captured image comes back through onActivityResult under cameraRequestCode.
        startActivityForResult(cameraintent, cameraRequestCode);
    }

    /**
     * Rebuilds document rows from a post being reshared. The remove button is hidden, so restored
     * documents cannot be detached. Each accepted row is appended to the three parallel lists in
     * the same order addDocument uses.
     */
    private void restoreDocs() {
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < existingDocs.length(); i++) {
            JSONObject attachment = existingDocs.optJSONObject(i);

            View viewToAdd = inflater.inflate(R.layout.document_viewer, docCollectionLayout, false);

            RelativeLayout progressLayout = viewToAdd.findViewById(R.id.progressLayout);
            progressLayout.setVisibility(View.GONE);
            ImageView actionBtn = viewToAdd.findViewById(R.id.actionBtn);
            actionBtn.setVisibility(View.GONE);

            ImageView fileTypeImage = viewToAdd.findViewById(R.id.fileTypeImage);
            TextView fileName = viewToAdd.findViewById(R.id.fileName);
            TextView fileSize = viewToAdd.findViewById(R.id.fileSize);
            ProgressBar progressBar = viewToAdd.findViewById(R.id.download_progress_bar);

            String actualFileName = attachment.optString("actual_filename");

            progressBar.setVisibility(View.GONE);

            String extension = null;
            String value = null;

            // "filepath" of a stored document is read as a local file path, not as a Uri string.
            File imageFile = new File(attachment.optString("filepath"));

            value = FileUtils.getReadableSize(imageFile);

            // A size shown as "0 bytes" is treated as a missing file: that document is skipped
            // with a toast and the loop goes on.
            if (value.equals("0 bytes")) {
                Toast.makeText(getApplicationContext(), getString(R.string.fileAbsentToast), Toast.LENGTH_LONG).show();
                continue;
            }

            // Adds the file's byte length to totalFileSize for the upload limit check in
            // submitPost.
            totalFileSize = totalFileSize + (float) imageFile.length();

            String filename = attachment.optString("filename");

            // The extension is the text after the last dot; a name without a dot gives the whole
            // name, which then fails the whitelist below.
            extension = filename.substring(filename.lastIndexOf(".") + 1);

            // Only these nine extensions are accepted. Matching is case-sensitive, so "PDF" falls
            // through to the unsupported branch.
            if (extension.equals("pdf") || extension.equals("doc") || extension.equals("docx") ||
                    extension.equals("xls") || extension.equals("xlsx") || extension.equals("txt")
                    || extension.equals("csv") || extension.equals("ppt") || extension.equals("pptx")) {

                int drawable_id = FileUtils.getFileIcon(extension);

                fileTypeImage.setImageResource(drawable_id);
                fileName.setText(filename);
                fileSize.setText(value);

                attachmentCount++;

                docCollectionLayout.addView(viewToAdd);

                docCollectionLayout.requestFocus();
                docCollectionLayout.requestFocusFromTouch();

                // Stored as a file Uri so restored documents sit in selectedUris like picked ones
                // and submitPost can read their size through DocumentFile.
                selectedUris.add(Uri.fromFile(imageFile));
                actualFileNames.add(actualFileName);
                displayFileNames.add(filename);

            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.fileNotSupported), Toast.LENGTH_LONG).show();
                // An unsupported extension ends the whole restore, so documents after it in the
                // list are not shown.
                return;
            }


        }
    }

    /**
     * ComposerController watches postText for tags and link previews shown in linkDisplaySection.
     * submitPost later reads getLinkData only while that section is visible.
     */
    private void initTagHelper() {
        tagHelper = new ComposerController(linkDisplaySection, NewPost.this);

        tagHelper.setEditText(postText);

        tagHelper.initViews();

        tagHelper.initListeners();

    }

    /**
     * MediaRecorder needs the audio source set before the output format, and the format before the
     * encoder. The output file must be set before prepare, which the callers run afterwards
     * together with start.
     */
    private void prepareRecorder() {

        mRecorder = new MediaRecorder();

        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

        mRecorder.setOutputFormat(6);

        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        mRecorder.setAudioEncodingBitRate(256);
        mRecorder.setAudioChannels(2);
        mRecorder.setAudioSamplingRate(44100);

        // getRecordingPath also stores the path in tempFilePath, so from here on the post counts
        // as having audio.
        mRecorder.setOutputFile(getRecordingPath());

        mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mediaRecorder, int i, int i1) {
                // The info listener only logs the extra value reported by the recorder; it changes
                // no state.
                Log.v("rec", i1 + "");

            }

        });


    }

    /**
     * Sets seekBar max and progress to zero and shows the play icon, so the next recording starts
     * with a clean player.
     */
    private void resetAudioPlayer() {
        seekBar.setMax(0);
        seekBar.setProgress(0);
        playPauseIcon.setImageResource(R.drawable.icon_play);
    }

    /**
     * Checks, in this order: network, an active recording, empty content, running downloads, then
     * total document size. Only after all pass does it build the post JSON. A plain post is
     * returned to the caller; a share or feedback is sent at once. The screen finishes after
     * success, and any exception only shows an error toast.
     */
    private void submitPost() {

        if (NetworkUtils.isConnected(getApplicationContext())) {
            if (recording) {
                SnackbarHelper.createSnackbar(this, findViewById(R.id.root_layout), getString(R.string.recoding_in_progress_text)).show();
            } else if (postText.getText().toString().trim().equals("") && selectedUris.size() < 1 && tempFilePath == null) {
                // Remote documents are not put into selectedUris by addDocument, so a post whose
                // only documents are still downloading lands here. It gets the wait message
                // instead of the empty-post message.
                if (docMode && hasRunningDownloads()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.wait_for_all_downloads), Toast.LENGTH_LONG).show();
                    return;
                }
                SnackbarHelper.createSnackbar(this, findViewById(R.id.root_layout), getString(R.string.post_is_empty_text)).show();
            } else if (hasRunningDownloads()) {
                Toast.makeText(getApplicationContext(), getString(R.string.wait_for_all_downloads), Toast.LENGTH_LONG).show();
                return;
            } else {
                // Compares bytes. With the fallback limit of 1,048,576, a 3,000,000-byte total is
                // refused with a toast showing the formatted limit.
                if (totalFileSize > maxUploadSize) {
                    Toast.makeText(getApplicationContext(), getString(R.string.max_upload_limit) + FileUtils.formatSize(maxUploadSize), Toast.LENGTH_LONG).show();
                    return;
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(postText.getWindowToken(), 0);

                postData = new JSONObject();

                try {

                    Calendar calendar = Calendar.getInstance();

                    JSONArray array = new JSONArray();

                    if (docMode) {

                        // In doc mode, each attachment becomes an object built from the same index
                        // in the three parallel lists, plus the size read through DocumentFile.
                        if (selectedUris.size() == 0) {
                            return;
                        } else {

                            JSONObject attachmentObj;

                            for (int i = 0; i < selectedUris.size(); i++) {

                                attachmentObj = new JSONObject();

                                try {

                                    androidx.documentfile.provider.DocumentFile df = androidx.documentfile.provider.DocumentFile.fromSingleUri(NewPost.this,selectedUris.get(i));

                                    attachmentObj.put("filename", displayFileNames.get(i));
                                    attachmentObj.put("actual_filename", actualFileNames.get(i));
                                    attachmentObj.put("filepath", selectedUris.get(i));
                                    attachmentObj.put("filesize", df.length());

                                    Log.e(selectedUris.get(i).toString(), displayFileNames.get(i) + "-" + actualFileNames.get(i));

                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                    Toast.makeText(getApplicationContext(), getString(R.string.errorToast), Toast.LENGTH_LONG).show();
                                    return;
                                }

                                array.put(attachmentObj);
                            }
                        }
                    } else {
                        // In image mode, attachments go out as an array of Uri strings under
                        // "images".
                        for (int i = 0; i < selectedUris.size(); i++) {
                            array.put(selectedUris.get(i).toString());
                        }
                    }

                    // Only channel and group targets add target keys; a profile post carries no
                    // postedIn field.
                    if (postedIn.equals("channel")) {
                        postData.put("postedIn", "channel");
                        postData.put("channel", channel.toJson());
                        postData.put("channelId", channel.getId());

                    } else if (postedIn.equals("group")) {
                        postData.put("postedIn", "group");
                        postData.put("group", group.toJson());
                        postData.put("groupId", group.getId());
                    }

                    postData.put("timezone", DialogUtils.getTimezone());
                    postData.put("liked", false);
                    postData.put("isLocal", true);

                    if (docMode) {
                        postData.put("docs", array);

                    } else {
                        postData.put("images", array);
                    }
                    postData.put("device", "android");
                    postData.put("createdAt", DateUtils.format(calendar.getTime()));

                    // A recording is written under four keys, all holding the same local path.
                    if (tempFilePath != null) {
                        postData.put("attachment", "audios");
                        postData.put("voice", tempFilePath);
                        JSONArray audios = new JSONArray();
                        audios.put(tempFilePath);
                        postData.put("audios", audios);
                        postData.put("tempAudio", tempFilePath);
                    }

                    if (linkDisplaySection.getVisibility() == View.VISIBLE) {

                        postData.put(ApiConfig.LINK_KEY, tagHelper.getLinkData());

                    }

                    // Feedback posts carry the spinner's chosen type, the user name and device
                    // details instead of "type": "post".
                    if (feedbackMode) {
                        postData.put("feedback_type", feedbackSpinner.getSelectedItem().toString());
                        postData.put("name", DialogUtils.getUserName(getApplicationContext()));
                        postData.put("deviceInfo", JsonUtils.getDeviceInfo(this));
                    } else {
                        postData.put("type", "post");
                    }

                    if (postText.getText().toString().trim().equals("")) {
                        // Android's JSONObject removes a key when put with null, so a blank post
                        // ends up with no "text" field at all.
                        postData.put("text", null);
                    } else {
                        Editable postTextObj = postText.getText();
                        postData.put("text", postTextObj.toString());
                        // Tags from a reshared post are used as they are; otherwise they are taken
                        // from the tag spans in postText, and an empty result adds no "tags" key.
                        if (existingTags == null) {
                            JSONArray tags = DialogUtils.extractTags(postText);
                            if (tags != null && tags.length() != 0) {
                                postData.put("tags", tags);
                            }
                        } else {
                            postData.put("tags", existingTags);
                        }
                    }

                    // The outer object pairs the endpoint with the payload. The URL is built from
                    // the account and user ids and picks the feedback or feeds base by mode.
                    JSONObject postObj = new JSONObject();

                    if (feedbackMode) {
                        postObj.put("url", ApiConfig.FEEDBACK_BASE_URL + "calrono/" + accountData.optString("accountId") + "/" + accountData.optString("userId") + "/feedback/");
                    } else {
                        postObj.put("url", ApiConfig.FEEDS_BASE_URL + "feeds/" + accountData.optString("accountId") + "/" + accountData.optString("userId") + "/post/");
                    }

                    // add owner details
                    JSONObject userObj = new JSONObject();
                    // Owner details are read from preferences stored per account under
                    // "userDetails_" plus the account id.
                    JSONObject ownerDetails = PrefsHelper.getJson(getApplicationContext(), "userDetails_" + accountData.optString("accountId"));

                    userObj.put("profile_pic_thumbnail", DialogUtils.getProfilePicThumbnail(getApplicationContext()));
                    userObj.put("_id", ownerDetails.optString("userid"));
                    userObj.put("gender", ownerDetails.optString("gender"));
                    userObj.put("name", ownerDetails.optString("firstName") + " " + ownerDetails.optString("lastName"));
                    userObj.put("designations", DialogUtils.getDesignations(getApplicationContext(), accountData.optString("accountId")));

                    postData.put("owner", userObj);

                    postObj.put("data", postData);

                    // An ordinary post is returned to the calling screen with result code 2 and
                    // the JSON string under "data". Shares and feedback go through NewPostTask on
                    // a new thread, and its callback reports the outcome with toasts.
                    if (!sharing && !feedbackMode) {
                        Intent intent = new Intent();
                        intent.putExtra("data", postObj.toString());
                        setResult(2, intent);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.shraringToast), Toast.LENGTH_LONG).show();
                        NewPostTask task = new NewPostTask(this, new ResponseCallback() {
                            @Override
                            public void onResponse(String response, int status) {
                                if (status == 200) {
                                    final JSONObject response1 = JsonUtils.parseJsonObject(response);

                                    if (response1.optBoolean("success")) {
                                        if (sharing) {
                                            Toast.makeText(getApplicationContext(), getString(R.string.successToast), Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(getApplicationContext(), getString(R.string.errorToast), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), getString(R.string.serverConnFailToast), Toast.LENGTH_LONG).show();
                                }

                            }

                        }, 2, accountData.optString("accountId"), postObj, action);
                        new Thread(task).start();
                    }

                    if (feedbackMode) {
                        Toast.makeText(getApplicationContext(), getString(R.string.toast_feedback_ack), Toast.LENGTH_LONG).show();
                    }

                    // Reached on every success path. For sent posts, the screen closes before the
                    // server answers, so the callback's toasts use the application context.
                    finish();
                } catch (Exception ex) {
                    Log.e("SomeEror-->", Log.getStackTraceString(ex));
                    ex.printStackTrace();
                    Toast.makeText(getApplicationContext(), getString(R.string.errorToast), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // Offline, nothing is built or saved; the user only sees a toast and stays on the
            // screen.
            Toast.makeText(getApplicationContext(), "Sorry ! No Network Connectivity currently", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Looks up every view field from feed_new_post. onCreate must call it after setContentView and
     * before any listener or helper touches these views.
     */
    private void bindViews() {
        progressLayout = findViewById(R.id.progressLayout);
        downloadButton = (CircularImageView) findViewById(R.id.downloadButton);
        recButton = findViewById(R.id.recButton);
        profileImage = (CircularImageView) findViewById(R.id.profile_pic);
        nameText = findViewById(R.id.name);
        desigText = findViewById(R.id.desig);
        progressBar = findViewById(R.id.progressBar1);
        seekBar = findViewById(R.id.seekBar);
        postText = findViewById(R.id.postText);
        postContainer = findViewById(R.id.postContainer);
        audioLayout = findViewById(R.id.audioLayout);
        docCollectionLayout = findViewById(R.id.docCollectionLayout);
        recordingOptions = findViewById(R.id.recordingOptions);
        voiceRecord = findViewById(R.id.voiceRecord);
        spinnerLayout = findViewById(R.id.spinnerLayout);
        feedbackSpinner = findViewById(R.id.spinner);
        startRecordBtn = findViewById(R.id.startRecord);
        deleteButton = findViewById(R.id.deleteButton);
        playButton = findViewById(R.id.playButton);
        bottomLayout = findViewById(R.id.bottomLayout);
        closeButton = findViewById(R.id.close);
        headerCloseButton = findViewById(R.id.ivClose);
        playPauseIcon = findViewById(R.id.ivPlay);
        folderLayout = findViewById(R.id.folderLayout);
        imageUploadBtn = findViewById(R.id.imageUploadBtn);
        cameraLayout = findViewById(R.id.cameraLayout);
        cameraBtnIcon = findViewById(R.id.cameraBtnIcon);
        imageContainer = findViewById(R.id.imageContainer);
        bottomOptions = findViewById(R.id.bottomOptions);
        recordingTime = findViewById(R.id.recordingTime);
        linkDisplaySection = findViewById(R.id.linkDisplySection);
        textContainer = findViewById(R.id.textContainer);
        videoLayout = findViewById(R.id.videoLayout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getSessionInfo is checked first, so the screen can close before any layout is set up.
        if (FileUtils.shouldFinish(getApplicationContext(), getSessionInfo())) {
            finish();
        }
        setContentView(R.layout.feed_new_post);
        // Android calls onNewIntent only for later intents, so it is called here by hand to read
        // action, post and isFeedback from the launching intent.
        onNewIntent(getIntent());

        feedbackMode = getIntent().getBooleanExtra("isFeedback", false);

        action = getIntent().getStringExtra("action");

        // -1 marks no selection.
        selectedIndex = -1;

        bindViews();

        textContainer.setOnClickListener(view -> {
            toggleKeyboard(view);
        });

        // For a reshare, the old text is shown with tags formatted, and removing the key listener
        // makes it read-only. The raw text is only set when the post has no tags.
        if (this.existingPost != null) {
            if (!existingPost.has("tags")) {
                postText.setText(existingPost.optString("text"));
            }
            SpannableString content = DialogUtils.formatTaggedText(this, null, postText.getText().toString(), accountData);
            postText.setText(content);
            postText.setKeyListener(null);
        }

        // Without cached limits, a modal dialog blocks the screen, a receiver for "app-updated" is
        // registered and a sync is started. syncReceiver later sets the limits and closes the
        // dialog.
        int[] limits = FileUtils.getUploadLimits(getApplicationContext(), accountData.optString("accountId"));
        if (limits == null) {
            syncDialog = new ProgressDialog(this);
            syncDialog.setIndeterminate(true);
            syncDialog.setCancelable(false);
            syncDialog.setMessage(getString(R.string.wait_for_sync));
            syncDialog.show();
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver,
                    new IntentFilter("app-updated"));
            fetchSyncData();
        } else {
            maxFileCount = limits[0];
            maxUploadSize = limits[1];
        }

        progressBar.setVisibility(View.GONE);

        // Animates tiles as they are added to or removed from imageContainer.
        imageContainer.setLayoutTransition(new LayoutTransition());

        zoomInAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_in);

        zoomInAnimation.setAnimationListener(this);

        initTagHelper();

        // Runs after initTagHelper because shared text is written into postText. It may also force
        // action to "newPost" before setupFromAction reads it.
        handleIntentExtras();

        progressLayout = findViewById(R.id.progressLayout);

        downloadButton = (CircularImageView) findViewById(R.id.downloadButton);

        recButton = findViewById(R.id.recButton);
        profileImage = (CircularImageView) findViewById(R.id.profile_pic);
        nameText = findViewById(R.id.name);
        desigText = findViewById(R.id.desig);

        mediaPlayerView = getLayoutInflater().inflate(R.layout.media_player_layout, null);

        deleteButton.setVisibility(View.VISIBLE);
        profileSection = findViewById(R.id.profileSection);
        downloadButton.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);

        playButton.setVisibility(View.VISIBLE);
        durationText = findViewById(R.id.duration);
        permissionHelper = new PermissionHelper(this);

        // One base name per screen, so every recording made here is written to the same file path.
        audioFileBase = AppDatabase.getInstance(getApplicationContext()).getRecordingName();

        attachFilesButton = findViewById(R.id.attachFiles);
        attachFilesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before any permission prompt, so request 180 and request 4096 results both
                // route to the document picker.
                docMode = true;

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(postText.getWindowToken(), 0);
                if (Build.VERSION.SDK_INT >= 23) {
                    // On API 33 and up the document picker is opened without a storage permission.
                    // Between 23 and 32, a request is made only when both read and write are
                    // denied.
                    if (Build.VERSION.SDK_INT >= 33) {
                        FileUtils.pickDocuments(NewPost.this, docPickRequestCode);
                    } else if (androidx.core.content.ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED && androidx.core.content.ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        androidx.core.app.ActivityCompat.requestPermissions(
                                NewPost.this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 180);
                    } else {
                        FileUtils.pickDocuments(NewPost.this, docPickRequestCode);
                    }
                } else {
                    FileUtils.pickDocuments(NewPost.this, docPickRequestCode);
                }
            }
        });


        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.device_titlebar));
        }

        toolbar = findViewById(R.id.tool_bar);

        // Feedback mode shows the type spinner with two choices and hides the profile section;
        // submitPost reads the spinner's selected item.
        if (feedbackMode) {
            spinnerLayout.setVisibility(View.VISIBLE);
            feedbackSpinner.setVisibility(View.VISIBLE);
            profileSection.setVisibility(View.GONE);

            String[] fdbackTypes = {getString(R.string.suggestion), getString(R.string.bug)};

            ArrayAdapter fdbackAdapetr = new ArrayAdapter(NewPost.this, android.R.layout.simple_spinner_dropdown_item, fdbackTypes);
            feedbackSpinner.setAdapter(fdbackAdapetr);

            setupToolbar(getString(R.string.feedback), backClickListener());


        } else {
            setupToolbar(getString(R.string.text_title_new_post), backClickListener());
        }

        userDetails = PrefsHelper.getJson(this, "userDetails_" + accountData.optString("accountId"));

        // Gives the tag field the account and user ids it uses when suggesting people to tag.
        postText.setUser(userDetails.optString("accountId"), userDetails.optString("userid"));

        postText.setPopupAnchors(null, textContainer);

        // Must run after userDetails is loaded, because the "newPost" branch shows the user's
        // profile.
        setupFromAction();

        // Rows from a reshared post are shown, and document attach is disabled because the
        // attachment set of a reshare is fixed.
        if (existingDocs != null) {
            restoreDocs();
            setDocAttachEnabled(false);
        }

        if (!feedbackMode) {
            postText.setHint(Html.fromHtml(getString(R.string.tagInPostMsg)));
        }

        // Closing the recorder stops any recording, drops the file path and player, and brings
        // back the attachment bar and options.
        closeButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {
                stopRecording();
                audioLayout.setVisibility(View.GONE);
                recordingOptions.setVisibility(View.GONE);

                folderLayout.setEnabled(true);
                cameraLayout.setEnabled(true);
                tempFilePath = null;

                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                }
                recording = false;

                recordingTime.setText("00:00");
                mediaPlayer = null;

                bottomLayout.setVisibility(View.VISIBLE);
                bottomOptions.setVisibility(View.VISIBLE);

                resetAudioPlayer();

            }
        });

        voiceRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recording leaves doc mode and swaps the attachment options for the recording
                // controls.
                docMode = false;
                recordingOptions.setVisibility(View.VISIBLE);
                bottomOptions.setVisibility(View.GONE);
            }
        });

        videoLayout.setVisibility(View.GONE);



        videoLayout.setOnClickListener(videoPickClickListener());

        folderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Image picking leaves doc mode, so a permission result for request 4096 opens the
                // image picker. If the helper reports the permission as not yet granted, the
                // picker opens from onRequestPermissionsResult.
                docMode = false;
                if (Build.VERSION.SDK_INT >= 23) {
                    String perm = Manifest.permission.READ_EXTERNAL_STORAGE;
                    if (Build.VERSION.SDK_INT >= 33) {
                        perm = Manifest.permission.READ_MEDIA_IMAGES;
                    }

                    if (permissionHelper.checkPermission(perm, 4096)) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(postText.getWindowToken(), 0);
                        DialogUtils.pickImages(NewPost.this, imagePickRequestCode, false);
                    }
                } else {
                    DialogUtils.pickImages(NewPost.this, imagePickRequestCode, false);
                }
            }
        });

        // Tapping the image area toggles the keyboard.
        imageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInputFromWindow(postText.getApplicationWindowToken(), 2, 0);
            }
        });

        cameraLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                docMode = false;
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(postText.getWindowToken(), 0);
                if (Build.VERSION.SDK_INT >= 23) {
                    // A missing camera permission is requested with code 121; once granted,
                    // onRequestPermissionsResult opens the camera.
                    if (androidx.core.content.ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        androidx.core.app.ActivityCompat.requestPermissions(
                                NewPost.this, new String[]{Manifest.permission.CAMERA}, 121);
                    } else {
                        launchCamera();
                    }

                } else {
                    launchCamera();
                }
            }
        });

        // The button label holds the recorder state: "start" begins a recording and "stop" ends it
        // through stopRecording.
        recButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (recButton.getText().toString().trim().equals(getString(R.string.start))) {
                    try {
                        // If the microphone permission is missing, the helper asks with code 9192,
                        // and RecordPermissionCallback starts the recording once it is granted.
                        if (permissionHelper.checkPermission(Manifest.permission.RECORD_AUDIO, 9192)) {
                            if (!recording) {
                                recording = true;

                                prepareRecorder();

                                mRecorder.prepare();
                                mRecorder.start();

                                startRecordingTimer();

                                recButton.setText(R.string.stop);
                            }
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.e("Recording-->", Log.getStackTraceString(ex));
                        recording = false;
                        tempFilePath = null;
                        if (mRecorder != null) {
                            mRecorder.release();
                            mRecorder = null;
                        }

                    }

                } else if (recButton.getText().equals(getString(R.string.stop))) {
                    stopRecording();
                }

            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap creates a player for the recorded file, sets seekBar max to its
                // duration in milliseconds and starts the 100 ms progress poll. Later taps only
                // toggle between pause and resume.
                if (mediaPlayer == null) {

                    mediaPlayer = new MediaPlayer();

                    try {
                        mediaPlayer.setDataSource(tempFilePath);
                        playPauseIcon.setImageResource(R.drawable.icon_pause);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        mediaPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    mediaPlayer.start();

                    seekBar.setMax(mediaPlayer.getDuration());

                    startPlaybackProgress();

                } else if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playPauseIcon.setImageResource(R.drawable.icon_play);

                } else if (!mediaPlayer.isPlaying()) {
                    if (mediaPlayer != null) {
                        mediaPlayer.start();
                        playPauseIcon.setImageResource(R.drawable.icon_pause);
                    }

                }

                Log.v("calrono", "Audio recorded successfully");
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting the recording restores the attachment options and releases the player.
                // Setting mediaPlayer to null also stops the progress poll.
                audioLayout.setVisibility(View.GONE);
                folderLayout.setEnabled(true);
                cameraLayout.setEnabled(true);
                attachFilesButton.setEnabled(true);
                tempFilePath = null;

                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                }
                recording = false;

                recordingTime.setText("00:00");
                mediaPlayer = null;
                bottomLayout.setVisibility(View.VISIBLE);

                resetAudioPlayer();
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only when the user releases the thumb, not on every progress change.
                if (mediaPlayer != null) mediaPlayer.seekTo(seekBar.getProgress());
            }
        });

        headerCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For a channel or group target, the button returns to the profile target; for the
                // profile, it opens the search to choose a target.
                if (!postedIn.equals("profile")) {
                    resetToProfile();
                } else {
                    Intent intent = new Intent(NewPost.this, GlobalSearchFragmentActivity.class);
                    intent.putExtra("action", "select");
                    startActivityForResult(intent, searchRequestCode);
                }
            }
        });

        // A reshare with documents also disables images, voice and camera, so no new kind of
        // attachment can be added.
        if (existingDocs != null) {
            setImageAttachEnabled(false);
            voiceRecord.setClickable(false);
            setCameraEnabled(false);
        }
    }

    /**
     * Hides the keyboard before the back action so it does not stay open over the previous screen.
     */
    private View.OnClickListener backClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                onBackPressed();
            }
        };
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.filter_page_menu, menu);

        // The menu's "Post" text is a custom action view, so the click is attached to that view
        // rather than handled in onOptionsItemSelected.
        TextView menuItemText = (TextView) menu.findItem(R.id.action_done).getActionView().findViewById(R.id.menuItemText);
        menuItemText.setText(getString(R.string.post));
        menuItemText.setTextColor(themeConfig.primaryColor);

        menuItemText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPost();
            }
        });
        if (feedbackMode) {
            getActionBarHelper().setTitle(getString(R.string.new_feedback));
        } else {
            getActionBarHelper().setTitle(getString(R.string.new_post));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void finish() {
        // Frees the recorder on every exit through finish, including a submit made during an
        // aborted recording.
        if (mRecorder != null) {
            mRecorder.release();
        }
        super.finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("action")) {
                this.action = extras.getString("action");
            }
            // A "post" extra means a reshare: the old post, its documents and tags are kept, the
            // post is sent directly, and doc mode is on. Doc mode is switched on even if the JSON
            // fails to parse.
            if (extras.containsKey("post")) {
                String post = extras.getString("post");
                try {
                    this.existingPost = new JSONObject(post);
                    this.existingDocs = existingPost.optJSONArray("docs");
                    this.existingTags =  existingPost.optJSONArray("tags");
                    this.sharing = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                docMode = true;
            }
            this.feedbackMode = extras.getBoolean("isFeedback", false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While the sync dialog is up, the receiver was unregistered in onPause. If limits arrived
        // meanwhile, the receiver is run directly; otherwise it is registered again. Unregistering
        // first avoids registering it twice.
        if (syncDialog != null && syncDialog.isShowing()) {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
            if (FileUtils.getUploadLimits(getApplicationContext(), accountData.optString("accountId")) != null) {
                syncReceiver.onReceive(this, new Intent("app-updated"));
            } else {
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver,
                        new IntentFilter("app-updated"));
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (recordingTimer != null) {
            recordingTimer.cancel();
        }
        // Stops the playback poll so it does not touch the seek bar after the screen is gone.
        progressHandler.removeCallbacks(progressUpdater);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Unregistering a receiver that was never registered is harmless here; any exception
            // is only logged.
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles content shared in from another app. Text is placed after a leading newline with the
     * cursor at the start, so the user types above it. A stream is attached after a permission
     * check. A logged-out user gets a toast and the screen closes.
     */
    public void handleIntentExtras() {
        Bundle extras = getIntent().getExtras();

        if (extras == null) return;

        String msg = extras.getString(Intent.EXTRA_TEXT);
        if (msg != null && !msg.equals("")) {
            if (!JsonUtils.isLoggedIn(this)) {
                Toast.makeText(getApplicationContext(), getString(R.string.logged_out_while_share_msg), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            postText.setText("\n" + msg);
            postText.setSelection(0);
        } else {
            sharedStream = extras.get(Intent.EXTRA_STREAM);
            // Extras with neither text nor a stream leave action and sharing as they were.
            if (sharedStream == null) return;
            if (!JsonUtils.isLoggedIn(this)) {
                Toast.makeText(getApplicationContext(), getString(R.string.logged_out_while_share_msg), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            if (Build.VERSION.SDK_INT >= 23) {
                String[] perms = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                // On API 33 and up, both image and video read permissions must be granted; the
                // grant handled for request 4096 then calls handleSharedContent.
                if (Build.VERSION.SDK_INT >= 33) {
                    perms = new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
                }
                if (androidx.core.content.ContextCompat.checkSelfPermission(getApplicationContext(), perms[0]) == PackageManager.PERMISSION_GRANTED &&
                        (perms.length <= 1 || androidx.core.content.ContextCompat.checkSelfPermission(getApplicationContext(), perms[1]) == PackageManager.PERMISSION_GRANTED)) {
                    handleSharedContent(sharedStream);
                } else {
                    androidx.core.app.ActivityCompat.requestPermissions(
                            this, perms, 4096);
                }
            } else {
                handleSharedContent(sharedStream);
            }
        }
        // A share always posts to the user's profile and is sent directly, because setupFromAction
        // later sees "newPost".
        action = "newPost";
        this.sharing = true;
    }

    /**
     * A list of shared Uris must all have the same attachment type. The first item's type is kept,
     * and a different type later opens the mixed-files dialog, which closes the screen. A null
     * type closes it at once. Images become preview tiles; documents go through addDocument with
     * its limits.
     */
    private void handleSharedContent(Object stream) {
        if (stream instanceof ArrayList) {

            String mimetype = "";
            for (int i = 0; i < ((ArrayList) stream).size(); i++) {
                String type = FileUtils.getAttachmentType(this, Uri.parse(((ArrayList) stream).get(i).toString()));
                if (i == 0) {
                    if (type == null) {
                        finish();
                    } else if (mimetype.equalsIgnoreCase("not_supported")) {
                        Toast.makeText(getApplicationContext(), getString(R.string.fileNotSupported), Toast.LENGTH_LONG).show();
                        finish();
                    } else
                        mimetype = type;

                } else {
                    if (type == null) {
                        finish();
                    } else if (type.equalsIgnoreCase("not_supported")) {
                        Toast.makeText(getApplicationContext(), getString(R.string.fileNotSupported), Toast.LENGTH_LONG).show();
                        finish();
                    } else if (!mimetype.equalsIgnoreCase(type)) {
                        showDifferentFilesDialog();
                        return;
                    }
                }
            }

            // Each image is added to selectedUris and gets its own preview task, the same path as
            // a gallery pick.
            if (mimetype.equalsIgnoreCase("image")) {
                for (Object object : (ArrayList) stream) {
                    selectedUris.add(Uri.parse(object.toString()));
                    new ImageAttachTask().execute(Uri.parse(object.toString()));
                }
            } else if (mimetype.equalsIgnoreCase("doc")) {
                // Doc mode is set before the rows are added, so submitPost sends them under
                // "docs".
                docMode = true;
                for (Object object : (ArrayList) stream) {
                    addDocument(Uri.parse(object.toString()));
                }
            } else if (mimetype.equalsIgnoreCase("not_supported")) {
                Toast.makeText(getApplicationContext(), getString(R.string.fileNotSupported), Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            // A single shared item is sorted the same way; an unknown type (null) closes the
            // screen.
            String mimetype = FileUtils.getAttachmentType(this, Uri.parse(stream.toString()));

            if (mimetype != null) {
                if (mimetype.equalsIgnoreCase("image")) {
                    selectedUris.add(Uri.parse(stream.toString()));
                    new ImageAttachTask().execute(Uri.parse(stream.toString()));

                } else if (mimetype.equalsIgnoreCase("doc")) {
                    docMode = true;
                    addDocument(Uri.parse(stream.toString()));

                } else if (mimetype.equalsIgnoreCase("not_supported")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.fileNotSupported), Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {
                finish();
            }
        }
        try {
            // Scrolls after 500 ms so the rows just added are laid out first.
            postContainer.postDelayed(
                    () -> scrollToBottom(), 500);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * "newPost" shows the user's profile and lets a tap choose another target. "channelPost" and
     * "groupPost" fix the target from the intent id and hide the header close button so it cannot
     * change. Any other action leaves postedIn at "profile".
     */
    private void setupFromAction() {
        if (action != null && action.equals("newPost")) {
            showUserProfile();
            setupProfileSearch();
        } else if (action != null && action.equals("channelPost")) {
            headerCloseButton.setVisibility(View.INVISIBLE);
            // The loaders read ids from intent extras, so a fresh intent carries the id taken from
            // the launching intent.
            Intent intent = new Intent();
            intent.putExtra("channel_id", getIntent().getStringExtra("channel_id"));
            loadChannelFromIntent(intent);
        } else if (action != null && action.equals("groupPost")) {
            headerCloseButton.setVisibility(View.INVISIBLE);
            Intent intent = new Intent();
            intent.putExtra("group_id", getIntent().getStringExtra("group_id"));
            loadGroupFromIntent(intent);
        }
    }

    /**
     * Reads the channel from the local channel cache; the search result path caches it just before
     * calling this.
     */
    private void loadChannelFromIntent(Intent intent) {
        postedIn = "channel";
        channel = new ChannelStore(getApplicationContext()).getChannel(intent.getStringExtra("channel_id"));
        nameText.setText(channel.getName());
        desigText.setText(channel.getDescription());
        DialogUtils.bindProfileSection(findViewById(R.id.profileSec), channel.toJson(), JsonUtils.dpToPx(35, getApplicationContext()));
    }

    private void loadGroupFromIntent(Intent intent) {
        postedIn = "group";
        group = new GroupStore(getApplicationContext()).getGroup(intent.getStringExtra("group_id"));
        nameText.setText(group.getName());
        desigText.setText("");
        desigText.setVisibility(View.GONE);
        DialogUtils.bindProfileSection(findViewById(R.id.profileSec), group.toJson(), JsonUtils.dpToPx(35, getApplicationContext()));
    }

    /**
     * Shows the first name and the first designation, adding a count of the others: with three
     * designations it shows the first name plus " +2". A null array hides the line; an empty array
     * leaves it visible but unchanged.
     */
    private void showUserProfile() {
        DialogUtils.bindProfileSection(findViewById(R.id.profileSec), userDetails, JsonUtils.dpToPx(35, getApplicationContext()));
        nameText.setText(this.userDetails.optString("firstName"));
        JSONArray desig = JsonUtils.parseJsonArray(this.userDetails.optString("designations"));
        if (desig != null) {
            desigText.setVisibility(View.VISIBLE);

            if (desig.length() > 1) {
                desigText.setText(desig.optJSONObject(0).optString("name") + " +" + (desig.length() - 1));
            } else if (desig.length() == 1) {
                desigText.setText(desig.optJSONObject(0).optString("name"));
            }
        } else {
            desigText.setVisibility(View.GONE);
        }

    }

    private void setupProfileSearch() {
        profileSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewPost.this, GlobalSearchFragmentActivity.class);
                intent.putExtra("action", "select");
                startActivityForResult(intent, searchRequestCode);
            }
        });
    }

    public void resetToProfile() {
        headerCloseButton.setImageResource(R.drawable.ic_close);
        postedIn = "profile";
        showUserProfile();
    }


    /**
     * Voice recording is blocked while any Uri is attached, since a recording and media
     * attachments are not combined.
     */
    private void updateRecordEnabled() {
        if (selectedUris.size() > 0) {
            voiceRecord.setEnabled(false);
        } else {
            voiceRecord.setEnabled(true);
        }
    }

    /**
     * Adds one document row. Remote Drive or cloud files are downloaded in the background and are
     * not put into the lists here. Local files are checked for size and extension, then appended
     * to selectedUris, actualFileNames and displayFileNames together. Any failure shows a
     * read-error toast and logs the error.
     */
    private void addDocument(Uri uri) {
        try {

            // The count includes documents already attached. With maxFileCount 3 and 3 attached, 3
            // + 1 <= 3 fails and the file is refused.
            if (!(selectedUris.size() + 1 <= maxFileCount)) {
                Toast.makeText(getApplicationContext(), getString(R.string.max_upload_file_limit) + maxFileCount + getString(R.string.files), Toast.LENGTH_SHORT).show();
                return;

            }

            // Duplicates are found by Uri equality, so the same file reached through a different
            // Uri is not caught.
            if (selectedUris.contains(uri)) {
                Toast.makeText(getApplicationContext(), getString(R.string.file_alread_added), Toast.LENGTH_SHORT).show();
                return; // skip duplicate files
            }

            LayoutInflater inflater = LayoutInflater.from(this);

            View viewToAdd = inflater.inflate(R.layout.document_viewer, docCollectionLayout, false);

            RelativeLayout progressLayout = viewToAdd.findViewById(R.id.progressLayout);
            progressLayout.setVisibility(View.GONE);
            ImageView actionBtn = viewToAdd.findViewById(R.id.actionBtn);
            actionBtn.setImageResource(R.drawable.close_gray_vector);
            actionBtn.setVisibility(View.VISIBLE);
            ImageView fileTypeImage = viewToAdd.findViewById(R.id.fileTypeImage);
            TextView fileName = viewToAdd.findViewById(R.id.fileName);
            TextView fileSize = viewToAdd.findViewById(R.id.fileSize);
            ProgressBar progressBar = viewToAdd.findViewById(R.id.download_progress_bar);

            if (FileUtils.isDriveUri(uri) || FileUtils.isCloudUri(uri)) {
                // remote file: it is fetched in the background before it counts as attached
                String list[] = FileUtils.getRemoteFileInfo(getApplicationContext(), uri);

                String originalName = list[0];

                String extension = originalName.substring(originalName.lastIndexOf(".") + 1);

                if (extension.equals("pdf") || extension.equals("doc") || extension.equals("docx") ||
                        extension.equals("xls") || extension.equals("xlsx") || extension.equals("txt")
                        || extension.equals("csv") || extension.equals("ppt") || extension.equals("pptx")) {
                    // The upload name comes from the current time in milliseconds, for example
                    // "DOC-1700000000000.pdf". The same name is used for the downloaded local file
                    // and for its removal.
                    String actualFileName = "DOC-" + System.currentTimeMillis() + "." + extension;

                    int drawable_id = FileUtils.getFileIcon("drive");

                    fileTypeImage.setImageResource(drawable_id);
                    fileName.setText(originalName);
                    fileSize.setText(R.string.calculating);
                    // The task receives the generated name, the original name and the Uri, and is
                    // tracked in downloadTasks so submitPost waits for it.
                    FileDownloadTask task = new FileDownloadTask(this, fileTypeImage, progressBar, viewToAdd);
                    task.execute(actualFileName, originalName, uri.toString());

                    downloadTasks.add(task);

                    progressBar.setVisibility(View.VISIBLE);

                    setImageAttachEnabled(false);
                    voiceRecord.setClickable(false);
                    setCameraEnabled(false);

                    // The remove button cancels the download as well as removing the row.
                    actionBtn.setOnClickListener(downloadRemoveListener(viewToAdd, actualFileName, selectedUris.size(), uri, task));
                    docCollectionLayout.addView(viewToAdd);
                    docCollectionLayout.requestFocus();
                    docCollectionLayout.requestFocusFromTouch();
                    return;
                }

                Toast.makeText(getApplicationContext(), getString(R.string.fileNotSupported), Toast.LENGTH_LONG).show();
                return;
            } else {
                progressBar.setVisibility(View.GONE);
                androidx.documentfile.provider.DocumentFile df = androidx.documentfile.provider.DocumentFile.fromSingleUri(NewPost.this,uri);
                String value = FileUtils.getReadableDocSize(df);
                String extension = null;

                // A size shown as "0 bytes" is treated as an unreadable or missing file and
                // nothing is added.
                if (value.equals("0 bytes")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.fileAbsentToast), Toast.LENGTH_LONG).show();
                    return;
                }

                // Counted before the extension check, so a file refused as unsupported below still
                // adds its bytes to totalFileSize.
                totalFileSize = totalFileSize + (float) df.length();

                String filename = df.getName();

                extension = filename.substring(filename.lastIndexOf(".") + 1);

                if (extension.equals("pdf") || extension.equals("doc") || extension.equals("docx") ||
                        extension.equals("xls") || extension.equals("xlsx") || extension.equals("txt")
                        || extension.equals("csv") || extension.equals("ppt") || extension.equals("pptx")) {

                    int drawable_id = FileUtils.getFileIcon(extension);

                    fileTypeImage.setImageResource(drawable_id);
                    fileName.setText(filename);
                    fileSize.setText(value);

                    setImageAttachEnabled(false);
                    voiceRecord.setClickable(false);
                    setCameraEnabled(false);

                    attachmentCount++;

                    docCollectionLayout.addView(viewToAdd);

                    docCollectionLayout.requestFocus();
                    docCollectionLayout.requestFocusFromTouch();

                    // All three lists grow together here; submitPost and the removal paths depend
                    // on their indexes matching.
                    selectedUris.add(uri);
                    String actualFileName = "DOC-" + System.currentTimeMillis() + "." + extension;
                    actualFileNames.add(actualFileName);
                    displayFileNames.add(filename);

                    // The listener captures the Uri and generated name, so removal looks up the
                    // current index instead of trusting the index passed in.
                    actionBtn.setOnClickListener(fileRemoveListener(viewToAdd, actualFileName, selectedUris.size() - 1, uri));

                    viewToAdd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Tapping a row opens the file with its MIME type.
                            FileUtils.openFile(NewPost.this, uri, df.getType());
                        }
                    });

                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.fileNotSupported), Toast.LENGTH_LONG).show();
                    return;
                }

            }

        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), getString(R.string.fileNotReadToast), Toast.LENGTH_SHORT).show();
            AppUtils.logError(getApplicationContext(), ex, null);
            ex.printStackTrace();
        }
    }

    View.OnClickListener fileRemoveListener(View viewToRemove, String name, int index, Uri uri) {
        return (v) -> {
            removeMediaAttachment(viewToRemove, uri, name, index, v);
        };
    }

    /**
     * The index is found before removing the Uri so the display name at the same position can be
     * removed too. The generated name is removed by value. When no documents remain, the other
     * attachment kinds come back and doc mode ends.
     */
    private void removeMediaAttachment(View viewToRemove, Uri uri, String name, int index, View v) {

        docCollectionLayout.removeView(viewToRemove);
        int position = selectedUris.indexOf(uri);
        selectedUris.remove(uri);
        actualFileNames.remove(name);
        attachmentCount--;

        try {
            androidx.documentfile.provider.DocumentFile df = androidx.documentfile.provider.DocumentFile.fromSingleUri(this,uri);
            // The size is read again from the Uri and subtracted, undoing what addDocument added.
            totalFileSize = totalFileSize - (float) df.length();
            displayFileNames.remove(position);
        } catch (Exception ex) {
            ex.printStackTrace();
            AppUtils.logError(getApplicationContext(), ex, null);
        }

        if (attachmentCount == 0) {
            setImageAttachEnabled(true);
            voiceRecord.setClickable(true);
            setCameraEnabled(true);
            docMode = false;
        }
    }

    View.OnClickListener downloadRemoveListener(View viewToRemove, String name, int index, Uri uri, FileDownloadTask task) {
        return (v) -> {
            cancelDownloadAndRemove(task, viewToRemove, name, uri, index, v);
        };
    }

    /**
     * Stops a running download, removes the row and deletes any local copy by its generated name.
     * The display name is removed only if the Uri had reached selectedUris, since remote documents
     * are not added there by addDocument.
     */
    private void cancelDownloadAndRemove(FileDownloadTask task, View viewToRemove, String name, Uri uri, int index, View v) {
        if (task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }

        docCollectionLayout.removeView(viewToRemove);
        actualFileNames.remove(name);
        int position = selectedUris.indexOf(uri);
        selectedUris.remove(uri);

        try {
            androidx.documentfile.provider.DocumentFile df = androidx.documentfile.provider.DocumentFile.fromSingleUri(this,uri);
            totalFileSize = totalFileSize - (float) df.length();
            new File(FileUtils.getFilePath(getApplicationContext(), name)).delete();
            if (position != -1)
                displayFileNames.remove(position);
        } catch (Exception ex) {
            ex.printStackTrace();
            AppUtils.logError(getApplicationContext(), ex, null);
        }

        attachmentCount--;

        if (attachmentCount == 0) {
            setImageAttachEnabled(true);
            voiceRecord.setClickable(true);
            setCameraEnabled(true);
            docMode = false;
        }
    }

    /**
     * Removes the row of a document that could not be added and tells the user.
     */
    public void DriveFileAddingError(View viewToRemove) {
        docCollectionLayout.removeView(viewToRemove);
        Toast.makeText(getApplicationContext(), getString(R.string.fileNotaddedToast), Toast.LENGTH_LONG).show();
    }


    /**
     * These toggles use setClickable, while stopRecording uses setEnabled; the two are separate
     * switches. Calling setOnClickListener later sets clickable back to true.
     */
    private void setCameraEnabled(boolean b) {
        if (b) {
            cameraBtnIcon.setImageResource(R.drawable.camera_vector_active);
            cameraLayout.setClickable(true);
        } else {
            cameraBtnIcon.setImageResource(R.drawable.camera_vector_inactive);
            cameraLayout.setClickable(false);
        }
    }

    private void setDocAttachEnabled(boolean b) {
        if (b) {
            attachFilesButton.setImageResource(R.drawable.document_attach_vector_active);
            attachFilesButton.setClickable(true);
        } else {
            attachFilesButton.setImageResource(R.drawable.document_attach_vector_inactive);
            attachFilesButton.setClickable(false);
        }
    }

    private void setImageAttachEnabled(boolean b) {
        if (b) {
            imageUploadBtn.setImageResource(R.drawable.image_vector_active);
            folderLayout.setClickable(true);
        } else {
            imageUploadBtn.setImageResource(R.drawable.image_vector_inactive);
            folderLayout.setClickable(false);
        }
    }

    /**
     * Formats seconds as two-digit minutes and seconds. For example, 125 gives (125 % 3600) / 60 =
     * 2 and 125 % 60 = 5, so "02:05". Past an hour the minutes wrap: 3725 also gives "02:05".
     */
    public String formatTime(int seconds) {
        int hour = (seconds % 3600) / 60;

        int minute = seconds % 60;

        return String.format("%02d:%02d", hour, minute);

    }

    /**
     * A java.util.Timer fires every 1000 ms from the start, on its own thread, so each tick is
     * posted to a main-thread Handler before touching the view. The first tick shows "00:00". The
     * timer is kept in a field so stopRecordingTimer and onDestroy can cancel it.
     */
    public void startRecordingTimer() {
        final Handler handler = new Handler();
        Timer timer = new Timer();
        recordingTimer = timer;

        recordingTimerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> {
                    updateTime();
                });
            }

            private void updateTime() {
                String timeText = formatTime(recordingSeconds);
                recordingTime.setText(timeText);
                recordingSeconds++;
            }
        };

        timer.schedule(recordingTimerTask, 0, 1000);

    }

    /**
     * Must only run after startRecordingTimer, since both fields are dereferenced. Resetting the
     * count makes the next recording start at zero.
     */
    public void stopRecordingTimer() {
        recordingTimerTask.cancel();
        recordingTimerTask = null;
        recordingTimer.cancel();
        recordingTimer = null;
        recordingSeconds = 0;
    }

    /**
     * Runs the same start sequence as the record button once the microphone permission asked for
     * with code 9192 is granted. A prepare failure is only logged before start is called.
     */
    private class RecordPermissionCallback extends PermissionCallback {
        @Override
        public void onGranted(int requestCode) {
            if (!recording) {
                recording = true;
                recButton.setText(R.string.stop);

                prepareRecorder();

                try {
                    mRecorder.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mRecorder.start();

                startRecordingTimer();
            }
        }
    }

    private String getRecordingPath() {
        // Mode 0 is Context.MODE_PRIVATE, so recordings live in app-private storage. The base name
        // is fixed for the screen, so each new recording overwrites the last file.
        File root = getDir(DialogUtils.recordingDir, 0);
        if (!root.exists()) {
            root.mkdirs();
        }
        tempFilePath = root.getAbsolutePath() + "/" + audioFileBase + DialogUtils.recordingExtension;
        return tempFilePath;
    }

    /**
     * Acts only while a recorder exists and is recording. It finalizes the file, shows the
     * playback controls and disables the other attachment buttons until the recording is deleted
     * or closed.
     */
    private void stopRecording() {
        if (mRecorder!=null) {
            if (recording == true) {
                mRecorder.stop();
                mRecorder.release();
                mRecorder = null;

                audioLayout.setVisibility(View.VISIBLE);
                recordingOptions.setVisibility(View.GONE);
                bottomOptions.setVisibility(View.VISIBLE);

                folderLayout.setEnabled(false);
                cameraLayout.setEnabled(false);
                attachFilesButton.setEnabled(false);
                stopRecordingTimer();
                recording = false;
                recButton.setText(R.string.start);

                bottomLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Removing any pending run first keeps repeated calls from starting parallel polls.
     */
    public void startPlaybackProgress() {
        progressHandler.removeCallbacks(progressUpdater);
        progressHandler.postDelayed(progressUpdater, 100);
    }

    /**
     * Polls every 100 ms while a player exists, updating the seek bar and elapsed time only while
     * it plays. Once mediaPlayer is set to null, it stops rescheduling itself.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (seekBar != null && mediaPlayer != null && mediaPlayer.isPlaying()) {
                seekBar.setProgress(mediaPlayer.getCurrentPosition());
                durationText.setText(DialogUtils.formatDuration(mediaPlayer.getCurrentPosition()));
            }

            if (mediaPlayer != null) {
                progressHandler.postDelayed(this, 100);
            }
        }
    };


    /**
     * Routes permission results by request code: 9192 for the microphone, 4096 for shared content
     * or image/document picking, 121 for the camera, and 180 for document or video picking. Any
     * other code goes to permissionHelper.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 9192) {
            permissionHelper.handleResult(requestCode, new RecordPermissionCallback(), permissions, grantResults);
        } else {
            if (requestCode == 4096) {
                // For a share, a denied permission closes the screen, since the shared files
                // cannot be read.
                if (sharing) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        handleSharedContent(sharedStream);
                    } else {
                        finish();
                    }
                } else {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(postText.getWindowToken(), 0);
                        if (!docMode) {
                            DialogUtils.pickImages(NewPost.this, imagePickRequestCode, false);
                        } else {
                            FileUtils.pickDocuments(NewPost.this, docPickRequestCode);
                        }
                    }
                }
            } else if (requestCode == 121) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                }
            } else if (requestCode == 180) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Doc mode wins over a pending video pick when both flags are set.
                    if (docMode) {
                        FileUtils.pickDocuments(NewPost.this, docPickRequestCode);
                    } else if (videoPickPending) {
                        pickVideo();
                    }
                }
            } else {
                permissionHelper.handleResult(requestCode, null, permissions, grantResults);
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so its only button both closes it and finishes the screen.
     */
    private void showDifferentFilesDialog() {
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(NewPost.this);
        alertDialogBuilder
                .setMessage(R.string.differentFilesMsg)
                .setCancelable(false)
                .setNegativeButton("Ok", (dialog, id) -> dismissAndFinish(dialog, id));

        android.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Builds the sync request off the main thread, then runs SyncTask on the thread pool with the
     * sync URL and the request body. syncReceiver, registered in onCreate, listens for
     * "app-updated".
     */
    private void fetchSyncData() {
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                return GcmRegistry.buildSyncRequest(getApplicationContext());
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);
                new SyncTask(getApplicationContext(), 1, jsonObject).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new String[]{ApiConfig.SYNC_URL, jsonObject.toString()});
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }
    /**
     * Opens any content provider's video chooser; the result comes back under request code 5.
     */
    private void   pickVideo()
    {
        Intent i = new Intent();
        i.setType("video/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(i,5);
    }

    /**
     * Describes a picked video as a JSON attachment with its path, names, extension and sizes,
     * then adds it to selectedUris and starts a preview task. If the file does not exist or any
     * step fails, a toast is shown and null is returned.
     */
    private JSONObject buildVideoAttachment(Uri videoUri, String fileName, String type) {
        try {
            androidx.documentfile.provider.DocumentFile df = androidx.documentfile.provider.DocumentFile.fromSingleUri(NewPost.this,videoUri);

            if (df.exists()) {
                String filepath = df.getName();
                String extension = filepath.substring(filepath.lastIndexOf(".") + 1);
                String cameraLocalFile = FileUtils.getLocalFilePath(getApplicationContext(), fileName + "." + extension);
                File cameraPhotoFile = new File(cameraLocalFile);
                JSONObject object = new JSONObject();
                JsonUtils.putValue(object, "filepath", videoUri.toString());
                JsonUtils.putValue(object, "localFilePath", fileName + "." + extension);
                JsonUtils.putValue(object, "mode", "new");
                JsonUtils.putValue(object, "type", type);
                JsonUtils.putValue(object, "filename", filepath);
                JsonUtils.putValue(object, "fileExtension", extension);
                JsonUtils.putValue(object, "filesize", df.length());
                JsonUtils.putValue(object, "displyFileSize", FileUtils.formatSize(df.length()));
                JsonUtils.putValue(object, "local", true);
                if(type.equals("video"))
                JsonUtils.putValue(object, "sub_type", "video");

                // The Uri added here is built from the content Uri's path part, and the preview
                // task gets the same path string.
                selectedUris.add(Uri.parse(videoUri.getPath()));

                new VideoAttachTask().execute(videoUri.getPath());

                return object;
            } else
                Toast.makeText(getApplicationContext(), R.string.could_not_complete, Toast.LENGTH_SHORT).show();

        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.could_not_complete, Toast.LENGTH_SHORT).show();
        }
        return null;
    }

    /**
     * Adds a video preview tile. The layout is inflated in onPreExecute, the background step only
     * records the path, and onPostExecute sets the thumbnail and a tap handler that opens
     * FullScreenPlayer.
     */
    public class VideoAttachTask extends AsyncTask<String, Float, Void> {
        String videoPath;
        ImageView thumbnail;
        View deleteLayout;
        ImageView deleteIcon;
        ProgressBar progressBar;

        @Override
        protected Void doInBackground(String... params) {
            videoPath = params[0];
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Toast.makeText(NewPost.this, videoPath.toString(), Toast.LENGTH_SHORT).show();
            // A cached frame is shown at once. On a cache miss, null comes back and
            // loadVideoThumbnail sets the image later.
            Bitmap bitmap = getCachedThumbnail(this.videoPath, this.thumbnail);
            if(bitmap!=null) {
                this.thumbnail.setImageBitmap(bitmap);
            }
            this.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), FullScreenPlayer.class);
                    String path = VideoAttachTask.this.videoPath;
                    if (path != null) {
                        intent.putExtra("uri", path);
                        startActivity(intent);
                    }
                }
            });
            imageContainer.addView(deleteLayout);
            this.progressBar.setVisibility(View.GONE);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.deleteLayout = getLayoutInflater().inflate(R.layout.feed_video_display, null, false);
            this.thumbnail = deleteLayout.findViewById(R.id.thumbPrev);
            this.deleteIcon = this.deleteLayout.findViewById(R.id.ivDelete);
            this.deleteIcon.setOnClickListener(deleteClickListener(deleteLayout));
            this.progressBar = this.deleteLayout.findViewById(R.id.videoLoaderProgress);
            this.progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads a frame from the video with MediaMetadataRetriever. The headers variant of
     * setDataSource lets a network URL be read, and getFrameAtTime with no argument lets the
     * retriever pick the frame. The retriever is released in every case, and any failure is
     * rethrown as a Throwable.
     */
    public Bitmap retrieveVideoFrame(String url) throws Throwable {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            if (Build.VERSION.SDK_INT >= 14) {
                retriever.setDataSource(url, new HashMap<>());
            } else {
                retriever.setDataSource(url);
            }
            bitmap = retriever.getFrameAtTime();
        } catch (Exception e) {
            e.printStackTrace();
            throw new Throwable("Exception in retriveVideoFrameFromVideo(String videoPath)"
                    + e.getMessage());
        } finally {
            if (retriever != null) {
                retriever.release();
            }
        }
        return bitmap;
    }


    /**
     * Tries the path as a URL first: if it parses, a frame is read with MediaMetadataRetriever. A
     * MalformedURLException, as for a plain file path with no scheme, falls back to ThumbnailUtils
     * with MINI_KIND. The serial executor runs the loads one at a time, and a non-null result is
     * cached and shown.
     */
    private void loadVideoThumbnail(String url, ImageView view) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try
                {
                    URL videoUrl = new URL(url);
                    Log.i("bitmap", "doInBackground: "+videoUrl);
                    return retrieveVideoFrame(url);

                } catch (MalformedURLException ex) {
                    ex.printStackTrace();
                    return ThumbnailUtils.createVideoThumbnail(url, MediaStore.Video.Thumbnails.MINI_KIND);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);
                if(result!= null) {
                    thumbnailCache.put(url,result);

                    view.setImageBitmap(result);
                }
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Thumbnails keyed by the video path string, filled by loadVideoThumbnail and read by
     * getCachedThumbnail.
     */
    HashMap<String, Bitmap> thumbnailCache;

    /**
     * Returns the cached bitmap, or starts a background load and returns null so the caller leaves
     * the thumbnail for the loader to set.
     */
    private Bitmap getCachedThumbnail(String videoPath, ImageView thumbnail) {
        if (thumbnailCache.get(videoPath.toString()) != null) {
            return thumbnailCache.get(videoPath);
        } else {
            loadVideoThumbnail(videoPath, thumbnail);
        }
        return null;
    }

}
