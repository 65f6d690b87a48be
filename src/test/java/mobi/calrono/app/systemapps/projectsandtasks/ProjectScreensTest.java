/*
 * Smoke test that each projects-and-tasks screen starts from the Intent the app builds for it and
 * shows its key view. Each test signs in user u1 on account acc1 through preferences. The helper
 * open builds each activity, drains the main looper, and asserts that the activity did not close
 * itself and has the expected view. Picasso's static state is cleared after every test, so an
 * instance the share test starts through its provider does not carry into later tests.
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.systemapps.projectsandtasks.attachments.PNTFileUploadActivity;
import mobi.calrono.app.systemapps.projectsandtasks.models.TagsDetail;
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsDetailActivity;
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsLandingActivity;
import mobi.calrono.app.systemapps.projectsandtasks.tagfilter.HuddlesTagFilterActivity;
import mobi.calrono.app.systemapps.projectsandtasks.tagfilter.TagSelectActivity;
import mobi.calrono.app.systemapps.projectsandtasks.tasks.CrudStatusActivity;
import mobi.calrono.app.systemapps.projectsandtasks.tasks.TaskDetailActivity;

/** Opens each projects-and-tasks screen with the Intent the app starts it with, and finds its key view. */
@RunWith(RobolectricTestRunner.class)
public class ProjectScreensTest {

    /**
     * Context for the Intents and the preferences.
     */
    private Application app;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The user details key ends in the account id, so it must match currentAccountId for u1 to
        // be found.
        PrefsHelper.putString(app, "currentAccountId", "acc1");
        PrefsHelper.putJson(app, "userDetails_acc1", new JSONObject().put("_id", "u1"));
    }

    @Test
    public void eachScreenOpens() {
        open(new Intent(app, ProjectsLandingActivity.class), R.id.projectsList);
        // A person picked in search: their projects and tasks.
        open(new Intent(app, ProjectsLandingActivity.class).putExtra("userId", "u2").putExtra("viewType", 2),
                R.id.projectsList);
        // Each screen gets the id extra it reads: "pid" for a project and "tid" for a task.
        open(new Intent(app, ProjectsDetailActivity.class).putExtra("pid", "p1"), R.id.viewPager);
        open(new Intent(app, TaskDetailActivity.class).putExtra("tid", "t1"), R.id.taskDetailList);
        open(new Intent(app, CrudStatusActivity.class).putExtra("projectId", "p1")
                .putExtra("project_name", "Project one"), R.id.inputTxt);
        // The activity list is asked for a task, so it takes the task's "_id" and "name".
        open(new Intent(app, ProjectsActivitiesList.class).putExtra("isTask", true).putExtra("_id", "t1")
                .putExtra("name", "Task one"), R.id.activitiesList);
        open(new Intent(app, PNTFileUploadActivity.class), R.id.attachmentsRecyclerView);
        // This Intent comes from the screen's own factory, so its extras are the ones the app
        // passes.
        open(TagSelectActivity.createIntentWithFromProject(app, "acc1", true), R.id.tagList);
        ArrayList<TagsDetail> tags = new ArrayList<>();
        tags.add(new TagsDetail("tag1", "Urgent"));
        // The tag filter receives the chosen tags as parcelables together with the from_project
        // flag.
        open(new Intent(app, HuddlesTagFilterActivity.class).putParcelableArrayListExtra("selectedTags", tags)
                .putExtra("from_project", true), R.id.tagsTabList);
    }

    /** Another app shares an image into Huddles. */
    @Test
    public void shareScreenOpens() {
        // Started at app start on a device, from the provider the manifest declares.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        // setClass is needed even with ACTION_SEND, because open reads the class from
        // getComponent(), which an implicit Intent lacks.
        open(new Intent(Intent.ACTION_SEND).setClass(app, HuddlesShareActivity.class).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1")), R.id.createButton);
    }

    @After
    public void forgetPicasso() throws Exception {
        // Nulls Picasso.singleton and PicassoProvider.context through reflection.
        ProjectsWorld.forgetPicasso();
    }

    private void open(Intent intent, int keyView) {
        // Every Intent passed in must name its class explicitly, or this throws.
        String name = intent.getComponent().getClassName();
        Activity screen;
        try {
            // setup() takes the activity through create, start and resume.
            screen = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            // A missing class fails the test as an assertion, so callers need no throws clause.
            throw new AssertionError(e);
        }
        // Draining the looper runs posted work, so a screen that finishes after loading is caught
        // by the next check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(name + " closed itself", screen.isFinishing());
        assertNotNull(name + " lacks its key view", screen.findViewById(keyView));
    }
}
