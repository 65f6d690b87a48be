// Stand-in for com.theartofdev.edmodo.cropper.CropImageView of android-image-cropper (not served here): only the
// CropShape values the app names.
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    public enum CropShape {
        RECTANGLE,
        OVAL
    }
}
