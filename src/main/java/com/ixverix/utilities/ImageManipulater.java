package com.ixverix.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

/**
 * Loads picked photos for cropping.
 */
public class ImageManipulater {

    /**
     * FIT keeps the whole picture, only scaled down.
     */
    public enum ScalingLogic {
        FIT
    }

    /**
     * Decodes the photo at path, shrunk by inSampleSize and turned upright from its EXIF
     * orientation. from names the source ("gallery" or "camera") for the log.
     */
    public static Bitmap getBitmapFromPathForGallery(String path, ScalingLogic scalingLogic, String from, int inSampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(inSampleSize, 1);
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        Utils.log("#picture from " + from + " " + scalingLogic + ": " + path);
        int rotation = BitmapHelper.getCameraPhotoOrientation(null, null, path);
        if (bitmap != null && rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }
}
