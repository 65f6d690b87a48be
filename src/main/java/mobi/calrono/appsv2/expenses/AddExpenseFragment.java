/*
 * Builds a plain list of the expense type labels in code, with no layout file. A tap turns the
 * chosen type into a new entry, closes this screen and makes that entry current on the activity.
 * It then opens the type's page with this screen's target, so the page reports to whoever opened
 * the type list.
 */
package mobi.calrono.appsv2.expenses;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.appsv2.AppReportActivity;

import org.json.JSONObject;

/**
 * Starts a new expense of a travel reimbursement: the expense types (the activity's linkedPages,
 * each with its lbl and linked_page) are listed, and the picked one opens its page in create
 * mode on a new entry ({page_id, type_id}). The page reports back to this screen's target.
 */
public class AddExpenseFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final AppReportActivity activity = (AppReportActivity) getActivity();
        ListView list = new ListView(inflater.getContext());
        // types and names are filled in the same order, so a list position picks the matching
        // type, in the order of linkedPages' values.
        final ArrayList<JSONObject> types = new ArrayList<>(activity.linkedPages.values());
        ArrayList<String> names = new ArrayList<>();
        for (JSONObject type : types) {
            names.add(type.optString("lbl"));
        }
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject type = types.get(position);
                JSONObject entry = new JSONObject();
                JsonUtils.put(entry, "page_id", type.optString("linked_page"));
                JsonUtils.put(entry, "type_id", type.optString("_id"));
                // The target is read before this fragment is popped, so the opened page reports to
                // the screen that opened this one.
                Fragment target = getTargetFragment();
                activity.getSupportFragmentManager().popBackStack();
                activity.setCurrentEntry(entry);
                Bundle data = new Bundle();
                data.putString("mode", "create");
                data.putString("fieldId", type.optString("linked_page"));
                // travelReimbursement is passed on only when this screen had arguments, otherwise
                // the page gets mode and fieldId alone.
                if (getArguments() != null) {
                    data.putString("travelReimbursement", getArguments().getString("travelReimbursement"));
                }
                activity.openPageWithTarget(data, target);
            }
        });
        return list;
    }
}
