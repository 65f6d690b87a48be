/*
 * Callbacks the scanning components use to get the preview surface, lifecycle and request
 * parameters, and to report scans, errors and selections.
 */
package mobi.calrono.appsv2.qrScanner;

import androidx.camera.view.PreviewView;
import androidx.lifecycle.LifecycleOwner;

import com.google.mlkit.vision.barcode.Barcode;

import mobi.calrono.appsv2.dropdown.models.DropdownReqParams;

public interface ScannerView {
    public PreviewView getPreviewView();
    public void onScanResult(Barcode barcode);

    void showError(String message);

    void onItemSelected(Object obj);
    DropdownReqParams getReqParams();

    public LifecycleOwner getLifecycleOwner();

}
