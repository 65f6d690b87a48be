package mobi.calrono.appsv2.camera

import android.util.Log
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import d.d.d.a.a.a
import d.d.d.a.a.c_2
import d.d.d.a.a.d_2

class QrCodeAnalyzer(
    private val onQrCodesDetected: (result: a) -> Unit,
    highResolution: Boolean
) : ImageAnalysis.Analyzer {

    /**
     * Built once per analyzer and reused for every frame. When highResolution is false the
     * defaults are kept.
     */
    private val scanner = c_2.a().apply {
        if (highResolution){
            // Restrict detection to the given barcode formats
            b(
                256,
                4096
            )
        }
    }.a()

    /**
     * CameraX delivers no further frames to this analyzer until the current ImageProxy is closed.
     * So the proxy is closed either in the last chained callback or in the catch, never left open.
     */
    override fun analyze(imageProxy: ImageProxy) {
        try {
            val inputImage = d.d.d.a.b.a.a(BitmapUtils.getBitmap(imageProxy), 0)
            val client = d_2.a(scanner)
            val result = client.p0(inputImage)

                .g {
                    // Only the first result is reported. An empty result reports nothing, and the
                    // frame is still closed below.
                    if(it.size > 0){
                       val codeSymbol =  it[0]
                        onQrCodesDetected(codeSymbol)
                        Log.d("QRCodeAnalyzer", codeSymbol.b() ?: "null")
                    }
                }
                .e { Log.d("QRCodeAnalyzer", "failure") }
                .c {
                    imageProxy.close()
                    Log.d("QRCodeAnalyzer", "proxy closed")

                }
        } catch (e: Exception) {
            // Reached when building the input or the chain throws before the closing callback is
            // attached.
            imageProxy.close()
        }
    }



}
