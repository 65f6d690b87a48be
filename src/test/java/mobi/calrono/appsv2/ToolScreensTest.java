/*
 * Opens each tool screen once with the extras its callers pass: a JSON field for the dropdown list
 * and the QR scanner, a report id and name for generated files, a title and field id for the QR
 * code scanner, and none for the camera. The intents are collected in a map and handed to
 * FormScreenRunner.openEach after signing in.
 */
package mobi.calrono.appsv2;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

import mobi.calrono.appsv2.camera.CameraActivity;
import mobi.calrono.appsv2.dropdown.ui.ApiDropdownList;
import mobi.calrono.appsv2.generatedReports.ui.GeneratedFilesActivity;
import mobi.calrono.appsv2.qrScanner.QRScannerActivity;

/** Dropdown lists, generated reports, QR scanners and the camera open the way their callers start them. */
@RunWith(RobolectricTestRunner.class)
public class ToolScreensTest {

    @Test
    public void eachScreenOpens() throws Exception {
        // Signing in comes first, so every screen opens with a signed-in user.
        FormScreenRunner.signIn();
        JSONObject field = new JSONObject().put("_id", "f1").put("label", "Field").put("type", "dropdown");
        // A LinkedHashMap keeps the screens in the order they are put, so they open in that order.
        Map<Class<? extends Activity>, Intent> screens = new LinkedHashMap<>();
        screens.put(ApiDropdownList.class, FormScreenRunner.intent(ApiDropdownList.class).putExtra("field", field.toString()));
        screens.put(GeneratedFilesActivity.class, FormScreenRunner.intent(GeneratedFilesActivity.class)
                .putExtra("reportId", "rep1").putExtra("repName", "Monthly"));
        screens.put(QRScannerActivity.class, FormScreenRunner.intent(QRScannerActivity.class).putExtra("field", field.toString()));
        screens.put(QRCodeScannerActivity.class, FormScreenRunner.intent(QRCodeScannerActivity.class)
                .putExtra("title", "Scan").putExtra("fieldId", "f1"));
        screens.put(CameraActivity.class, FormScreenRunner.intent(CameraActivity.class));
        FormScreenRunner.openEach(screens);
    }
}
