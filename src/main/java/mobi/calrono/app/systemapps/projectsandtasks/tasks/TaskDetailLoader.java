/*
 * Reads a task's checklist, attachments and latest activity from the account's Firestore
 * collections and writes them into rows owned by TaskDetailActivity, which supplies the task id,
 * account and adapter. The checklist and activity queries are snapshot listeners kept until that
 * activity is destroyed, when a lifecycle callback registered in the constructor removes them;
 * attachments are read once. Checklist changes are applied one by one to a local list and to the
 * adapter at the same indexes, so both follow the query's order, and the local list is then used
 * to count closed items.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.core.util.Pair;

import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;

import mobi.calrono.app.systemapps.projectsandtasks.ProjectsUtils;
import mobi.calrono.app.systemapps.projectsandtasks.models.Attachments;
import mobi.calrono.app.systemapps.projectsandtasks.models.Checklists;
import mobi.calrono.app.systemapps.projectsandtasks.models.HuddlesActivityModel;

/**
 * Fills the rows of the task detail list that come from other collections: the checklist (kept
 * live, row by row, with the closed/total count in the checklist header), the attachments and the
 * latest activities of the task.
 */
public class TaskDetailLoader {

    private final TaskDetailActivity activity;
    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    private final ArrayList<Checklists> checklists = new ArrayList<>();
    private ListenerRegistration checklistRegistration;
    private ListenerRegistration activitiesRegistration;
    /**
     * Registered on the whole application, so it hears about every activity; only the destruction
     * of this loader's activity removes the listeners, and the callback then unregisters itself so
     * the application stops holding this loader.
     */
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity a, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity a) {
        }

        @Override
        public void onActivityResumed(Activity a) {
        }

        @Override
        public void onActivityPaused(Activity a) {
        }

        @Override
        public void onActivityStopped(Activity a) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity a) {
            if (a != activity) {
                return;
            }
            if (checklistRegistration != null) {
                checklistRegistration.remove();
                checklistRegistration = null;
            }
            if (activitiesRegistration != null) {
                activitiesRegistration.remove();
                activitiesRegistration = null;
            }
            a.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    };

    public TaskDetailLoader(TaskDetailActivity activity) {
        this.activity = activity;
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    private String accountPath() {
        return ProjectsUtils.getAccountPath(activity.getAccountId());
    }

    public void loadChecklists() {
        // Only undeleted checklist items, oldest first; the change indexes handled below refer to
        // this order.
        checklistRegistration = firestore.collection(accountPath() + "tasks/" + activity.taskId + "/checkList/")
                .whereEqualTo("deleted", false)
                .orderBy("createdDate", Query.Direction.ASCENDING)
                .addSnapshotListener((snapshot, error) -> {
                    // Errors and null snapshots are dropped, as are snapshots that arrive while
                    // the activity is finishing, so no rows are touched on a closing screen.
                    if (error != null || snapshot == null || activity.isFinishing()) {
                        return;
                    }
                    onChecklistSnapshot(snapshot);
                });
    }

    private void onChecklistSnapshot(QuerySnapshot snapshot) {
        // Applying each change's indexes in turn reproduces the new result; e.g. with [A, B], an
        // edit to A that makes it sort last arrives as MODIFIED from 0 to 1: removing index 0
        // gives [B], and adding at 1 gives [B, A].
        for (DocumentChange change : snapshot.getDocumentChanges()) {
            try {
                Checklists checklist = toChecklist(change);
                switch (change.getType()) {
                    case ADDED:
                        checklists.add(change.getNewIndex(), checklist);
                        activity.adapter.addChecklistItem(change.getNewIndex(), checklist);
                        break;
                    case MODIFIED:
                        if (change.getOldIndex() != change.getNewIndex()) {
                            checklists.remove(change.getOldIndex());
                            activity.adapter.removeChecklistItem(change.getOldIndex());
                            checklists.add(change.getNewIndex(), checklist);
                            activity.adapter.addChecklistItem(change.getNewIndex(), checklist);
                        } else {
                            checklists.set(change.getNewIndex(), checklist);
                            activity.adapter.updateChecklistItem(change.getNewIndex(), checklist);
                        }
                        break;
                    case REMOVED:
                        checklists.remove(change.getOldIndex());
                        activity.adapter.removeChecklistItem(change.getOldIndex());
                        break;
                }
            } catch (Exception e) {
                Log.d("HUDDLESPARSING", e.getMessage() + " " + e.getLocalizedMessage());
            }
        }
        // Counts items whose status is exactly "closed"; e.g. three items with one closed give the
        // pair (1, 3). The pair is written only once the activity has its checklist row, and only
        // adapter position 3 is redrawn.
        int closed = 0;
        for (Checklists checklist : checklists) {
            if ("closed".equals(checklist.getStatus())) {
                closed++;
            }
        }
        if (activity.checkListItem != null) {
            activity.checkListItem.setData(new Pair<>(closed, checklists.size()));
            activity.adapter.notifyItemChanged(3);
        }
    }

    private Checklists toChecklist(DocumentChange change) {
        try {
            return change.getDocument().toObject(Checklists.class);
        } catch (Exception e) {
            Log.d("HUDDLESPARSING", e.getMessage() + " " + e.getLocalizedMessage());
            // A failed edit keeps the item already held at its old index, so the row shows its
            // last parsed data instead of disappearing.
            if (change.getType() == DocumentChange.Type.MODIFIED) {
                return checklists.get(change.getOldIndex());
            }
            // The row holder reads status with equals, so the stand-in row needs one.
            Checklists placeholder = new Checklists();
            // For an ADDED change this keeps the local list and the adapter the same length as the
            // query result; for REMOVED the value is ignored, since removal goes by index.
            placeholder.setDocumentId(change.getDocument().getId());
            // Any status other than "closed" adds to the total but not to the closed count.
            placeholder.setStatus("opened");
            return placeholder;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void loadAttachments() {
        // A single read, not a listener: this task's undeleted attachments, newest first. Only
        // success is handled, so a failed query leaves the attachments row as it was.
        firestore.collection(accountPath() + "attachments/")
                .whereEqualTo("task.id", activity.taskId)
                .whereEqualTo("deleted", false)
                .orderBy("createdDate", Query.Direction.DESCENDING)
                .get()
                .addOnSuccessListener(snapshot -> {
                    ArrayList attachments = new ArrayList();
                    // Documents that don't map to Attachments are logged and left out, so the row
                    // can hold fewer items than the query returned.
                    for (QueryDocumentSnapshot document : snapshot) {
                        try {
                            attachments.add(document.toObject(Attachments.class));
                        } catch (Exception e) {
                            Log.d("HUDDLESPARSING", e.getMessage() + " " + e.getLocalizedMessage());
                        }
                    }
                    if (activity.attachmentsItem != null) {
                        ((TaskItem) activity.attachmentsItem).setData(attachments);
                        activity.adapter.notifyDataSetChanged();
                    }
                });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void loadActivities() {
        // Live, but limited to the single newest activity of the task, so the row's list holds one
        // item, or none when the task has no activity or the document fails to parse.
        activitiesRegistration = firestore.collection(accountPath() + "activities/")
                .whereEqualTo("task.id", activity.taskId)
                .orderBy("createdDate", Query.Direction.DESCENDING)
                .limit(1)
                .addSnapshotListener((snapshot, error) -> {
                    if (error != null || snapshot == null || activity.isFinishing()) {
                        return;
                    }
                    ArrayList activities = new ArrayList();
                    for (QueryDocumentSnapshot document : snapshot) {
                        try {
                            activities.add(document.toObject(HuddlesActivityModel.class));
                        } catch (Exception e) {
                            Log.d("HUDDLESPARSING", e.getMessage() + " " + e.getLocalizedMessage());
                        }
                    }
                    if (activity.activityItem != null) {
                        ((TaskItem) activity.activityItem).setData(activities);
                        activity.adapter.notifyDataSetChanged();
                    }
                });
    }
}
