/*
 * Tests the control screen and the service behind it. It covers scanning, adding a plug,
 * reconnecting saved plugs at start, the power button, the countdown, the single alarm, the
 * handshake that drops and reconnects every plug, and Bluetooth being turned off and on. Steps
 * that depend on time are driven with Host.passTime rather than real waiting. Each check reads
 * both sides: the plug's own state, and the service's DeviceInfo through the binder or the saved
 * rows through ItemDAO.
 */
package com.galtedor.bluetooth.le;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;
import standin.Launcher;

public class PlugControlTest extends AppTestBase {

    /**
     * Builds each scan-list row from the adapter and reads the name shown in it.
     */
    private static List<String> scanList(Activity scan) {
        ListView list = (ListView) scan.findViewById(android.R.id.list);
        String[] names = new String[list.getAdapter().getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.scan_device_name)).getText().toString();
        }
        return Arrays.asList(names);
    }

    @Test
    public void scanListsThePlugsInRangeAndBackingOutAddsNothing() throws Exception {
        start(PLUG_A + ",single,V1512.05", PLUG_B + ",multi,V1512.05,-");
        control.get().findViewById(R.id.bpoint_add).performClick();
        ActivityController<? extends Activity> scan = Host.open(control.get());
        // After 1.5 s of scanning both plugs are listed, one under the unknown-device name.
        Host.passTime(1500);
        assertEquals(2, scanList(scan.get()).size());
        assertTrue(scanList(scan.get()).contains(RuntimeEnvironment.getApplication().getString(R.string.unknown_device)));

        // Refresh empties the list at once; it fills again only as more scan time passes.
        scan.get().findViewById(R.id.scan_bpoint_refresh).performClick();
        assertEquals(0, scanList(scan.get()).size());
        Host.passTime(1500);
        assertEquals(2, scanList(scan.get()).size());

        // A plug opened and backed out of: the list is scanned for again.
        ListView list = (ListView) scan.get().findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ActivityController<? extends Activity> config = Host.open(scan.get());
        // Pause and resume are driven by hand, as the system would when the config screen covers
        // the scan screen and then closes.
        scan.pause();
        config.get().onBackPressed();
        Host.close(scan.get(), config);
        scan.resume();
        Host.passTime(1500);
        assertEquals(2, scanList(scan.get()).size());

        scan.get().onBackPressed();
        Host.close(control.get(), scan);
        // Backing out of scanning adds no device, so the control screen shows only its quick-start
        // page.
        assertEquals(0, binder.getDeviceCount());
        assertEquals(1, Host.screen(control.get()).size());
        assertTrue(Host.screen(control.get()).get(0).startsWith("quick-start page"));
    }

    @Test
    public void addingAPlugSavesConnectsListsAndSwitchesItOffOnce() throws Exception {
        start(PLUG_A + ",single,V1512.05", PLUG_B + ",single,V1512.05");
        // A is switched on beforehand, so the test can see that adding it switches it off.
        plugs.get(0).setPower(true);
        Launcher.addFirstPlug(control.get());
        Host.passTime(1000);
        assertEquals(Arrays.asList("Home / Bedroom / Table lamp | button_power_off | countdown_icon_02 | button_clock_off"),
                Host.screen(control.get()));
        // After adding, the plug is off, the service reports it connected, and the saved equipment
        // key is table_lamp.
        assertFalse(plugs.get(0).isPowerOn());
        assertEquals(DeviceInfo.State.CONNECTED, binder.getDevice(PLUG_A).getConnectionState());
        assertEquals("table_lamp", new ItemDAO(RuntimeEnvironment.getApplication()).getAll().get(0).getEquipmentResIndex());

        // Switched off once: a later connection leaves its power alone.
        plugs.get(0).setPower(true);
        // Disconnecting and connecting again through the binder makes a fresh connection.
        binder.disconnectDevice(PLUG_A);
        binder.connectDevice(binder.getDevice(PLUG_A));
        Host.passTime(1000);
        assertTrue(plugs.get(0).isPowerOn());
    }

    @Test
    public void savedPlugsReconnectAtStartAndAnOldOneIsMarkedForUpdate() {
        savePlug(PLUG_A);
        savePlug(PLUG_B);
        start(PLUG_A + ",single,V1512.05", PLUG_B + ",single,V1508.19");
        // Both saved plugs connect at start with no user action.
        assertTrue(plugs.get(0).isConnected() && plugs.get(1).isConnected());
        assertEquals(DeviceInfo.State.CONNECTED, binder.getDevice(PLUG_A).getConnectionState());
        assertFalse(binder.getDevice(PLUG_A).getNeedUpdate());
        // Only B, reporting the older V1508.19, is flagged for update, and the update prompt is
        // showing.
        assertTrue(binder.getDevice(PLUG_B).getNeedUpdate());
        assertTrue(dialogShowing());
    }

    @Test
    public void powerButtonSwitchesTheConnectedPlug() {
        savePlug(PLUG_A);
        start(PLUG_A + ",single,V1512.05");
        // Each tap toggles the plug's power, and the row icon follows the plug's state.
        row(0).findViewById(R.id.control_power_button).performClick();
        Host.settle();
        assertTrue(plugs.get(0).isPowerOn());
        assertEquals("button_power_on", Host.image(row(0), R.id.control_power_button));
        row(0).findViewById(R.id.control_power_button).performClick();
        Host.settle();
        assertFalse(plugs.get(0).isPowerOn());
        assertEquals("button_power_off", Host.image(row(0), R.id.control_power_button));
    }

    private void countdown(String minutes) {
        // Opens the countdown dialog from the row, types the minutes and confirms.
        row(0).findViewById(R.id.control_proximity_button).performClick();
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.setminute)).setText(minutes);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void countdownSwitchesOnAndRunsOutOnThePlugsClock() {
        savePlug(PLUG_A);
        start(PLUG_A + ",single,V1512.05");
        // An empty entry leaves the plug off and the countdown icon idle.
        countdown("");
        assertFalse(plugs.get(0).isPowerOn());
        assertEquals("countdown_icon_02", Host.image(row(0), R.id.control_proximity_button));

        // "2" switches the plug on and stores 2 minutes as the delay.
        countdown("2");
        assertTrue(plugs.get(0).isPowerOn());
        assertEquals(2, binder.getDevice(PLUG_A).getDelaySwitch());
        assertEquals("countdown_icon_01", Host.image(row(0), R.id.control_proximity_button));
        // 121000 ms is two minutes and one second, just past the delay. The plug turns off, and
        // both row icons return to their off images.
        Host.passTime(121000);
        assertFalse(plugs.get(0).isPowerOn());
        assertEquals("countdown_icon_02", Host.image(row(0), R.id.control_proximity_button));
        assertEquals("button_power_off", Host.image(row(0), R.id.control_power_button));
    }

    @Test
    public void singleAlarmSendsTheMinutesToTheStopTimeAfterProximityIsTurnedOff() throws Exception {
        savePlug(PLUG_A);
        start(PLUG_A + ",single,V1512.05");
        // With proximity reported on, tapping the alarm button shows a dialog; confirming turns
        // proximity off before the alarm screen opens.
        plugs.get(0).setProximity(true);
        binder.setQuery(PLUG_A);
        Host.settle();
        row(0).findViewById(R.id.control_alarm_button).performClick();
        assertTrue(dialogShowing());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(plugs.get(0).isProximityOn());

        ActivityController<? extends Activity> alarm = Host.open(control.get());
        // The stop time is 90 minutes after the current clock, so it can fall after midnight.
        Calendar stop = Calendar.getInstance();
        stop.add(Calendar.MINUTE, 90);
        alarm.get().findViewById(R.id.alarm_switch).performClick();
        TimePicker picker = (TimePicker) alarm.get().findViewById(R.id.alarm_timePicker);
        picker.setCurrentHour(stop.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(stop.get(Calendar.MINUTE));
        alarm.get().findViewById(R.id.bpoint_done_icon).performClick();
        Host.close(control.get(), alarm);

        // The host's clock gives the start; the plug counts down from it to the stop time.
        DeviceInfo.TimeSection slot = binder.getDevice(PLUG_A).getTimeTable(0);
        // Minutes from start to stop, wrapping at midnight. A start of 23:00 and a stop of 00:30
        // give (30 − 1380 + 1440) % 1440 = 90.
        int minutes = (slot.stopHour * 60 + slot.stopMinutes - slot.startHour * 60 - slot.startMinutes + 1440) % 1440;
        assertEquals(minutes, binder.getDevice(PLUG_A).getDelaySwitch());
        TextView alarmText = (TextView) row(0).findViewById(R.id.control_alarm_text);
        assertEquals(View.VISIBLE, alarmText.getVisibility());
        // The row shows the stop time as HH:MM followed by ON, and the saved slot has its alarm
        // on.
        assertEquals(String.format("%02d:%02d ON", stop.get(Calendar.HOUR_OF_DAY), stop.get(Calendar.MINUTE)), alarmText.getText());
        assertTrue(new ItemDAO(RuntimeEnvironment.getApplication()).getAll().get(0).getTimeTable(0).bAlarmOn);
    }

    @Test
    public void handshakeDisconnectsEveryPlugAndReconnectsThem20sLater() {
        savePlug(PLUG_A);
        savePlug(PLUG_B);
        start(PLUG_A + ",single,V1512.05", PLUG_B + ",multi,V1512.05");
        View handshake = control.get().findViewById(R.id.bpoint_handshake);
        // The handshake button is shown when plugs are saved.
        assertEquals(View.VISIBLE, handshake.getVisibility());
        handshake.performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // After confirming, every plug is disconnected and the progress bar is shown.
        assertFalse(plugs.get(0).isConnected() || plugs.get(1).isConnected());
        assertEquals(DeviceInfo.State.DISCONNECTED, binder.getDevice(PLUG_B).getConnectionState());
        assertEquals(View.VISIBLE, control.get().findViewById(R.id.bpoint_progressbar).getVisibility());
        // At 19 s the plugs are still disconnected; by 21 s both are connected again, and the
        // screen shows both rows.
        Host.passTime(19000);
        assertFalse(plugs.get(0).isConnected());
        Host.passTime(2000);
        assertTrue(plugs.get(0).isConnected() && plugs.get(1).isConnected());
        assertEquals(DeviceInfo.State.CONNECTED, binder.getDevice(PLUG_B).getConnectionState());
        assertEquals(2, Host.screen(control.get()).size());
    }

    @Test
    public void bluetoothOffStopsTheServiceAndOnStartsItAgain() {
        savePlug(PLUG_A);
        start(PLUG_A + ",single,V1512.05");
        // Turning Bluetooth off disconnects the plug and empties the screen; turning it on brings
        // both back.
        Host.bluetooth(false);
        assertEquals(DeviceInfo.State.DISCONNECTED, binder.getDevice(PLUG_A).getConnectionState());
        assertFalse(plugs.get(0).isConnected());
        assertEquals(0, Host.screen(control.get()).size());
        Host.bluetooth(true);
        assertEquals(DeviceInfo.State.CONNECTED, binder.getDevice(PLUG_A).getConnectionState());
        assertTrue(plugs.get(0).isConnected());
        assertEquals(1, Host.screen(control.get()).size());
    }

    @Test
    public void withBluetoothOffThePendingReconnectAndADeleteDoNotCrashAndTheServiceStops() throws Exception {
        savePlug(PLUG_A);
        savePlug(PLUG_B);
        start(PLUG_A + ",single,V1512.05", PLUG_B + ",single,V1512.05");
        control.get().findViewById(R.id.bpoint_handshake).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Bluetooth goes off while the handshake's reconnect is pending, and 21 s passes so that
        // reconnect falls due.
        Host.bluetooth(false);
        Host.passTime(21000);
        control.get().findViewById(R.id.bpoint_edit).performClick();
        ActivityController<? extends Activity> edit = Host.open(control.get());
        ListView list = (ListView) edit.get().findViewById(android.R.id.list);
        list.getAdapter().getView(0, null, list).findViewById(R.id.edit_device_icon_delete).performClick();
        // The delete still removes one device from the service with Bluetooth off, and destroying
        // the service must not throw.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, binder.getDeviceCount());
        service.destroy();
    }
}
