/*
 * Lets the user edit a list filter made of a status choice, four user lists and a date range, then
 * returns the result as a JSON string. onCreate binds the views, reads the incoming "filter" extra
 * through loadFilterFromIntent and restoreFilterState, and wires the listeners. Each section opens
 * UserSearchActivity or DateRangeActivity under its own request code, and onActivityResult stores
 * what comes back in the matching field. The user arrays, fromDate, toDate and timeDelta are the
 * shared state that the pickers, the clear actions and the Done handler all read and write.
 */
package mobi.calrono.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;

public class FilterActivity extends Activity {

    RadioButton openRadio, closedRadio;
    View divider;
    RelativeLayout mainLayout;
    TextView cancelButton;
    TextView doneButton;
    /**
     * Read from the "isTask" extra; it decides whether the status section is shown and whether
     * Reset All clears the status radios.
     */
    boolean isTask;

    RadioGroup statusRadioGroup;
    RelativeLayout createdBySection, assignedBySection, commentedBySection, closedBySection, dateSection;

    TextView createdByText, assignedByText, commentedByText, closedByText, dateText, resetAllButton;
    ImageView clearCreatedByButton, clearAssignedByButton, clearCommentedByButton, clearClosedByButton, clearDateButton, clearStatusButton;
    LinearLayout statusSection;
    /**
     * Used only in restoreFilterState to parse the stored from_date and to_date as day-month-year
     * with dashes. Locale.US keeps parsing independent of the device locale.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
    /**
     * Each array holds the selected user objects for one section. They start empty so that
     * length() and toString() work before any filter is loaded.
     */
    JSONArray createdByUsers = new JSONArray();
    JSONArray commentedByUsers = new JSONArray();
    JSONArray assignedByUsers = new JSONArray();
    JSONArray closedByUsers = new JSONArray();
    /**
     * Explicit range as the strings the date picker returned; null or "" means no range is set.
     */
    String fromDate;
    String toDate;
    /**
     * Parsed copy of the "filter" extra, read by both loadFilterFromIntent and restoreFilterState;
     * later edits change the fields, not this object.
     */
    JSONObject filterJson;
    String appId;
    /**
     * Preset range length; 0 means no preset, and 7, 30 and 60 have labels. When it is nonzero it
     * takes precedence over fromDate/toDate in openDatePicker and in the Done handler.
     */
    int timeDelta = 0;

    /**
     * Copies the incoming filter into the fields and views, so the date and user views must
     * already be bound. Each user list that is non-empty gets its names shown and its button
     * switched to the cancel icon. A missing or empty list is replaced by a new empty array, so
     * later code never meets null there.
     */
    private void loadFilterFromIntent() {
        filterJson = JsonUtils.parseObject(getIntent().getStringExtra("filter"));

        if (filterJson != null) {
            // optJSONArray gives null for a missing key, which is why the checks below test for
            // null before length().
            createdByUsers = filterJson.optJSONArray("created_by");
            commentedByUsers = filterJson.optJSONArray("commented_by");
            assignedByUsers = filterJson.optJSONArray("assigned_by");
            closedByUsers = filterJson.optJSONArray("closed_by");

            // Presence of a range is decided by from_date alone; to_date is then read with
            // optString, which gives "" if it is absent.
            if (filterJson.has("from_date")) {
                fromDate = filterJson.optString("from_date");
                toDate = filterJson.optString("to_date");
                dateText.setText(fromDate + " - " + toDate);
                dateText.setVisibility(View.VISIBLE);
                clearDateButton.setImageResource(R.drawable.ic_cancel_black_24dp);
            }

            // This runs after the range branch. If a filter carries both a range and a preset of
            // 7, 30 or 60, the preset label replaces the range text. Any other nonzero value is
            // kept in timeDelta but sets no label.
            timeDelta = filterJson.optInt("time_delta", 0);
            switch (timeDelta) {
                case 7:
                    dateText.setText(R.string.last_7_days);
                    dateText.setVisibility(View.VISIBLE);
                    clearDateButton.setImageResource(R.drawable.ic_cancel_black_24dp);
                    break;
                case 30:
                    dateText.setText(R.string.last_30_days);
                    dateText.setVisibility(View.VISIBLE);
                    clearDateButton.setImageResource(R.drawable.ic_cancel_black_24dp);
                    break;
                case 60:
                    dateText.setText(R.string.last_60_days);
                    dateText.setVisibility(View.VISIBLE);
                    clearDateButton.setImageResource(R.drawable.ic_cancel_black_24dp);
                    break;
            }
        }

        if (createdByUsers != null && createdByUsers.length() > 0) {
            showUserNames(createdByUsers, createdByText);
            clearCreatedByButton.setImageResource(R.drawable.ic_cancel_black_24dp);
        } else {
            createdByUsers = new JSONArray();
        }

        if (assignedByUsers != null && assignedByUsers.length() > 0) {
            showUserNames(assignedByUsers, assignedByText);
            clearAssignedByButton.setImageResource(R.drawable.ic_cancel_black_24dp);
        } else {
            assignedByUsers = new JSONArray();
        }

        if (closedByUsers != null && closedByUsers.length() > 0) {
            showUserNames(closedByUsers, closedByText);
            clearClosedByButton.setImageResource(R.drawable.ic_cancel_black_24dp);
        } else {
            closedByUsers = new JSONArray();
        }

        if (commentedByUsers != null && commentedByUsers.length() > 0) {
            showUserNames(commentedByUsers, commentedByText);
            clearCommentedByButton.setImageResource(R.drawable.ic_cancel_black_24dp);
        } else {
            commentedByUsers = new JSONArray();
        }
    }

