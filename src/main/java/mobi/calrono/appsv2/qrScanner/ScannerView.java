package mobi.calrono.appsv2.qrScanner;

import androidx.camera.view.PreviewView;
import androidx.lifecycle.k;

import d.d.d.a.a.a;

import mobi.calrono.appsv2.dropdown.models.DropdownReqParams;

/**
 * Contract between the scanner components and the screen that hosts the preview and receives
 * results.
 */
public interface ScannerView {
    public PreviewView getPreviewView();
    public void onScanResult(a barcode);

    void showError(String message);

    void onItemSelected(Object obj);
    DropdownReqParams getReqParams();

    public k getLifecycleOwner();

}
