/*
 * Shows a paged, searchable list of owners to pick from and returns the picks. The arguments set
 * up the adapter and the OwnerListRequest that the view model's factory uses. Typing in the search
 * box schedules a debounced update of that request and invalidates the current data source so that
 * a new one loads. Done either passes the selection to the target fragment's onActivityResult and
 * pops the back stack, or sets it as the activity result and finishes the activity.
 */
package mobi.calrono.app.feedsV2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DefaultItemAnimator;

import androidx.paging.PagedList;

import com.google.gson.Gson;

import java.util.ArrayList;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feedsV2.models.Owner;

import org.json.JSONArray;

public class UserSelectionFragment extends Fragment {
    private RecyclerView usersList;
    private View loader;
    private OwnersPagedViewModel viewModel;
    private OwnerListRequest userRequest;

    String buttonText;
    String itemId;
    String type;
    String subType;
    String source;
    int usersCount;
    ArrayList<String> selectedUsers;
    OwnerInviteAdapter adapter;
    boolean singleSelect;
    EditText searchInput;
    private View searchIcon;
    BaseActivity activity;

    /**
     * Bound to the constructing thread's looper and used here only to debounce searches.
     */
    private Handler handler;

    /**
     * Set from getTargetFragment. When it is present, results go to it instead of the activity.
     */
    private Fragment targetFragment;

    public UserSelectionFragment() {
        handler = new Handler();
        buttonText = null;
        usersCount = 0;
        selectedUsers = new ArrayList<>();
    }

    /**
     * For attendee selection, the selected owner objects are always returned as Gson JSON.
     * Otherwise the JSON array is added only when non-empty, so an empty pick returns RESULT_OK
     * with no extra.
     */
    private void submitSelection() {
        Intent returnIntent = new Intent();
        if (source != null && source.equals("attndOwners")) {
            ArrayList attendees = new ArrayList<>(adapter.selectedOwners.values());
            returnIntent.putExtra("selected_users", new Gson().toJson(attendees));
        } else {
            JSONArray selectedUsers = adapter.toJsonArray();
            if (selectedUsers != null && selectedUsers.length() > 0) {
                returnIntent.putExtra("selected_users", selectedUsers.toString());
            }
        }
        activity.setResult(Activity.RESULT_OK, returnIntent);
        activity.finish();
    }

    /**
     * Without arguments, every field keeps its constructor default and source stays null.
     */
    private void readArguments() {
        Bundle args = getArguments();
        if (args != null){
            itemId = args.getString("_id");
            type = args.getString("type");
            subType = args.getString("sub_type");
            singleSelect = args.getBoolean("singleSelect");
            buttonText = getString(R.string.invite);
            if (args.containsKey("icon_text")){
                buttonText = args.getString("icon_text");
            }
            // Any source other than attndOwners is stored as invite.
            if (args.containsKey("source") && args.getString("source").equals("attndOwners")) {
                source = args.getString("source");
            } else {
                source = "invite";
            }
            if (args.containsKey("users_count")) {
                usersCount = args.getInt("users_count");
            }
            if (args.containsKey("selected_users")) {
                selectedUsers = args.getStringArrayList("selected_users");
            }
        }
    }

    Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // The search text is copied into the request only when a paged list and its data
                // source exist; otherwise the request keeps its previous text.
                if (viewModel.pagedList.getValue() != null && viewModel.pagedList.getValue().getDataSource() != null) {
                    userRequest.searchText = searchInput.getText().toString();
                }
                viewModel.dataSourceFactory.setRequest(userRequest);
                // Invalidating makes the paging factory build a new data source, which reads the
                // updated request. A null paged list value throws here and is only logged.
                viewModel.pagedList.getValue().getDataSource().invalidate();
            } catch (Exception e){
                Log.e("IOException", e.getMessage());
            }
        }
    };

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Each edit cancels the pending search and schedules a new one 400 ms later. Typing
            // abc quickly runs one search for abc, 400 ms after the last key.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(searchRunnable, 400);
        }
    };

    private void onDoneClicked(View v) {
        if (targetFragment != null) {
            JSONArray selectedUsers = adapter.toJsonArray();
            // With a target fragment, an empty selection does nothing and the screen stays open.
            if (selectedUsers != null && selectedUsers.length() > 0) {
                Intent intent = new Intent();
                intent.putExtra("selected_users", selectedUsers.toString());
                // The target's onActivityResult is called directly with
                // QuickMoreDialog.REQUEST_CODE, then this fragment is popped.
                targetFragment.onActivityResult(QuickMoreDialog.REQUEST_CODE, Activity.RESULT_OK, intent);
                getActivity().getSupportFragmentManager().popBackStack();
            }
        } else {
            submitSelection();
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.filter_page_menu, menu);
        TextView doneButton =  menu.findItem(R.id.action_done)
                .getActionView().findViewById(R.id.menuItemText);
        doneButton.setText(buttonText);
        // The done button lives in the menu item's action view, so its click listener is set on
        // that view.
        doneButton.setOnClickListener((v) -> onDoneClicked(v));

        activity.getToolbar().setNavigationIcon(ContextCompat.getDrawable(activity, R.drawable.arrow_back));
        activity.getToolbar().setTitle(getString(R.string.select));
        activity.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back returns to the target fragment, or finishes the activity without calling
                // setResult.
                if (targetFragment != null) {
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    activity.finish();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.user_selection_fragment, null, false);

        setHasOptionsMenu(true);
        // The arguments must be read before the adapter and the request below are built from these
        // fields.
        readArguments();
        // The host activity must be a BaseActivity; the cast fails otherwise.
        activity = (BaseActivity) getActivity();
        targetFragment = getTargetFragment();

        usersList = view.findViewById(R.id.usersList);
        loader = view.findViewById(R.id.loader);
        searchIcon = view.findViewById(R.id.img_search);
        searchInput = view.findViewById(R.id.search);

        usersList.setItemAnimator(new DefaultItemAnimator());
        usersList.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new OwnerInviteAdapter(singleSelect, source, usersCount, selectedUsers);
        usersList.setAdapter(adapter);

        userRequest = new OwnerListRequest(itemId, type, subType, source);
        // The view model is scoped to this fragment, and the factory's request is used only when
        // the view model is first created.
        viewModel = ViewModelProviders.of(this, new UserSelectionViewModelFactory(userRequest)).get(OwnersPagedViewModel.class);
        // The observers use the view lifecycle, so they stop when the view is destroyed while the
        // view model lives on.
        viewModel.pagedList.observe(getViewLifecycleOwner(), new Observer<PagedList<Owner>>() {
            @Override
            public void onChanged(PagedList<Owner> owners) {
                adapter.submitList(owners);
            }
        });

        viewModel.loadState.observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String networkState) {
                // Only the initialLoading state shows the loader; null and every other state hide
                // it.
                if (networkState != null && networkState.equals("initialLoading")) {
                    loader.setVisibility(View.VISIBLE);
                } else {
                    loader.setVisibility(View.GONE);
                }
            }
        });

        searchInput.addTextChangedListener(textWatcher);
        return view;
    }
}
