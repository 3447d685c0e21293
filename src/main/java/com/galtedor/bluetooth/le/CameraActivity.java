/*
 * Takes a square photo for a device. A custom camera preview is shown and a shot captured. The
 * shot is rotated to match how the phone was held, scaled and cropped to 300 by 300 with a circle
 * overlay. It is then handed to the bound BPointService with the device address and caller taken
 * from the launching intent. An orientation listener keeps the latest sensor angle so it can be
 * frozen at capture time. The buttons swap between a capture state (Take, Cancel) and a review
 * state (Retake, Use).
 */
package com.galtedor.bluetooth.le;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;

import com.brewdog.bcamera.CameraPreview;
import com.brewdog.bcamera.DrawingView;
import com.brewdog.bcamera.PreviewSurfaceView;
import com.brewdog.bcamera.Utilities;

public class CameraActivity extends Activity {

    private final static String TAG = CameraActivity.class.getSimpleName();

    private PreviewSurfaceView camView;
    private CameraPreview cameraPreview;
    private DrawingView drawingView;

    private int previewWidth;
    private int previewHeight;

    Button btnTakePhoto;
    Button btnCancel;
    Button btnRetake;
    Button btnUsePhoto;

    /**
     * Null until the service connects; the Use handler calls it, so the binding must have
     * completed first.
     */
    private BPointService.MyBinder myBinder;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {}

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            myBinder = (BPointService.MyBinder) service;
        }
    };

    /**
     * Both come from the launching intent and are passed on untouched in setDeviceImage.
     */
    private String mCaller = null;
    private String mDeviceAddress = null;
    OrientationEventListener mOrientationListener;
    /**
     * Latest sensor angle in degrees; the listener reports -1 when the angle is unknown.
     */
    private float mCurrentRotate;
    private float mTakeRotate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent bindIntent = new Intent(this, BPointService.class);
        bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);

        Intent intent = getIntent();
        mDeviceAddress = (String) intent.getSerializableExtra(BPointDEF.BPointUI.ACTION_ADD_IMG);
        mCaller = intent.getStringExtra(BPointDEF.BPointUI.ACTION_CAMERA_BY_WHO);


        // Portrait is locked before the display size is read, and that width and height size the
        // preview.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Display display = getWindowManager().getDefaultDisplay();
        previewWidth = display.getWidth();
        previewHeight = display.getHeight();
        setContentView(R.layout.activity_camera);

        camView = (PreviewSurfaceView) findViewById(R.id.preview_surface);
        SurfaceHolder camHolder = camView.getHolder();
        cameraPreview = new CameraPreview(previewWidth, previewHeight);
        // The same CameraPreview receives the surface callbacks and is also the surface view's
        // listener.
        camHolder.addCallback(cameraPreview);
        camHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        camView.setListener(cameraPreview);

        drawingView = (DrawingView) findViewById(R.id.drawing_surface);
        camView.setDrawingView(drawingView);

        btnTakePhoto = (Button) findViewById(R.id.btnTakePhoto);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnRetake = (Button) findViewById(R.id.btnRetake);
        btnUsePhoto = (Button) findViewById(R.id.btnUsePhoto);

        mOrientationListener = new OrientationEventListener(this,SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int orientation) {
                mCurrentRotate = orientation;
            }
        };
        mOrientationListener.enable();

        btnTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cameraPreview.takePicture();
                // Frozen at capture, so moving the phone afterwards does not change how the saved
                // picture is rotated.
                mTakeRotate = mCurrentRotate;
                btnTakePhoto.setVisibility(View.GONE);
                btnCancel.setVisibility(View.GONE);
                btnRetake.setVisibility(View.VISIBLE);
                btnUsePhoto.setVisibility(View.VISIBLE);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel releases the camera itself, while the Use path only resets the preview
                // before finishing.
                cameraPreview.releaseCamera();
                setResult(RESULT_OK);
                finish();
            }
        });

        btnRetake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cameraPreview.resetCam();
                btnTakePhoto.setVisibility(View.VISIBLE);
                btnCancel.setVisibility(View.VISIBLE);
                btnRetake.setVisibility(View.GONE);
                btnUsePhoto.setVisibility(View.GONE);
            }
        });

        btnUsePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // rescale picture, make it square and scale down to 300*300
                Bitmap cameraBitmap = cameraPreview.getImage();
                // The factor makes the shorter side 300 pixels, e.g. 1920 by 1080 gives 300/1080 ≈
                // 0.278, about 533 by 300; the longer side is cropped below.
                int wid = cameraBitmap.getWidth();
                int hgt = cameraBitmap.getHeight();
                float scaleWidth;
                if (wid < hgt) {
                    scaleWidth = 300f / wid;
                } else {
                    scaleWidth = 300f / hgt;
                }
                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleWidth);

                // The angle is bucketed to a right angle: 0–44 and 315–359 give 0, 45–134 give 90,
                // 135–224 give 180, 225–314 give 270. An unknown angle of -1 matches no branch, so
                // only the scale applies.
                if (((mTakeRotate >= 0) && (mTakeRotate < 45)) ||
                        ((mTakeRotate >= 315) && (mTakeRotate < 360))) {
                    matrix.postRotate(0);
                } else if ((mTakeRotate >= 45) && (mTakeRotate < 135)) {
                    matrix.postRotate(90);

                }else if ((mTakeRotate >= 135) && (mTakeRotate < 225)) {
                    matrix.postRotate(180);

                }else if ((mTakeRotate >= 225) && (mTakeRotate < 315)) {
                    matrix.postRotate(270);
                }

                // apply the scale and rotation
                cameraBitmap = Bitmap.createBitmap(cameraBitmap, 0, 0,
                        wid, hgt, matrix,
                        true);
                // crop the rectangle to square
                int scaledWid = cameraBitmap.getWidth();
                // Rotation can swap width and height, so the sizes are read from the transformed
                // bitmap.
                int scaledHgt = cameraBitmap.getHeight();
                Bitmap outImage = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
                Canvas can = new Canvas(outImage);
                // A negative offset centres the longer side in the square: for 533 by 300, x =
                // (300 − 533)/2 ≈ −116, cutting about 116 pixels from each side.
                if (scaledWid - scaledHgt < 0) {
                    can.drawBitmap(cameraBitmap, 0, (float)(scaledWid - scaledHgt) / 2, null);
                } else {
                    can.drawBitmap(cameraBitmap, (float)(scaledHgt - scaledWid) / 2, 0, null);
                }

                // The circle drawable is painted over the photo across the full 300 by 300 square.
                Drawable circleDrawable = getResources().getDrawable(R.drawable.circle_300);
                circleDrawable.setBounds(0, 0, 300, 300);
                circleDrawable.draw(can);

                // The square is turned into bytes before it is recycled, and those bytes go to the
                // service with the address and caller.
                byte[] head = Utilities.getBytes(outImage);
                myBinder.setDeviceImage(mDeviceAddress, mCaller, head);
                cameraPreview.resetCam();
                outImage.recycle();

                // The buttons return to the capture state before finishing.
                btnTakePhoto.setVisibility(View.VISIBLE);
                btnCancel.setVisibility(View.VISIBLE);
                btnRetake.setVisibility(View.GONE);
                btnUsePhoto.setVisibility(View.GONE);
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops the sensor listener and unbinds before the superclass teardown.
        mOrientationListener.disable();
        unbindService(connection);
        super.onDestroy();
    }
}
