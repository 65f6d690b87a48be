/*
 * Opens the camera scanner, starting at once if camera permission is already granted, or after
 * request 121 otherwise. A denied request finishes the screen with no result. ScannerComponent
 * talks back through the ScannerView methods: the preview view, the lifecycle owner, and
 * onScanResult for each code read. The finished flag makes only the first non-null code count.
 * onDestroy shuts down the scanner's executor.
 */
package mobi.calrono.appsv2;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.mlkit.vision.barcode.Barcode;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.appsv2.dropdown.models.DropdownReqParams;
import mobi.calrono.appsv2.qrScanner.ScannerComponent;
import mobi.calrono.appsv2.qrScanner.ScannerView;

/**
 * Plain code scanner: the first code read comes back with RESULT_OK under "qrCode", together with
 * the "fieldId" it was opened for. The optional "title" extra names the toolbar.
 */
public class QRCodeScannerActivity extends BaseActivity implements ScannerView {
    PreviewView previewView;
    ScannerComponent scanner;
    boolean finished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_code_scanner_component_layout);
        previewView = findViewById(R.id.viewFinder);
        // This screen only shows the preview, so the shared layout's list and progress sections
        // are hidden.
        findViewById(R.id.listSection).setVisibility(View.GONE);
        findViewById(R.id.scanProgress).setVisibility(View.GONE);
        Toolbar toolbar = findViewById(R.id.toolbar);
        String title = getIntent().getStringExtra("title");
        // A null or empty title falls back to the scan string resource.
        toolbar.setTitle(title != null && !title.equals("") ? title : getString(R.string.scan));
        toolbar.setNavigationOnClickListener(v -> finish());
        scanner = new ScannerComponent(this);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            scanner.startCamera(getApplicationContext());
        } else {
            // The request code 121 must match the check in onRequestPermissionsResult, or the
            // camera never starts.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 121);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 121) {
            // An empty grantResults array, as when the request is cancelled, is treated as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                scanner.startCamera(getApplicationContext());
            } else {
                finish();
            }
        }
    }

    @Override
    public PreviewView getPreviewView() {
        return previewView;
    }

    @Override
    public void onScanResult(Barcode barcode) {
        final String code = barcode.getRawValue();
        // finished is set before the result is posted, so a code that arrives before finish takes
        // effect is ignored.
        if (code == null || finished) return;
        finished = true;
        // Posting to the main looper makes setResult and finish run on the UI thread, whatever
        // thread the scan callback comes on.
        new Handler(Looper.getMainLooper()).post(() -> {
            Intent intent = new Intent();
            intent.putExtra("qrCode", code);
            // The caller's fieldId is echoed back so it knows which field the code belongs to.
            intent.putExtra("fieldId", getIntent().getStringExtra("fieldId"));
            setResult(RESULT_OK, intent);
            finish();
        });
    }

    @Override
    public void showError(String message) {
    }

    @Override
    public void onItemSelected(Object obj) {
    }

    @Override
    public DropdownReqParams getReqParams() {
        // Each call returns a new, empty parameters object.
        return new DropdownReqParams();
    }

    @Override
    public LifecycleOwner getLifecycleOwner() {
        return this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The scanner is created in onCreate, so it exists here whichever way the permission went.
        scanner.getExecutor().shutdown();
    }
}
