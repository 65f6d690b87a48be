/*
 * Lets the user collect attachments from the camera, the gallery or the document picker, pick tags
 * in a bottom-sheet editor, and return the collected list as the activity result. Each picker
 * result reaches onActivityResult and goes to a handler that checks the extension (and, for
 * documents, the size) before building an Attachments entry. The entry is appended to the
 * attachments list, which the grid adapter also holds, and the adapter is notified. URIs that
 * FileHelper reports as Drive URIs go through uploadFile instead, which adds a "downloading" entry
 * and swaps in the local URI when FileDownloadTask reports back. The list, tags and in-flight
 * Drive URIs survive recreation through the state Bundle, and tag ids are copied onto the
 * attachments only when Done is pressed.
 */
package mobi.calrono.app.systemapps.projectsandtasks.attachments;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import kotlin.Pair;

import mobi.calrono.app.databinding.ActivityAttachmentsBinding;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.FileHelper;
import mobi.calrono.app.feeds.GalleryPicker;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.systemapps.projectsandtasks.BaseProjectActivity;
import mobi.calrono.app.systemapps.projectsandtasks.GridSpacingDecoration;
import mobi.calrono.app.systemapps.projectsandtasks.ProjectEditorTask;
import mobi.calrono.app.systemapps.projectsandtasks.models.Attachments;
import mobi.calrono.app.systemapps.projectsandtasks.models.TagsDetail;
import mobi.calrono.app.systemapps.projectsandtasks.tasks.TagsAdapter;
import mobi.calrono.app.util.UriMetadataReader;
import mobi.calrono.appsv2.camera.CameraActivity;
import mobi.calrono.appsv2.DownloadCallback;
import mobi.calrono.appsv2.FileDownloadTask;

import org.json.JSONObject;

public class PNTFileUploadActivity extends BaseProjectActivity implements View.OnClickListener, AttachmentsAdapter.AttachmentListener {

  /**
   * Request codes that onActivityResult uses to route a result to the camera, gallery or document
   * handler.
   */
  private final int REQUEST_CAMERA = 1;
  private final int REQUEST_GALLERY = 2;
  private final int REQUEST_DOCUMENTS = 3;
  private final String cameraUriKey = "camera_uri";
  /**
   * Bundle keys shared by onSaveInstanceState and onCreate; both sides must use the same key for
   * the state to come back.
   */
  private final String attachedItemsKey = "attachedItems";
  private final String attachedTagsKey = "attachedtags";
  private final String attachedIdsKey = "attachedIds";
  private final String driveFilesKey = "driveFiles";
  /**
   * The adapter is built with this same list instance, so additions here appear once the adapter
   * is notified; after a restore the field is replaced, and the new list is handed to the adapter.
   */
  private List<Attachments> attachments = new ArrayList<>();
  private List<TagsDetail> selectedTags = new ArrayList<>();
  /**
   * Tag ids from the picker, written onto every attachment by applyTagsToAttachments just before
   * the result is returned.
   */
  private List<String> selectedTagIds = new ArrayList<>();
  /**
   * Maps a Drive file id (underscore form) to its source URI string while its download runs;
   * entries are removed in the download callbacks and saved across recreation.
   */
  private HashMap<String, String> driveFileUris = new HashMap<>();
  /**
   * 10 MiB, that is 10,485,760 bytes, compared against raw byte sizes; the user-facing messages
   * call it "10 MB".
   */
  public static int MAX_FILE_SIZE = 1024 * 1024 * 10;
  private AttachmentsAdapter attachmentsAdapter;
  private TagsAdapter tagsAdapter;
  /**
   * Extensions are matched with an exact contains lookup, so whatever FileHelper returns must
   * equal one of these strings.
   */
  private ArrayList<String> supportedExtensions = new ArrayList<>(Arrays.asList("jpg", "jpeg", "pdf", "doc", "docx", "xls", "xlsx", "txt", "png", "csv", "ppt", "pptx"));
  private ActivityAttachmentsBinding binding;

