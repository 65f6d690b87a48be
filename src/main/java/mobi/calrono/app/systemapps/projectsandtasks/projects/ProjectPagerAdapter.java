/*
 * Supplies the three pages of a project screen to a ViewPager and records which fragment instance
 * sits on each page. getItem builds fresh fragments from the values given to the constructor:
 * position 1 is the overview, 2 the users and any other position the tasks. The public fields are
 * filled in instantiateItem, so they point at live instances and stay null until that page has
 * been created.
 */
package mobi.calrono.app.systemapps.projectsandtasks.projects;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.Date;

import mobi.calrono.app.systemapps.projectsandtasks.UsersFragment;
import mobi.calrono.app.systemapps.projectsandtasks.tasks.TasksFragment;

/**
 * The three pages of a project: Tasks, Overview and Users. The fragments built or restored for
 * the pages are kept, so the screen can refresh them when the project changes.
 */
public class ProjectPagerAdapter extends FragmentPagerAdapter {

    private final Context context;
    private final String userId;
    private final String projectId;
    private final String projectName;
    private final int userRole;
    private final Date endDate;

    public TasksFragment tasksFragment;
    public ProjectOverviewFragment overviewFragment;
    public UsersFragment usersFragment;

    public ProjectPagerAdapter(Context context, FragmentManager fm, String userId, String projectId,
                               String projectName, int userRole, Date endDate) {
        // Pages other than the visible one are held at STARTED, so only the shown page reaches
        // onResume.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
        this.userId = userId;
        this.projectId = projectId;
        this.projectName = projectName;
        this.userRole = userRole;
        this.endDate = endDate;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 1:
                return new ProjectOverviewFragment();
            case 2:
                return UsersFragment.newInstance(userRole);
            default:
                return TasksFragment.newInstance(userId, projectId, projectName, endDate);
        }
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // After recreation, super returns the fragment that FragmentManager already holds without
        // calling getItem. Capturing it here rather than in getItem keeps the fields pointing at
        // the fragments actually shown.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        if (fragment instanceof TasksFragment) {
            tasksFragment = (TasksFragment) fragment;
        } else if (fragment instanceof ProjectOverviewFragment) {
            overviewFragment = (ProjectOverviewFragment) fragment;
        } else if (fragment instanceof UsersFragment) {
            usersFragment = (UsersFragment) fragment;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // Must match the positions handled in getItem; any position past 2 would fall to the tasks
        // page.
        return 3;
    }
}
