// Stand-in for Utilities of the outside library com.brewdog.bcamera, which no registry serves:
// the two calls the app makes, written from those callers.
package com.brewdog.bcamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Turns plug images into bytes for the database and back.
 */
public class Utilities {

    public static byte[] getBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * null for null.
     */
    public static Bitmap getImage(byte[] image) {
        if (image == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }
}
