package mobi.calrono.app.feedsV2;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.appsv2.ToolbarController;
import mobi.calrono.appsv2.theme.ThemeConfig;

/**
 * Hosts the new or edit group form, passing on the intent's "edit" and "_id" extras as fragment
 * arguments. The member picker opens in the same holder, on the back stack, and answers the form.
 */
public class NewGroupActiviy extends BaseActivity {

    NewGroupFragment groupFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_group);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        toolbarController = new ToolbarController(toolbar, ThemeConfig.getInstance(getApplicationContext(), 1));
        groupFragment = new NewGroupFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("edit", getIntent().getBooleanExtra("edit", false));
        bundle.putString("_id", getIntent().getStringExtra("_id"));
        groupFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.holder, groupFragment, "new_group")
                .commit();
    }

    /**
     * Shows the owner picker over the form; the picked members reach target through its
     * onActivityResult.
     */
    public void showMemberPicker(Fragment target, Bundle data) {
        UserSelectionFragment picker = new UserSelectionFragment();
        picker.setArguments(data);
        picker.setTargetFragment(target, QuickMoreDialog.REQUEST_CODE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.holder, picker, "member_picker")
                .addToBackStack("member_picker")
                .commit();
    }

    /**
     * Opens the feed of the group just created.
     */
    public void openGroup(String groupId, String name) {
        Intent intent = new Intent(this, GroupsFeedsActivity.class);
        intent.putExtra("_id", groupId);
        intent.putExtra("name", name);
        intent.putExtra("type", "group");
        startActivity(intent);
    }
}
