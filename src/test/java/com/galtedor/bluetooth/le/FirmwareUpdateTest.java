/*
 * Tests the firmware update offered for a plug reporting an older version. The first test starts
 * one old and one current plug, accepts the prompt, and checks the update screen. It checks the
 * plug's new version and image kind, the progress broadcasts, the done button and the final
 * message, and that after done the prompt and the update flag are gone. The second pauses the
 * update screen at once and checks that done is enabled when it resumes.
 */
package com.galtedor.bluetooth.le;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;

public class FirmwareUpdateTest extends AppTestBase {

    @Test
    public void oldPlugTakesTheOtherImageFromThePromptAndPromptsNoMore() throws Exception {
        savePlug(PLUG_A);
        savePlug(PLUG_B);
        start(PLUG_A + ",single,V1508.19", PLUG_B + ",single,V1512.05");
        assertTrue(dialogShowing());
        assertEquals(3, Host.screen(control.get()).size()); // both rows and the prompt
        // The prompt names the plug as location/space/equipment.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Kitchen/Home/Fan"));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        ActivityController<? extends Activity> update = Host.open(control.get());
        assertEquals(FwUpdatActivity.class, update.get().getClass());

        // By the time the screen is checked, the old plug reports V1512.05 and image kind 'B'.
        assertEquals("V1512.05", plugs.get(0).getVersion());
        assertEquals('B', plugs.get(0).getImageKind());
        List<Float> progress = new ArrayList<>();
        // Progress is collected from every broadcast the app sent with the progress action; -1
        // would mark an intent without the extra.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (BPointDEF.BPointService.ACTION_FW_UPDATE_PROGRESS.equals(intent.getAction())) {
                progress.add(intent.getFloatExtra(BPointDEF.BPointUI.FW_PROGRESS, -1));
            }
        }
        // Exactly 512 / 16 = 32 progress broadcasts, each higher than the one before and the last
        // exactly 1.
        assertEquals(512 / 16, progress.size());
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) > progress.get(i - 1));
        }
        assertEquals(1f, progress.get(progress.size() - 1), 0f);
        TextView done = (TextView) update.get().findViewById(R.id.download_done_text);
        assertTrue(done.isEnabled());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dl_congratulation),
                ((TextView) update.get().findViewById(R.id.fw_update_progress)).getText().toString());

        done.performClick();
        Host.close(control.get(), update);
        // After done, the prompt is gone, the plug no longer needs an update, and the screen shows
        // just its two rows.
        assertFalse(dialogShowing());
        assertFalse(binder.getDevice(PLUG_A).getNeedUpdate());
        assertEquals(2, Host.screen(control.get()).size());
    }

    @Test
    public void anUpdateThatEndsWhileTheScreenIsPausedOffersDoneOnReturn() throws Exception {
        savePlug(PLUG_A);
        start(PLUG_A + ",single,V1508.19");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The update screen is started from the intent the control screen fired and paused
        // straight away, so the update finishes during settle while it is paused.
        ActivityController<FwUpdatActivity> update = Robolectric.buildActivity(FwUpdatActivity.class,
                shadowOf(control.get()).getNextStartedActivity()).setup().pause();
        Host.settle();
        update.resume();
        assertEquals('B', plugs.get(0).getImageKind());
        assertTrue(update.get().findViewById(R.id.download_done_text).isEnabled());
    }
}
