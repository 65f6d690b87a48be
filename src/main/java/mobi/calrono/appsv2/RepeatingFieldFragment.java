/*
 * Shows one repeating field: its title, two column labels and two summary values taken from the
 * linked page that defines each entry. onCreateView loads the arguments, then binds labels before
 * values, because bindFieldLabels looks up linkedNode from linkedPage and bindFieldValues reads
 * it. When the host is editable, the add button pushes the linked page in create mode. Tapping a
 * list row opens that page in edit mode for the row's index, and the back button defers to the
 * host.
 */
package mobi.calrono.appsv2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.appsv2.fieldviews.FormPageFragment;

import org.json.JSONObject;

public class RepeatingFieldFragment extends Fragment {
    AppReportActivity host;
    FormPageFragment target;
    View rootView;
    TextView doneButton;
    RelativeLayout addButton;
    ImageView backButton;
    ListView listView;

    TextView title;
    JSONObject node;
    public String linkedPage;
    public JSONObject linkedNode;
    TextView leftLabel;
    TextView rightLabel;
    TextView leftValue;
    TextView rightValue;
    boolean initialized = false;

    /**
     * Requires an "appData" argument holding JSON. The target fragment is optional and must be an
     * FormPageFragment if present.
     */
    private void loadArguments(){
        Bundle arguments = getArguments();
        String appDataString = arguments.getString("appData");
        node = JsonUtils.parseJson(appDataString);
        // linkedPage is empty when "linked_page" is missing; it is later the key for the linked
        // page's monitors.
        linkedPage = node.optString("linked_page");
        Fragment target = getTargetFragment();
        if(target!=null) this.target = (FormPageFragment)target;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        // the view is not meant to be created a second time
        if(rootView!=null) throw new NullPointerException();

        rootView = inflater.inflate(R.layout.repeating_field_fragment, null, false);
        // host is needed by bindFieldLabels, bindFieldValues and every click listener, so it is
        // set before any of them run.
        host = (AppReportActivity)getActivity();

        loadArguments();
        addButton = (RelativeLayout) rootView.findViewById(R.id.addButton);
        doneButton = (TextView)rootView.findViewById(R.id.doneBtn);
        listView = (ListView)rootView.findViewById(R.id.lv);
        leftLabel = (TextView)rootView.findViewById(R.id.leftLbl);
        rightLabel = (TextView)rootView.findViewById(R.id.rightLbl);
         leftValue = (TextView)rootView.findViewById(R.id.leftVal);
         rightValue = (TextView)rootView.findViewById(R.id.rightVal);
        title = (TextView)rootView.findViewById(R.id.title);
        backButton = (ImageView) rootView.findViewById(R.id.backBtn);
        // The title shows empty text when the node has no "lbl".
        if(node!=null) this.title.setText(node.optString("lbl"));

        bindFieldLabels();
        setupPlaceholder();
        bindFieldValues();

        // In read-only mode the Done button is hidden with INVISIBLE, so it keeps its space in the
        // layout, and no click listener is attached to the add button.
        if(host.isEditable) {
            doneButton.setVisibility(View.VISIBLE);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putString("mode", "create");
                    bundle.putBoolean("repeatingField", true);
                    // The request names the linked page as fieldId, the same id used to look up
                    // the column labels.
                    bundle.putString("fieldId", node.optString("linked_page"));
                    host.pushPage(bundle);
                }
            });
        } else doneButton.setVisibility(View.INVISIBLE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Bundle bundle = new Bundle();
                bundle.putString("mode", "edit");
                bundle.putBoolean("repeatingField", true);
                // The row index i is sent twice: as "repeatingFieldPosition" in the bundle and as
                // the second argument of openPageWithRequest.
                bundle.putInt("repeatingFieldPosition",i);
                bundle.putString("fieldId", node.optString("linked_page"));

                host.openPageWithRequest(bundle, i);
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.handleBackPress();
            }
        });
        return rootView;

    }

    private void setupPlaceholder(){

    }


    public void onResume(){
        super.onResume();
    }

    public void bindFieldLabels(){
        // When no monitors come back for linkedPage, the labels keep their inflated text and
        // bindFieldValues shows empty strings.
        linkedNode = host.getPageMonitors(linkedPage);
        if(linkedNode!=null) {
            // Each side is optional: a missing "left" or "right" object gives an empty label.
            String leftLbl = linkedNode.optJSONObject("left") !=null? linkedNode.optJSONObject("left").optString("lbl"): "";
            String rightLbl = linkedNode.optJSONObject("right") !=null ? linkedNode.optJSONObject("right").optString("lbl"):"";
            rightLabel.setText(rightLbl);
            leftLabel.setText(leftLbl);
        }
    }

    public void bindFieldValues(){

            // Values are looked up by the "_id" of each side's monitor; a missing side or a
            // missing linkedNode gives an empty string without asking the host.
            String leftVal = linkedNode!=null && linkedNode.optJSONObject("left")!=null?host.getMonitorValue(linkedNode.optJSONObject("left").optString("_id")):"";
            String rightVal = linkedNode!=null && linkedNode.optJSONObject("right")!=null?host.getMonitorValue(linkedNode.optJSONObject("right").optString("_id")):"";
            // empty values are shown as empty text
            if(leftVal.trim().equals("")) leftVal = "";
            leftValue.setText(leftVal);
            if(rightVal.trim().equals("")) rightVal = "";
            rightValue.setText(rightVal);

    }
}
