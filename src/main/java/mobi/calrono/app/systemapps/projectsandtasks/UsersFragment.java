/*
 * Lists the members of the project held by the host ProjectsDetailActivity, one row each with name
 * and role. The role passed to newInstance is stored in the arguments and read back in onCreate;
 * setRole replaces it and re-reads the members. refresh copies the host's user details into the
 * local list only once the adapter exists and the host is a ProjectsDetailActivity, so
 * onCreateView calls it again after building the adapter.
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.systemapps.projectsandtasks.models.UsersDetail;
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsDetailActivity;

import mobi.calrono.app.fair_exports.R;

/**
 * Users page of a project: its members with their role. The viewer's role (0 admin, 2 user,
 * 3 read-only) decides whether roles are shown as editable.
 */
public class UsersFragment extends Fragment {

    /**
     * Stays -1 until set from the arguments or by setRole.
     */
    private int role = -1;
    private final List<UsersDetail> users = new ArrayList<>();
    private RecyclerView.Adapter<UserViewHolder> adapter;

    public static UsersFragment newInstance(int role) {
        UsersFragment fragment = new UsersFragment();
        Bundle args = new Bundle();
        // Kept in the arguments so the role survives the system recreating the fragment.
        args.putInt("role", role);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            role = getArguments().getInt("role", -1);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_project_users, container, false);
        RecyclerView list = view.findViewById(R.id.usersList);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new RecyclerView.Adapter<UserViewHolder>() {
            @NonNull
            @Override
            public UserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new UserViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_2, parent, false));
            }

            @Override
            public void onBindViewHolder(@NonNull UserViewHolder holder, int position) {
                UsersDetail user = users.get(position);
                holder.name.setText(user.getName());
                // A member without a role shows an empty second line.
                holder.role.setText(user.getRole() == null ? "" : user.getRole());
            }

            @Override
            public int getItemCount() {
                return users.size();
            }
        };
        list.setAdapter(adapter);
        refresh();
        return view;
    }

    /**
     * Before onCreateView this only stores the role; the list is filled once the view is built.
     */
    public void setRole(int role) {
        this.role = role;
        refresh();
    }

    public int getRole() {
        return role;
    }

    private void refresh() {
        // Calls made before the view exists, or under another host, change nothing.
        if (adapter == null || !(getActivity() instanceof ProjectsDetailActivity)) {
            return;
        }
        // Cleared first, so a project without user details shows an empty list instead of the
        // members from the last refresh.
        users.clear();
        ProjectsDetailActivity host = (ProjectsDetailActivity) getActivity();
        if (host.project != null && host.project.getUsersDetails() != null) {
            users.addAll(host.project.getUsersDetails());
        }
        adapter.notifyDataSetChanged();
    }

    static class UserViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView role;

        UserViewHolder(View view) {
            super(view);
            name = view.findViewById(android.R.id.text1);
            role = view.findViewById(android.R.id.text2);
        }
    }
}
