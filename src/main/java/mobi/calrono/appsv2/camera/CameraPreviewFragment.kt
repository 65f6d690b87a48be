/*
 * Shows the photo whose URI string arrives in the fragment arguments and lets the user accept or
 * reject it. Done places the URI in an Intent set as the host activity's result and finishes that
 * activity. Cancel tries to delete the image through the content resolver and then goes back.
 */
package mobi.calrono.appsv2.camera

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.squareup.picasso.Picasso
import mobi.calrono.app.fair_exports.R

/**
 * Shared key under which newInstance stores the URI and onCreate reads it.
 */
private const val ARG_PARAM1 = "param1"

/**
 * A simple [Fragment] subclass.
 * Use the [CameraPreviewFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class CameraPreviewFragment : Fragment() {
    private lateinit var cameraUri: String
    private lateinit var imageView: ImageView
    private lateinit var cancelButton: ImageButton
    private lateinit var doneButton: ImageButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing key gives an empty string; if arguments is null, cameraUri stays
            // uninitialized and onViewCreated throws when loading the image.
            cameraUri = it.getString(ARG_PARAM1, "")

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment

        val view =  inflater.inflate(R.layout.fragment_camera_preview, container, false)
        imageView = view.findViewById(R.id.image_view)
        cancelButton = view.findViewById(R.id.cancel_button)
        doneButton = view.findViewById(R.id.doneButton)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val image = Picasso
            .get()

        // Width 0 keeps the aspect ratio while the height targets 1024, and onlyScaleDown leaves
        // smaller images as they are. For example, a 3000x4000 photo loads as 768x1024.
        image
            .load(this.cameraUri)
            .resize(0, 1024)
            .onlyScaleDown()
            .into(imageView)

        cancelButton.setOnClickListener(this::onCancelClick)
        doneButton.setOnClickListener(this::onDoneClick)
    }

    private fun onCancelClick(view: View) {
        try{
            // Deletion failures are only logged, and navigation back happens either way.
            context?.contentResolver?.delete(Uri.parse(this.cameraUri), null, null)
        }catch (e: Exception){
            Log.d("CAMERA_LOG", "DELETE FAILED")
        }

        // Returns to the previous back-stack entry, which is the camera fragment when this
        // fragment was opened from there.
        activity?.onBackPressed()
    }

    private fun onDoneClick(view: View){

        val resultIntent = Intent()
        try {

            val imageUri = Uri.parse(this.cameraUri)
            resultIntent.data = imageUri
            activity?.setResult(Activity.RESULT_OK, resultIntent)
        } catch (e: Exception){
            // If building the result throws, the activity still finishes, with RESULT_CANCELED and
            // no data.
            activity?.setResult(Activity.RESULT_CANCELED)
        }
        activity?.finish()
    }
    override fun onDestroyView(){
        super.onDestroyView()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param cameraUri Uri of the image to preview.
         * @return A new instance of fragment CameraPreviewFragment.
         */
        fun newInstance(cameraUri: String) =
            CameraPreviewFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, cameraUri)
                }
            }
    }
}
