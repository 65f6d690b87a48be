/*
 * Screen for creating a feed group, or for viewing and editing an existing one, chosen by the mode
 * intent extra. In edit mode onCreate loads the group from GroupStore, takes canEditMembers from
 * its admin flag and pages members from the server into GroupMembersAdapter, with the scroll
 * listener asking for more. The member menu listeners and callbacks in this package read and
 * change membersAdapter.members, groupId, groupData and accountDetails directly. In create mode
 * the user types a name, saveGroup opens member selection, and onActivityResult posts the new
 * group. Both back and the done button call prepareResult first, then isNothingChanged decides
 * between finishing and a discard dialog.
 */
package mobi.calrono.app.feeds;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.HashMap;

import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.appsv2.camera.CameraActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for creating and editing groups in the feeds.
 */
public class NewGroupActivity extends FeedBaseActivity implements Animation.AnimationListener,
		ResponseCallback {
	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult. Each must
	 * stay distinct, or a result would reach the wrong branch.
	 */
	static int requestPickImage = 1, requestInvite = 2, requestAddMembers = 3, requestCrop = 4, requestEditName = 5, requestCamera = 10;
	/**
	 * True while a members page request is in flight. The scroll listener won't start another page
	 * until the callback clears it.
	 */
	protected boolean isProcessing = false;
	HashMap<Integer, JSONObject> cachedMembers = new HashMap<>();
	/**
	 * Set after a successful edit, a member add or a picture delete; prepareResult then returns
	 * result 1 with group_id in edit mode.
	 */
	boolean groupChanged = false;
	JSONObject pendingGroupInfo = new JSONObject();
	/**
	 * Stays true in create mode. In edit mode it comes from the stored group's admin flag and
	 * gates the member popups, the add button, the picture menu and the done label.
	 */
	boolean canEditMembers = true;
	/**
	 * Starts from the stored group's count and grows by each batch added in onActivityResult;
	 * prepareResult returns it in create mode.
	 */
	int memberCount = 0;
	/**
	 * noMoreMembers becomes true when an appended page comes back empty, which stops scroll
	 * paging. profilePicChanged is set only by handleCropResult and is the one change
	 * isNothingChanged counts in edit mode.
	 */
	boolean noMoreMembers = false, isNewGroup = false, membersDirty = false, profilePicChanged = false;
	GroupStore groupStore;
	Group groupData;
	/**
	 * membersUrl is the first page address; load-more appends the last loaded member's _id to it.
	 * mode equal to edit, in any case, selects the edit flow, and any other value selects create.
	 */
	String membersUrl, groupId, mode, pendingName;
	ImageView profilePicView, editProfileButton;
	Uri profilePicUri;
	TextView titleMembers;
	EditText groupNameInput;
	ProgressDialog progressDialog;
	ListView membersList;
	GroupMembersAdapter membersAdapter;
	/**
	 * Last value reported by onScrollStateChanged; onScroll pages only while this isn't idle.
	 */
	int scrollState;
	TextView addMemberButton;
	LinearLayout userSection;
	ProgressBar loader, footerLoader;
	Animation zoomInAnimation;
	RelativeLayout exitSection, footerSection;
	View footerView;
	/**
	 * Picks the branch in onCreateOptionsMenu. Each call site sets it to true before
	 * invalidateOptionsMenu so the labels are rebuilt by mode.
	 */
	private boolean menuNeedsRefresh;

	// Only builds the destination uri for a crop; no crop is started here.
	private void buildCropOutputUri(Uri sourceUri, int resultCode) {
		File cacheDir = getCacheDir();
		File destFile = new File(cacheDir, "cover_cropped" + DialogUtils.getFileSuffix());
		Uri destinationUri = Uri.fromFile(destFile);
	}

	/**
	 * Saves the group data when user clicks the save button.
	 * If group already exists, we update it via API else
	 * go to next step of creating group.
	 */
	private void saveGroup() {
		if (mode.equalsIgnoreCase("edit")) {
			JSONObject data = new JSONObject();
			try {
				data.put("name", groupNameInput.getText().toString());
				if (profilePicUri != null) {
					data.put("profile_pic_thumbnail", profilePicUri);
				}

				String mUrl = ApiConfig.baseUrl + "feeds/" + accountDetails.optString(
					"accountId") + "/" + accountDetails.optString("userId") + "/group/" + groupId + "/";

				JSONObject packet = new JSONObject();
				packet.put("url", mUrl);
				packet.put("data", data);

				pendingName = groupNameInput.getText().toString();
				final AlertDialog dialog = DialogUtils.showProgress(this, getString(R.string.updating));

				// On success the stored group is deleted by id and the server's result added back,
				// so GroupStore holds the updated row. The same result JSON goes to the caller as
				// the data extra with result 1, and the screen finishes.
				new ApiRequestTask(getApplicationContext(), new ResponseCallback() {
					public void onResponse(String response, int statusCode) {
						if (statusCode == 200) {
							JSONObject json = JsonUtils.parseJson(response);
							if (json.optBoolean("success")) {
								JSONArray items = new JSONArray();
								groupStore.deleteGroupById(groupId);
								items.put(json.optJSONObject("result"));
								groupStore.addGroups(items);
								Intent r = new Intent();
								r.putExtra("data", json.optJSONObject("result").toString());
								setResult(1, r);
								groupChanged = true;
								Toast.makeText(getApplicationContext(),
									getString(R.string.group_update_successful), Toast.LENGTH_LONG).show();
									finish();
							} else {
								Toast.makeText(getApplicationContext(), getString(R.string.group_update_failed),
									Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.group_update_failed),
								Toast.LENGTH_LONG).show();
						}
						// The progress dialog is hidden after every branch, success or failure.
						dialog.hide();
					}
				}, 2, accountDetails.optString("accountId")).execute(packet);
				// These lines run as soon as the request is started, not when it answers, so the
				// field is locked and the edit icon restored whatever the result.
				editProfileButton.setImageResource(R.drawable.icon_edit);
				groupNameInput.setEnabled(false);
				groupNameInput.setSelection(groupNameInput.getText().toString().length());
			} catch (Exception w) {
				w.printStackTrace();
				Toast.makeText(getApplicationContext(), getString(R.string.group_update_failed),
					Toast.LENGTH_LONG).show();
			}
		} else {
			// In create mode a blank or whitespace-only name stops with a toast. Otherwise member
			// selection opens, and its result, under requestInvite, creates the group.
			if (!groupNameInput.getText().toString().trim().equals("")) {
				Intent i = new Intent(NewGroupActivity.this, InviteSelectionActivity.class);
				i.putExtra("accountDetailsDto", accountDetails.toString());
				i.putExtra("action", "group");
				i.putExtra("doneBtn", getString(R.string.add));
				startActivityForResult(i, requestInvite);
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.mandatory_group_name_msg),
					Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Creates the click listener passed to the toolbar.
	 * Handles hiding keyboard and checking for unsaved changes before leaving.
	 */
	private View.OnClickListener createDoneClickListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
				// The exit check below is posted 200 ms after the keyboard hide request instead of
				// running in the same click.
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				v.postDelayed(new Runnable() {
					@Override
					public void run() {
						// prepareResult runs before either outcome, so the result is already set
						// if finish follows.
						prepareResult();
						if (isNothingChanged()) {
							finish();
						} else {
							DialogUtils.showDiscardDialog(NewGroupActivity.this);
						}
						v.clearAnimation();
					}
				}, 200);
			}
		};
	}

	/**
	 * Prepares the result intent to pass back to calling activity.
	 * Includes group ID and any changes made.
	 */
	private void prepareResult() {
		if (mode.equalsIgnoreCase("edit")) {
			Intent data = new Intent();
			// Edit mode returns 1 with group_id only after something was saved; otherwise it
			// returns 0.
			if (groupChanged) {
				data.putExtra("group_id", groupId);
				setResult(1, data);
			} else {
				setResult(0);
			}
		} else {
			Intent data = new Intent();
			// Create mode returns 1 with name, count, id and any picture uri only when groupId is
			// non-empty; a null or empty id gives 0 with an empty intent.
			if (groupId != null && !groupId.equalsIgnoreCase("")) {
				data.putExtra("isNewGroup", isNewGroup);
				data.putExtra("name", groupNameInput.getText().toString());
				data.putExtra("member_count", memberCount);
				data.putExtra("_id", groupId);
				if(profilePicUri!=null) data.putExtra("uri", profilePicUri.toString());
				setResult(1, data);
			} else {
				setResult(0, data);
			}
		}
	}

	/**
	 * Handles results from image cropping.
	 * Updates profile picture in UI and marks the picture as changed.
	 */
	private void handleCropResult(int resultCode, int requestCode, Intent intent) {
		// Both tests matter because onActivityResult forwards every requestCode of requestCrop
		// here, whatever the resultCode.
		if (resultCode == Activity.RESULT_OK && requestCode == requestCrop) {
			profilePicChanged = true;
			groupData.setProfilePicUrl(profilePicUri.toString());
			groupData.setThumbnailUrl(profilePicUri.toString());
			ImageView imgView = findViewById(R.id.profilePic);
			imgView.setImageURI(null);
			// With menuNeedsRefresh set, the menu rebuilt by invalidateOptionsMenu chooses its
			// labels by mode.
			menuNeedsRefresh = true;
			invalidateOptionsMenu();
			TextView defText = findViewById(R.id.defText);
			defText.setText("");
			DialogUtils.bindProfileSection(findViewById(R.id.profileSection),
				groupData.getProfileData(), JsonUtils.dpToPx(40, getApplicationContext()));
		}
	}

	/**
	 * Shows a popup menu for group member actions in Android 3.0+.
	 * Hides items depending on whether the member is the current user and an admin.
	 */
	private boolean showMemberPopupMenu(View v, final int index) {
		PopupMenu popup = new PopupMenu(NewGroupActivity.this, v);
		popup.setOnMenuItemClickListener(new MemberMenuListener(this, index));
		popup.inflate(R.menu.feed_popup_group);
		// Items are hidden by their index in feed_popup_group, so reordering that menu changes
		// which actions vanish. If the tapped row's _id equals the signed-in userId and that row
		// has admin true, items 0 and 1 are hidden. If it is another admin, only item 1 is hidden.
		// A non-admin row keeps every item.
		if (membersAdapter.members.optJSONObject(index).optString("_id").equals(accountDetails.optString("userId"))) {
			if (membersAdapter.members.optJSONObject(index).optBoolean("admin")) {
				popup.getMenu().getItem(0).setVisible(false);
				popup.getMenu().getItem(1).setVisible(false);
			}
		} else if (membersAdapter.members.optJSONObject(index).optBoolean("admin")) 
			popup.getMenu().getItem(1).setVisible(false);
		popup.show();
		// displayPopUp ignores this return value.
		return false;
	}

	/**
	 * Compatibility version of member popup menu for older Android versions.
	 * Uses the AppCompat popup and shows all items.
	 */
	private boolean showCompatMemberPopupMenu(View v, final int index) {
		androidx.appcompat.widget.PopupMenu popup = new androidx.appcompat.widget.PopupMenu(getApplicationContext(), v);
		popup.setOnMenuItemClickListener(new CompatMemberMenuListener(NewGroupActivity.this, index));
		popup.inflate(R.menu.feed_popup_group);
		popup.show();
		return false;
	}

	/**
	 * Shows popup menu for group profile picture actions.
	 * View and delete options are hidden when there is no picture.
	 */
	private boolean showProfilePicMenu(View v, boolean addBtn) {
		PopupMenu popup = new PopupMenu(NewGroupActivity.this, v);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case R.id.update_picture:
						// The gallery goes through the permission check, which opens the picker
						// once access exists.
						requestGalleryPermission();
						return true;
					case R.id.take_picture:
						startCameraCapture();
						return true;
					case R.id.delete_picture:
						confirmDeletePicture();
						return true;
					case R.id.view_picture:
						viewProfilePicture();
						return true;
					default:
						return false;
				}
			}
		});
		popup.inflate(R.menu.group_profilepic_popup);
		// An empty thumbnail URL hides items 0 and 3 by position, so the order of
		// group_profilepic_popup decides which actions disappear.
		if (groupData.getThumbnailUrl().equals("")) {
			popup.getMenu().getItem(0).setVisible(false);
			popup.getMenu().getItem(3).setVisible(false);
		}
		popup.show();
		return false;
	}

	/**
	 * Safely dismisses the progress dialog if it exists.
	 * Used during both success and error scenarios in operations.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	/**
	 * Loads group members list with pagination support.
	 * Handles both initial load and load-more scenarios.
	 * Shows loading indicators and handles errors.
	 */
	private void loadMembers(boolean loadMore) {
		// Set before the request so the scroll listener can't start a second page; the callback
		// clears it on every outcome.
		isProcessing = true;
		JSONObject packet = new JSONObject();
		if (loadMore) {
			// Paging uses the last loaded member's _id as a cursor appended to membersUrl; for
			// example, a last _id of m42 requests membersUrl followed by m42. The scroll listener
			// only gets here when the list is non-empty.
			JsonUtils.putValue(packet, "url", membersUrl + membersAdapter.members.optJSONObject(membersAdapter.members.length() - 1).optString("_id"));
			footerSection.setVisibility(View.VISIBLE);
		} else {
			JsonUtils.putValue(packet, "url", membersUrl);
			loader.setVisibility(View.VISIBLE);
		}

		new ApiRequestTask(getApplicationContext(), new ResponseCallback() {
			@Override
			public void onResponse(String response, int statusCode) {
				if (statusCode == 200) {
					JSONObject json = JsonUtils.parseJson(response);
					if (json.optBoolean("success")) {
						// The server's loadOnScroll flag, not the loadMore argument, decides
						// between appending this page and replacing the whole list.
						if (json.optBoolean("loadOnScroll")) {
							JSONArray items = json.optJSONArray("result");
							for (int i = 0; i < items.length(); i++)
								membersAdapter.members.put(items.optJSONObject(i));
							membersAdapter.notifyDataSetChanged();
							// An empty appended page marks the list exhausted. A replacing
							// response never sets the flag.
							if (items.length() == 0)
								noMoreMembers = true;
						} else {
							// The adapter's array object is replaced. The menu listeners and
							// callbacks read membersAdapter.members at use time and so see the new
							// array.
							membersAdapter.members = json.optJSONArray("result");
							membersAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(getApplicationContext(),
							getString(R.string.error), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getApplicationContext(),
						getString(R.string.error), Toast.LENGTH_LONG).show();
				}
				// Both loaders are hidden, and paging allowed again, on success, on failure and on a
				// non-200 status.
				loader.setVisibility(View.GONE);
				footerSection.setVisibility(View.GONE);
				isProcessing = false;
			}
		}, 1, accountDetails.optString("accountId")).execute(packet);
	}

	/**
	 * Launches the app's custom camera activity for capturing group photos.
	 * Uses requestCamera constant for handling the result.
	 */
	private void openCamera() {
		Intent intent = new Intent(NewGroupActivity.this, CameraActivity.class);
		startActivityForResult(intent, requestCamera);
	}

	/**
	 * Requests gallery access permission based on Android version, and opens the image picker
	 * once it is granted.
	 * Handles different permission requirements for Android 13+.
	 */
	private void requestGalleryPermission() {
		String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(getApplicationContext(), permission)!= PackageManager.PERMISSION_GRANTED) {
			// 180 is matched in onRequestPermissionsResult, which calls this method again once
			// access is granted.
			ActivityCompat.requestPermissions(this,new String[]{permission}, 180);
		} else {
			// The picked image comes back to onActivityResult under requestPickImage.
			DialogUtils.openImagePicker(this, requestPickImage, false);
		}
	}

	/**
	 * Fills the UI with existing group information when editing.
	 * Loads group name, profile picture, and other details.
	 */
	private void populateGroupViews() {
		groupNameInput.setText(groupData.getName());
		// An empty thumbnail URL shows the default group icon instead of loading an image.
		if (!groupData.getThumbnailUrl().equals(""))
			ImageLoader.loadSmall(groupData.getThumbnailUrl(), profilePicView);
		else
			profilePicView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.group_icon));
		DialogUtils.bindProfileSection(findViewById(R.id.profileSection),
			groupData.getProfileData(), JsonUtils.dpToPx(40, getApplicationContext()));
		memberCount = groupData.getMemberCount();
		// saveGroup, the exit request, picture deletion, member adds and prepareResult all build
		// from groupId, so edit mode relies on this assignment.
		groupId = groupData.getId();
	}

	/**
	 * Sets up the infinite scroll listener for members list.
	 * Triggers loading more members when user scrolls to the bottom.
	 * Prevents loading when there are no more members to load.
	 */
	private void setupScrollListener() {
		membersList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// onScroll also fires on layout changes. Requiring a non-idle scroll state keeps
				// those passes from starting requests. The last row must be visible, the list
				// non-empty and not exhausted, and no page may be on its way.
				if (membersAdapter != null && membersAdapter.members.length() > 0 && (firstVisibleItem + visibleItemCount == totalItemCount)
						&& !noMoreMembers && !isProcessing && scrollState != SCROLL_STATE_IDLE) {
					loadMembers(true);
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Saved on the activity because onScroll has no scroll state parameter of its own.
				NewGroupActivity.this.scrollState = scrollState;
			}
		});
	}

	/**
	 * Shows the progress dialog when starting group creation.
	 * Used only for new group creation flow, not for edits.
	 */
	private void showCreatingProgress() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.create_group));
		// Not cancelable, so the user cannot leave while the create request runs; the response
		// callback, or a failure to build the request, dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	/**
	 * Initiates camera capture process after checking permissions.
	 * Requests necessary camera permissions for newer Android versions.
	 */
	private void startCameraCapture() {
		// Runtime camera permission applies from Android 6.0, and below that the camera opens
		// directly. Code 121 is matched in onRequestPermissionsResult, which calls this method
		// again once access is granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(getApplicationContext(),Manifest.permission.CAMERA)
					!= PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA}, 121);
			} else {
				openCamera();
			}
		} else {
			openCamera();
		}
	}

	/**
	 * Opens the full-screen image viewer for group profile picture.
	 * Allows user to view the profile picture in full size.
	 */
	private void viewProfilePicture() {
		JSONArray images = new JSONArray();
		// The viewer takes a JSON array of image URLs and a start index; here it gets a
		// one-element array opened at 0.
		images.put(groupData.getProfilePicUrl());
		Intent intent = new Intent(NewGroupActivity.this, FullScreenImageDisply.class);
		intent.putExtra("images", images.toString());
		intent.putExtra("position", 0);
		startActivity(intent);
	}

	@Override
	public String getPageName() {
		return ApiConfig.PageNames.feeds;
	}

	/**
	 * Member rows carry their list position as an Integer tag, which this cast requires. Users who
	 * can't edit members get no menu. HONEYCOMB and later use the framework PopupMenu, and older
	 * versions use the AppCompat one.
	 */
	public void displayPopUp(View v) {
		int position = (Integer) v.getTag();
		if (canEditMembers) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				showMemberPopupMenu(v, position);
			else
				showCompatMemberPopupMenu(v, position);
		}

	}

	/**
	 * Checks if any changes have been made to the group.
	 * Used to determine if we should show discard confirmation dialog.
	 */
	public boolean isNothingChanged() {
		// In edit mode only a new picture counts as a change, so a typed but unsaved name doesn't
		// bring up the discard dialog.
		if (mode.equals("edit")) {
			return !profilePicChanged;
		} else {
			// In create mode any non-blank name or a chosen picture counts as a change. For
			// example, a name of three spaces with no picture counts as unchanged, and the screen
			// just finishes.
			return !(!groupNameInput.getText().toString().trim().equals("") || profilePicUri != null);
		}
	}

	/**
	 * Deletes the group's profile picture via API call.
	 * Updates UI and notifies calling activity of changes.
	 * Clears the user's cached data.
	 */
	public void deleteProfilePicture() {
		String url = ApiConfig.baseUrl + "feeds/" + accountDetails.optString(
			"accountId") + "/" + accountDetails.optString("userId") + "/delete-profile-picture/group/" + groupId + "/";
		JSONObject packet = new JSONObject();
		JsonUtils.putValue(packet, "url", url);
		// Only a 200 reply with success true changes anything; other replies pass silently, with
		// no toast.
		new ApiRequestTask(getApplicationContext(), new ResponseCallback() {
			public void onResponse(String response, int statusCode) {
				if (statusCode == 200) {
					JSONObject json = JsonUtils.parseJson(response);
					if (json.optBoolean("success")) {
						// On success the user cache is cleared and both picture URLs are emptied
						// on groupData and stored through groupStore.updateGroup. The profile
						// section is then redrawn, and result 1 tells the caller something
						// changed.
						AppDatabase.getInstance(getApplicationContext()).clearUserCache(accountDetails.optString("userId"));
						groupChanged = true;
						profilePicView.setTag(null);
						groupData.setThumbnailUrl("");
						groupData.setProfilePicUrl("");
						groupStore.updateGroup(groupData);
						DialogUtils.bindProfileSection(findViewById(R.id.profileSection),
							groupData.getProfileData(), JsonUtils.dpToPx(40, getApplicationContext()));
						setResult(1, new Intent());
					}

				}
			}
		}, 1, accountDetails.optString("accountId")).execute(packet);
	}

	/**
	 * Shows a confirmation dialog before deleting the profile picture.
	 */
	public void confirmDeletePicture() {
		DialogUtils.showConfirmDialog(this, getString(R.string.delete_assurance_prompt),
			R.drawable.icon_delete_header, getResources().getColor(R.color.logout_header), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteProfilePicture();
					// DialogUtils.dialog is a static field holding the confirm dialog just shown;
					// it is hidden once the delete request has been started.
					DialogUtils.dialog.hide();
				}
			}, null, getString(R.string.delete));

	}

	/**
	 * Handles results from various activities like invite selection, camera, and image picking.
	 * Processes group creation, member addition, and profile picture updates.
	 * Manages the complete group creation flow from selection to API calls.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == requestInvite) {
			try {
				// Only resultCode 1 with a selectedId extra proceeds; that extra is parsed as a
				// JSON array of the chosen member ids.
				if (resultCode == 1 && data.getStringExtra("selectedId") != null) {
					JSONArray selectedIds = new JSONArray(data.getStringExtra("selectedId"));
					// An empty selection sends nothing and leaves the screen as it is.
					if (selectedIds.length() > 0) {
						JSONObject projectedObject = new JSONObject();
						try {

							// The dialog is shown before the packet is built so the catch below
							// always has one to dismiss.
							showCreatingProgress();

							// A local id from AppDatabase is sent as temp_id, together with
							// isLocal true and admin true for the creator.
							String tempId = AppDatabase
								.getInstance(getApplicationContext()).nextId();
							projectedObject.put("name", groupNameInput.getText().toString());
							projectedObject.put("isLocal", true);
							projectedObject.put("user_id", accountDetails.optString("userId"));
							// member_count is the number of selected ids; for example, picking
							// three members sends 3.
							projectedObject.put("member_count", selectedIds.length());
							projectedObject.put("admin", true);
							projectedObject.put("members", selectedIds);
							if (profilePicUri != null)
								projectedObject.put("profile_pic_thumbnail",
									profilePicUri.toString());
							JsonUtils.putValue(projectedObject, "temp_id", tempId);
							String url = ApiConfig.baseUrl + "feeds/" + accountDetails.optString(
								"accountId") + "/" + accountDetails.optString("userId") + "/group/";
							JSONObject packet = new JSONObject();
							packet.put("url", url);
							packet.put("data", projectedObject);
							new ApiRequestTask(getApplicationContext(), new ResponseCallback() {
								public void onResponse(String response, int statusCode) {
									if (statusCode == 200) {
										JSONObject json = JsonUtils.parseJson(response);
										if (json.optBoolean("success")) {
											Intent data = new Intent();
											// The whole response JSON, not just its result, goes
											// back to the caller as the data extra.
											data.putExtra("data", json.toString());
											setResult(1, data);
											finish();
										} else {
											Toast.makeText(getApplicationContext(),
												getString(R.string.errorToast), Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(getApplicationContext(),
											getString(R.string.errorToast), Toast.LENGTH_LONG).show();
									}
									// Runs after every branch, so the non-cancelable dialog always
									// closes once a reply arrives.
									dismissProgressDialog();
								}
							}, 2, accountDetails.optString("accountId")).execute(packet);
						} catch (Exception e) {
							e.printStackTrace();
							// The request never went out, so the dialog is closed here and the failure shown.
							dismissProgressDialog();
							Toast.makeText(getApplicationContext(),
								getString(R.string.errorToast), Toast.LENGTH_LONG).show();
						}

					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (requestCode == requestAddMembers) {
			if (resultCode == 1) {
				try {
					JSONArray selectedIds = new JSONArray();
					// Each returned member is merged into the local list through upsertItem, and
					// its _id is collected for the add-members request.
					JSONArray selected = new JSONArray(data.getStringExtra("data"));
					for (int i = 0; i < selected.length(); i++) {
						membersAdapter.members = JsonUtils.upsertItem(membersAdapter.members, selected.optJSONObject(i));
						selectedIds.put(selected.optJSONObject(i).optString("_id"));
					}

					JSONObject postData = new JSONObject();
					JSONObject packet = new JSONObject();
					JsonUtils.putValue(postData, "_id", groupId);
					JsonUtils.putValue(postData, "type", "group");
					JsonUtils.putValue(postData, "members", selectedIds);

					JsonUtils.putValue(packet, "data", postData);
					JsonUtils.putValue(packet, "url", ApiConfig.baseUrl + "feeds/" + accountDetails.optString("accountId") + "/" + accountDetails.optString("userId") + "/add-members/");
					// This request has no callback, so the local list, the count and groupChanged
					// are updated whether or not the server accepts the add.
					new ApiRequestTask(getApplicationContext(), 2).execute(packet);
					// The count grows by the number of returned entries; for example, 5 members
					// plus 2 selected gives 7, and groupData keeps the same number.
					memberCount += selected.length();
					groupData.setMemberCount(memberCount);
					membersAdapter.notifyDataSetChanged();
					groupChanged = true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (requestCode == requestPickImage && resultCode == Activity.RESULT_OK) {
			Uri imageUri = data.getData();
			buildCropOutputUri(imageUri, requestCrop);

		} else if (requestCode == requestCamera && resultCode == Activity.RESULT_OK) {
			Uri imageUri = data.getData();
			buildCropOutputUri(imageUri, requestCrop);
		} else if (requestCode == requestCrop) {
			handleCropResult(resultCode, requestCode, data);
		} else if (requestCode == requestCrop) {
			handleCropResult(resultCode, requestCode, data);
		} else if (requestCode == requestEditName && resultCode == 1) {
			groupNameInput.setText(data.getStringExtra("text"));
			groupNameInput.setSelection(groupNameInput.getText().toString().length());
			menuNeedsRefresh = true;
			invalidateOptionsMenu();
		}
	}

	@Override
	public void onBackPressed() {
		// The result is set first, so the caller receives it when super.onBackPressed finishes the
		// activity; if changes exist, the discard dialog takes over instead.
		prepareResult();
		if (isNothingChanged()) {
			super.onBackPressed();
		} else {
			DialogUtils.showDiscardDialog(this);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restricted accounts leave at once; the return stops setup before any view is touched.
		if(FileUtils.isRestrictedAccount(getApplicationContext(),getSessionKey()))
		{
			finish();
			return;
		}
		setContentView(R.layout.feed_new_group);

		toolbar = findViewById(R.id.tool_bar);
		addMemberButton = findViewById(R.id.addMember);
		groupNameInput = findViewById(R.id.etGroup);
		profilePicView = findViewById(R.id.profilePic);
		membersList = findViewById(R.id.membersList);
		userSection = findViewById(R.id.userSection);

		// The mode extra must be present, since every later equalsIgnoreCase call on mode depends
		// on it.
		mode = getIntent().getStringExtra("mode");
		editProfileButton = findViewById(R.id.editProfile);
		titleMembers = findViewById(R.id.titleMembers);
		loader = findViewById(R.id.loader);
		zoomInAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_in);
		zoomInAnimation.setAnimationListener(this);
		exitSection =findViewById(R.id.exitSection);
		footerView = getLayoutInflater().inflate(R.layout.feed_footer_loader, null);
		footerLoader = footerView.findViewById(R.id.progressBar1);
		footerSection = footerView.findViewById(R.id.progressSection);
		// The footer with the paging spinner is added before setAdapter, which older ListView
		// versions require for footers.
		membersList.addFooterView(footerView);
		profilePicView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.group_icon));
		groupStore = new GroupStore(getApplicationContext());

		if (mode.equalsIgnoreCase("edit")) {
			// The group is looked up by the group_id extra and used straight away, so edit mode
			// needs it to be in GroupStore.
			groupData = groupStore.getGroup(getIntent().getStringExtra("group_id"));
			canEditMembers = groupData.isAdmin();
			exitSection.setVisibility(View.VISIBLE);
			menuNeedsRefresh = false;
			if (canEditMembers) {
				// The name field starts disabled even for admins; the edit button enables it.
				groupNameInput.setEnabled(false);
				addMemberButton.setEnabled(true);
				editProfileButton.setVisibility(View.VISIBLE);
			} else {
				editProfileButton.setVisibility(View.INVISIBLE);
				groupNameInput.setEnabled(false);
				addMemberButton.setVisibility(View.GONE);
			}
			setupToolbar(groupData.getName(), createDoneClickListener());
			populateGroupViews();
			membersUrl = ApiConfig.baseUrl + "feeds/" + accountDetails.optString(
				"accountId") + "/" + accountDetails.optString("userId") + "/group/members/" + groupData.getId() + "/";
			// This first request replaces the list; later pages come from the scroll listener.
			loadMembers(false);
			userSection.setVisibility(View.VISIBLE);
		} else {
			menuNeedsRefresh = true;
			exitSection.setVisibility(View.GONE);
			addMemberButton.setVisibility(View.GONE);
			titleMembers.setVisibility(View.GONE);
			// An empty Group backs create mode, so groupData calls elsewhere have an object before
			// anything is saved.
			groupData = new Group(new JSONObject());
			groupNameInput.setTextSize(22);
			DialogUtils.bindProfileSection(findViewById(R.id.profileSection),
				groupData.getProfileData());
			setupToolbar(getString(R.string.new_group), createDoneClickListener());

		}


		// Edit mode has already started the first members request, and its callback writes to
		// membersAdapter, so the adapter must be in place before that reply is handled.
		membersAdapter = new GroupMembersAdapter(this, new JSONArray());
		membersList.setAdapter(membersAdapter);

		String userId = accountDetails.optString("userId");
		String accountId = accountDetails.optString("accountId");
		String mUrl = ApiConfig.baseUrl + "feeds/" + accountId + "/" + userId + "/group/members/" + groupId + "/";

		addMemberButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens member selection with action groupMembers and the group id; the chosen
				// members come back under requestAddMembers.
				if (canEditMembers) {
					Intent i = new Intent(NewGroupActivity.this, InviteSelectionActivity.class);
					i.putExtra("accountDetailsDto", accountDetails.toString());
					i.putExtra("action", "groupMembers");
					i.putExtra("_id", groupId);
					startActivityForResult(i, requestAddMembers);
				}
			}
		});

		editProfileButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				menuNeedsRefresh = true;
				invalidateOptionsMenu();
				// Unlocks the name for editing and rebuilds the menu, whose label then runs
				// saveGroup; saveGroup locks the field again.
				groupNameInput.setEnabled(true);
				groupNameInput.setTextSize(22);
				groupNameInput.setSelection(groupNameInput.getText().length());
				InputMethodManager mgr = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(groupNameInput,InputMethodManager.SHOW_IMPLICIT);
			}
		});

		exitSection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtils.showConfirmDialog(NewGroupActivity.this, getString(
						R.string.exit_group_assurance_prompt), R.drawable.icon_group_header, getResources().getColor(R.color.logout_header),
					new View.OnClickListener() {
						public void onClick(View v) {
							// On success the group is deleted from GroupStore and result 1
							// returned with exit true and group_id. A refusal that carries a
							// reason shows that reason and sets result 0. Other failures show the
							// generic exit message.
							String url = ApiConfig.baseUrl + "feeds/" + accountDetails.optString(
								"accountId") + "/" + accountDetails.optString("userId") + "/group/exit/" + groupId + "/";
							JSONObject packet = new JSONObject();
							JsonUtils.putValue(packet, "url", url);
							final AlertDialog dialog = DialogUtils.showProgress(
								NewGroupActivity.this, getString(R.string.exiting));
							new ApiRequestTask(getApplicationContext(), new ResponseCallback() {
								public void onResponse(String response, int statusCode) {
									if (statusCode == 200) {
										JSONObject json = JsonUtils.parseJson(response);
										if (json.optBoolean("success")) {
											Intent data = new Intent();
											data.putExtra("exit", true);
											data.putExtra("group_id", groupId);
											setResult(1, data);
											groupStore.deleteGroup(groupData);
											finish();
										} else if (json.has("reason")) {
											Toast.makeText(
												getApplicationContext(),
												json.optString("reason"),
												Toast.LENGTH_LONG)
												.show();
											setResult(0);
										} else {
											Toast.makeText(
												getApplicationContext(),
												getString(R.string.exit_group_failed_msg),
												Toast.LENGTH_LONG)
												.show();
										}
									} else {
										Toast.makeText(
											getApplicationContext(),
											getString(R.string.exit_group_failed_msg),
											Toast.LENGTH_LONG)
											.show();
									}
									dialog.hide();

								}
							}, 1, accountDetails.optString("accountId")).execute(packet);
							// The confirm dialog closes as soon as the request starts, and the
							// exiting progress dialog stays until the reply.
							DialogUtils.dialog.hide();
						}
					}, null, "Exit");

			}
		});


		profilePicView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (canEditMembers) {
					// Admins get the picture menu. Others can only view the picture, and only when
					// a thumbnail exists.
					showProfilePicMenu(v, !mode.equalsIgnoreCase("edit"));
				} else if (!groupData.getThumbnailUrl().equals(""))
					viewProfilePicture();
			}
		});
		setupScrollListener();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.filter_page_menu, menu);
		View view = menu.findItem(R.id.action_done).getActionView();
		TextView textView = view.findViewById(R.id.menuItemText);
		// The false branch occurs only in edit mode before any edit, picture or name change,
		// giving Update or an empty label. The true branch picks labels by mode and hides the
		// label for non-admins in edit mode.
		if (menuNeedsRefresh) {
			if (mode.equalsIgnoreCase("edit")) {
				getSupportActionBar().setTitle(getString(R.string.group_info));
				if (canEditMembers)
					textView.setText(getString(R.string.update));
				else
					textView.setVisibility(View.GONE);
			} else {
				textView.setText(getString(R.string.next));
				getSupportActionBar().setTitle(getString(R.string.new_group));
			}
		} else {
			getSupportActionBar().setTitle(getString(R.string.group_info));
			if (canEditMembers)
				textView.setText(getString(R.string.update));
			else
				textView.setText("");
		}

		textView.setTextColor(themeConfig.textColor);
		view.setVisibility(View.VISIBLE);
		// The label always runs saveGroup; in create mode that is the Next step into member
		// selection.
		textView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveGroup();
			}
		});
		// Registers the same picture click handling as onCreate again each time the menu is built.
		profilePicView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (canEditMembers) {
					showProfilePicMenu(v, !mode.equalsIgnoreCase("edit"));
				} else if (!groupData.getThumbnailUrl().equals(""))
					viewProfilePicture();
			}
		});
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
			grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// A grant calls the original method again, which now finds the permission and carries on;
		// a denial or an empty result does nothing.
		if (requestCode == 180) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				requestGalleryPermission();
		} else if (requestCode == 121) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startCameraCapture();
			}
		}
	}

	/**
	 * Appends the returned members to the list and allows further loading.
	 */
	@Override
	public void onResponse(String response, int statusCode) {
		// Pages are appended only on a 200 reply with success true. noMoreMembers is cleared after
		// any reply, failures included, so scroll paging can start again.
		if (statusCode == 200) {
			JSONObject json = JsonUtils.parseJson(response);
			if (json.optBoolean("success")) {
				JSONArray items = json.optJSONArray("result");
				for (int i = 0; i < items.length(); i++)
					membersAdapter.members.put(items.optJSONObject(i));
				membersAdapter.notifyDataSetChanged();
			}
		}
		noMoreMembers = false;
	}

	@Override
	public void onAnimationEnd(Animation a) {


	}

	@Override
	public void onAnimationRepeat(Animation arg0) {


	}

	@Override
	public void onAnimationStart(Animation arg0) {


	}
}
