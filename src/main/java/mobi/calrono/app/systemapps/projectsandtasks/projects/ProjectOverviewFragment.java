/*
 * Displays fields of the project held by the host ProjectsDetailActivity and turns them into tap
 * targets that forward to the host's Listener. onAttach keeps the host as listener only when it
 * implements Listener. onCreateView binds the text views and then calls refresh, and the host may
 * call refresh again whenever its project changes. refresh reads host.project and host.userRole
 * directly, so nothing is shown until the host has a project.
 */
package mobi.calrono.app.systemapps.projectsandtasks.projects;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.systemapps.projectsandtasks.models.Projects;
import mobi.calrono.app.systemapps.projectsandtasks.models.TagsDetail;

/**
 * Overview page of a project: its name, dates, description, tags and member count. An admin taps
 * a value to edit it; the member count opens the Users page.
 */
public class ProjectOverviewFragment extends Fragment {

    public interface Listener {
        /**
         * tab is an editor code (refresh passes 0, 1, 3 or 5), and data carries the current values
         * for that editor.
         */
        void onEditRequested(int tab, Object... data);

        /**
         * Takes a page name; refresh passes "user" for the member count.
         */
        void onTabRequested(String tab);
    }

    private Listener listener;
    private TextView nameText;
    private TextView datesText;
    private TextView descriptionText;
    private TextView tagsText;
    private TextView usersText;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof Listener) {
            listener = (Listener) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_project_overview, container, false);
        nameText = view.findViewById(R.id.overviewName);
        datesText = view.findViewById(R.id.overviewDates);
        descriptionText = view.findViewById(R.id.overviewDescription);
        tagsText = view.findViewById(R.id.overviewTags);
        usersText = view.findViewById(R.id.overviewUsers);
        refresh();
        return view;
    }

    /**
     * Shows the host screen's current project again.
     */
    public void refresh() {
        // Before onCreateView the views are null, so an early call from the host does nothing; it
        // also returns if hosted by any other activity.
        if (nameText == null || !(getActivity() instanceof ProjectsDetailActivity)) {
            return;
        }
        ProjectsDetailActivity host = (ProjectsDetailActivity) getActivity();
        Projects project = host.project;
        if (project == null) {
            return;
        }
        // Role 0 on a project whose status is not "closed" can edit. Role 1, or a closed project,
        // gets the tap handlers cleared below.
        boolean editable = host.userRole == 0 && !"closed".equals(project.getStatus());
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yy", Locale.getDefault());

        nameText.setText(project.getName());
        // A missing date shows as "-", so a project without an end date reads as its start date
        // followed by " - -".
        String start = project.getStartDate() == null ? "-" : format.format(project.getStartDate().toDate());
        String end = project.getEndDate() == null ? "-" : format.format(project.getEndDate().toDate());
        datesText.setText(start + " - " + end);
        descriptionText.setText(project.getProjectDescription() == null ? "" : project.getProjectDescription());
        StringBuilder tags = new StringBuilder();
        if (project.getTagsDetails() != null) {
            for (TagsDetail tag : project.getTagsDetails()) {
                // The separator goes before every name but the first, so tags A and B become "A,
                // B".
                if (tags.length() > 0) tags.append(", ");
                tags.append(tag.getName());
            }
        }
        tagsText.setText(tags);
        int users = project.getUsers() == null ? 0 : project.getUsers().size();
        // The count picks the plural form and is also passed as the format argument.
        usersText.setText(getResources().getQuantityString(R.plurals.project_users, users, users));

        // Without a Listener the values still show, but nothing reacts to taps.
        if (listener == null) {
            return;
        }
        usersText.setOnClickListener(v -> listener.onTabRequested("user"));
        if (editable) {
            // Each editor gets the current value. The tags are copied into a new ArrayList, so the
            // editor works on its own list and not the project's.
            nameText.setOnClickListener(v -> listener.onEditRequested(0, project.getName()));
            datesText.setOnClickListener(v -> listener.onEditRequested(1, project.getStartDate(), project.getEndDate()));
            descriptionText.setOnClickListener(v -> listener.onEditRequested(3, project.getProjectDescription()));
            tagsText.setOnClickListener(v -> listener.onEditRequested(5,
                    project.getTagsDetails() == null ? new ArrayList<TagsDetail>() : new ArrayList<>(project.getTagsDetails())));
        } else {
            // refresh can run again after the project closes or the role changes, so handlers set
            // by an earlier editable refresh are removed here.
            nameText.setOnClickListener(null);
            datesText.setOnClickListener(null);
            descriptionText.setOnClickListener(null);
            tagsText.setOnClickListener(null);
        }
    }
}