  /**
   * Must run first in onCreate: it creates the binding and both adapters, and assigns toolbar,
   * which the later setup steps use.
   */
  private void initViews() {

    screenTitle = getString(R.string.attachments);
    binding = DataBindingUtil.setContentView(PNTFileUploadActivity.this, R.layout.projects_add_attachments_layout);
    toolbar = binding.toolbarLayout.toolBar;
    showEmptyView();
    binding.tagsLayout.setVisibility(View.GONE);

    GridLayoutManager layoutManager = new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false);
    binding.attachmentsRecyclerView.setLayoutManager(layoutManager);
    int spanCount = 2;
    int spacing = getResources().getDimensionPixelSize(R.dimen.margin_20_dp);
    binding.attachmentsRecyclerView.addItemDecoration(new GridSpacingDecoration(spacing, spanCount));

    binding.tagsRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
    tagsAdapter = new TagsAdapter(this, TagsAdapter.VIEW_MODE, null);
    binding.tagsRecyclerView.setAdapter(tagsAdapter);

    DisplayMetrics displaymetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    // The activity is passed as the AttachmentListener, so the adapter can call onAttachmentsEmpty
    // to bring back the empty view.
    attachmentsAdapter = new AttachmentsAdapter(this, attachments, displaymetrics, this);
    binding.attachmentsRecyclerView.setAdapter(attachmentsAdapter);
  }

  /**
   * Calls super.onBackPressed directly so that this class's override, which would show the discard
   * dialog again, is bypassed.
   */
  private void onBackConfirmed(DialogInterface dialogInterface, int i) {
    super.onBackPressed();
    dialogInterface.dismiss();
  }

  /**
   * Puts the tag picker in the editor sheet and seeds ProjectEditorTask with the current selection
   * so it opens preselected; saveEdit reads the picker's result back when Done is pressed.
   */
  private void showTagsPicker() {
    View tagsPickerView = getLayoutInflater().inflate(R.layout.custom_add_tags_layout, null);
    tagsPickerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

    binding.editorContainer.removeAllViews();
    binding.editorContainer.addView(tagsPickerView);
    openEditorSheet();
    JSONObject data = JsonUtils.buildJson("hintText", R.string.search_here,
        "selectedTags", selectedTags, "selectedTagsIds", selectedTagIds);
    editor = new ProjectEditorTask(PNTFileUploadActivity.this, 5, tagsPickerView, data, false);
    editor.start();

    toolbarController.setTitle("Select Tags");
  }

  /**
   * Used by the Drive flow in uploadFile, which has already built and checked the entry.
   */
  private void addAttachment(Attachments attachment) {

    attachments.add(attachment);
    if (attachments.size() > 0) {
      showAttachmentList();
    }
    attachmentsAdapter.notifyItemInserted(attachments.size() - 1);
    binding.attachmentsRecyclerView.smoothScrollToPosition(attachments.size() - 1);
  }

  /**
   * Size is checked before the extension, in bytes: 12,000,000 exceeds 10,485,760 and only shows
   * the limit toast. Null metadata or any exception gives a generic failure toast and adds
   * nothing.
   */
  private void handleDocumentUri(Uri uri, String type, String fileId) {

    try {
      Pair<String, Long> details = UriMetadataReader.getNameAndSize(this, uri);

      if (details != null) {
        if (details.getSecond() <= MAX_FILE_SIZE) {
          String name = details.getFirst();
          String extension = FileHelper.getExtensionFromName(this, uri);

          if (!supportedExtensions.contains(extension)) {
            Toast.makeText(getApplicationContext(), R.string.fileNotSupported, Toast.LENGTH_SHORT).show();
            return;
          }

          // The id arrives in underscore form from handleDocumentResult and is turned back into a
          // dashed UUID for the attachment.
          addAttachmentFromUri(uri, type, fileId.replace("_", "-"), false);

        } else {
          Toast.makeText(getApplicationContext(), getString(R.string.max_upload_limit) + " 10 MB", Toast.LENGTH_LONG).show();
        }

      } else {
        Toast.makeText(getApplicationContext(), R.string.could_not_complete, Toast.LENGTH_SHORT).show();
      }

    } catch (Exception e) {
      e.printStackTrace();
      Toast.makeText(getApplicationContext(), R.string.could_not_complete, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * A multi-selection arrives as ClipData with getData() null, and a single pick arrives in
   * getData(). Each URI gets a fresh UUID in underscore form. Drive URIs go to uploadFile, and all
   * others go to handleDocumentUri. A null intent does nothing.
   */
  private void handleDocumentResult(Intent data) {

    if (data != null) {
      if (data.getData() == null) {
        ClipData clipData = null;
        // getClipData is only available from API 16, hence the guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          clipData = data.getClipData();
        }
        if (clipData != null) {
          for (int i = 0; i < clipData.getItemCount(); i++) {
            Uri uri = clipData.getItemAt(i).getUri();
            String uid = (UUID.randomUUID().toString()).replace("-", "_");
            if (FileHelper.isDriveUri(uri) || FileHelper.isDriveDocumentUri(uri)) {
              uploadFile(uid, uri);
            } else {
              handleDocumentUri(uri, "doc", uid);
            }
          }
        }
      } else {
        Uri uri = data.getData();
        String uid = (UUID.randomUUID().toString()).replace("-", "_");
        if (FileHelper.isDriveUri(uri) || FileHelper.isDriveDocumentUri(uri)) {
          uploadFile(uid, uri);
        } else {
          handleDocumentUri(uri, "doc", uid);
        }
      }
    }
  }

  /**
   * Metadata comes from UriMetadataReader for camera results and non-Drive URIs, and from
   * FileHelper.queryNameAndSize for Drive URIs. If reading throws, the URI's last path segment
   * becomes the name. An unsupported extension returns before anything is added.
   */
  private void addAttachmentFromUri(Uri uri, String type, String fileId, boolean imageResult) {

    Log.i("CHECKDRIVE", uri + " " + type + " " + fileId + " " + imageResult);

    Attachments attachment = new Attachments();
    // Used as the name when no metadata was read and nothing threw.
    String fallbackName = "NA";

    Pair<String, Long> details = null;
    try {

      if (imageResult) {
        details = UriMetadataReader.getNameAndSize(this, uri);
      } else if (FileHelper.isDriveUri(uri) || FileHelper.isDriveDocumentUri(uri)) {
        String[] nameAndSize = FileHelper.queryNameAndSize(getApplicationContext(), uri);
        String name = nameAndSize[0];
        String size = nameAndSize[1];

        attachment.setName(name);
        attachment.setSize(Long.parseLong(size));
        // Keeps the Drive name in place, because details stays null on this path and the else
        // branch at the end writes fallbackName.
        fallbackName = name;

      } else {
        details = UriMetadataReader.getNameAndSize(this, uri);
      }

    } catch (Exception e) {
      e.printStackTrace();
      fallbackName = uri.getLastPathSegment();
    }

    String extension = FileHelper.getExtensionFromUri(getApplicationContext(), uri);
    if (!supportedExtensions.contains(extension)) {
      Toast.makeText(getApplicationContext(), R.string.fileNotSupported, Toast.LENGTH_SHORT).show();
      return;
    }

    if (details != null) {
      attachment.setName(details.getFirst());
      // The reader's size is stored divided by 1024 with integer division, for example 204,800
      // bytes becomes 200; the Drive branch stores the parsed value unchanged.
      attachment.setSize(details.getSecond() / 1024);

    } else {
      attachment.setName(fallbackName);
    }
    attachment.setTempUri(uri.toString());
    attachment.setContentType(type);
    attachment.setFileExtension(extension);
    attachment.setFileId(fileId);
    attachments.add(attachment);

    if (attachments.size() > 0) showAttachmentList();
    attachmentsAdapter.notifyItemInserted(attachments.size() - 1);
    binding.attachmentsRecyclerView.smoothScrollToPosition(attachments.size() - 1);
  }

  /**
   * Passes the same selectedTagIds list to every attachment.
   */
  private void applyTagsToAttachments() {
    for (Attachments attachment : attachments) {
      attachment.setTags(selectedTagIds);
    }
  }

  private void showAttachmentList() {
    binding.attachmentsLayout.setVisibility(View.VISIBLE);
    binding.emptyLayout.setVisibility(View.GONE);
  }

  private void showEmptyView() {
    binding.attachmentsLayout.setVisibility(View.GONE);
    binding.emptyLayout.setVisibility(View.VISIBLE);
  }

  private void openCamera() {
    // CameraActivity's result is expected in data.getData(); onActivityResult shows a toast when
    // it is null.
    startActivityForResult(new Intent(this, CameraActivity.class), REQUEST_CAMERA);
  }

  /**
   * Checks the extension and then the byte size (11,000,000 is over 10,485,760 and is rejected).
   * Only then does it add an entry marked "downloading" and start FileDownloadTask with the URI
   * string and the extension. The attachment keeps the dashed id, while driveFileUris is keyed by
   * the underscore id it received.
   */
  private void uploadFile(String fileId, Uri uri) {

    String[] nameAndSize = FileHelper.queryNameAndSize(getApplicationContext(), uri);
    String name = nameAndSize[0];
    String extension = FileHelper.getExtensionFromUri(getApplicationContext(), uri);

    if (!supportedExtensions.contains(extension)) {
      Toast.makeText(getApplicationContext(), R.string.fileNotSupported, Toast.LENGTH_SHORT).show();
      return;
    }

    long size = Long.parseLong(nameAndSize[1]);
    Attachments attachment = new Attachments();
    attachment.setSize(size);
    attachment.setName(name);
    attachment.setFileExtension(extension);

    attachment.setContentType("doc");
    attachment.setFileUploadStatus("downloading");
    attachment.setTempUri(uri.toString());
    attachment.setFileId(fileId.replace("_", "-"));

    if (size > MAX_FILE_SIZE) {
      Toast.makeText(getApplicationContext(), getString(R.string.max_upload_limit) + " 10 MB", Toast.LENGTH_LONG).show();
      return;
    }

    addAttachment(attachment);

    driveFileUris.put(fileId, uri.toString());

    new FileDownloadTask(getApplicationContext(), new DownloadCallback() {

      // Re-reads metadata from the original URI and updates the entry only when that succeeds.
      // Otherwise the entry keeps its "downloading" status and the driveFileUris key stays.
      @Override
      public void onDownloaded(String uid, Uri localUri) {

        Pair<String, Long> details = UriMetadataReader.getNameAndSize(PNTFileUploadActivity.this, uri);
        if (details != null) {

          driveFileUris.remove(uid);

          attachment.setTempUri(localUri.toString());
          // An empty status marks the download as finished.
          attachment.setFileUploadStatus("");

          updateUploadedAttachment(attachment);
        }
      }

      @Override
      public void onDownloadFailed(String uid) {
        driveFileUris.remove(uid);
      }
    }, fileId).execute(uri.toString(), extension);
  }

  /**
   * Finds the entry by fileId, replaces the first match and refreshes the whole adapter; with no
   * match nothing changes.
   */
  private void updateUploadedAttachment(Attachments attachment) {
    for (int j = 0; j < attachments.size(); j++) {
      Attachments a = attachments.get(j);
      if (attachment.getFileId().equals(a.getFileId())) {
        attachments.set(j, attachment);
        attachmentsAdapter.notifyDataSetChanged();
        break;
      }
    }
  }

  private void setTextColors() {

    binding.openDocsInEmpty.setTextColor(theme.textColor);
    binding.openCameraInEmpty.setTextColor(theme.textColor);
    binding.openGalleryInEmpty.setTextColor(theme.textColor);
  }

  private void setTypefaces() {

    binding.openDocsInEmpty.setTypeface(theme.typefaceProvider.getTypeface());
    binding.openCameraInEmpty.setTypeface(theme.typefaceProvider.getTypeface());
    binding.openGalleryInEmpty.setTypeface(theme.typefaceProvider.getTypeface());
  }

  private void setClickListeners() {

    binding.openCamera.setOnClickListener(this);
    binding.openGallery.setOnClickListener(this);
    binding.openDocs.setOnClickListener(this);
    binding.openCameraInEmpty.setOnClickListener(this);
    binding.openGalleryInEmpty.setOnClickListener(this);
    binding.openDocsInEmpty.setOnClickListener(this);
    binding.addTags.setOnClickListener(this);
  }

  /**
   * Also styles the empty-state buttons, so it must run after initViews has bound them, as
   * onCreate does.
   */
  @Override
  public void setupToolbar() {
    super.setupToolbar();
    setTypefaces();
    setTextColors();
  }

  /**
   * Called by the adapter once its list becomes empty.
   */
  @Override
  public void onAttachmentsEmpty() {
    showEmptyView();
  }

  /**
   * Reads the picker's selection. The casts require the editor to return ArrayLists under
   * "selectedTags" and "selectedTagsObj". With a null editor this only re-applies the current
   * fields, as on restore. A null or empty id list hides the tag bar.
   */
  @Override
  protected void saveEdit() {
    if (editor != null) {
      JSONObject editorValues = editor.getData();
      selectedTagIds = (ArrayList<String>) editorValues.opt("selectedTags");
      selectedTags = (ArrayList<TagsDetail>) editorValues.opt("selectedTagsObj");
    }

    // Set tags view
    if (selectedTagIds != null && selectedTagIds.size() > 0) {
      binding.tagsLayout.setVisibility(View.VISIBLE);
      tagsAdapter.setTags(selectedTags);

    } else {
      binding.tagsLayout.setVisibility(View.GONE);
    }
  }

  @Override
  protected void updateDeleteVisibility() {
    //Do nothing
  }

  /**
   * Cancelled or failed results are dropped. Camera images pass imageResult true, so their
   * metadata always comes from UriMetadataReader, and they keep a dashed random UUID.
   */
  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (resultCode != Activity.RESULT_OK) return;

    switch (requestCode) {

      case REQUEST_CAMERA:
        if (data.getData() != null) {
          addAttachmentFromUri(data.getData(), "image", UUID.randomUUID().toString(), true);

        } else {
          Toast.makeText(getApplicationContext(), "Returned Uri is null", Toast.LENGTH_SHORT).show();
        }
        break;

      case REQUEST_GALLERY:
        handleGalleryResult(data);
        break;

      case REQUEST_DOCUMENTS:
        handleDocumentResult(data);
        break;
    }
  }

  /**
   * When the sheet is expanded, back closes the editor sheet and collapses it instead of leaving. With
   * attachments present, leaving needs confirmation.
   */
  @Override
  public void onBackPressed() {

    if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
      bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
      closeEditorSheet();

    } else if (attachments.size() > 0) {
      JsonUtils.buildConfirmDialog(PNTFileUploadActivity.this, R.string.sure_to_discard_report,
          R.string.discard, R.string.cancel, (dialogInterface, i) ->
              onBackConfirmed(dialogInterface, i), (dialogInterface, i) -> dialogInterface.dismiss(), true).show();

    } else {
      super.onBackPressed();
    }
  }

  /**
   * The camera needs both CAMERA and WRITE_EXTERNAL_STORAGE; otherwise both are requested with
   * code 121, which onRequestPermissionsResult maps back to openCamera. Of the views wired in
   * setClickListeners, only addTags reaches the default branch and opens the tag picker.
   */
  @Override
  public void onClick(View v) {

    switch (v.getId()) {
      case R.id.openCamera:
      case R.id.openCameraInEmpty:
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
          openCamera();

        } else {
          ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 121);
        }
        break;

      case R.id.openGallery:
      case R.id.openGalleryInEmpty:
        GalleryPicker.openGallery(this, REQUEST_GALLERY, true);
        break;

      case R.id.openDocs:
      case R.id.openDocsInEmpty:
        FileHelper.openDocumentPicker(this, REQUEST_DOCUMENTS);
        break;

      default:
        showTagsPicker();
        break;
    }
  }

  /**
   * The order matters: initViews creates the binding, adapter and toolbar that the next calls use,
   * and the restore block below relies on the adapter existing.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initViews();
    setupEditorSheet();
    setSupportActionBar(toolbar);
    setupToolbar();
    setClickListeners();

    if (savedInstanceState != null) {
      // The casts and size() calls below assume the Bundle holds the values written by
      // onSaveInstanceState.
      attachments = savedInstanceState.getParcelableArrayList(attachedItemsKey);
      selectedTags = savedInstanceState.getParcelableArrayList(attachedTagsKey);
      selectedTagIds = savedInstanceState.getStringArrayList(attachedIdsKey);
      driveFileUris = (HashMap<String, String>) savedInstanceState.getSerializable(driveFilesKey);

      if (attachments.size() > 0) showAttachmentList();
      // Required because the adapter still holds the list from initViews, and attachments now
      // points to the restored list.
      attachmentsAdapter.setAttachments(attachments);
      // Redraws the tag bar from the restored tag fields.
      saveEdit();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.submit_menu, menu);
    toolbarController.styleMenu(menu);
    toolbarController.setTitle(screenTitle);
    return true;
  }

  /**
   * Done has two roles: with the sheet expanded it closes the sheet and takes the tag picker's
   * selection through saveEdit; otherwise it returns the attachments, and it refuses an empty
   * list.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    if (item.getItemId() == R.id.done) {
      if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        closeEditorSheet();

        saveEdit();

      } else if (attachments.size() > 0) {
        // Tags are applied only here, so the latest picker selection is what the caller receives.
        applyTagsToAttachments();

        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("attachments", (ArrayList<? extends Parcelable>) attachments);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        setResult(RESULT_OK, intent);
        finish();

      } else {
        Toast.makeText(getApplicationContext(), "Please select atleast 1 item", Toast.LENGTH_SHORT).show();
      }
    }
    return true;
  }

  /**
   * Only the first grant result is checked. Code 1003 opens a system image chooser whose result
   * goes to the gallery handler, and code 1005 opens the document picker.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    if (grantResults.length > 0
        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

      switch (requestCode) {

        case 121:
          openCamera();
          break;

        case 1003:
          Intent pickIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
          pickIntent.setType("image/*");
          startActivityForResult(Intent.createChooser(pickIntent, getString(R.string.select_picture)), REQUEST_GALLERY);
          break;

        case 1005:
          FileHelper.openDocumentPicker(this, REQUEST_DOCUMENTS);
          break;
      }
    }
  }

  /**
   * The casts rely on these fields holding ArrayLists, which the initializers, the restore path
   * and the tag editor supply.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putParcelableArrayList(attachedTagsKey, (ArrayList<? extends Parcelable>) selectedTags);
    outState.putParcelableArrayList(attachedItemsKey, (ArrayList<? extends Parcelable>) attachments);
    outState.putStringArrayList(attachedIdsKey, (ArrayList<String>) selectedTagIds);
    outState.putSerializable(driveFilesKey, driveFileUris);

    super.onSaveInstanceState(outState);
  }

  /**
   * Same ClipData and getData split as the document handler, but with no Drive or size check. Each
   * image goes straight to addAttachmentFromUri with imageResult false, which picks the metadata
   * source by URI kind.
   */
  public void handleGalleryResult(Intent data) {
    if (data != null) {
      if (data.getData() == null) {
        ClipData clipData = data.getClipData();
        if (clipData != null) {
          for (int i = 0; i < clipData.getItemCount(); i++) {
            addAttachmentFromUri(clipData.getItemAt(i).getUri(), "image", UUID.randomUUID().toString(), false);
          }
        }
      } else {
        addAttachmentFromUri(data.getData(), "image", UUID.randomUUID().toString(), false);
      }
    }
  }
}
