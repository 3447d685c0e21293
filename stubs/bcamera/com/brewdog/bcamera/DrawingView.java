// Stand-in for DrawingView of the outside library com.brewdog.bcamera, which no registry serves:
// the view that CameraActivity lays over the camera preview, drawing nothing of its own.
package com.brewdog.bcamera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class DrawingView extends View {

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
