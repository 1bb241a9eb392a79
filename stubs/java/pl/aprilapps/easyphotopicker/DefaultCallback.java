// Stand-in for pl.aprilapps.easyphotopicker.DefaultCallback of the EasyImage photo picker, which no registry serves.
package pl.aprilapps.easyphotopicker;

import java.io.File;

/**
 * Receives the outcome of EasyImage.handleActivityResult.
 */
public abstract class DefaultCallback {

    public abstract void onImagePicked(File imageFile, EasyImage.ImageSource source);

    public void onImagePickerError(Exception e, EasyImage.ImageSource source) {
    }

    public void onCanceled(EasyImage.ImageSource source) {
    }
}
