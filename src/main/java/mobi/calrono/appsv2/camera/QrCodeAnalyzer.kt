/*
 * Analyzes CameraX frames for barcodes. Each frame becomes a bitmap, is scanned with an ML Kit
 * barcode client and, when anything is found, the first barcode is passed to the callback. The
 * frame is closed once the scan completes or setup throws, which lets CameraX deliver the next
 * frame.
 */
package mobi.calrono.appsv2.camera

import android.util.Log
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage

class QrCodeAnalyzer(
    private val onQrCodesDetected: (result: Barcode) -> Unit,
    highResolution: Boolean
) : ImageAnalysis.Analyzer {

    private val scanner = BarcodeScannerOptions.Builder().apply {
        // With highResolution true, detection is limited to QR and Aztec; otherwise the options
        // keep the scanner's default formats.
        if (highResolution){
            // Restrict detection to the given barcode formats
            setBarcodeFormats(
                Barcode.FORMAT_QR_CODE,
                Barcode.FORMAT_AZTEC
            )
        }
    }.build()

    private val client = BarcodeScanning.getClient(scanner)

    override fun analyze(imageProxy: ImageProxy) {
        try {
            val inputImage = InputImage.fromBitmap(BitmapUtils.getBitmap(imageProxy), 0)
            val result = client.process(inputImage)

                .addOnSuccessListener {
                    // Only the first result is reported, even when the frame contains several
                    // barcodes.
                    if(it.size > 0){
                       val codeSymbol =  it[0]
                        onQrCodesDetected(codeSymbol)
                        Log.d("QRCodeAnalyzer", codeSymbol.rawValue ?: "null")
                    }
                }
                .addOnFailureListener { Log.d("QRCodeAnalyzer", "failure") }
                .addOnCompleteListener {
                    // Closing here, after success or failure, releases the frame only once
                    // scanning has finished.
                    imageProxy.close()
                    Log.d("QRCodeAnalyzer", "proxy closed")

                }
        } catch (e: Exception) {
            // Closes the frame when conversion or submission throws, so the analyzer keeps
            // receiving frames.
            imageProxy.close()
        }
    }



}
