/*
 * Checks BootReceiver. On ACTION_BOOT_COMPLETED with the watchdog on, it books AlarmReceiver in a
 * minute and AlarmReceiverMoni in three minutes. It also restarts the countdown from setTimeKey
 * and clears the alarm counters. Any other action, or a switch that is off or unset, leaves alarms
 * and preferences untouched.
 */
package com.selredor.midi;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static com.selredor.midi.Ui.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    private void receive(String action) {
        new BootReceiver().onReceive(app(), new Intent(action));
    }

    @Test
    public void bootWithTheWatchdogOnSchedulesBothReceiversAndClearsTheCounters() {
        // The 3600 in setTimeKey becomes the new RestTimeSecKey. The counter values are set only
        // to show that they get cleared.
        prefs().edit().putBoolean("onOffKey", true).putInt("setTimeKey", 3600).putInt("Alarm2CounterKey", 3)
                .putInt("AlarmCounterKey", 6).commit();

        receive(Intent.ACTION_BOOT_COMPLETED);

        assertEquals(60000, alarmIn(AlarmReceiver.class), 100);
        assertEquals(180000, alarmIn(AlarmReceiverMoni.class), 100);
        assertEquals("PHONE RESTART", prefs().getString("LastActionModeKey", ""));
        assertEquals(3600, prefs().getInt("RestTimeSecKey", 0));
        assertEquals(0, prefs().getInt("Alarm2CounterKey", -1));
        assertEquals(0, prefs().getInt("AlarmCounterKey", -1));
        assertTrue(prefs().getBoolean("BackgroundServiceDoneKey", false));
        assertFalse(prefs().getBoolean("AlarmRecToggleBitKey", true));
    }

    @Test
    public void offWithoutASwitchOrAnotherActionDoesNothing() {
        receive(Intent.ACTION_BOOT_COMPLETED);
        // With no onOffKey stored at all, boot writes nothing.
        assertTrue(prefs().getAll().isEmpty());

        prefs().edit().putBoolean("onOffKey", true).commit();
        receive(Intent.ACTION_USER_PRESENT);
        prefs().edit().putBoolean("onOffKey", false).commit();
        receive(Intent.ACTION_BOOT_COMPLETED);

        // The one stored entry is the onOffKey the test wrote itself.
        Map<String, ?> stored = prefs().getAll();
        assertEquals(1, stored.size());
        assertEquals(-1, alarmIn(AlarmReceiver.class));
        assertEquals(-1, alarmIn(AlarmReceiverMoni.class));
    }
}
