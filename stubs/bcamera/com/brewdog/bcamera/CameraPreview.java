// Stand-in for CameraPreview of the outside library com.brewdog.bcamera, which no registry serves:
// drives android.hardware.Camera for CameraActivity, with only the calls that it makes.
package com.brewdog.bcamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Opens the camera when the preview surface exists, previews on it and releases it when the
 * surface goes. takePicture keeps the picture the camera hands over for getImage; a camera that
 * hands over no picture data leaves the last preview frame (NV21) as the picture.
 */
public class CameraPreview implements SurfaceHolder.Callback, Camera.PreviewCallback, Camera.PictureCallback {
    private static final String TAG = "CameraPreview";
    private Camera mCamera = null;
    private byte[] mPreviewFrame = null;
    private Bitmap mImage = null;

    /**
     * width and height are the screen's; the preview keeps the camera's own size.
     */
    public CameraPreview(int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mCamera = Camera.open();
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.e(TAG, "no preview display", e);
        }
        mCamera.setPreviewCallback(this);
        mCamera.startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        mPreviewFrame = data;
    }

    public void takePicture() {
        if (mCamera != null) {
            mCamera.takePicture(null, null, this);
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        mImage = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (mImage == null && mPreviewFrame != null) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            mImage = fromNv21(mPreviewFrame, size.width, size.height);
        }
    }

    public Bitmap getImage() {
        return mImage;
    }

    public void resetCam() {
        mImage = null;
        if (mCamera != null) {
            mCamera.startPreview();
        }
    }

    public void releaseCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private static Bitmap fromNv21(byte[] frame, int width, int height) {
        if (frame.length < width * height * 3 / 2) {
            return null;
        }
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = frame[y * width + x] & 0xff;
                int chroma = width * height + (y >> 1) * width + (x & ~1);
                int v = (frame[chroma] & 0xff) - 128;
                int u = (frame[chroma + 1] & 0xff) - 128;
                argb[y * width + x] = 0xff000000 | clamp(luma + 1.402f * v) << 16
                        | clamp(luma - 0.344f * u - 0.714f * v) << 8 | clamp(luma + 1.772f * u);
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
