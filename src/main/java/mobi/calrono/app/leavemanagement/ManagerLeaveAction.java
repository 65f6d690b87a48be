/*
 * On create, the "data" extra is parsed into leaveData, the themed toolbar is set up, and then
 * bindLeave fills the screen from leaveData. leaveData must be set first, because bindLeave reads
 * every field from it. bindLeave also wires the approve and reject buttons. Both buttons end in
 * finishWith, which packs the decision into the result intent and closes the screen.
 */
package mobi.calrono.app.leavemanagement;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.appsv2.ToolbarController;
import mobi.calrono.appsv2.theme.ThemeHelper;

/**
 * Shows a reportee's leave to the manager, who approves or rejects it. The choice goes back with
 * RESULT_OK as "status" and "reject_reason", with the "adapter_selected_position" it was opened
 * with; the caller sends the update.
 */
public class ManagerLeaveAction extends BaseActivity {

  private JSONObject leaveData;
  private EditText rejectReasonText;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_manager_leave_action);
    // Both the field texts and the pending check below are read from this object.
    leaveData = JsonUtils.parseJsonObject(getIntent().getStringExtra("data"));
    setupToolbar();
    bindLeave();
  }

  private void setupToolbar() {
    Toolbar toolbar = findViewById(R.id.tool_bar);
    setSupportActionBar(toolbar);
    ThemeHelper themeHelper = new ThemeHelper(getApplicationContext());
    toolbarController = new ToolbarController(toolbar, themeHelper);
    applyThemeColor(themeHelper.getPrimaryColor());
    toolbarController.setTitle(getString(R.string.leave));
    toolbarController.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.left_arrow_white));
    // The back arrow takes the same path as the system back key; no result is set on this path.
    toolbarController.setNavigationOnClickListener(v -> onBackPressed());
  }

  private void bindLeave() {
    ((TextView) findViewById(R.id.txt_name)).setText(leaveData.optString("name"));
    ((TextView) findViewById(R.id.txt_leave_type)).setText(DialogUtils.formatLeaveType(leaveData.optString("type")));
    // The start is always shown as the date with its session in brackets.
    String dates = leaveData.optString("from-date") + " (" + leaveData.optString("from-session") + ")";
    // The end is appended only when its date or its session differs from the start. A leave on one
    // date with the same session at both ends shows just the start. The same date running to
    // another session shows both ends.
    if (!leaveData.optString("to-date").equals(leaveData.optString("from-date"))
            || !leaveData.optString("to-session").equals(leaveData.optString("from-session"))) {
      dates = dates + " - " + leaveData.optString("to-date") + " (" + leaveData.optString("to-session") + ")";
    }
    ((TextView) findViewById(R.id.txt_from_date)).setText(dates);
    ((TextView) findViewById(R.id.txt_duration)).setText(leaveData.optString("duration"));
    ((TextView) findViewById(R.id.txt_note)).setText(leaveData.optString("leave_reason"));
    ((TextView) findViewById(R.id.txt_status)).setText(DialogUtils.getStatusLabel(leaveData.optString("status")));
    rejectReasonText = findViewById(R.id.reject_reason);
    Button approveButton = findViewById(R.id.btn_approve);
    Button rejectButton = findViewById(R.id.btn_reject);
    // Only a pending leave waits for the manager's answer.
    int visibility = leaveData.optString("status").equals("pending") ? View.VISIBLE : View.GONE;
    approveButton.setVisibility(visibility);
    rejectButton.setVisibility(visibility);
    rejectReasonText.setVisibility(visibility);
    // An approval carries an empty reason, so "reject_reason" is always present in the result.
    approveButton.setOnClickListener(v -> finishWith("approved", ""));
    rejectButton.setOnClickListener(v -> {
      // The text is trimmed, so a reason made only of spaces is refused like an empty one, and the
      // screen stays open.
      String reason = rejectReasonText.getText().toString().trim();
      if (reason.isEmpty()) {
        Toast.makeText(this, R.string.leave_reason_required, Toast.LENGTH_SHORT).show();
        return;
      }
      finishWith("rejected", reason);
    });
  }

  private void finishWith(String status, String rejectReason) {
    Intent result = new Intent();
    result.putExtra("status", status);
    result.putExtra("reject_reason", rejectReason);
    // The caller's position comes back unchanged, or -1 if none was passed, so the caller can
    // match the answer to its row.
    result.putExtra("adapter_selected_position", getIntent().getIntExtra("adapter_selected_position", -1));
    setResult(RESULT_OK, result);
    finish();
  }
}
