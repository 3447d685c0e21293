/*
 * Tests the config screen that describes a plug and the edit list that removes one. The first test
 * gives the service a device with nothing described and opens DeviceConfigActivity for its
 * address. For space, location and equipment in turn, it opens the picker, picks one option and
 * checks the images and names on both screens; the add button appears only once all three are set.
 * The second opens the edit list from the control screen, checks the firmware and connection text
 * for a plug in range and one out of range, and checks that delete takes effect only after the
 * positive button.
 */
package com.galtedor.bluetooth.le;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.Host;

public class DescribePlugTest extends AppTestBase {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void describingAPlugFillsEachSlotAndOffersAddWhenAllAreSet() throws Exception {
        start(PLUG_A + ",single,V1512.05");
        DeviceInfo device = new DeviceInfo();
        device.setDeviceAddress(PLUG_A);
        binder.addDevice(device, false);
        // The config screen finds its device by the address extra, not by a tap on a
        // control-screen row.
        ActivityController<DeviceConfigActivity> config = Robolectric.buildActivity(DeviceConfigActivity.class,
                new Intent().putExtra(BPointDEF.BPointUI.DEVICE_ADDRESS, PLUG_A)).setup();
        Host.settle();
        View screen = config.get().getWindow().getDecorView();
        // With nothing chosen, the equipment icon shows the undefined image and the space text
        // shows its prompt.
        assertEquals("icon03_undefined_question_circle_normal", Host.image(screen, R.id.config_device_icon));
        assertEquals("Choose a space", text(config.get(), R.id.config_space_text));

        // Each row gives the config-screen icon, the option to pick, a second option that must
        // stay unpicked, the picker's choice text and its done button. For i = 1, garage is picked
        // and lobby keeps its normal image.
        int[][] picks = {
                {R.id.config_space_icon, R.id.config_space_icon_office, R.id.config_space_icon_home, R.id.config_space_choice, R.id.config_space_done},
                {R.id.config_location_icon, R.id.config_location_icon_garage, R.id.config_location_icon_lobby, R.id.config_location_choice, R.id.config_location_done},
                {R.id.config_device_icon, R.id.config_device_reading_light, R.id.config_device_icon_tv, R.id.config_device_choice, R.id.config_device_done}};
        String[] icons = {"icon01_office", "icon02_garage", "icon03_reading_light"};
        String[] others = {"icon01_home_normal", "icon02_lobby_normal", "icon03_tv_normal"};
        String[] names = {"Office", "Garage", "Reading light"};
        int[] texts = {R.id.config_space_text, R.id.config_location_text, R.id.config_device_text};
        for (int i = 0; i < 3; i++) {
            // Checked before each pick, so add stays hidden while any of the three is unset.
            assertEquals(View.INVISIBLE, config.get().findViewById(R.id.config_addtolist_text).getVisibility());
            config.get().findViewById(picks[i][0]).performClick();
            ActivityController<? extends Activity> picker = Host.open(config.get());
            View pickerScreen = picker.get().getWindow().getDecorView();
            picker.get().findViewById(picks[i][1]).performClick();
            // The picked option's image gains "_active", while the other option keeps its
            // "_normal" image.
            assertEquals(icons[i] + "_active", Host.image(pickerScreen, picks[i][1]));
            assertEquals(others[i], Host.image(pickerScreen, picks[i][2]));
            assertEquals(names[i], text(picker.get(), picks[i][3]));
            picker.get().findViewById(picks[i][4]).performClick();
            Host.close(config.get(), picker);
            assertEquals(names[i], text(config.get(), texts[i]));
        }
        // The object passed to addDevice is changed in place: the space holds its name "Office",
        // and location and equipment hold their keys.
        assertEquals("Office", device.getSpaceName());
        assertEquals("garage", device.getLocationResIndex());
        assertEquals("reading_light", device.getEquipmentResIndex());
        // The config screen's icon takes the active image of the option picked.
        assertEquals("icon02_garage_active", Host.image(screen, R.id.config_location_icon));
        assertEquals(View.VISIBLE, config.get().findViewById(R.id.config_addtolist_text).getVisibility());
    }

    @Test
    public void editListShowsVersionAndConnectionAndDeletesOnlyAfterConfirmation() throws Exception {
        savePlug(PLUG_A);
        savePlug(PLUG_B);
        start(PLUG_A + ",single,V1512.05");
        control.get().findViewById(R.id.bpoint_edit).performClick();
        ActivityController<? extends Activity> edit = Host.open(control.get());
        ListView list = (ListView) edit.get().findViewById(android.R.id.list);
        // Both saved plugs are listed, though only A is in range.
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        // The firmware text is the version, a space, then the connection state. B, not in range,
        // has no version, which leaves the leading space.
        assertEquals("V1512.05 Connected", text(first, R.id.edit_device_fw));
        assertEquals("Home / Kitchen / Fan", text(first, R.id.edit_device_description));
        assertEquals(" Disconnected", text(list.getAdapter().getView(1, null, list), R.id.edit_device_fw));

        list.getAdapter().getView(0, null, list).findViewById(R.id.edit_device_icon_delete).performClick();
        // Declining the confirmation keeps both rows.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).findViewById(R.id.edit_device_icon_delete).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list.getAdapter().getCount());
        // Confirming removes A from the service and from the database, leaving only B saved.
        assertNull(binder.getDevice(PLUG_A));
        assertEquals(PLUG_B, new ItemDAO(RuntimeEnvironment.getApplication()).getAll().get(0).getDeviceAddress());
    }

    /**
     * Same as the Activity overload, for a list row's views.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
