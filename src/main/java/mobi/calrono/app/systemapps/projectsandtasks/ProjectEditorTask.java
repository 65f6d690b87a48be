/*
 * Edits one field of a project or task and keeps the result in a JSON object that the host screen
 * reads once the sheet closes. The constructor only stores its inputs, and start must run once to
 * bind the views for the tab. Each bind method seeds data from args, so getData is complete even
 * when nothing is touched. Listeners on text fields, date pickers, tag and select adapters then
 * rewrite data, value and hasChanges in place. The tag and project rows are read from Firestore
 * collections under the account path, so they appear after start returns.
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.systemapps.projectsandtasks.models.Tags;
import mobi.calrono.app.systemapps.projectsandtasks.models.TagsDetail;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.EndDayData;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.ProjectDateData;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.TaskDescriptionData;
import mobi.calrono.app.systemapps.projectsandtasks.tagfilter.TagSelectionAdapter;
import mobi.calrono.app.systemapps.projectsandtasks.tasks.SingleSelectAdapter;

/**
 * One field editor shown in the editor sheet of a project or task screen, working on the views of
 * the editor layout of its tab. getData gives the edited values under the keys the screens save,
 * getValue the old and new value for the activity record, and hasChanges whether anything was
 * changed. start binds the views.
 *
 * Tabs: 0 name, 1 dates (start and end for a project, end only for a task), 3 project
 * description, 4 task description, 5 tags, 6 project, 7 priority.
 */
public class ProjectEditorTask {

    /**
     * Titles of the priority rows; each row's stored value is its index plus one, so Low is "1"
     * and High is "3".
     */
    private static final String[] PRIORITIES = {"Low", "Medium", "High"};

    private final Activity activity;
    private final int tab;
    private final View view;
    /**
     * Input from the caller: "value" for the current text, project id or priority, "values" for
     * dates, "selectedTags" or "value" for tags, and "hintText" for the tag search.
     */
    private final JSONObject args;
    /**
     * Limits the dates tab to the end date and picks EndDayData instead of ProjectDateData as the
     * change record.
     */
    private final boolean isTask;

    /**
     * Returned by getData; the keys depend on the tab: "name" or "description", "startDate" and
     * "endDate", "selectedTags" and "selectedTagsObj", or "title", "id" and "value".
     */
    private final JSONObject data = new JSONObject();
    /**
     * Change record for the activity log, replaced on every edit: TaskDescriptionData for text,
     * EndDayData or ProjectDateData for dates, the selected tag list, or the picked row's title.
     */
    private Object value;
    /**
     * Only listeners set this, so a sheet opened and closed without edits reports no change.
     */
    public boolean hasChanges = false;
    public boolean hasSelection = false;

    private SingleSelectAdapter selectAdapter;
    private TagSelectionAdapter tagAdapter;
    /**
     * Text the field opened with; every edit is compared against it, not against the previous
     * edit.
     */
    private String oldText;
    /**
     * Current picks, updated by the date pickers; startDate stays null for tasks.
     */
    private Date startDate;
    private Date endDate;

    public ProjectEditorTask(Activity activity, int tab, View view, JSONObject args, boolean isTask) {
        this.activity = activity;
        this.tab = tab;
        this.view = view;
        this.args = args;
        this.isTask = isTask;
    }

    public void start() {
        // Tabs without a case, both descriptions among them, fall through to the single text
        // field.
        switch (tab) {
            case 1:
                bindDates();
                break;
            case 5:
                bindTags();
                break;
            case 6:
                bindProjects();
                break;
            case 7:
                bindPriorities();
                break;
            default:
                bindText();
                break;
        }
    }

    public JSONObject getData() {
        return data;
    }

    public Object getValue() {
        return value;
    }

    private void setChanged() {
        hasChanges = true;
    }

    /**
     * A JSONException is printed and swallowed, so the key keeps whatever value it had before.
     */
    private void put(String key, Object object) {
        try {
            data.put(key, object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Name and descriptions: one text field, seeded with the current text.
    private void bindText() {
        EditText input = view.findViewById(R.id.editorInput);
        // With no "value" in args the field opens empty.
        oldText = args.optString("value", "");
        input.setText(oldText);
        input.setSelection(input.getText().length());
        input.requestFocus();
        final String key = tab == 0 ? "name" : "description";
        // Seeding data here makes getData return the original text when the user never types.
        put(key, oldText);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed before comparing, so adding only spaces counts as no change: "Plan "
                // against "Plan" leaves hasChanges false.
                String text = s.toString().trim();
                put(key, text);
                TaskDescriptionData change = new TaskDescriptionData();
                change.setOldValue(oldText);
                change.setNewValue(text);
                value = change;
                // An empty name is never saved.
                hasChanges = !text.equals(oldText) && !(tab == 0 && text.isEmpty());
            }
        });
    }

