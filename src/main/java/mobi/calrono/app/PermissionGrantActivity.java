/*
 * Holds the user on a screen until notification permission is granted, then opens StartActivity.
 * The allow button requests POST_NOTIFICATIONS, and onRequestPermissionsResult sorts the answer
 * three ways. A grant opens the main screen, and a denial that still allows a rationale shows a
 * toast. Any other denial shows a dialog that cannot be dismissed and that leads to the app's
 * settings page. Back presses are ignored, so granting is the only way forward from here.
 */
package mobi.calrono.app;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import mobi.calrono.app.fair_exports.R;

public class PermissionGrantActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_grant_activity);
        setupButtons();
    }

    private void setupButtons() {
        Button btnAllow = findViewById(R.id.btn_allow_permission);
        Button btnSettings = findViewById(R.id.btn_open_settings);

        // Only the allow button is visible at first; the settings button starts hidden.
        btnAllow.setVisibility(View.VISIBLE);
        btnSettings.setVisibility(View.GONE);

        btnAllow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 987 must match the check in onRequestPermissionsResult, or the
                // answer is ignored.
                ActivityCompat.requestPermissions(PermissionGrantActivity.this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        987);
            }
        });

        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppSettings();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Prevent back navigation completely
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older devices
     * count as granted without asking.
     */
    public static boolean isNotificationPermissionGranted(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Answers for any other request code are ignored.
        if (requestCode == 987) {
            // An empty grantResults array, as when the request is interrupted, is treated as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               openMainScreen();
            } else {
                // A false rationale after a denial is treated as permanent, since asking again
                // would show no system dialog. That case sends the user to settings instead.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                    Log.w("Permission_Contact","Permission just denied!");
                    Toast.makeText(this, "Notification permission denied!" ,Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Log.w("Permission_Contact", "Permission denied permanently!");
                    AlertDialog.Builder builder = new AlertDialog.Builder(this,android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
                    builder.setTitle("Alert")
                            .setMessage("Please enable the notification permission to proceed further!")
                            .setPositiveButton("Open settings", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openAppSettings();
                                }
                            })
                            .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    // The dialog cannot be dismissed by tapping outside it. Close only closes the
                    // dialog and leaves the user on this screen.
                    builder.setCancelable(false);
                    builder.create().show();
                }
            }
        }
    }

    private void openMainScreen() {
        Intent intent = new Intent(PermissionGrantActivity.this, StartActivity.class);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so going back from StartActivity does
        // not return here.
        finish();  // Close this activity
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI points the settings screen at this app's own details page.
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }
}