    /**
     * The arrow icon marks the button as "open picker" again. The click listeners in onCreate
     * decide between clearing and opening from whether the array is empty, so the icon and the
     * array must change together.
     */
    private void clearAssignedBy() {
        assignedByUsers = new JSONArray();
        assignedByText.setVisibility(View.GONE);
        clearAssignedByButton.setImageResource(R.drawable.right_arrow_vector);
    }

    private void clearClosedBy() {
        closedByUsers = new JSONArray();
        closedByText.setVisibility(View.GONE);
        clearClosedByButton.setImageResource(R.drawable.right_arrow_vector);
    }

    private void clearCommentedBy() {
        commentedByUsers = new JSONArray();
        commentedByText.setVisibility(View.GONE);
        clearCommentedByButton.setImageResource(R.drawable.right_arrow_vector);
    }

    private void clearCreatedBy() {
        createdByUsers = new JSONArray();
        createdByText.setVisibility(View.GONE);
        clearCreatedByButton.setImageResource(R.drawable.right_arrow_vector);
    }

    /**
     * Clears the user lists and the date, but not the status radios; the Reset All listener
     * handles status separately.
     */
    private void resetAllFilters() {
        createdByUsers = new JSONArray();
        assignedByUsers = new JSONArray();
        commentedByUsers = new JSONArray();
        closedByUsers = new JSONArray();
        createdByText.setText("");
        assignedByText.setText("");
        commentedByText.setText("");
        closedByText.setText("");
        dateText.setText("");

        createdByText.setVisibility(View.GONE);
        assignedByText.setVisibility(View.GONE);
        commentedByText.setVisibility(View.GONE);
        closedByText.setVisibility(View.GONE);
        dateText.setVisibility(View.GONE);
        // Empty strings rather than null; openDatePicker and the Done handler treat both null and
        // "" as no range.
        fromDate = "";
        toDate = "";
        timeDelta = 0;

        clearCreatedByButton.setImageResource(R.drawable.right_arrow_vector);
        clearAssignedByButton.setImageResource(R.drawable.right_arrow_vector);
        clearCommentedByButton.setImageResource(R.drawable.right_arrow_vector);
        clearClosedByButton.setImageResource(R.drawable.right_arrow_vector);
        clearDateButton.setImageResource(R.drawable.right_arrow_vector);
    }

    /**
     * Resetting timeDelta as well as the range is required, because a leftover nonzero preset
     * would still be sent by the Done handler.
     */
    private void clearDate() {
        fromDate = "";
        toDate = "";
        timeDelta = 0;
        dateText.setText("");
        dateText.setVisibility(View.GONE);
        clearDateButton.setImageResource(R.drawable.right_arrow_vector);
    }

    /**
     * clearCheck fires onCheckedChanged on the button that was checked, and those listeners show
     * clearStatusButton. Callers that want the button hidden must hide it after this call.
     */
    private void clearStatus() {
        statusRadioGroup.clearCheck();
    }

    /**
     * Only the created-by and date sections stay visible; nothing in this class shows these three
     * sections again.
     */
    private void hideSections() {
        commentedBySection.setVisibility(View.GONE);
        assignedBySection.setVisibility(View.GONE);
        closedBySection.setVisibility(View.GONE);
    }

