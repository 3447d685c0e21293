// Stand-in for Android's launch of the app: it starts the app on Robolectric, its host here, with
// stand-in plugs in range, runs it for a while, prints what the control screen shows and saves a
// PNG of it. The app's databases are kept under target/launcher-data from one start to the next.
package standin;

import android.app.Activity;
import android.app.Application;
import android.widget.ListView;

import com.galtedor.bluetooth.le.DeviceControlActivity;
import com.galtedor.bluetooth.le.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Arguments: the plugs in range, "ADDRESS,single|multi,VERSION[,NAME]" each (default: one
 * single-alarm plug), and "add" to add the first plug found through the scan screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private static final String[] DATABASES = {"bPoint_plug.db", "osmart_plug.db"};
    private static final File DATA = new File("target/launcher-data");

    public static void main(String[] args) {
        System.out.println("Launcher stand-in: the app on Robolectric with stand-in plugs (stubs/host/standin)");
        System.setProperty("launcher.args", String.join(" ", args));
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        List<String> plugs = new ArrayList<>();
        boolean add = false;
        for (String arg : System.getProperty("launcher.args", "").trim().split("\\s+")) {
            if (arg.equals("add")) {
                add = true;
            } else if (!arg.isEmpty()) {
                plugs.add(arg);
            }
        }
        if (plugs.isEmpty()) {
            plugs.add("C4:BE:84:00:00:01,single,V1512.05");
        }
        Application app = RuntimeEnvironment.getApplication();
        for (String name : DATABASES) {
            File saved = new File(DATA, name);
            if (saved.exists()) {
                app.getDatabasePath(name).getParentFile().mkdirs();
                Files.copy(saved.toPath(), app.getDatabasePath(name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }

        Host.plugsInRange(plugs.toArray(new String[0]));
        Host.bindService();
        ActivityController<DeviceControlActivity> control = Host.launch();
        if (add) {
            addFirstPlug(control.get());
        }
        Host.passTime(5000);

        for (String line : Host.screen(control.get())) {
            System.out.println(line);
        }
        File png = new File("target/screen.png");
        Host.savePng(control.get(), png);
        System.out.println("screen saved to " + png);

        control.pause().stop().destroy();
        Host.settle();
        DATA.mkdirs();
        for (String name : DATABASES) {
            if (app.getDatabasePath(name).exists()) {
                Files.copy(app.getDatabasePath(name).toPath(), new File(DATA, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * The taps that add a plug: +, the first plug in the scan list, home, bedroom, table lamp, add
     * to list.
     */
    public static void addFirstPlug(DeviceControlActivity control) throws Exception {
        control.findViewById(R.id.bpoint_add).performClick();
        ActivityController<? extends Activity> scan = Host.open(control);
        Host.passTime(2000);
        ListView list = (ListView) scan.get().findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ActivityController<? extends Activity> config = Host.open(scan.get());
        int[][] taps = {{R.id.config_space_icon, R.id.config_space_icon_home, R.id.config_space_done},
                {R.id.config_location_icon, R.id.config_location_icon_bedroom, R.id.config_location_done},
                {R.id.config_device_icon, R.id.config_device_icon_table_lamp, R.id.config_device_done}};
        for (int[] tap : taps) {
            config.get().findViewById(tap[0]).performClick();
            ActivityController<? extends Activity> picker = Host.open(config.get());
            picker.get().findViewById(tap[1]).performClick();
            picker.get().findViewById(tap[2]).performClick();
            Host.close(config.get(), picker);
        }
        config.get().findViewById(R.id.config_addtolist_text).performClick();
        Host.close(scan.get(), config);
        Host.close(control, scan);
    }
}
