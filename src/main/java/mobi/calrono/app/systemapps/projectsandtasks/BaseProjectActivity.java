package mobi.calrono.app.systemapps.projectsandtasks;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.firestore.FirebaseFirestore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.Project;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.Task;
import mobi.calrono.appsv2.ToolbarController;
import mobi.calrono.appsv2.theme.AppTheme;

/**
 * Base of the project, task and attachment screens. It holds the theme and toolbar, the bottom
 * sheet that shows one field editor at a time, and the Firestore writes that record an activity
 * next to every change.
 *
 * Editor tabs: 0 name, 1 dates, 3 project description, 4 task description, 5 tags, 6 project,
 * 7 priority.
 */
public abstract class BaseProjectActivity extends BaseActivity {

    public AppTheme theme;

    public boolean readOnly = false;
    /**
     * A closed project, or one being duplicated, can't be edited: locked on the project screen,
     * projectLocked on the task screen.
     */
    public boolean locked = false;
    public boolean projectLocked = false;
    /**
     * 10 full access, 9 view only, -1 not part of it.
     */
    public int accessLevel = -1;
    public boolean editing = false;
    public boolean showDetails = true;
    protected Toolbar toolbar;
    protected String title;
    protected String screenTitle;
    protected MenuItem doneItem;
    protected MenuItem deleteItem;

    protected ProjectEditorTask editor;
    protected int editorType = -1;

