/*
 * Sends a scanned QR code down one of two paths chosen by the field's first "inputConfig" entry. A
 * "dropdownApi" fetch type searches a report via DropdownReportMatcher with inputs built from the
 * field. Anything else passes the code straight to QrCodeDispatcher. Both paths report through the
 * same ScannerView callback.
 */
package mobi.calrono.appsv2.qrScanner

import mobi.calrono.appsv2.dropdown.models.DropdownPageInputs
import mobi.calrono.appsv2.qrScanner.types.DropdownReportMatcher
import mobi.calrono.appsv2.qrScanner.types.QrCodeDispatcher
import mobi.calrono.appsv2.qrScanner.types.ScanResultTypes

import org.json.JSONObject

class ScanResultHandler(private val callback: ScannerView) {
    fun handleScanResult(qrCode: String, field: JSONObject) {
        val type = resolveResultType(
            field.optJSONArray("inputConfig").optJSONObject(0)
        );

        when(type) {
            ScanResultTypes.DROPDOWN_API -> DropdownReportMatcher(callback, createDropdownInputs(field)).searchReport(qrCode)
            ScanResultTypes.DIRECT -> QrCodeDispatcher(callback).dispatchQrCode(qrCode)
        }
    }

    fun resolveResultType(config: JSONObject): ScanResultTypes {
        // Only the exact string "dropdownApi" under conf.fetchType picks the report search. A
        // missing or different value goes to DIRECT.
        if (config.optJSONObject("conf").optString("fetchType") == "dropdownApi") {
            return ScanResultTypes.DROPDOWN_API
        } else {
            return ScanResultTypes.DIRECT
        }
    }

    fun createDropdownInputs(field: JSONObject): DropdownPageInputs {
        return DropdownPageInputs(field);
    }
}
