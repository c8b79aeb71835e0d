/*
 * Drives NotificationReceiver directly with intents that carry a Notif_Key extra, then checks the
 * stored preferences and the activities it starts. Each test starts from the defaults
 * Sub.checkPrefs fills in, plus a one-hour set time and a first contact number. Key 1 restarts the
 * rest time and key 2 places a call.
 */
package com.selredor.midi;

import android.Manifest;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.selredor.midi.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {

    @Before
    public void installed() {
        Sub.checkPrefs(app());
        // The 3600 set here is the value a reset is expected to restore when sport mode is off.
        prefs().edit().putInt("setTimeKey", 3600).putString("Phone1Key", "11111").commit();
    }

    private void tap(int key) {
        new NotificationReceiver().onReceive(app(), new Intent(app(), NotificationReceiver.class).putExtra("Notif_Key", key));
    }

    @Test
    public void theResetActionRestartsTheRestTime() {
        prefs().edit().putInt("RestTimeSecKey", 12).commit();
        tap(1);
        assertEquals(3600, prefs().getInt("RestTimeSecKey", 0));

        prefs().edit().putBoolean("SportModeKey", true).commit();
        tap(1);
        // With SportModeKey on, the reset stores 30 minutes (1800 seconds) instead of the 3600
        // from setTimeKey.
        assertEquals(30 * 60, prefs().getInt("RestTimeSecKey", 0));
    }

    @Test
    public void theCallActionCallsTheFirstContactOnlyWithThePermission() {
        tap(2);
        // Without CALL_PHONE granted, no call activity is started at all.
        assertNull(shadowOf(app()).getNextStartedActivity());

        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        tap(2);
        Intent call = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:11111", call.getDataString());

        // The call went through before this line, so the defaults leave Ena1CallKey enabled;
        // clearing it stops the call even though the permission is held.
        prefs().edit().putBoolean("Ena1CallKey", false).commit();
        tap(2);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