    protected ViewGroup container;
    protected BottomSheetBehavior<View> bottomSheetBehavior;
    private View editorSheet;
    private boolean sheetAttached;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        theme = new AppTheme(this, AppTheme.TYPE_LIGHT);
        super.onCreate(savedInstanceState);
    }

    public String getAnalyticsName() {
        return getModuleName();
    }

    public String getModuleName() {
        return "projects";
    }

    /**
     * Finds the toolbar when the screen has not set it, and builds its controller. The navigation
     * icon goes back.
     */
    public void setupToolbar() {
        if (toolbar == null) {
            toolbar = findViewById(R.id.tool_bar);
        }
        if (toolbar == null) {
            return;
        }
        toolbarController = new ToolbarController(toolbar, theme);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        if (screenTitle != null) {
            toolbarController.setTitle(screenTitle);
        }
    }

    public void setToolbarColor(int color) {
        if (toolbar != null) {
            toolbar.setBackgroundColor(color);
        }
    }

    public void setStatusBarColor(int color) {
        getWindow().setStatusBarColor(color);
    }

    // region Editor sheet

    /**
     * The editor sheet is the view with id editorSheet (projectBottomSheet on the project screen,
     * else editorContainer itself), and the editor views go into editorContainer. In a
     * CoordinatorLayout the sheet slides up; elsewhere it is only shown and hidden, and the
     * behaviour just keeps the state the screens ask about. The sheet starts hidden.
     */
    protected void setupEditorSheet() {
        View sheet = findViewById(R.id.editorSheet);
        if (sheet == null) {
            sheet = findViewById(R.id.projectBottomSheet);
        }
        ViewGroup editorContainer = findViewById(R.id.editorContainer);
        if (sheet == null) {
            sheet = editorContainer;
        }
        container = editorContainer != null ? editorContainer : (ViewGroup) sheet;
        editorSheet = sheet;
        BottomSheetBehavior<View> behavior = null;
        if (sheet != null && sheet.getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) sheet.getLayoutParams();
            if (params.getBehavior() instanceof BottomSheetBehavior) {
                behavior = (BottomSheetBehavior<View>) params.getBehavior();
            } else {
                behavior = new BottomSheetBehavior<>();
                params.setBehavior(behavior);
            }
            behavior.setHideable(true);
            behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            sheetAttached = true;
        } else {
            behavior = new BottomSheetBehavior<>();
            sheetAttached = false;
            if (sheet != null) {
                sheet.setVisibility(View.GONE);
            }
        }
        bottomSheetBehavior = behavior;
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        setupEditorSheet();
    }

    protected void openEditorSheet() {
        if (bottomSheetBehavior == null) {
            setupEditorSheet();
        }
        if (!sheetAttached && editorSheet != null) {
            editorSheet.setVisibility(View.VISIBLE);
        }
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        if (doneItem != null) {
            doneItem.setVisible(true);
        }
    }

    protected void closeEditorSheet() {
        if (bottomSheetBehavior != null) {
            bottomSheetBehavior.setState(sheetAttached ? BottomSheetBehavior.STATE_HIDDEN : BottomSheetBehavior.STATE_COLLAPSED);
        }
        if (!sheetAttached && editorSheet != null) {
            editorSheet.setVisibility(View.GONE);
        }
        if (doneItem != null) {
            doneItem.setVisible(false);
        }
    }

    protected void showEditor() {
        openEditorSheet();
    }

    /**
     * Drops the editor of the previous tab, so a new one starts clean.
     */
    protected void resetEditor() {
        editor = null;
    }

    protected void onSheetHidden() {
        closeEditorSheet();
        onEditorClosed();
    }

    protected void onEditorClosed() {
        closeEditorSheet();
        if (toolbarController != null && title != null) {
            toolbarController.setTitle(title);
        }
        updateDeleteVisibility();
    }

    protected void updateDeleteVisibility() {
    }

    /**
     * Done on the project screen: writes the open editor, then closes it.
     */
    protected void saveChanges() {
        saveEditorChanges();
        onSheetHidden();
    }

    /**
     * Done on the task screen: writes the open editor, then closes it.
     */
    protected void onDoneClicked() {
        saveEdit();
        onSheetHidden();
    }

    protected void saveEditorChanges() {
        saveEdit();
    }

    protected void saveEdit() {
    }

    protected void onSubscribedUpdate() {
        updateDeleteVisibility();
    }

    protected int getEditorLayout(int tab) {
        switch (tab) {
            case 1:
                return R.layout.project_editor_dates;
            case 5:
                return R.layout.custom_add_tags_layout;
            case 6:
            case 7:
                return R.layout.project_editor_select;
            default:
                return R.layout.project_editor_text;
        }
    }

    protected int getLayoutRes(int tab) {
        return getEditorLayout(tab);
    }

    protected String getEditorTitle(int tab) {
        switch (tab) {
            case 0:
                return getString(R.string.edit_name);
            case 1:
                return getString(R.string.edit_dates);
            case 3:
            case 4:
                return getString(R.string.edit_description);
            case 5:
                return getString(R.string.edit_tags);
            case 6:
                return getString(R.string.select_project);
            case 7:
                return getString(R.string.select_priority);
            default:
                return title == null ? "" : title;
        }
    }

    /**
     * The field an editor tab changes, as recorded in its activity. Both date editors give "date";
     * the screens then name the exact date field by the type of the activity data.
     */
    protected String getFieldName(int tab) {
        switch (tab) {
            case 0:
                return "name";
            case 1:
                return "date";
            case 3:
                return "projectDescription";
            case 4:
                return "taskDescription";
            case 5:
                return "tags";
            case 6:
                return "project";
            case 7:
                return "priority";
            default:
                return "";
        }
    }

    /**
     * The editor's arguments: the tab, the first value under "value" and all of them under
     * "values", and whether the editor is for a task.
     */
    protected JSONObject buildEditorArgs(int tab, Object[] data, boolean isTask) {
        JSONObject args = new JSONObject();
        try {
            args.put("tab", tab);
            args.put("isTask", isTask);
            JSONArray values = new JSONArray();
            if (data != null) {
                for (Object value : data) {
                    values.put(value == null ? JSONObject.NULL : value);
                }
                if (data.length > 0 && data[0] != null) {
                    args.put("value", data[0]);
                }
            }
            args.put("values", values);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return args;
    }

    protected JSONObject buildEditorData(int tab, Object[] data, boolean isTask) {
        return buildEditorArgs(tab, data, isTask);
    }

    // endregion

    // region Writes

    protected Map<String, Object> createActivityLog(String component, String action, Object data, String module,
                                                    Project project, Task task) {
        return ProjectsUtils.createActivityMap(this, component, action, data, module, project, task, getUserId());
    }

    protected Map<String, Object> buildActivityMap(String component, String action, Object data, String module,
                                                   Project project, Task task) {
        return createActivityLog(component, action, data, module, project, task);
    }

    /**
     * Updates fields of the document collection + documentId (pairs of name and value), and
     * records the activity once the update succeeded.
     */
    protected void updateProject(Map<String, Object> activity, String collection, String documentId,
                                 String field, Object value, Object... moreFieldsAndValues) {
        FirebaseFirestore.getInstance()
                .document(ProjectsUtils.getAccountPath(getAccountId()) + collection + documentId)
                .update(field, value, moreFieldsAndValues)
                .addOnCompleteListener(createListener(activity));
    }

    protected void writeUpdate(Map<String, Object> activity, String collection, String documentId,
                               String field, Object value, Object... moreFieldsAndValues) {
        updateProject(activity, collection, documentId, field, value, moreFieldsAndValues);
    }

    /**
     * Adds the item as a new document of the collection, then the activity, if there is one.
     */
    protected void writeDocument(Map<String, Object> activity, String collection, Object item) {
        FirebaseFirestore.getInstance()
                .collection(ProjectsUtils.getAccountPath(getAccountId()) + collection)
                .add(item)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        if (activity != null) {
                            ProjectsUtils.addActivity(null, "activities/", activity, this, getAccountId());
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Updation failed", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Writes the activity once the change it records has been stored. On failure the user gets a
     * toast and no activity is written.
     */
    protected <T> OnCompleteListener<T> createListener(Map<String, Object> activity) {
        return task -> {
            if (task.isSuccessful()) {
                if (activity != null) {
                    ProjectsUtils.addActivity(null, "activities/", activity, this, getAccountId());
                }
            } else {
                Toast.makeText(getApplicationContext(), "Updation failed", Toast.LENGTH_SHORT).show();
            }
        };
    }

    // endregion
}
