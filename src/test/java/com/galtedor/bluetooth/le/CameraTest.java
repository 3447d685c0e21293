/*
 * Tests that a photo taken from a picker's "others" entry becomes the plug's image, and that
 * cancelling the camera keeps what was there. takePhotoAndName walks the config screen, the picker
 * and the camera in turn. It opens each screen from the one before with Host.open and returns with
 * Host.close, and feeds the camera one preview frame before taking the photo. The first test
 * checks the stored bitmap's identity, size and colours, the new name, and what is saved after
 * adding to the list. The second checks that backing out after a cancelled camera leaves the
 * location key alone.
 */
package com.galtedor.bluetooth.le;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brewdog.bcamera.PreviewSurfaceView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import standin.Host;

public class CameraTest extends AppTestBase {

    /**
     * The equipment picker's "others": the camera, then the name editor; photo is false to cancel
     * the camera.
     */
    private Bitmap takePhotoAndName(ActivityController<? extends Activity> config, boolean photo, String name) throws Exception {
        // Tapping the equipment icon opens the picker; tapping its "others" entry opens the camera
        // screen.
        config.get().findViewById(R.id.config_device_icon).performClick();
        ActivityController<? extends Activity> picker = Host.open(config.get());
        picker.get().findViewById(R.id.config_device_icon_others).performClick();
        ActivityController<? extends Activity> camera = Host.open(picker.get());
        if (photo) {
            // The window system creates the preview surface; the camera delivers a red NV21 frame.
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((PreviewSurfaceView) camera.get().findViewById(R.id.preview_surface))
                    .getFakeSurfaceHolder();
            // The preview view's surface callback is taken from the fake holder and told the
            // surface exists before its mCamera field is read below.
            SurfaceHolder.Callback preview = holder.getCallbacks().iterator().next();
            preview.surfaceCreated(holder);
            // An NV21 frame at 640 by 480 is a full Y plane of 307200 bytes followed by 153600
            // bytes of interleaved chroma, 460800 in all. Luma 76 with V 255 and U 85 converts to
            // about red: R = 76 + 1.402 × 127 ≈ 254, B = 76 + 1.772 × (−43) ≈ 0.
            byte[] frame = new byte[640 * 480 * 3 / 2];
            Arrays.fill(frame, 0, 640 * 480, (byte) 76);
            // Steps two bytes at a time through the chroma plane, writing V then U for each pair,
            // as NV21 orders them.
            for (int i = 640 * 480; i < frame.length; i += 2) {
                frame[i] = (byte) 255;
                frame[i + 1] = (byte) 85;
            }
            // Delivers the frame through the camera's preview callback before Take Photo is
            // pressed, so the photo is taken from it.
            shadowOf((Camera) ReflectionHelpers.getField(preview, "mCamera")).invokePreviewCallback(frame);
            camera.get().findViewById(R.id.btnTakePhoto).performClick();
            camera.get().findViewById(R.id.btnUsePhoto).performClick();
        } else {
            camera.get().findViewById(R.id.btnCancel).performClick();
        }
        // Returns to the picker. With or without a photo, the photo icon must then be showing
        // before the name is entered.
        Host.close(picker.get(), camera);
        ImageView shown = (ImageView) picker.get().findViewById(R.id.photo_icon);
        assertEquals(View.VISIBLE, shown.getVisibility());
        ((EditText) picker.get().findViewById(R.id.edittext)).setText(name);
        picker.get().findViewById(R.id.config_name_done_text).performClick();
        Host.close(config.get(), picker);
        // Returns the picker's bitmap so callers can check that the device holds that same object.
        return ((BitmapDrawable) shown.getDrawable()).getBitmap();
    }

    @Test
    public void photoFromOthersBecomesThePlugsImageAndCancelKeepsIt() throws Exception {
        savePlug(PLUG_A);
        start(PLUG_A + ",single,V1512.05");
        row(0).findViewById(R.id.control_plug_icon).performClick();
        ActivityController<? extends Activity> config = Host.open(control.get());

        Bitmap shown = takePhotoAndName(config, true, "Lava lamp");
        DeviceInfo device = binder.getDevice(PLUG_A);
        Bitmap image = device.getImage(DeviceInfo.Image.EQUIPMENT);
        // assertSame means the device keeps the very bitmap the picker shows, not an equal copy.
        assertSame(image, shown);
        // The stored image is 300 by 300 although the frame was 640 by 480. Its centre is red
        // within a few units, and a pixel near the corner is white rather than red.
        assertEquals(300, image.getWidth());
        assertEquals(300, image.getHeight());
        int center = image.getPixel(150, 150);
        assertTrue(Color.red(center) > 250 && Color.green(center) < 5 && Color.blue(center) < 5);
        assertEquals(Color.WHITE, image.getPixel(2, 2));
        assertEquals("Lava lamp", device.getEquipmentName());
        // The config screen shows the new name and the same bitmap object as soon as the picker
        // closes.
        assertEquals("Lava lamp", ((TextView) config.get().findViewById(R.id.config_device_text)).getText().toString());
        assertSame(image, ((BitmapDrawable) ((ImageView) config.get().findViewById(R.id.config_device_icon)).getDrawable()).getBitmap());

        // Second round with the camera cancelled: the name still changes to "Lamp", but the
        // equipment image stays the earlier bitmap.
        takePhotoAndName(config, false, "Lamp");
        assertSame(image, device.getImage(DeviceInfo.Image.EQUIPMENT));

        // Adding to the list returns to the control screen, whose row shows the same image object.
        config.get().findViewById(R.id.config_addtolist_text).performClick();
        Host.close(control.get(), config);
        assertSame(image, ((BitmapDrawable) ((ImageView) row(0).findViewById(R.id.control_plug_icon)).getDrawable()).getBitmap());
        // A fresh DAO reads the database, so this checks what was stored: the later name, and an
        // image whose centre pixel matches the original though it is a different object.
        DeviceInfo saved = new ItemDAO(RuntimeEnvironment.getApplication()).getAll().get(0);
        assertEquals("Lamp", saved.getEquipmentName());
        assertEquals(image.getPixel(150, 150), saved.getImage(DeviceInfo.Image.EQUIPMENT).getPixel(150, 150));
    }

    @Test
    public void backingOutOfTheNameEditorAfterACancelledCameraKeepsTheLocation() throws Exception {
        savePlug(PLUG_A);
        start(PLUG_A + ",single,V1512.05");
        row(0).findViewById(R.id.control_plug_icon).performClick();
        ActivityController<? extends Activity> config = Host.open(control.get());
        config.get().findViewById(R.id.config_location_icon).performClick();
        ActivityController<? extends Activity> picker = Host.open(config.get());
        // Goes to the camera from the location picker this time, and cancels it without a photo.
        picker.get().findViewById(R.id.config_location_others).performClick();
        ActivityController<? extends Activity> camera = Host.open(picker.get());
        camera.get().findViewById(R.id.btnCancel).performClick();
        Host.close(picker.get(), camera);
        assertEquals(View.VISIBLE, picker.get().findViewById(R.id.photo_icon).getVisibility());
        // Backs out of the name editor instead of pressing done.
        picker.get().onBackPressed();
        Host.close(config.get(), picker);
        // The location key stays the "kitchen" that savePlug wrote.
        assertEquals("kitchen", binder.getDevice(PLUG_A).getLocationResIndex());
    }
}
