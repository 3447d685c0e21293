// Part of the launcher stand-in: what Android does for the app on Robolectric, the app's host
// here. Bluetooth, the plugs in range, BPointService bound as Android binds it, the launcher
// intent, and the activities a tap starts; the launcher and the tests both start the app this way.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galtedor.bluetooth.le.BPointService;
import com.galtedor.bluetooth.le.DeviceControlActivity;
import com.galtedor.bluetooth.le.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class Host {

    /**
     * Turns Bluetooth on and puts plugs in range, one per "ADDRESS,single|multi,VERSION[,NAME]"
     * (NAME "-" for a plug with no name); each runs image A.
     */
    public static List<StandInPlug> plugsInRange(String... specs) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        List<StandInPlug> plugs = new ArrayList<>();
        for (String spec : specs) {
            String[] part = spec.split(",");
            String name = part.length > 3 ? part[3] : "Plug";
            plugs.add(new StandInPlug(part[0], "-".equals(name) ? null : name, "multi".equals(part[1]), part[2], 'A'));
        }
        return plugs;
    }

    /**
     * Creates BPointService and hands its binder to every bindService, as Android does.
     */
    public static ServiceController<BPointService> bindService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<BPointService> service = Robolectric.buildService(BPointService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BPointService.class),
                service.get().onBind(new Intent(app, BPointService.class)));
        return service;
    }

    /**
     * Starts the activity of the launcher intent, as the home screen does.
     */
    public static ActivityController<DeviceControlActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<DeviceControlActivity> controller = Robolectric.buildActivity(DeviceControlActivity.class, intent);
        controller.setup();
        settle();
        return controller;
    }

    /**
     * Bluetooth goes off or on, with the broadcasts Android sends.
     */
    public static void bluetooth(boolean on) {
        int[] states = on ? new int[] {BluetoothAdapter.STATE_ON}
                : new int[] {BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF};
        for (int state : states) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(state);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, state));
            settle();
        }
    }

    /**
     * Starts the activity that parent asked for last.
     */
    public static ActivityController<? extends Activity> open(Activity parent) throws ClassNotFoundException {
        Intent intent = shadowOf(parent).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> child = Robolectric.buildActivity(type, intent).setup();
        settle();
        return child;
    }

    /**
     * Closes child and hands its result to parent.
     */
    public static void close(Activity parent, ActivityController<? extends Activity> child) {
        ShadowActivity shadow = shadowOf(child.get());
        child.pause().stop().destroy();
        shadowOf(parent).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        settle();
    }

    /**
     * Runs the main thread and the service's action thread until neither has work left.
     */
    public static void settle() {
        // A background looper's idle() waits until its thread has run all it was given, and only
        // the main thread gives it work, so the main queue tells when all is done.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    /**
     * Lets time pass on the host's clock, with all that it brings.
     */
    public static void passTime(long millis) {
        for (long step = 0; step < millis; step += 1000) {
            ShadowLooper.idleMainLooper(Math.min(1000, millis - step), java.util.concurrent.TimeUnit.MILLISECONDS);
            settle();
        }
    }

    /**
     * What the control screen shows: the quick-start page, or a line for each plug row.
     */
    public static List<String> screen(DeviceControlActivity activity) {
        List<String> lines = new ArrayList<>();
        View pager = activity.findViewById(R.id.vPager);
        if (pager != null && pager.getVisibility() == View.VISIBLE) {
            lines.add("quick-start page: " + ((TextView) activity.getLayoutInflater().inflate(R.layout.qsg_page1, null)).getText());
        }
        ListView list = (ListView) activity.findViewById(R.id.deviceListView);
        ListAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView alarmText = (TextView) row.findViewById(R.id.control_alarm_text);
            lines.add(((TextView) row.findViewById(R.id.control_plug_description)).getText()
                    + " | " + image(row, R.id.control_power_button)
                    + " | " + image(row, R.id.control_proximity_button)
                    + " | " + (alarmText.getVisibility() == View.VISIBLE ? alarmText.getText() : image(row, R.id.control_alarm_button))
                    + (row.findViewById(R.id.connect_progressbar).getVisibility() == View.VISIBLE ? " | connecting" : ""));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView message = (TextView) dialog.findViewById(android.R.id.message);
            lines.add("dialog: " + (message != null ? message.getText() : ((TextView) dialog.findViewById(R.id.msg1)).getText()));
        }
        return lines;
    }

    /**
     * The name of the drawable an ImageView shows.
     */
    public static String image(View parent, int id) {
        Drawable drawable = ((ImageView) parent.findViewById(id)).getDrawable();
        int resId = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
        return resId <= 0 ? "none" : parent.getResources().getResourceEntryName(resId);
    }

    public static void savePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
