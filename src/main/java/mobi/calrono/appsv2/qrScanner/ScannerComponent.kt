/*
 * Runs the back camera through CameraX with a preview shown in callback.previewView. An image
 * analysis stream feeds each frame to QrCodeAnalyzer, which passes results to
 * callback.onScanResult. startCamera gets the camera provider asynchronously and, once it is ready
 * on the main thread, binds both use cases to callback.lifecycleOwner. The camera therefore starts
 * and stops with that lifecycle.
 */
package mobi.calrono.appsv2.qrScanner

import android.content.Context
import android.util.Log
import android.util.Size

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat

import com.google.common.util.concurrent.ListenableFuture

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import mobi.calrono.appsv2.camera.QrCodeAnalyzer

class ScannerComponent(
    val callback: ScannerView,
) {
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * A single background thread, so frames are analysed one at a time off the main thread.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    fun startCamera(context: Context) {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)

        // The listener runs on the main executor, where CameraX binding has to happen.
        cameraProviderFuture.addListener({
            onCameraProviderReady(this, cameraProviderFuture)
        }, ContextCompat.getMainExecutor(context))
    }

    private fun onCameraProviderReady(scanner: ScannerComponent, cameraProviderFuture: ListenableFuture<ProcessCameraProvider>) {
        // If the provider cannot be obtained it stays null. bindCameraUseCase still runs, but its
        // safe calls then bind nothing.
        try {
            scanner.cameraProvider = cameraProviderFuture.get()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        scanner.bindCameraUseCase()
    }

    fun bindCameraUseCase() {
        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_BACK)
            .build()

        // Preview and analysis both ask for the preview view's current pixel size, read at bind
        // time.
        val p = Preview.Builder()
            .setTargetResolution(Size(callback.previewView.width, callback.previewView.height))
            .build()

        p.setSurfaceProvider(callback.previewView.getSurfaceProvider())

        val imageCaptureBuilder = ImageAnalysis.Builder()
            .setTargetResolution(Size(callback.previewView.width, callback.previewView.height))
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()

        imageCaptureBuilder.setAnalyzer(
            executor,
            QrCodeAnalyzer({ result ->
                callback.onScanResult(result)
            }, false)
        )

        try {
            // Unbinding first keeps a repeated bind from stacking use cases on the same camera.
            cameraProvider?.unbindAll()
            cameraProvider?.bindToLifecycle(
                callback.lifecycleOwner,
                cameraSelector,
                p,
                imageCaptureBuilder
            )
        } catch (e: Exception) {
            // Binding errors, such as no back camera, are only logged. The preview then stays
            // empty.
            Log.e("CAMERA_LOG", "Use case binding failed", e)
        }
    }
}