    //Open user search screens
    private void openAssignedByPicker() {
        // Passes the current selection as a JSON string so the search screen can start from it,
        // plus appId and a "select" key naming the section.
        Intent intent = new Intent(FilterActivity.this, UserSearchActivity.class);
        intent.putExtra("selected_users", assignedByUsers.toString());
        intent.putExtra("appId", appId);
        intent.putExtra("select", "assigned_by");
        // Request codes are 1 created-by, 2 commented-by, 3 assigned-by, 4 closed-by and 5 date.
        // onActivityResult routes on these numbers, so both places must change together.
        startActivityForResult(intent, 3);
    }

    private void openClosedByPicker() {
        Intent intent = new Intent(FilterActivity.this, UserSearchActivity.class);
        intent.putExtra("selected_users", closedByUsers.toString());
        intent.putExtra("appId", appId);
        intent.putExtra("select", "closed_by");
        startActivityForResult(intent, 4);
    }

    private void openCommentedByPicker() {
        Intent intent = new Intent(FilterActivity.this, UserSearchActivity.class);
        intent.putExtra("selected_users", commentedByUsers.toString());
        intent.putExtra("appId", appId);
        intent.putExtra("select", "commented_by");
        startActivityForResult(intent, 2);
    }

    private void openCreatedByPicker() {
        Intent intent = new Intent(FilterActivity.this, UserSearchActivity.class);
        intent.putExtra("selected_users", createdByUsers.toString());
        intent.putExtra("appId", appId);
        intent.putExtra("select", "created_by");
        startActivityForResult(intent, 1);
    }

    /**
     * Sends whichever date state is active, with the preset first. The range is sent only when
     * fromDate is non-empty; with neither set, the picker opens with only appId.
     */
    private void openDatePicker() {
        Intent intent = new Intent(FilterActivity.this, DateRangeActivity.class);
        if (timeDelta != 0) {
            intent.putExtra("time_delta", timeDelta);
        } else if (fromDate != null && !fromDate.equals("")) {
            intent.putExtra("from_date", fromDate);
            intent.putExtra("to_date", toDate);
        }
        intent.putExtra("appId", appId);
        startActivityForResult(intent, 5);
    }

    /**
     * Joins each entry's "name" with ", " and no trailing separator, so two users named A and B
     * give "A, B". optString yields "" for a missing name. The view is hidden when the joined text
     * is blank, for example when no entry has a name.
     */
    private void showUserNames(JSONArray userList, TextView nameTextView) {
        String names = "";
        for (int i = 0; i < userList.length(); i++) {
            JSONObject userObj = userList.optJSONObject(i);
            if (userList.length() - 1 == i) {
                names += userObj.optString("name");
            } else {
                names += userObj.optString("name") + ", ";
            }
        }

        if (names.trim().equals("")) {
            nameTextView.setVisibility(View.GONE);
        } else {
            nameTextView.setVisibility(View.VISIBLE);
        }
        nameTextView.setText(names);
    }