    // Dates: the values are the current start and end dates, as Timestamp or Date.
    private void bindDates() {
        // For a project "values" holds start at index 0 and end at index 1; for a task it holds
        // only the end date, at index 0. A missing array or entry gives null.
        startDate = toDate(args.optJSONArray("values") == null ? null : args.optJSONArray("values").opt(0));
        endDate = toDate(args.optJSONArray("values") == null ? null : args.optJSONArray("values").opt(isTask ? 0 : 1));
        if (isTask) {
            // A task has no start date, whatever index 0 holds.
            startDate = null;
        }
        // Captured once, so each change record compares against the dates the sheet opened with,
        // not against the previous pick.
        final Date oldStart = startDate;
        final Date oldEnd = endDate;
        TextView startText = view.findViewById(R.id.startDateText);
        TextView endText = view.findViewById(R.id.endDateText);
        startText.setVisibility(isTask ? View.GONE : View.VISIBLE);
        showDate(startText, startDate);
        showDate(endText, endDate);
        // Both pickers rebuild the full record from the fields, so picking start and then end
        // gives one record holding both new dates.
        startText.setOnClickListener(v -> pickDate(startDate, date -> {
            startDate = date;
            showDate(startText, date);
            onDatesChanged(oldStart, oldEnd);
        }));
        endText.setOnClickListener(v -> pickDate(endDate, date -> {
            endDate = date;
            showDate(endText, date);
            onDatesChanged(oldStart, oldEnd);
        }));
    }

    private interface DateListener {
        void onDate(Date date);
    }

