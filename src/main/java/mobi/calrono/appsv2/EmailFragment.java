/*
 * onCreateView builds the list and an EmailThreadAdapter and gets EmailViewModel through
 * ThreadsViewModelFactory, built from the fragment's arguments. It observes the paged emails to
 * feed the adapter and the empty message, then clears the search and starts the first fetch.
 * filterEmails passes a keyword to that same view model.
 */
package mobi.calrono.appsv2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feedsV2.EmailSearchParams;
import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The email threads of a customer or contact record (its app_code and _id), or, with "all" set,
 * of every app in app_ids. The cached threads show first and the first page is fetched from the
 * server; filterEmails searches the server instead.
 */
public class EmailFragment extends Fragment {
    EmailViewModel viewModel;
    EmailThreadAdapter adapter;
    TextView emptyView;

    private EmailSearchParams readArguments() {
        // Missing arguments give an empty Bundle, so the strings are null and "all" is false;
        // app_ids that parse to null become an empty array.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        JSONArray appIds = JsonUtils.parseArray(args.getString("app_ids"));
        return new EmailSearchParams(args.getString("accountId"), args.getString("app_code"),
                args.getString("_id"), appIds != null ? appIds : new JSONArray(), args.getBoolean("all", false));
    }

    public void filterEmails(String keyword) {
        // Before onCreateView has run there is no view model, so the keyword is dropped.
        if (viewModel != null) {
            viewModel.setSearch(keyword);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.email_fragment, container, false);
        RecyclerView list = rootView.findViewById(R.id.recyclerView);
        emptyView = rootView.findViewById(R.id.info);
        list.setLayoutManager(new LinearLayoutManager(getContext()));

        // If the account details are absent or come back null, the adapter gets an empty object
        // instead.
        JSONObject accountDetails = getArguments() != null ? JsonUtils.parseObject(getArguments().getString("accountDetailsDto")) : null;
        adapter = new EmailThreadAdapter(accountDetails != null ? accountDetails : new JSONObject());
        list.setAdapter(adapter);

        // Scoped to this fragment: ViewModelProvider calls the factory only when no EmailViewModel
        // exists yet, so a recreated view reuses the existing one and the arguments it was built
        // with.
        viewModel = new ViewModelProvider(this, new ThreadsViewModelFactory(readArguments())).get(EmailViewModel.class);
        viewModel.getPagedEmails().observe(getViewLifecycleOwner(), emails -> {
            adapter.submitList(emails);
            // A null or empty list shows the info text in place of the list.
            emptyView.setVisibility(emails == null || emails.isEmpty() ? View.VISIBLE : View.GONE);
        });
        viewModel.setSearch(null);
        viewModel.fetchEmails(true);
        return rootView;
    }
}
