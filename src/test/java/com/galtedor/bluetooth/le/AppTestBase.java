/*
 * Sets up each app test under Robolectric in a fixed order. A test first saves plugs to the
 * database with savePlug. It then calls start, which puts the given plugs in range, binds
 * BPointService and launches DeviceControlActivity, filling the shared fields in that order. After
 * start, tests act through the control screen and check results on the plugs, through the binder,
 * or in the database. row rebuilds a control-list row on demand, and the dialog helpers act on the
 * most recently shown alert.
 */
package com.galtedor.bluetooth.le;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;
import standin.StandInPlug;

/**
 * Starts the app as the launcher does: plugs in range, the service bound, the control screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String PLUG_A = "C4:BE:84:00:00:0A";
    static final String PLUG_B = "C4:BE:84:00:00:0B";

    /**
     * Set by start from the specs in the order they are passed, so plugs.get(0) is the plug of the
     * first spec.
     */
    List<StandInPlug> plugs;
    ServiceController<BPointService> service;
    BPointService.MyBinder binder;
    ActivityController<DeviceControlActivity> control;

    /**
     * A plug the app saved before: home, kitchen, fan.
     */
    static DeviceInfo savePlug(String address) {
        // Sets both the keys (home, kitchen, fan) and the display names, since later checks read
        // one or the other.
        DeviceInfo device = new DeviceInfo();
        device.setDeviceAddress(address);
        device.setSpaceResIndex("home");
        device.setLocationResIndex("kitchen");
        device.setEquipmentResIndex("fan");
        device.setSpaceName("Home");
        device.setLocationName("Kitchen");
        device.setEquipmentName("Fan");
        ItemDAO dao = new ItemDAO(RuntimeEnvironment.getApplication());
        dao.insert(device);
        // The DAO is closed at once, so the row is in the database file before start brings up the
        // service and screens.
        dao.close();
        return device;
    }

    void start(String... plugSpecs) {
        plugs = Host.plugsInRange(plugSpecs);
        service = Host.bindService();
        // Calls onBind directly to get the binder, so tests can read and change the service's
        // devices without waiting for a connection callback.
        binder = (BPointService.MyBinder) service.get().onBind(new Intent());
        control = Host.launch();
    }

    View row(int position) {
        ListView list = (ListView) control.get().findViewById(R.id.deviceListView);
        // Passing null as the recycled view makes the adapter build a new row, so each call shows
        // the adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    static void clickDialog(int button) {
        // Acts on the last dialog shown, then lets the host settle so the click's effects are in
        // place before the test checks them.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Host.settle();
    }

    static boolean dialogShowing() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // False when no dialog has been shown yet or when the last one is no longer showing.
        return dialog != null && dialog.isShowing();
    }
}