    /**
     * Applies the status and date parts of filterJson to the views. Any exception, such as a
     * ParseException from a date not in dd-MM-yyyy form, is caught and printed, and the remaining
     * steps, including the status section visibility, are skipped.
     */
    public void restoreFilterState() {
        try {
            JSONObject filterObject = filterJson;
            if (filterObject != null) {
                JSONArray status = filterObject.optJSONArray("status");

                if (status != null) {
                    // Unchecks both radios first so that only the statuses listed in the filter
                    // end up checked.
                    clearStatus();

                    for (int index = 0; index < status.length(); index++) {
                        // Status values are the strings "open" and "close", the same ones the Done
                        // handler writes.
                        if (status.optString(index).equals("open")) {
                            openRadio.setChecked(true);
                            clearStatusButton.setVisibility(View.VISIBLE);
                        }

                        if (status.optString(index).equals("close")) {
                            closedRadio.setChecked(true);
                            clearStatusButton.setVisibility(View.VISIBLE);
                        }
                    }
                }

                Calendar calendar = Calendar.getInstance();
                // Parsing checks the stored date against dateFormat. An unparseable value throws
                // into the catch below before the clear button or the status section is updated.
                if (!filterJson.optString("from_date").equals("")) {
                    calendar.setTime(dateFormat.parse(filterJson.optString("from_date")));
                    clearDateButton.setVisibility(View.VISIBLE);
                }

                if (!filterJson.optString("to_date").equals("")) {
                    calendar.setTime(dateFormat.parse(filterJson.optString("to_date")));
                    clearDateButton.setVisibility(View.VISIBLE);
                }

                // The status choice applies only to tasks, so the section is hidden otherwise.
                if (isTask) {
                    statusSection.setVisibility(View.VISIBLE);
                } else {
                    statusSection.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The pickers signal acceptance with result code 1, not RESULT_OK (-1). Any other code,
        // including RESULT_CANCELED (0) from a back press, leaves the section unchanged.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == 1) {
                // The returned list replaces the whole selection. The icon switches to cancel only
                // when the list is non-empty; an empty result leaves the icon as it was.
                createdByUsers = JsonUtils.parseArray(data.getStringExtra("selected_users"));
                showUserNames(createdByUsers, createdByText);
                if (createdByUsers != null && createdByUsers.length() > 0) {
                    clearCreatedByButton.setImageResource(R.drawable.ic_cancel_black_24dp);
                }
            }
        } else if (requestCode == 3) {
            if (resultCode == 1) {
                assignedByUsers = JsonUtils.parseArray(data.getStringExtra("selected_users"));
                showUserNames(assignedByUsers, assignedByText);
                if (assignedByUsers != null && assignedByUsers.length() > 0) {
                    clearAssignedByButton.setImageResource(R.drawable.ic_cancel_black_24dp);
                }
            }
        } else if (requestCode == 2) {
            if (resultCode == 1) {
                commentedByUsers = JsonUtils.parseArray(data.getStringExtra("selected_users"));
                showUserNames(commentedByUsers, commentedByText);
                if (commentedByUsers != null && commentedByUsers.length() > 0) {
                    clearCommentedByButton.setImageResource(R.drawable.ic_cancel_black_24dp);
                }
            }
        } else if (requestCode == 4) {
            if (resultCode == 1) {
                closedByUsers = JsonUtils.parseArray(data.getStringExtra("selected_users"));
                showUserNames(closedByUsers, closedByText);
                if (closedByUsers != null && closedByUsers.length() > 0) {
                    clearClosedByButton.setImageResource(R.drawable.ic_cancel_black_24dp);
                }
            }
        } else if (requestCode == 5) {
            if (resultCode == 1) {
                // The date view and cancel icon are set before checking which kind of range came
                // back.
                dateText.setVisibility(View.VISIBLE);
                clearDateButton.setImageResource(R.drawable.ic_cancel_black_24dp);
                if (data.getStringExtra("from_date") != null) {
                    fromDate = data.getStringExtra("from_date");
                    toDate = data.getStringExtra("to_date");
                    dateText.setText(fromDate + " - " + toDate);
                }

                // Read with a default of 0, so a range-only result resets timeDelta and lets the
                // range take effect in the Done handler. A result with time_delta 30 shows the
                // last-30-days label and, being nonzero, wins over any stored range.
                timeDelta = data.getIntExtra("time_delta", 0);
                switch (timeDelta) {
                    case 7:
                        dateText.setText(R.string.last_7_days);
                        break;
                    case 30:
                        dateText.setText(R.string.last_30_days);
                        break;
                    case 60:
                        dateText.setText(R.string.last_60_days);
                        break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below, or every lookup returns
        // null.
        setContentView(R.layout.filter_activity);

        clearCreatedByButton = findViewById(R.id.clearButtonCreate);
        clearAssignedByButton = findViewById(R.id.clearButtonAssign);
        clearCommentedByButton = findViewById(R.id.clearButtonComment);
        clearClosedByButton = findViewById(R.id.clearButtonClose);
        clearDateButton = findViewById(R.id.clearButtonDate);
        clearStatusButton = findViewById(R.id.clearButtonStatus);

        statusRadioGroup = findViewById(R.id.radioGroup);

        statusSection = findViewById(R.id.statusSection);

        mainLayout = findViewById(R.id.main_layout);

        cancelButton = findViewById(R.id.btn_cancel);
        doneButton = findViewById(R.id.btDone);

        dateText = findViewById(R.id.date);

        openRadio = findViewById(R.id.cbOpen);
        closedRadio = findViewById(R.id.cbClosed);

        resetAllButton = findViewById(R.id.resetAll);
        divider = findViewById(R.id.line);

        createdBySection = findViewById(R.id.createdBySection);
        assignedBySection = findViewById(R.id.assignedBySection);
        commentedBySection = findViewById(R.id.commentedBySection);
        closedBySection = findViewById(R.id.closedBySection);
        dateSection = findViewById(R.id.dateSection);

        createdByText = findViewById(R.id.createdBy);
        assignedByText = findViewById(R.id.assignedBy);
        commentedByText = findViewById(R.id.commentedBy);
        closedByText = findViewById(R.id.closedBy);

        // appId is forwarded unchanged to every picker screen.
        appId = getIntent().getStringExtra("appId");
        isTask = getIntent().getBooleanExtra("isTask", false);

        // Order matters: loadFilterFromIntent sets filterJson, which restoreFilterState reads, and
        // both write into views bound above.
        hideSections();
        loadFilterFromIntent();
        restoreFilterState();

        resetAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Status is cleared only for tasks. The clear button is hidden afterwards, because
                // clearCheck fires the radio listeners, which would show it again.
                resetAllFilters();
                if (isTask) {
                    clearStatus();
                }
                clearStatusButton.setVisibility(View.GONE);
            }
        });

        createdBySection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCreatedByPicker();
            }
        });

        commentedBySection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCommentedByPicker();
            }
        });

        assignedBySection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAssignedByPicker();
            }
        });

        closedBySection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openClosedByPicker();
            }
        });

        dateSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDatePicker();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns no data, so the caller keeps its previous filter.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        clearCreatedByButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same button either clears or opens the picker, depending on whether a
                // selection exists, which matches the icon set alongside the array.
                if (createdByUsers != null && createdByUsers.length() > 0) {
                    clearCreatedBy();
                } else {
                    openCreatedByPicker();
                }
            }
        });
        clearAssignedByButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (assignedByUsers != null && assignedByUsers.length() > 0) {
                    clearAssignedBy();
                } else {
                    openAssignedByPicker();
                }
            }
        });
        clearCommentedByButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (commentedByUsers != null && commentedByUsers.length() > 0) {
                    clearCommentedBy();
                } else {
                    openCommentedByPicker();
                }
            }
        });
        clearClosedByButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (closedByUsers != null && closedByUsers.length() > 0) {
                    clearClosedBy();
                } else {
                    openClosedByPicker();
                }
            }
        });
        clearDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Decides on the shown date text rather than the fields, since that text is set
                // whenever a range or a labelled preset is active.
                if (!dateText.getText().toString().trim().equals("")) {
                    clearDate();
                } else {
                    openDatePicker();
                }
            }
        });


        clearStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unchecking first and hiding second is required: clearCheck fires the radio
                // listeners, which set the button visible.
                statusRadioGroup.clearCheck();
                clearStatusButton.setVisibility(View.GONE);
            }
        });

        openRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Fires on both check and uncheck, so any status change shows the clear button.
                clearStatusButton.setVisibility(View.VISIBLE);
            }
        });

        closedRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                clearStatusButton.setVisibility(View.VISIBLE);
            }
        });

        // Builds the result from the current fields using the same keys that loadFilterFromIntent
        // and restoreFilterState read, so the returned string can be passed back as the "filter"
        // extra next time. Only non-empty user arrays and a non-empty status array are included.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent resultIntent = new Intent();

                    JSONArray status = new JSONArray();
                    JSONObject data = new JSONObject();

                    // A preset takes precedence over a range; only one kind of date is written.
                    if (timeDelta != 0) {
                        JsonUtils.put(data, "time_delta", timeDelta);
                    } else if (fromDate != null && !fromDate.equals("")) {
                        JsonUtils.put(data, "from_date", fromDate);
                        JsonUtils.put(data, "to_date", toDate);
                    }

                    // The two checks are independent, so status holds zero, one or two entries,
                    // and it is omitted when empty.
                    if (openRadio.isChecked()) {
                        status.put("open");
                    }

                    if (closedRadio.isChecked()) {
                        status.put("close");
                    }

                    if (status.length() > 0) {
                        JsonUtils.put(data, "status", status);
                    }

                    if (createdByUsers != null && createdByUsers.length() > 0) {
                        JsonUtils.put(data, "created_by", createdByUsers);
                    }

                    if (assignedByUsers != null && assignedByUsers.length() > 0) {
                        JsonUtils.put(data, "assigned_by", assignedByUsers);
                    }

                    if (commentedByUsers != null && commentedByUsers.length() > 0) {
                        JsonUtils.put(data, "commented_by", commentedByUsers);
                    }

                    if (closedByUsers != null && closedByUsers.length() > 0) {
                        JsonUtils.put(data, "closed_by", closedByUsers);
                    }

                    // The same JSON string is returned under both "data" and "filter".
                    resultIntent.putExtra("data", data.toString());
                    resultIntent.putExtra("filter", data.toString());
                    setResult(RESULT_OK, resultIntent);
                    finish();
                } catch (Exception e) {
                    // On an exception no result is set and the activity stays open.
                    e.printStackTrace();
                }
            }
        });
    }
}
