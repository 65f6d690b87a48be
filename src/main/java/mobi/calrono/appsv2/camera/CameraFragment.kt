/*
 * Runs a CameraX camera screen that shows a live preview, takes one photo and opens that photo in
 * CameraPreviewFragment. The view sets up in onCreateView, then onViewCreated starts an
 * asynchronous lookup of the ProcessCameraProvider. When the lookup finishes on the main thread,
 * it picks a lens, enables or disables the switch button and binds the preview and capture use
 * cases to the view lifecycle. A capture writes to a file and unbinds the camera. It then rotates
 * the image according to the lens in use and replaces this fragment with the preview, adding a
 * back-stack entry so Back returns here.
 */
package mobi.calrono.appsv2.camera

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Toast
import androidx.camera.core.CameraInfoUnavailableException
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.feeds.DialogUtils
import mobi.calrono.app.helpers.ImageRotationHelper

/**
 * A simple [Fragment] subclass.
 * Use the [CameraFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class CameraFragment : Fragment() {
    // Views
    private lateinit var cameraCaptureButton: ImageButton
    /**
     * Like the other lateinit views, it is assigned in onCreateView, so reading it before the view
     * exists throws.
     */
    private lateinit var viewFinder: PreviewView
    private lateinit var switchCamerasButton: ImageButton
    private lateinit var progressBar: ProgressBar
    // Camera Helpers
    private var imageCapture: ImageCapture? = null
    /**
     * Stays null until the provider future completes in startCamera; until then hasBackCamera and
     * hasFrontCamera return false and the null-safe unbind and bind calls do nothing.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Set in startCamera, toggled by onSwitchCameraClick, and read both when binding the camera
     * and when rotating a saved photo.
     */
    private var lensFacing: Int = CameraSelector.LENS_FACING_BACK

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_camera_layout, container, false)
        cameraCaptureButton = view.findViewById(R.id.camera_capture_button)
        viewFinder = view.findViewById(R.id.viewFinder)
        switchCamerasButton = view.findViewById(R.id.camera_switch_button)
        progressBar =  view.findViewById(R.id.progress_bar)
        return view
    }

    override fun onDestroy() {
        super.onDestroy()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set before the camera is ready; a tap in that gap does nothing because takePhoto returns
        // while imageCapture is null.
        cameraCaptureButton.setOnClickListener(this::onCaptureClick)
        startCamera()
    }


    /**
     * Every call builds a fresh ImageCapture and Preview and replaces the imageCapture field, so
     * takePhoto always uses the use case bound to the current lens.
     */
    private fun bindCameraUseCases() {

        // In CameraX, COMPATIBLE mode makes the PreviewView render through a TextureView instead
        // of a SurfaceView.
        viewFinder.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE)

        imageCapture = ImageCapture.Builder()
            .build()

        val preview = Preview
            .Builder()
            .build()
            .also {
                it.setSurfaceProvider(viewFinder.surfaceProvider)
            }

        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(lensFacing)
            .build()

        try {
            // Clears earlier bindings first, so switching lenses does not leave the old camera's
            // use cases attached to the lifecycle.
            cameraProvider?.unbindAll()
            // Binding to viewLifecycleOwner rather than the fragment stops the camera when this
            // fragment's view is destroyed, for example when the preview fragment replaces it.
            cameraProvider?.bindToLifecycle(
                viewLifecycleOwner, cameraSelector, preview, imageCapture
            )

        } catch (e: Exception) {
            // Binding errors are only logged, so the user sees a blank preview rather than a
            // crash.
            Log.e("CAMERA_LOG", "Use case binding failed", e)
        }
    }

    private fun hasBackCamera(): Boolean {
        // Returns false while the provider has not been obtained yet.
        return cameraProvider?.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) ?: false
    }

    private fun hasFrontCamera(): Boolean {
        return cameraProvider?.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) ?: false
    }

    private fun onCaptureClick(view: View) {
        takePhoto()
    }


    private fun showPreviewFragment(uri: Uri) {

        // Null when the fragment is detached; every following step is null-safe, so no navigation
        // happens in that case.
        val transaction: FragmentTransaction?  = activity?.supportFragmentManager?.beginTransaction()
        transaction?.setCustomAnimations(
            R.anim.fragment_slide_left_enter,
            R.anim.fragment_slide_left_exit,
            R.anim.fragment_slide_right_enter,
            R.anim.fragment_slide_right_exit
        )
        // The photo is passed as a URI string because the preview fragment stores its argument as
        // a String.
        transaction
            ?.replace(R.id.main_layout, CameraPreviewFragment.newInstance(uri.toString()))
            ?.addToBackStack(null)
            ?.commit()



    }


    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         * @return A new instance of fragment CameraFragment.
         */
        fun newInstance(): CameraFragment {

            return CameraFragment()
        }
    }

    private fun startCamera() {

        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())

        // The listener runs on the main executor, so it can touch views and the fragment lifecycle
        // directly.
        cameraProviderFuture.addListener({
            // Used to bind the lifecycle of cameras to the lifecycle owner
            cameraProvider = cameraProviderFuture.get()

            // Select lensFacing depending on the available cameras
            lensFacing = when {
                // The back camera is preferred. For example, a device with only a front camera
                // gets LENS_FACING_FRONT, and a device with neither throws on the main thread.
                hasBackCamera() -> CameraSelector.LENS_FACING_BACK
                hasFrontCamera() -> CameraSelector.LENS_FACING_FRONT
                else -> throw IllegalStateException("Back and front camera are unavailable")
            }
            // Has to run after cameraProvider is assigned, because the camera checks return false
            // without it.
            setupSwitchButton()
            // Build and bind the camera use cases
            bindCameraUseCases()
        }, ContextCompat.getMainExecutor(context))
    }

    private fun takePhoto() {
        // Does nothing until bindCameraUseCases has created a capture use case.
        if (imageCapture == null) return
        // The spinner is shown and capture is disabled to block repeated taps; onError undoes
        // both, and the success path re-enables only the button.
        progressBar.visibility = View.VISIBLE
        cameraCaptureButton.isEnabled = false
        // Get a stable reference of the modifiable image capture use case
        imageCapture?.let { imageCapture ->


            val photoFile = DialogUtils.createImageFile(context)

            // Create output options object which contains the file
            val outputOptions = ImageCapture.OutputFileOptions
                .Builder(photoFile)
                .build()

            // Setup image capture listener which is triggered after photo has been taken
            imageCapture.takePicture(outputOptions, ContextCompat.getMainExecutor(context),
                object : ImageCapture.OnImageSavedCallback {
                    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                       // Releases the camera as soon as the file is written, so the camera stops
                       // while the image is rotated and the preview opens.
                       cameraProvider?.unbindAll()

                        // The authority is built from packageName plus ".fileprovider", so a
                        // FileProvider with that exact authority must be declared for this
                        // package.
                        val uri = FileProvider.getUriForFile(
                            requireContext().applicationContext,
                            "${requireContext().packageName}.fileprovider",
                            photoFile
                        )
                        // The helper is told whether the front lens took the photo, and it returns
                        // the file whose URI is shown in the preview.
                        val rotatedImage = ImageRotationHelper(lensFacing == CameraSelector.LENS_FACING_FRONT).rotateImage(requireContext(), uri)
                        val rotatedImageUri = FileProvider.getUriForFile(
                            requireContext().applicationContext,
                            "${requireContext().packageName}.fileprovider",
                            rotatedImage
                        )
                        val msg = "Photo capture succeeded: $rotatedImageUri}"
                        Log.d("CAMERA_LOG", msg)
                        cameraCaptureButton.isEnabled = true
                        showPreviewFragment(rotatedImageUri)
                    }

                    // Restores the button and hides the spinner, so the user can try again after
                    // the toast.
                    override fun onError(exc: ImageCaptureException) {
                        Log.e("CAMERA_LOG", "Photo capture failed: ${exc.message}", exc)
                        Toast.makeText(
                            context,
                            "Error capturing image",
                            Toast.LENGTH_LONG
                        ).show()
                        cameraCaptureButton.isEnabled = true
                        progressBar.visibility = View.GONE
                    }
                })

        }

    }


    private fun setupSwitchButton(){
        // Listener for button used to switch cameras. Only called if the button is enabled
        switchCamerasButton?.setOnClickListener(this::onSwitchCameraClick)

        try {
            // Enable the button only if both cameras are available
            switchCamerasButton?.isEnabled = hasBackCamera() && hasFrontCamera()

        } catch (exception: CameraInfoUnavailableException) {
            // Disable the button if camera info is unavailable
            switchCamerasButton?.isEnabled = false
        }

    }

    // Listener for button used to switch cameras. Only called if the button is enabled
    private fun onSwitchCameraClick(view: View) {
        // Any value other than FRONT becomes FRONT, so the first tap on a back-camera start
        // switches to the front lens.
        lensFacing = if (lensFacing ==  CameraSelector.LENS_FACING_FRONT) {
           CameraSelector.LENS_FACING_BACK
        } else {
            CameraSelector.LENS_FACING_FRONT
        }
        // Re-bind use cases to update selected camera
        bindCameraUseCases()
    }

    override fun onDestroyView(){
        super.onDestroyView()

    }

}
