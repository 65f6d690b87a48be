/*
 * Runs the create/edit event form. Text inputs, pickers and activity results write into the
 * eventDraft model, while originalEvent holds a Gson copy of its starting state, so leaving with
 * changes asks for confirmation. onCreate binds the views, reads the mode and starts an async
 * config load that shows or hides the type, attendance and recurring sections. It then either
 * seeds default values or binds a stored event from the local database. Submitting validates the
 * draft, serialises it into a JSON request for the create or update endpoint, and on success
 * writes the returned event into the local tables before closing.
 */
package mobi.calrono.app.feedsV2;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_MEDIA_IMAGES;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.PickItemListActivity;
import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.ApiRequestTask;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.feeds.FeedMapActivity;
import mobi.calrono.app.feeds.ResponseCallback;
import mobi.calrono.app.feedsV2.models.AttendanceOwners;
import mobi.calrono.app.feedsV2.models.BaseFeeds;
import mobi.calrono.app.feedsV2.models.ChannelModel;
import mobi.calrono.app.feedsV2.models.EventTypeModel;
import mobi.calrono.app.feedsV2.models.Events;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.feedsV2.models.GroupModel;
import mobi.calrono.app.feedsV2.models.LocationModel;
import mobi.calrono.app.feedsV2.models.OtherPosts;
import mobi.calrono.app.feedsV2.models.Owner;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.permissions.PermissionHelper;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.util.DateFormatter;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.appsv2.FeedNavigator;
import mobi.calrono.appsv2.RecordFormFragment;
import mobi.calrono.appsv2.ToolbarController;
import mobi.calrono.appsv2.camera.CameraActivity;
import mobi.calrono.appsv2.theme.ThemeConfig;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewEventActivity extends BaseActivity {
    PermissionHelper permissionHelper;
    EditText eventNameInput;
    EditText descriptionInput;
    TextView locationView;
    ImageView clearNameButton, clearDateButton;
    TextView fromDateView, fromTimeView, toDateView, toTimeView, nameView, designationView;

    ImageView postInArrow, typeArrow;

    @androidx.annotation.Nullable
    FlexboxLayout tagsHolder;
    TextView tagLabel, whenLabel, whereLabel, eventNameLabel, descriptionLabel;
    TextView seatsLabel,intervalLabel,occurrenceLabel;

    View postInRow;
    /**
     * Names the local source an edited event is loaded from. loadEventFromDb handles event,
     * global_search and main_feed.
     */
    String source;
    /**
     * Raw JSON of the last picked location. It is handed back to the map picker so the picker can
     * open on the previous choice.
     */
    JSONObject locationJson;
    Switch attendanceSwitch,recurringSwitch;
    ConstraintLayout recurringLayout;
    Group typeGroup, fromDateTimeGroup, toDateTimeGroup, whereGroup, tagGroup,attendanceGroup,recurringGroup,recurringDetailGroup;
    View attendanceUserSection;
    FlexboxLayout userListLayout;
    ImageView addUserButton;
    /**
     * The event_conf object from the feeds config, holding the attendance and recurring flags and
     * the attendance-taker limit. It stays null until the config load completes.
     */
    JSONObject eventConf;
    Switch seatLimitSwitch;
    EditText seatLimitInput;
    TextView seatsLabelView;
    /**
     * Turning seat limits on blanks the input, and through the seat TextWatcher this also sets
     * seat_limit to 0 until digits are typed. Turning them off hides the input and zeroes the
     * limit directly.
     */
    CompoundButton.OnCheckedChangeListener seatLimitListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (b) {
                seatLimitInput.setVisibility(View.VISIBLE);
                seatLimitInput.setText("");
                seatsLabelView.setVisibility(View.VISIBLE);
                eventDraft.setSeat_limit_enabled(true);
            } else {
                seatLimitInput.setVisibility(View.GONE);
                eventDraft.setSeat_limit_enabled(false);
                seatsLabelView.setVisibility(View.GONE);
                eventDraft.setSeat_limit(0l);
            }
        }
    };
    CompoundButton.OnCheckedChangeListener recurringListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (b) {
                recurringDetailGroup.setVisibility(View.VISIBLE);
            } else {
                recurringDetailGroup.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Both branches reset the owners to just the current user. Switching off then drops the list,
     * so a later switch-on starts again from the current user alone; the rebuilt rows stay inside
     * the hidden section.
     */
    CompoundButton.OnCheckedChangeListener attendanceListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (b) {
                attendanceUserSection.setVisibility(View.VISIBLE);
                setAttendanceOwners(null, true);
            } else {
                attendanceUserSection.setVisibility(View.GONE);
                setAttendanceOwners(null, true);
                attendanceOwners = null;
            }
        }
    };
    /**
     * Working model for the form. Watchers, listeners and activity results write here, and
     * submitEvent serialises it. In edit mode, bindEvent replaces it with the stored event.
     */
    BaseFeeds eventDraft ;
    /**
     * Gson round-trip copy of the draft at its starting point. confirmExit compares it with the
     * draft to decide whether leaving needs a discard prompt.
     */
    BaseFeeds originalEvent ;
    EditText intervalInput, occurrenceInput;

    /**
     * Request codes that tie startActivityForResult calls to onActivityResult branches. The type
     * picker uses a literal 20 and the location picker uses RecordFormFragment.CODE_7.
     */
    static int requestCapture = 3;
    static int requestCrop = 4;
    static int requestSearch = 5;
    static int requestTags = 10;
    static int requestAttendees = 8;
    static int requestGallery = 9;

    TextView typeView;
    ImageView posterView;
    Toolbar toolbar;
    public GoogleMap googleMap;
    ImageView coverButton, profileImage, closeButton;
    Switch shareSwitch;
    ThemeConfig appBarConfig;
    View shareView, typeRow;
    /**
     * Defaults to new unless the launching intent supplies a mode. Any other value sends submits
     * to the update endpoint, while only edit hides the type, target and recurring controls.
     */
    String mode = "new";
    String eventId;
    private SimpleDateFormat dateFormat;
    private JSONArray eventTypes;
    /**
     * Position in eventTypes of the chosen type. The picker returns positions in the same order
     * the names were sent to it.
     */
    int selectedTypeIndex;
    /**
     * Attendance takers as JSON objects with _id and name. When setAttendanceOwners builds the
     * list with reset, index 0 is the current user, and indexOfAttendee and addAttendeeView treat
     * index 0 as not removable. The rows in userListLayout follow the same order, which
     * removeAttendee relies on.
     */
    private JSONArray attendanceOwners;
    private ProgressDialog progressDialog;

    public NewEventActivity() {
        dateFormat = new SimpleDateFormat("EEEE, dd MMM yyyy hh:mm a", Locale.US);
    }

    @Override
    public String getPageName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. Views are bound before the toolbar and listeners use them, and
        // eventDraft must exist before loadEventConfig, whose callback writes the default type
        // into it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_event);
        bindViews();
        setupToolbar();
        permissionHelper = new PermissionHelper(this);
        readIntentExtras();
        eventDraft = new Events("events");
        loadEventConfig();

        // In new mode the baseline copy is taken after the defaults are set. The config result is
        // delivered on the main thread only after onCreate returns, so originalEvent already
        // exists when applyEventTypes writes the default type into it too.
        if (this.mode.equals("new")) {
            showPostInDefault();
            setAttendanceOwners(null, true);
            setDefaultDateTime();
            originalEvent = new Gson().fromJson(new Gson().toJson(eventDraft), Events.class);
        } else {
            // Edit mode binds later through LiveData. Until the stored event arrives, the draft is
            // the blank Events created above and originalEvent is null.
            loadEventFromDb();
        }

        setupListeners();
    }

    private void readIntentExtras() {
        // Without a mode extra, the form creates a new event and no id or source is read.
        if (getIntent().getStringExtra("mode") == null) {
            mode = "new";
        } else {
            this.mode = getIntent().getStringExtra("mode");
            this.eventId = getIntent().getStringExtra("_id");
            this.source = getIntent().getStringExtra("source");
        }

    }

    /**
     * Shows the current user as the posting target, the row used when no channel or group is
     * chosen.
     */
    private void showPostInDefault() {
        JSONObject user = DialogUtils.getCurrentUser(getApplicationContext(), getAccountId());
        closeButton.setImageResource(R.drawable.next_btn_vector);
        DialogUtils.bindProfileSection(findViewById(R.id.postInRowItem), user, JsonUtils.toPixels(35, getApplicationContext()));
        nameView.setText(user.optString("name"));
        designationView.setText(user.optString("designations"));
    }

    /**
     * Defaults the event to start 5 minutes from now and end 30 minutes after that; at 10:00 the
     * form shows 10:05 to 10:35. The start is stored via formatDate, and the end is additionally
     * passed through toStoredDate, matching how the pickers store them.
     */
    private void setDefaultDateTime() {

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, 5);
        Date date = cal.getTime();


        fromDateView.setText(new SimpleDateFormat("dd MMM", Locale.US).format(date));
        fromTimeView.setText(new SimpleDateFormat("hh:mm a", Locale.US).format(date));

        eventDraft.setStart_date(DateFormatter.formatDate(date));

        //Same day, 30 mins ahead default
        cal.add(Calendar.MINUTE, 30);
        date = cal.getTime();
        toDateView.setText(new SimpleDateFormat("dd MMM", Locale.US).format(date));
        toTimeView.setText(new SimpleDateFormat("hh:mm a", Locale.US).format(date));

        eventDraft.setEnd_date(DialogUtils.toStoredDate(DateFormatter.formatDate(date)));
    }

    /**
     * When types are enabled and present, a new event gets the first type in both the draft and
     * the baseline, keeping the two in step. Edit mode keeps the stored type. If types are
     * disabled or empty, the type row is hidden.
     */
    private void applyEventTypes(JSONArray types, boolean eventTypesEnabled) {
        this.eventTypes = types;
        if (eventTypesEnabled && types != null&& types.length()>0) {
              if (this.mode.equals("new")) {
                selectedTypeIndex = 0;
                applyDefaultEventType(eventDraft);

                  applyDefaultEventType(originalEvent);

            }
        } else {
            typeGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Copies type and _id from the first configured type into the given model and shows that
     * type's name. The model's own name field is not set here, whereas the picker result path sets
     * it.
     */
    private void applyDefaultEventType(BaseFeeds eventDetails) {
        if (this.eventTypes != null && this.eventTypes.length() > 0) {
            typeView.setText(this.eventTypes.optJSONObject(0).optString("name"));
            EventTypeModel eventType = new EventTypeModel();
            eventType.setType(eventTypes.optJSONObject(0).optString("type"));
            eventType.set_id(eventTypes.optJSONObject(0).optString("_id"));
            eventDetails.setEvent_type(eventType);
        }
    }

    /**
     * Switches the posting target to a group and clears the channel id, so only one target is
     * sent. The name and row come from the locally stored group; if that group is not found,
     * nothing is rebound.
     */
    private void applyGroupSelection(Intent data) {
        eventDraft.setPostedIn("group");
        eventDraft.setGroupId( data.getStringExtra("_id"));
        eventDraft.setChannelId(null);
        profileImage.setImageBitmap(null);
        GroupModel groupDetails = CalronoDBTools.getInstance(getApplicationContext()).feedsDao().findGroupById(data.getStringExtra("_id"));
        if (groupDetails != null) {
            nameView.setText(groupDetails.getName());
            designationView.setText("");
            DialogUtils.bindPostedInRow(3, postInRow, JsonUtils.parseObject(new Gson().toJson(groupDetails).toString()));

        }
    }

    /**
     * Channel counterpart of applyGroupSelection. The channel's hashtag, when present, fills the
     * designation line; otherwise the line is blanked.
     */
    private void applyChannelSelection(Intent data) {
        eventDraft.setPostedIn("channel");
        eventDraft.setChannelId(data.getStringExtra("_id"));
        eventDraft.setGroupId(null);
        ChannelModel channel = CalronoDBTools.getInstance(getApplicationContext()).feedsDao().findChannelById(data.getStringExtra("_id"));
        if (channel != null) {
            nameView.setText(channel.getName());
            designationView.setText(channel.getHashtag() == null ? "" : channel.getHashtag());
            DialogUtils.bindPostedInRow(1, postInRow, JsonUtils.parseObject(new Gson().toJson(channel).toString()));

        }
    }

    /**
     * The source decides which DAO the id is looked up in: event and global_search read the events
     * table, main_feed reads feeds, and other sources load nothing. The observer stays registered
     * for the activity's lifetime, so each later emission of the row rebinds the form.
     */
    private void loadEventFromDb() {
        switch (source) {
            case "event":
            case "global_search":
                CalronoDBTools.getInstance(getApplicationContext()).eventDao().findByIdAndSource(eventId, source).observe(this, new Observer<Events>() {
                    @Override
                    public void onChanged(@androidx.annotation.Nullable Events eventFeedDetails) {
                        if (eventFeedDetails != null) {
                                bindEvent(eventFeedDetails);
                        }
                    }
                });
                break;
            case "main_feed": {
                CalronoDBTools.getInstance(getApplicationContext()).feedsDao().findFeedById(eventId).observe(NewEventActivity.this, new Observer<Feeds>() {
                    @Override
                    public void onChanged(@androidx.annotation.Nullable Feeds feedDetails) {
                        if (feedDetails != null) {
                            bindEvent(feedDetails);
                        }
                    }
                });
            }
            break;
        }
    }

    /**
     * Builds name, comma, address, and drops the name when it is empty. For example, name Hall A
     * and address 1 Main St give Hall A, 1 Main St. Without a location the result is an empty
     * string.
     */
    private String formatLocation(BaseFeeds eventDetails) {
        StringBuilder locationStr = new StringBuilder();
        if (eventDetails.getLocation() != null) {
            if (eventDetails.getLocation().getName() != null && !eventDetails.getLocation().getName().equals(""))
                locationStr.append(eventDetails.getLocation().getName()).append(", ");
            locationStr.append(eventDetails.getLocation().getAddress());
        }
        return locationStr.toString();
    }

    /**
     * @param model Event to be edited
     */
    private void bindEvent(BaseFeeds model) {
        // The stored model becomes the draft itself, while the baseline is a Gson round-trip copy,
        // so later edits change only the draft.
        eventDraft = model;
        originalEvent = new Gson().fromJson(new Gson().toJson(eventDraft), Events.class);
        locationView.setVisibility(View.VISIBLE);
        locationView.setText(formatLocation(model));

        if (model.getImages() != null && model.getImages().size() > 0) {
            ImageLoader.loadSmall(model.getImages().get(0), posterView);
        }
        eventNameInput.setText(model.getName());
        descriptionInput.setText(model.getDescription());
        showPins();
        showEventType();
        // Only an enabled limit above zero shows the seat field. The switch's listener is detached
        // around setChecked, because seatLimitListener would otherwise blank the input just filled
        // and reset the limit to 0.
        if (model.getSeat_limit_enabled() && model.getSeat_limit()>0) {
            seatLimitInput.setVisibility(View.VISIBLE);
            seatLimitInput.setText(""+model.getSeat_limit());
            seatLimitSwitch.setOnCheckedChangeListener(null);
            seatLimitSwitch.setChecked(true);
            seatLimitSwitch.setOnCheckedChangeListener(seatLimitListener);
            findViewById(R.id.txt_lbltype_seats).setVisibility(View.VISIBLE);
        } else {
            seatLimitInput.setVisibility(View.GONE);
            seatLimitSwitch.setOnCheckedChangeListener(null);
            seatLimitSwitch.setChecked(false);
            seatLimitSwitch.setOnCheckedChangeListener(seatLimitListener);
            findViewById(R.id.txt_lbltype_seats).setVisibility(View.GONE);
        }
        // The start is stored in the parse pattern, while the end needs toParseableDate. An
        // unparseable date leaves the previous labels in place.
        try {
            Date fromDate = DateFormatter.parseDate(model.getStart_date(), "dd-MM-yyyy HH:mm:ss");
            Date toDate = DateFormatter.parseDate(DialogUtils.toParseableDate(model.getEnd_date()), "dd-MM-yyyy HH:mm:ss");
            fromDateView.setText(new SimpleDateFormat("dd MMM", Locale.US).format(fromDate));
            fromTimeView.setText(new SimpleDateFormat("hh:mm a", Locale.US).format(fromDate));
            toDateView.setText(new SimpleDateFormat("dd MMM", Locale.US).format(toDate));
            toTimeView.setText(new SimpleDateFormat("hh:mm a", Locale.US).format(toDate));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A channel takes precedence over a group. With neither, the event is shown as posted by
        // the current user.
        if (model.getChannel() != null) {
            nameView.setText(model.getChannel().getName());
            designationView.setVisibility(View.GONE);
            DialogUtils.bindPostedInRow(1, postInRow, JsonUtils.parseObject(new Gson().toJson(model.getChannel()).toString()));
        } else if (model.getGroup() != null) {
            nameView.setText(model.getGroup().getName());
            designationView.setVisibility(View.GONE);
            DialogUtils.bindPostedInRow(3, postInRow, JsonUtils.parseObject(new Gson().toJson(model.getGroup()).toString()));
        } else {
            showPostInDefault();
        }

        // In edit mode the type and target arrows and the recurring block are hidden. The type row
        // listener is only attached in new mode, and postInRow ignores taps in edit mode.
        if (this.mode.equals("edit")) {
            typeArrow.setVisibility(View.GONE);
            postInArrow.setVisibility(View.GONE);
            recurringLayout.setVisibility(View.GONE);
        }
        // If this changes the switch state while attendanceListener is attached, the listener
        // resets the owners to the current user. The block below then replaces them with the saved
        // owners.
        attendanceSwitch.setChecked(model.getAttendance_enabled());
        if (model.getAttendance_enabled() && model.getAttendance_owners() != null && model.getAttendance_owners().size() > 0) {
            // Gson turns the owner models into the same JSON array shape that setAttendanceOwners
            // builds.
            attendanceOwners = (JsonUtils.parseArray(new Gson().toJson(model.getAttendance_owners(), new TypeToken<List<AttendanceOwners>>() {
            }.getType())));
            refreshAttendeeViews();
        }
    }

    private void showEventType() {
        if (eventDraft.getEvent_type() != null)
            typeView.setText(eventDraft.getEvent_type().getName());
    }

    /**
     * Rebuilds the tag chips from the draft's pins. With no pins, the holder is emptied but its
     * visibility is left as it was.
     */
    private void showPins() {
        List<String> pins = eventDraft.getPins();
        tagsHolder.removeAllViews();
        if (pins != null && pins.size() > 0) {
            tagsHolder.setVisibility(View.VISIBLE);
            for (int index = 0; index < pins.size(); index++) {
                View tagItem = getLayoutInflater().inflate(R.layout.projects_custom_tags_item, null, false);
                ((TextView) tagItem.findViewById(R.id.tagTxt)).setText(pins.get(index));
                tagsHolder.addView(tagItem);
            }
        }
    }
    /**
     * Clears the rows and re-adds one per owner in array order. addAttendeeView uses the current
     * row count to decide which row has no clear button.
     */
    private void refreshAttendeeViews() {
        userListLayout.removeAllViews();
        if (attendanceOwners != null && attendanceOwners.length() > 0) {
            for (int i = 0; i < attendanceOwners.length(); i++) {
                addAttendeeView(attendanceOwners.optJSONObject(i));
            }
        }
    }

    /**
     * Each call creates a new non-cancellable dialog, and dismissProgress only reaches the most
     * recent one.
     */
    private void showProgress(String label) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(label);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void dismissProgress() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    private void setupListeners() {
        /**
         * Seat limit input
         */
        seatLimitInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The seat limit mirrors the text on every change, and an empty field means 0.
                // validateForm rejects that value while the limit switch is on.
                if (charSequence.length() > 0) {
                    eventDraft.setSeat_limit(Long.parseLong(charSequence.toString()));
                } else {
                    eventDraft.setSeat_limit(0l);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        /**
         * Select event type listener
         */
        if (this.mode.equals("new")) {
            // The type picker is wired only for new events. It receives the type names as a JSON
            // array string in eventTypes order, and returns the chosen name and position under
            // request code 20.
            typeRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (eventTypes != null && eventTypes.length() > 0) {
                        Intent intent = new Intent(NewEventActivity.this, PickItemListActivity.class);
                        intent.putExtra("value", "Event Type");
                        intent.putExtra("lbl", getResources().getString(R.string.select_event_Type));
                        JSONArray names = new JSONArray();
                        for (int i = 0; i < eventTypes.length(); i++) {
                            names.put(eventTypes.optJSONObject(i).optString("name"));
                        }
                        intent.putExtra("source", names.toString());
                        intent.putExtra("action", "email");
                        startActivityForResult(intent, 20);
                    }
                }
            });
        }

        clearNameButton.setOnClickListener(this::clearNameInput);
        clearDateButton.setOnClickListener(v -> {

        });
        // Tapping the target row opens the channel/group search, except in edit mode.
        postInRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mode.equals("edit"))
                    openAccountSearch();
            }
        });
        // Every view referenced by the from group opens the start picker, and every view
        // referenced by the to group opens the end picker.
        int[] dateViewIds = fromDateTimeGroup.getReferencedIds();
        int[] fromDateViewIds = toDateTimeGroup.getReferencedIds();
        for (int id : dateViewIds) {
            findViewById(id).setOnClickListener(createDateClickListener(true));
        }
        for (int id : fromDateViewIds) {
            findViewById(id).setOnClickListener(createDateClickListener(false));
        }
        eventNameInput.addTextChangedListener(nameWatcher);
        descriptionInput.addTextChangedListener(descriptionWatcher);

        // Each view referenced by the where and tag groups gets the same handler, so tapping any
        // label or value in a group opens its picker.
        int[] locationViewIds = whereGroup.getReferencedIds();
        for (int id : locationViewIds) {
            findViewById(id).setOnClickListener(this::onLocationClick);
        }
        int[] tagViewIds = tagGroup.getReferencedIds();
        for (int id : tagViewIds) {
            findViewById(id).setOnClickListener(this::openTagEditor);
        }
        coverButton.setOnClickListener(this::onPosterClick);
        seatLimitSwitch.setOnCheckedChangeListener(seatLimitListener);
        attendanceSwitch.setOnCheckedChangeListener(attendanceListener);
        recurringSwitch.setOnCheckedChangeListener(recurringListener);
        addUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUserSelection();

            }
        });
    }

    /**
     * Opens the tag selector with the current pins as JSON, or null when there are none. The
     * result comes back under requestTags.
     */
    private void openTagEditor(View view) {
        FeedNavigator.openTagSelector(this, "event", eventDraft.getPins() != null ? JsonUtils.parseArray(new Gson().toJson(eventDraft.getPins())) : null, requestTags

        );
    }

    private void onPosterClick(View coverButton) {
        showPopupMenu(coverButton, posterView);
    }

    /**
     * Enforces the configured number of attendance takers, default 1, counting the current user.
     * With a limit of 3 and 3 owners, remaining is 0 and a toast stops the picker; a null list
     * counts as 1. The picker is told limit minus one because the current user already holds a
     * slot.
     */
    private void openUserSelection() {
        Intent intent = new Intent(NewEventActivity.this, UserSelectionActivity.class);
        if (eventConf != null && eventConf.optJSONObject("attendance_conf") != null) {
            int maxCount = eventConf.optJSONObject("attendance_conf").optInt("no_of_attendance_takers", 1);
            int remaining = maxCount - (attendanceOwners != null ? attendanceOwners.length() : 1);
            if (remaining <= 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.user_selection_validation, maxCount), Toast.LENGTH_LONG).show();
                return;
            }
            intent.putExtra("users_count", maxCount - 1);
        }
        ArrayList<String> idList = JsonUtils.collectIds(this.attendanceOwners, "_id");
        // Drops the current user at index 0, so only takers added earlier show as preselected.
        idList.remove(0);
        intent.putStringArrayListExtra("selected_users", idList);
        // Candidates come from the posting target: the user's own profile when none is chosen,
        // otherwise the channel or group. New events hold only the chosen ids, while other modes
        // read the id from the nested channel or group.
        if (eventDraft.getPostedIn() == null) {
            intent.putExtra("type", "profile");
            intent.putExtra("sub_type", "all");
            intent.putExtra("_id", getAccountId());
        } else if ("channel".equals(eventDraft.getPostedIn())) {
            intent.putExtra("type", "channel");
            intent.putExtra("_id", mode.equals("new") ? eventDraft.getChannelId() : eventDraft.getChannel().getId());
        } else if ("group".equals(eventDraft.getPostedIn())) {
            intent.putExtra("type", "group");
            intent.putExtra("_id", mode.equals("new") ? eventDraft.getGroupId() : eventDraft.getGroup().getId());
        }
        intent.putExtra("icon_text", "");
        intent.putExtra("singleSelect", false);
        intent.putExtra("source", "attndOwners");
        intent.putExtra("icon_text", "Add");
        startActivityForResult(intent, requestAttendees);
    }

    /**
     * indexOfAttendee returns 0 both for the current user and for an unknown id, so neither case
     * removes anything. The array index doubles as the row index in userListLayout, because
     * refreshAttendeeViews adds rows in array order.
     */
    private void removeAttendee(View clearButton) {
        int idPosition = indexOfAttendee((String) clearButton.getTag());
        if (idPosition != 0) {// index zero reserved for current user, can't remove this item.
            attendanceOwners.remove(idPosition);
            userListLayout.removeViewAt(idPosition);
        }
    }

    /**
     * Network availability is checked before validation. Without a network, a toast is shown and
     * nothing is sent.
     */
    private void onSubmitClick(View createEvent) {
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            if (validateForm())
                submitEvent();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
        }
    }

    private void onNavigationClick(View closeEvent) {
        confirmExit();
    }

    /**
     * Leaves silently only when the draft still equals the baseline. A null baseline, as in edit
     * mode before the event loads, always leads to the discard dialog.
     */
    private void confirmExit() {
        if (originalEvent != null && originalEvent.equals(eventDraft)) {
            finish();
        } else {
            DialogUtils.showDiscardDialog(this);
        }
    }

    private void openCamera() {
        Intent intent = new Intent(this, CameraActivity.class);
        startActivityForResult(intent, requestCapture);
    }

    private void clearNameInput(View clearEventName) {
        eventNameInput.setText("");
    }

    /**
     * Below API 23 the camera opens directly. On later versions, a missing grant triggers a
     * request with code 121 instead of opening the camera.
     */
    private void requestCameraPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{CAMERA}, 121);
            } else {
                openCamera();
            }
        } else {
            openCamera();
        }
    }

    /**
     * API 33 and later use READ_MEDIA_IMAGES, and earlier versions use READ_EXTERNAL_STORAGE.
     * Without the grant, a request with code 181 is made and the gallery is not opened.
     */
    private void pickImageFromGallery() {
        String permission;
        if (Build.VERSION.SDK_INT >= 33)
            permission = READ_MEDIA_IMAGES;
        else
            permission = READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED) {
            try {
                DialogUtils.openGallery(this, requestGallery, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, 181);
        }
    }

    /**
     * The picker opens only when checkOrRequest reports the location permission as held.
     */
    private void onLocationClick(View location) {
        if (this.permissionHelper.checkOrRequest(ACCESS_FINE_LOCATION, 102)) {
            openLocationPicker();
        }
    }

    /**
     * isEnabled reflects whether this activity holds a GoogleMap. The previous location, if any,
     * is handed over. The result arrives under RecordFormFragment.CODE_7 with result code 1.
     */
    public void openLocationPicker() {

        Intent intent = new Intent(NewEventActivity.this, FeedMapActivity.class);
        intent.putExtra("action", "create");
        if (googleMap != null) {
            intent.putExtra("isEnabled", true);
        } else {
            intent.putExtra("isEnabled", false);

        }
        if (locationJson != null)
            intent.putExtra("location", locationJson.toString());
        startActivityForResult(intent, RecordFormFragment.CODE_7);
    }

    /**
     * The search result comes back under requestSearch with result code 1 and an activity extra of
     * channel or group.
     */
    private void openAccountSearch() {
        Intent intent = new Intent(NewEventActivity.this, CalronoSearchActivity.class);
        intent.putExtra("accountDetailsDto", accountDetails.toString());
        intent.putExtra("action", "select");
        startActivityForResult(intent, requestSearch);
    }

    public View.OnClickListener createDateClickListener(final boolean isStart) {
        return new DateClickListener(this,isStart);
    }

    /**
     * Builds the request body from a Gson serialisation of the draft, then overrides the fields
     * the draft does not hold in their sent form.
     */
    private void submitEvent() {
        JSONObject eventPayload;
        eventPayload = JsonUtils.parseObject(new Gson().toJson(eventDraft));
        JsonUtils.putValue(eventPayload, "privacy", "public");
        // A fresh temp_id is generated on every submit, so a retry sends a different one.
        JsonUtils.putValue(eventPayload, "temp_id", UUID.randomUUID().toString());
        JSONObject requestData = new JSONObject();
        String progressMessage;
        // Any mode other than new goes to the update endpoint. New events drop the _id key and are
        // created with check-in enabled.
        if (!this.mode.equals("new")) {
            JsonUtils.putValue(requestData, "url", ApiConfig.baseUrl + "feeds/event/update/");
            progressMessage = getString(R.string.updating_event);
        } else {
            JsonUtils.putValue(requestData, "url", ApiConfig.baseUrl + "feeds/event/create/");
            eventPayload.remove("_id");
            JsonUtils.putValue(eventPayload, "checkin_enabled", true);

            progressMessage = getString(R.string.create_event);
        }
        // Converts the stored end date back into the same parseable form as the start before
        // sending.
        JsonUtils.putValue(eventPayload, "end_date", DialogUtils.toParseableDate(eventDraft.getEnd_date()));

        // The switches, not the draft, decide the attendance and recurring flags, and owners and
        // recurring_conf are included only when their switch is on. validateForm has already
        // checked that interval and occurrence are present and lie between 1 and 366.
        JsonUtils.putValue(eventPayload, "attendance_enabled", attendanceSwitch.isChecked());
        JsonUtils.putValue(eventPayload, "recurring_enabled", recurringSwitch.isChecked());
        if (attendanceSwitch.isChecked())
            JsonUtils.putValue(eventPayload, "attendance_owners", this.attendanceOwners);
        if (recurringSwitch.isChecked()) {
            JSONObject recurringConf = new JSONObject();
            JsonUtils.putValue(recurringConf, "interval", Integer.parseInt(intervalInput.getText().toString()));
            JsonUtils.putValue(recurringConf, "occurrence", Integer.parseInt(occurrenceInput.getText().toString()));
            JsonUtils.putValue(eventPayload, "recurring_conf", recurringConf);
        }
        JsonUtils.putValue(requestData, "data", eventPayload);
        showProgress(progressMessage);
        new ApiRequestTask(getApplicationContext(), new ResponseCallback() {
            @Override
            public void onResponse(String dataStream, int mStatusCode) {
                // Only HTTP 200 with success true counts as success. A false success shows the
                // server's reason when one is given, and any other status shows a connection
                // toast.
                if (mStatusCode == 200) {
                    JSONObject response = JsonUtils.parseObject(dataStream);
                    if (response.optBoolean("success")) {
                        // Database writes run off the main thread. A new event is inserted into
                        // the events table and its id is returned; an update goes through
                        // saveEventResponse and returns null.
                        new AsyncTask<Void, Void, String>() {
                            protected String doInBackground(Void... voids) {
                                String eid = null;
                                if (mode.equals("new")) {
                                    Events eventModel = new Gson().fromJson(String.valueOf(response.optJSONObject("result")), new TypeToken<Events>() {
                                    }.getType());
                                    eventModel.setSourceType("event");
                                    CalronoDBTools.getInstance(getApplicationContext()).eventDao().insert(eventModel);
                                    eid=eventModel.getId();
                                } else {
                                    saveEventResponse(dataStream);
                                }
                                return eid;
                            }

                            @Override
                            protected void onPostExecute(String eid) {
                                super.onPostExecute(eid);
                                // The form closes first. A newly created event then opens in
                                // EventDetailsActivity with the inserted id, while edit mode just
                                // closes.
                                finish();
                                if(!mode.equals("edit")) {
                                    Intent intent = new Intent(NewEventActivity.this, EventDetailsActivity.class);
                                    intent.putExtra("_id", eid);
                                    intent.putExtra("source", "event");
                                    startActivity(intent);
                                }
                            }


                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        if (response.has("reason"))
                            Toast.makeText(NewEventActivity.this, response.optString("reason"), Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(NewEventActivity.this, getString(R.string.errorToast), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(NewEventActivity.this, getString(R.string.network_conn_problems), Toast.LENGTH_LONG).show();
                }
                // Runs on every response path. On success, the dialog closes as soon as the save
                // task is scheduled, not when the save finishes.
                dismissProgress();
            }
        }, 2, getAccountId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestData);
    }

    /**
     * Runs on a background thread from submitEvent. The same result object is parsed as an event,
     * a feed and an other-post model, so each of those local tables gets the returned post. The
     * event keeps the draft's source, or defaults to event.
     */
    private void saveEventResponse(String dataStream) {
        JSONObject dataJson = JsonUtils.parseObject(dataStream);
        String resultStr = String.valueOf(dataJson.optJSONObject("result"));

        Events eventModel = new Gson().fromJson(resultStr, new TypeToken<Events>() {
        }.getType());
        eventModel.setSourceType(eventDraft != null && eventDraft.getSource() != null ? eventDraft.getSource() : "event");
        CalronoDBTools.getInstance(getApplicationContext()).eventDao().upsert(eventModel);

        Feeds feedModel = new Gson().fromJson(resultStr, new TypeToken<Feeds>() {
        }.getType());
        CalronoDBTools.getInstance(getApplicationContext()).feedsDao().upsert(feedModel);

        OtherPosts unsyncedPostModel = new Gson().fromJson(resultStr, new TypeToken<OtherPosts>() {
        }.getType());
        CalronoDBTools.getInstance(getApplicationContext()).otherPostsDao().insert(unsyncedPostModel);

        // After the row writes, the name columns in the feeds and other-posts tables are updated
        // explicitly by id with the event's name.
        CalronoDBTools.getInstance(getApplicationContext()).feedsDao().updateName(feedModel.getId(), eventModel.getName());
        CalronoDBTools.getInstance(getApplicationContext()).otherPostsDao().updateName(unsyncedPostModel.getId(), eventModel.getName());

    }

    /**
     * Only requestCrop is acted on. The crop is locked to a 3:2 rectangle, so a 1200-pixel-wide
     * result is 800 tall, and it is written to a suffixed file in the cache directory. The result
     * returns under requestCrop.
     */
    private void startCrop(Uri sourceUri, int requestCode) {
        if (requestCode == requestCrop) {
            Uri destinationUri = Uri.fromFile(new File(getApplicationContext().getCacheDir(), "cover_cropped" + DialogUtils.createFileSuffix()));
            Intent intent = CropImage.activity(sourceUri).setFixAspectRatio(true).setAspectRatio(3, 2).setCropShape(CropImageView.CropShape.RECTANGLE).setOutputUri(destinationUri).getIntent(getApplicationContext());
            startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    /**
     * Hides the popup items at positions 0, 1 and 4 by index, so the menu resource's order decides
     * which actions remain. view_image previews the current poster. The method's return value is
     * always false, and onPosterClick ignores it.
     */
    private boolean showPopupMenu(View anchor, ImageView posterView) {
        android.widget.PopupMenu popup = new android.widget.PopupMenu(getApplicationContext(), anchor);
        popup.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {

                    case R.id.update_picture: {
                        pickImageFromGallery();
                        return true;
                    }
                    case R.id.take_picture: {
                        requestCameraPermission();
                        return true;
                    }
                    case R.id.view_image: {
                        DialogUtils.showImagePreview(NewEventActivity.this, false, posterView);
                        return true;
                    }
                    case R.id.delete_picture: {
                        return true;
                    }
                }
                return false;
            }
        });
        popup.inflate(R.menu.profile_popup);
        popup.getMenu().getItem(0).setVisible(false);
        popup.getMenu().getItem(1).setVisible(false);
        popup.getMenu().getItem(4).setVisible(false);
        popup.show();
        return false;
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which shows a toast and in some
     * cases moves focus to the offending field.
     */
    public boolean validateForm() {
        if (eventDraft.getName() == null || eventDraft.getName().trim().equals("")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.name_mandatory_msg), Toast.LENGTH_LONG).show();
            eventNameInput.requestFocus();

            return false;
        }

        if (eventDraft.getStart_date() == null || eventDraft.getStart_date().trim().equals("")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.valid_event_date_msg), Toast.LENGTH_LONG).show();
            return false;
        }

        // isEndAfterStart answers true for unparseable dates, but isMinDurationMet answers false
        // for them, so a bad date is still rejected by the next check.
        if (!isEndAfterStart(eventDraft.getStart_date(),DialogUtils.toParseableDate(eventDraft.getEnd_date()))) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.from_date_should_be_before_to_date), Toast.LENGTH_LONG).show();
            return false;
        }
        // Minutes are truncated, so 10:00:00 to 10:04:59 counts as 4 minutes and fails, while
        // 10:00 to 10:05 passes.
        if(!isMinDurationMet(eventDraft.getStart_date(),DialogUtils.toParseableDate(eventDraft.getEnd_date()))){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.event_min_duration), Toast.LENGTH_LONG).show();
            return false;
        }
        if (recurringSwitch.isChecked()) {
            if (occurrenceInput.getText() == null || occurrenceInput.getText().toString().trim().equals("")) {
                Toast.makeText(getApplicationContext(), getString(R.string.occurrence_mandatory), Toast.LENGTH_LONG).show();
                return false;
            }
            // Occurrence and interval must each be between 1 and 366 inclusive. A value of 0 or
            // 367 is rejected, and the message includes the entered value and the limit.
            if (Integer.parseInt(occurrenceInput.getText().toString()) <= 0 || Integer.parseInt(occurrenceInput.getText().toString()) > 366) {
                Toast.makeText(getApplicationContext(), getString(R.string.validate_occurrence, Integer.parseInt(occurrenceInput.getText().toString()), 366), Toast.LENGTH_LONG).show();
                occurrenceInput.requestFocus();
                return false;
            }
            if (intervalInput.getText() == null || intervalInput.getText().toString().trim().equals("")) {
                Toast.makeText(getApplicationContext(), getString(R.string.interval_mandatory), Toast.LENGTH_LONG).show();
                return false;
            }
            if (Integer.parseInt(intervalInput.getText().toString()) <= 0 || Integer.parseInt(intervalInput.getText().toString()) > 366) {
                Toast.makeText(getApplicationContext(), getString(R.string.validate_interval, Integer.parseInt(intervalInput.getText().toString()), 366), Toast.LENGTH_LONG).show();
                intervalInput.requestFocus();
                return false;
            }
        }

        if (eventDraft.getLocation() == null) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.location_field_required), Toast.LENGTH_LONG).show();
            return false;
        }
        if (eventDraft.getDescription() == null || eventDraft.getDescription().trim().equals("")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.description_mandatory_msg), Toast.LENGTH_LONG).show();
            descriptionInput.requestFocus();
            return false;
        }
        // With the limit switch on, an empty seat field, which the watcher stores as 0, fails
        // here.
        if (seatLimitSwitch.isChecked() && eventDraft.getSeat_limit() < 1) {
            Toast.makeText(getApplicationContext(), getString(R.string.seats_validation), Toast.LENGTH_LONG).show();
            return false;
        }
        // Attendance requires a non-empty owner list. A list rebuilt by setAttendanceOwners with
        // reset holds at least the current user, so this check fails only when the list is null or
        // empty.
        if (attendanceSwitch.isChecked()) {
            if (attendanceOwners == null || attendanceOwners.length() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.attend_validation), Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return true;
    }

    /**
     * Creates the toolbarController that onCreateOptionsMenu uses later, so this must run before
     * the options menu is built.
     */
    public void setupToolbar() {
        appBarConfig = ThemeConfig.create(getApplicationContext(), 1);
        toolbarController = new ToolbarController(toolbar, appBarConfig);
        setStatusBarColor(appBarConfig.statusBarColor);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The location picker reports success with result code 1, not RESULT_OK. The returned JSON
        // becomes the draft's LocationModel, built from its location, name and coordinates, and
        // the where label's error is cleared.
        if (requestCode == RecordFormFragment.CODE_7) {
            if (resultCode == 1) {
                locationJson = JsonUtils.parseObject(data.getStringExtra("data"));
                locationView.setVisibility(View.VISIBLE);
                eventDraft.setLocation(new LocationModel(locationJson.optString("location"), locationJson.optString("name"), locationJson.optDouble("latitude"), locationJson.optDouble("longitude"), null));
                locationView.setText(formatLocation(eventDraft));
                whereLabel.setError(null);
            }
        } else if (requestCode == requestCapture && resultCode == RESULT_OK) {
            // A captured photo goes straight to the crop screen; only the crop result changes the
            // poster.
            startCrop(data.getData(), requestCrop);
        } else if (requestCode == requestCrop && resultCode == RESULT_OK) {
            // The cropped image replaces any existing images, leaving a single path that is then
            // shown in the poster.
            List<String> paths = new ArrayList<>();
            paths.add(CropImage.getActivityResult(data).getUri().toString());
            eventDraft.setImages(paths);
            ImageLoader.loadSmall(eventDraft.getImages().get(0), posterView);

        } else if (requestCode == requestSearch && resultCode == 1) {
            // Picking a new target also resets the attendance takers to the current user, because
            // openUserSelection offers candidates from the target. The close icon replaces the
            // next icon shown for the default target.
            closeButton.setImageResource(R.drawable.icon_audio_close);
            String source = data.getStringExtra("activity");
            if (source.equals("channel")) {
                applyChannelSelection(data);
            } else if (source.equals("group")) {
                applyGroupSelection(data);
            }
            resetAttendees();
        } else if (requestCode == requestTags && resultCode == Activity.RESULT_OK) {
            // The tags result replaces the pins entirely, and an empty result stores an empty
            // list. showPins then redraws the chips from the stored pins.
            JSONArray tags = JsonUtils.parseArray(data.getStringExtra("tags"));

            List<String> pins = new ArrayList<>();
            if (tags != null && tags.length() > 0) {
                tagsHolder.setVisibility(View.VISIBLE);
                tagsHolder.removeAllViews();
                for (int index = 0; index < tags.length(); index++) {
                    View tagItem = getLayoutInflater().inflate(R.layout.projects_custom_tags_item, null, false);
                    ((TextView) tagItem.findViewById(R.id.tagTxt)).setText(tags.optString(index));
                    tagsHolder.addView(tagItem);
                    pins.add(tags.optString(index));
                }
            }
            eventDraft.setPins(pins);
            showPins();
        } else if (requestCode == 20 && resultCode == 1) {
            // The returned position indexes eventTypes, which holds because the picker was given
            // the names in the same order.
            String typeName = data.getStringExtra("selected");
            selectedTypeIndex = data.getIntExtra("position", 0);
            typeView.setText(typeName);
            EventTypeModel eventType = new EventTypeModel();
            eventType.setName(typeName);
            eventType.setType(eventTypes.optJSONObject(selectedTypeIndex).optString("type"));
            eventType.set_id(eventTypes.optJSONObject(selectedTypeIndex).optString("_id"));
            eventDraft.setEvent_type(eventType);
            showEventType();
        } else if (requestCode == requestAttendees && resultCode == RESULT_OK) {
            // Chosen users are appended to the current owners without a reset. An empty or missing
            // selection changes nothing.
            List<Owner> selectedUsers = new Gson().fromJson(data.getStringExtra("selected_users"), new TypeToken<List<Owner>>() {
            }.getType());
            if (selectedUsers != null && selectedUsers.size() > 0)
                setAttendanceOwners(selectedUsers, false);
        } else if (requestCode == requestGallery && resultCode == RESULT_OK) {
            // A single pick arrives as the intent's data. With a multi-item ClipData, the loop
            // leaves only the last item selected, and that one image is cropped.
            Uri selectedImage = null;
            if (data.getData() == null) {
                ClipData clip = data.getClipData();
                for (int c = 0; c < clip.getItemCount(); c++) {
                    selectedImage = clip.getItemAt(c).getUri();
                }

            } else {
                selectedImage = data.getData();
            }
            if (selectedImage != null)
                startCrop(selectedImage, requestCrop);
        }
    }

    /**
     * With reset, the list is rebuilt to hold just the current user's _id and name; without reset,
     * the list must already exist. Selected users are appended as given, with no duplicate check,
     * and the rows are then redrawn.
     */
    private void setAttendanceOwners(List<Owner> selectedUsers, boolean reset) {
        if (reset) {
            JSONObject currentUser = DialogUtils.getCurrentUser(getApplicationContext(), getAccountId());
            JSONObject owner = new JSONObject();
            JsonUtils.putValue(owner, "_id", currentUser.optString("_id"));
            JsonUtils.putValue(owner, "name", currentUser.optString("name"));

            attendanceOwners = new JSONArray();
            attendanceOwners.put(owner);
        }
        if (selectedUsers != null && selectedUsers.size() > 0) {
            for (Owner o : selectedUsers) {
                JSONObject newAttendanceOwner = new JSONObject();
                JsonUtils.putValue(newAttendanceOwner, "_id", o.get_id());
                JsonUtils.putValue(newAttendanceOwner, "name", o.getName());
                attendanceOwners.put(newAttendanceOwner);
            }
        }
        refreshAttendeeViews();
    }

    /**
     * Searches from index 1, so the current user is never matched, and 0 doubles as not found.
     */
    private int indexOfAttendee(String accountId) {
        if (attendanceOwners != null && attendanceOwners.length() > 0) {//skip first item, thats the current user.
            for (int count = 1; count < attendanceOwners.length(); count++) {
                if (accountId.equals(attendanceOwners.optJSONObject(count).optString("_id")))
                    return count;
            }
        }
        return 0;
    }

    /**
     * Both strings are parsed with the dd-MM-yyyy HH:mm:ss pattern. A null parse result or any
     * exception yields false.
     */
    private boolean isMinDurationMet(String fromDate, String toDate) {
        try {
            Date start = DateFormatter.parseDate(fromDate, "dd-MM-yyyy HH:mm:ss");
            Date end = DateFormatter.parseDate(toDate, "dd-MM-yyyy HH:mm:ss");
            // The event has to last at least 5 minutes.
            if (start != null && end != null) {
                long difference = end.getTime() - start.getTime();
                long minutes = TimeUnit.MILLISECONDS.toMinutes(difference);
                return minutes >= 5;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Uses a strict comparison, so equal times give false. Any exception, such as from a null or
     * unparseable string, yields true. DateSelectedListener and validateForm both rely on this
     * answer.
     */
    final boolean isEndAfterStart(String fromDate, String toDate) {
        try {
            Date start = DateFormatter.parseDate(fromDate, "dd-MM-yyyy HH:mm:ss");
            Date end = DateFormatter.parseDate(toDate, "dd-MM-yyyy HH:mm:ss");
           return end.after(start);

        } catch (Exception ex) {
            ex.printStackTrace();
            return true;
        }
    }

    /**
     * Acts only when takers beyond the current user exist. It then clears them, warns the user and
     * rebuilds the list with the current user alone.
     */
    private void resetAttendees() {
        if (this.attendanceOwners != null && this.attendanceOwners.length() > 1) {
            this.attendanceOwners = null;
            Toast.makeText(getApplicationContext(), getString(R.string.clear_attnd_owners), Toast.LENGTH_LONG).show();
            setAttendanceOwners(null, true);
        }
    }

    /**
     * The first row added to an empty layout, normally the current user, gets no clear button.
     * Later rows carry their _id as the button tag for removeAttendee.
     */
    private void addAttendeeView(JSONObject attendee) {
        View attendeeView = getLayoutInflater().inflate(R.layout.user_list_item, userListLayout, false);
        ((TextView) attendeeView.findViewById(R.id.tv_label)).setText(attendee.optString("name").trim());
        ImageView clearButton = attendeeView.findViewById(R.id.iv_clear);
        if (userListLayout.getFlexItemCount() == 0) {
            clearButton.setVisibility(View.GONE);
        } else {
            clearButton.setTag(attendee.optString("_id"));
            clearButton.setOnClickListener(this::removeAttendee);
        }
        userListLayout.addView(attendeeView);
    }

    /**
     * Reads the feeds config on a worker thread and applies it on the main thread. A null config
     * leaves the type, attendance and recurring sections as laid out.
     */
    private void loadEventConfig() {
        new AsyncTask<String, String, JSONObject>() {
            @Override
            protected JSONObject doInBackground(String... strings) {
                return fetchEventConfig();
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);
                if (jsonObject != null) {
                    eventConf = jsonObject.optJSONObject("event_conf");
                    applyEventTypes(jsonObject.optJSONArray("event_types"), eventConf.optBoolean("event_types_enabled", false));
                    toggleAttendanceSection();
                    toggleRecurringSection();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Config decides whether the attendance section is shown, and hiding it also hides the owner
     * list. Without config, nothing changes.
     */
    private void toggleAttendanceSection() {
        if (this.eventConf != null) {
            if (eventConf.optBoolean("attendance_enabled")) {
                attendanceGroup.setVisibility(View.VISIBLE);
            } else {
                attendanceGroup.setVisibility(View.GONE);
                attendanceUserSection.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Config decides whether the recurring switch is shown, and hiding it also hides the interval
     * and occurrence fields.
     */
    private void toggleRecurringSection() {
        if (this.eventConf != null) {
            if (eventConf.optBoolean("recurring_enabled")) {
                recurringGroup.setVisibility(View.VISIBLE);
            } else {
                recurringGroup.setVisibility(View.GONE);
                recurringDetailGroup.setVisibility(View.GONE);
            }
        }
    }

    private JSONObject fetchEventConfig() {
        return AppDatabase.getInstance(getApplicationContext()).fetchConfig("feeds", getApplicationContext(), getAccountId());
    }

    /**
     * Must run first in onCreate, because the listeners and binders dereference these fields. A
     * red asterisk is appended to the labels of required fields. seatsLabel and seatsLabelView
     * refer to the same view.
     */
    private void bindViews() {
        postInArrow = findViewById(R.id.arrow_postin);
        typeArrow = findViewById(R.id.arrow_type);
        typeGroup = findViewById(R.id.grp_type);
        seatLimitInput = findViewById(R.id.text_seat_limit);
        seatsLabelView = findViewById(R.id.txt_lbltype_seats);
        typeView = findViewById(R.id.type_textview);
        typeRow = findViewById(R.id.typeView);
        seatLimitSwitch = findViewById(R.id.switch_seat_limit);


        shareSwitch = findViewById(R.id.switch_share);
        profileImage = findViewById(R.id.profilePic);
        shareView = findViewById(R.id.shareview);
        closeButton = findViewById(R.id.ivClose);
        nameView = findViewById(R.id.txt_name);
        designationView = findViewById(R.id.txt_designation);
        clearNameButton = findViewById(R.id.img_eventNameClear);
        clearDateButton = findViewById(R.id.img_dateClear);
        fromTimeView = findViewById(R.id.txt_fromTime);
        toTimeView = findViewById(R.id.txt_ToTime);
        toDateView = findViewById(R.id.toDate);
        fromDateView = findViewById(R.id.fromDate);

        eventNameInput = findViewById(R.id.eventName);
        locationView = findViewById(R.id.eventLocation);
        descriptionInput = findViewById(R.id.eventDescription);
        coverButton = findViewById(R.id.updateCoverPic);
        posterView = findViewById(R.id.img_event_poster);
        toolbar = findViewById(R.id.tool_bar);

        fromDateTimeGroup = findViewById(R.id.grp_fromDateTime);
        toDateTimeGroup = findViewById(R.id.grp_toDateTime);
        whereGroup = findViewById(R.id.grp_where);
        tagGroup = findViewById(R.id.grp_tag);
        postInRow = findViewById(R.id.postInRowItem);
        tagLabel = findViewById(R.id.txt_lbltag);
        tagsHolder = findViewById(R.id.tagsHolder);
        whereLabel = findViewById(R.id.txt_lblwhere);
        eventNameLabel = findViewById(R.id.txt_lbleventName);
        eventNameLabel.setText(String.format("%s %s", eventNameLabel.getText(), getString(R.string.asteriskred)));
        descriptionLabel = findViewById(R.id.txt_lblDescription);
        descriptionLabel.setText(String.format("%s %s", descriptionLabel.getText(), getString(R.string.asteriskred)));
        whereLabel = findViewById(R.id.txt_lblwhere);
        whereLabel.setText(String.format("%s %s", whereLabel.getText(), getString(R.string.asteriskred)));
        whenLabel = findViewById(R.id.txtlbl_when);
        whenLabel.setText(String.format("%s %s", whenLabel.getText(), getString(R.string.asteriskred)));
        seatsLabel = findViewById(R.id.txt_lbltype_seats);
        seatsLabel.setText(String.format("%s %s", seatsLabel.getText(), getString(R.string.asteriskred)));
        attendanceSwitch = findViewById(R.id.switch_mark_attendance);
        attendanceUserSection = findViewById(R.id.attendanceUserSection);
        recurringLayout = findViewById(R.id.cl_reccuring);
        recurringDetailGroup = findViewById(R.id.group_recurring_detail);
        recurringSwitch = findViewById(R.id.switch_recurring_event);
        intervalInput = findViewById(R.id.et_interval);
        occurrenceInput = findViewById(R.id.et_occurrence);
        intervalLabel = findViewById(R.id.tv_interval);
        intervalLabel.setText(String.format("%s %s", intervalLabel.getText(), getString(R.string.asteriskred)));
        occurrenceLabel = findViewById(R.id.tv_occurrence);
        occurrenceLabel.setText(String.format("%s %s", occurrenceLabel.getText(), getString(R.string.asteriskred)));
        attendanceGroup = findViewById(R.id.group_attendance);
        recurringGroup = findViewById(R.id.group_recurring);
        userListLayout = findViewById(R.id.user_list);
        addUserButton = findViewById(R.id.iv_add);
    }


    /**
     * The done action's button reads Create or Update depending on the mode and submits the form.
     * The navigation close icon goes through confirmExit, like the back button.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.filter_page_menu, menu);
        MenuItem item = menu.findItem(R.id.action_done);
        TextView actionItemText = item.getActionView().findViewById(R.id.menuItemText);
        actionItemText.setText(getString(this.mode.equals("new") ? R.string.create : R.string.update));
        actionItemText.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.ripple_menu_item));
        actionItemText.setOnClickListener(this::onSubmitClick);
        toolbar.setTitle(getString(this.mode.equals("new") ? R.string.new_event : R.string.edit_event));
        toolbarController.setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.new_close_icon));
        toolbarController.setupMenu(menu);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        return true;
    }

    /**
     * Stores the trimmed name on every change, while the clear button follows the untrimmed
     * length. A name made only of spaces therefore shows the button yet fails validateForm.
     */
    TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            eventDraft.setName(charSequence.toString().trim());
            if (charSequence.length() > 0) {
                clearNameButton.setVisibility(View.VISIBLE);
            } else {
                clearNameButton.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Stores the trimmed description on every change, and validateForm rejects it when empty.
     */
    TextWatcher descriptionWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            eventDraft.setDescription(charSequence.toString().trim());
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 121) {
            int length = grantResults.length;
        }
    }

}
