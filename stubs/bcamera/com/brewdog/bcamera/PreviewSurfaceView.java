// Stand-in for PreviewSurfaceView of the outside library com.brewdog.bcamera, which no registry
// serves: the SurfaceView that shows the camera preview, with the two calls CameraActivity makes.
package com.brewdog.bcamera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class PreviewSurfaceView extends SurfaceView {
    private CameraPreview mPreview;
    private DrawingView mDrawingView;

    public PreviewSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(CameraPreview preview) {
        mPreview = preview;
    }

    public void setDrawingView(DrawingView drawingView) {
        mDrawingView = drawingView;
    }
}
