/*
 * Stand-in for the Android Image Cropper library's CropImageView, which is not served by any
 * registry here; written from this app's uses: only the crop shape it names.
 */
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    public enum CropShape {
        OVAL
    }
}