    private void pickDate(Date current, DateListener listener) {
        // Opens on today when no date is set yet.
        Calendar calendar = Calendar.getInstance();
        if (current != null) {
            calendar.setTime(current);
        }
        new DatePickerDialog(activity, (picker, year, month, day) -> {
            Calendar picked = Calendar.getInstance();
            // The picked day is set to local midnight with milliseconds cleared, so two picks of
            // the same day give equal dates.
            picked.set(year, month, day, 0, 0, 0);
            picked.set(Calendar.MILLISECOND, 0);
            listener.onDate(picked.getTime());
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void onDatesChanged(Date oldStart, Date oldEnd) {
        // A null date is left out of data rather than stored as null.
        if (startDate != null) put("startDate", startDate);
        if (endDate != null) put("endDate", endDate);
        if (isTask) {
            EndDayData change = new EndDayData();
            change.setOldValue(oldEnd == null ? null : new Timestamp(oldEnd));
            change.setNewValue(endDate == null ? null : new Timestamp(endDate));
            value = change;
        } else {
            ProjectDateData change = new ProjectDateData();
            change.getOldValue().setStartDate(oldStart == null ? null : new Timestamp(oldStart));
            change.getOldValue().setEndDate(oldEnd == null ? null : new Timestamp(oldEnd));
            change.getNewValue().setStartDate(startDate == null ? null : new Timestamp(startDate));
            change.getNewValue().setEndDate(endDate == null ? null : new Timestamp(endDate));
            value = change;
        }
        // Any pick counts as a change, even picking the same day again.
        setChanged();
    }

    private static Date toDate(Object object) {
        // Dates arrive as Firestore Timestamps or plain Dates; any other type, or null, gives
        // null, which shows as "Select".
        if (object instanceof Timestamp) return ((Timestamp) object).toDate();
        if (object instanceof Date) return (Date) object;
        return null;
    }

    private static void showDate(TextView textView, Date date) {
        textView.setText(date == null ? "Select" : new SimpleDateFormat("dd MMM yy", Locale.getDefault()).format(date));
    }

    // Tags: the account's tags, with the current ones selected; a search box filters them.
    @SuppressWarnings("unchecked")
    private void bindTags() {
        EditText search = view.findViewById(R.id.tagSearchEditText);
        RecyclerView list = view.findViewById(R.id.tagList);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Current tags come from "selectedTags" when present, else from "value"; anything that is
        // not a List starts with nothing selected.
        Object selected = args.has("selectedTags") ? args.opt("selectedTags") : args.opt("value");
        tagAdapter = new TagSelectionAdapter(selected instanceof List ? (List<TagsDetail>) selected : new ArrayList<>());
        list.setAdapter(tagAdapter);
        // Publishing before the observer is registered seeds data without setting hasChanges.
        publishTags();
        // Any full or item-range change of the adapter republishes the selection and marks the
        // editor changed.
        tagAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                publishTags();
                setChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                onChanged();
            }
        });
        // The hint is a string resource id; 0 keeps the layout's own hint.
        int hint = args.optInt("hintText", 0);
        if (hint != 0) {
            search.setHint(hint);
        }
        // Filled once by the Firestore read below; until that arrives, searching shows an empty
        // list.
        final List<TagsDetail> allTags = new ArrayList<>();
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Case-insensitive substring match: an empty query matches every named tag and
                // restores the full list, and a tag without a name never matches.
                String query = s.toString().trim().toLowerCase(Locale.getDefault());
                List<TagsDetail> shown = new ArrayList<>();
                for (TagsDetail tag : allTags) {
                    if (tag.getName() != null && tag.getName().toLowerCase(Locale.getDefault()).contains(query)) {
                        shown.add(tag);
                    }
                }
                tagAdapter.setTags(shown);
            }
        });
        // A single read with no snapshot listener, so tags added later do not appear while the
        // sheet is open.
        FirebaseFirestore.getInstance().collection(ProjectsUtils.getAccountPath(accountId()) + "tags/").get()
                .addOnSuccessListener(snapshot -> {
                    for (QueryDocumentSnapshot document : snapshot) {
                        Tags tag = document.toObject(Tags.class);
                        allTags.add(new TagsDetail(tag.getDocumentId(), tag.getName()));
                    }
                    tagAdapter.setTags(allTags);
                });
    }

    /**
     * Publishes the selection twice, ids under "selectedTags" and the TagsDetail objects under
     * "selectedTagsObj"; value holds the same list.
     */
    private void publishTags() {
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<TagsDetail> tags = new ArrayList<>(tagAdapter.getSelectedTags());
        for (TagsDetail tag : tags) {
            ids.add(tag.getId());
        }
        put("selectedTags", ids);
        put("selectedTagsObj", tags);
        value = tags;
    }

    // Project: the user's open projects, the current one selected.
    private void bindProjects() {
        RecyclerView list = view.findViewById(R.id.editorList);
        list.setLayoutManager(new LinearLayoutManager(activity));
        final ArrayList<JSONObject> items = new ArrayList<>();
        // Rows are matched on "id" against the current project id; items starts empty and the
        // adapter shares it, so the query fills it in place.
        selectAdapter = new SingleSelectAdapter(items, "id", args.optString("value", ""), this);
        list.setAdapter(selectAdapter);
        // Without a BaseActivity host the user id is null, and the query then matches "" instead.
        String userId = activity instanceof BaseActivity ? ((BaseActivity) activity).getUserId() : null;
        // Offers only projects that are not deleted, have status "opened" and list the user in
        // "users".
        FirebaseFirestore.getInstance().collection(ProjectsUtils.getAccountPath(accountId()) + "projects/")
                .whereEqualTo("deleted", false)
                .whereEqualTo("status", "opened")
                .whereArrayContains("users", userId == null ? "" : userId)
                .get()
                .addOnSuccessListener(snapshot -> {
                    for (QueryDocumentSnapshot document : snapshot) {
                        JSONObject item = new JSONObject();
                        try {
                            item.put("id", document.getId());
                            item.put("title", document.getString("name"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        items.add(item);
                    }
                    // The shared list has grown in place, so the adapter must be told to redraw.
                    selectAdapter.notifyDataSetChanged();
                });
    }

    // Priority: Low 1, Medium 2, High 3.
    private void bindPriorities() {
        RecyclerView list = view.findViewById(R.id.editorList);
        list.setLayoutManager(new LinearLayoutManager(activity));
        ArrayList<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < PRIORITIES.length; i++) {
            JSONObject item = new JSONObject();
            try {
                item.put("title", PRIORITIES[i]);
                item.put("value", String.valueOf(i + 1));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            items.add(item);
        }
        // Matched on "value"; with no current priority the row "1" (Low) is preselected.
        selectAdapter = new SingleSelectAdapter(items, "value", args.optString("value", "1"), this);
        list.setAdapter(selectAdapter);
    }

    /**
     * Called by the select list when another row is picked.
     */
    public void onSelectionChanged() {
        // Null means no row is selected; data and hasChanges stay as they were.
        JSONObject selected = selectAdapter.getSelected();
        if (selected == null) {
            return;
        }
        // All three keys are written on every pick; optString gives "" for a key the row lacks, so
        // a priority row stores an empty id and a project row an empty value.
        put("title", selected.optString("title"));
        put("id", selected.optString("id"));
        put("value", selected.optString("value"));
        value = selected.optString("title");
        setChanged();
    }

    /**
     * Null when the host is not a BaseActivity.
     */
    private String accountId() {
        return activity instanceof BaseActivity ? ((BaseActivity) activity).getAccountId() : null;
    }
}
