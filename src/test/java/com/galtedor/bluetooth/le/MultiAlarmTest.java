/*
 * Tests the multi-slot alarm screen that the alarm button opens for a plug started as "multi". It
 * switches on slots 1 and 3 with times, presses done, and checks what each of the plug's five
 * slots received and the row's clock icon. It then reopens the screen, switches both slots off,
 * and checks they are cleared and the icon is off.
 */
package com.galtedor.bluetooth.le;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import standin.Host;

public class MultiAlarmTest extends AppTestBase {

    private static void setTime(Activity activity, int id, int hour, int minute) {
        TimePicker picker = (TimePicker) activity.findViewById(id);
        // Sets the picker's fields directly, as if the user had scrolled them.
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
    }

    @Test
    public void doneSendsTheSlotsThatAreOnAndClearsTheOthers() throws Exception {
        savePlug(PLUG_A);
        start(PLUG_A + ",multi,V1512.05");
        row(0).findViewById(R.id.control_alarm_button).performClick();
        ActivityController<? extends Activity> alarm = Host.open(control.get());
        assertEquals(MultiAlarmSettingActivity.class, alarm.get().getClass());
        alarm.get().findViewById(R.id.multi_alarm_switch_1).performClick();
        setTime(alarm.get(), R.id.multi_alarm_start_1, 7, 30);
        setTime(alarm.get(), R.id.multi_alarm_stop_1, 8, 45);
        alarm.get().findViewById(R.id.multi_alarm_switch_3).performClick();
        setTime(alarm.get(), R.id.multi_alarm_start_3, 22, 0);
        setTime(alarm.get(), R.id.multi_alarm_stop_3, 23, 15);
        alarm.get().findViewById(R.id.multi_alarm_done).performClick();
        Host.close(control.get(), alarm);

        // The plug's slots are zero-based while the screen's switches are numbered from 1. Each
        // slot holds start and stop as minutes since midnight: 7:30 is 7 × 60 + 30 = 450 and 8:45
        // is 525.
        assertArrayEquals(new int[] {450, 525}, plugs.get(0).getSlot(0));
        // 22:00 gives 1320 and 23:15 gives 1395.
        assertArrayEquals(new int[] {1320, 1395}, plugs.get(0).getSlot(2));
        // Slots left off are sent as 0, 0.
        for (int slot : new int[] {1, 3, 4}) {
            assertArrayEquals(new int[] {0, 0}, plugs.get(0).getSlot(slot));
        }
        assertEquals("button_clock_on", Host.image(row(0), R.id.control_alarm_button));

        row(0).findViewById(R.id.control_alarm_button).performClick();
        alarm = Host.open(control.get());
        // The reopened screen shows switch 3 on from the earlier settings.
        assertEquals("bpoint_alarm_function_on", Host.image(alarm.get().getWindow().getDecorView(), R.id.multi_alarm_switch_3));
        // Tapping an on switch turns it off; done then sends both slots as 0, 0 and the row icon
        // returns to off.
        alarm.get().findViewById(R.id.multi_alarm_switch_1).performClick();
        alarm.get().findViewById(R.id.multi_alarm_switch_3).performClick();
        alarm.get().findViewById(R.id.multi_alarm_done).performClick();
        Host.close(control.get(), alarm);
        assertArrayEquals(new int[] {0, 0}, plugs.get(0).getSlot(0));
        assertArrayEquals(new int[] {0, 0}, plugs.get(0).getSlot(2));
        assertEquals("button_clock_off", Host.image(row(0), R.id.control_alarm_button));
    }
}
