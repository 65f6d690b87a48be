/*
 * Passes a scanned code straight to the scanner view as the selected item.
 */
package mobi.calrono.appsv2.qrScanner.types

import mobi.calrono.appsv2.qrScanner.ScannerView

class QrCodeDispatcher(private val qrTypeCallback: ScannerView) {
    fun dispatchQrCode(qrCode:String){
        qrTypeCallback.onItemSelected(qrCode)
    }
}
