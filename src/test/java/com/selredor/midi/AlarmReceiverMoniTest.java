/*
 * Checks AlarmReceiverMoni, the hourly check that runs while the watchdog switch onOffKey is on.
 * The tests use AlarmRecToggleBitKey as a handshake. A check that finds it true clears it and only
 * books the next check an hour later. One that finds it false restarts BackgroundService, books
 * AlarmReceiver a second later and records an (M) status line.
 */
package com.selredor.midi;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.selredor.midi.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverMoniTest {

    /**
     * Switches the watchdog on before each test; the off case turns it off itself.
     */
    @Before
    public void on() {
        prefs().edit().putBoolean("onOffKey", true).commit();
    }

    /**
     * Calls onReceive directly, as the alarm would, on a new receiver each time.
     */
    private void check() {
        new AlarmReceiverMoni().onReceive(app(), new Intent(app(), AlarmReceiverMoni.class));
    }

    @Test
    public void aSetToggleBitIsClearedAndTheNextCheckIsInAnHour() {
        prefs().edit().putBoolean("AlarmRecToggleBitKey", true).commit();
        check();
        assertFalse(prefs().getBoolean("AlarmRecToggleBitKey", true));
        assertNull(shadowOf(app()).getNextStartedService());
        // Alarm times are checked to within 100 ms of an hour.
        assertEquals(3600000, alarmIn(AlarmReceiverMoni.class), 100);
    }

    @Test
    public void aClearedToggleBitRestartsTheServiceAndTheAlarmReceiver() {
        prefs().edit().putBoolean("AlarmRecToggleBitKey", false).commit();
        check();
        assertEquals(BackgroundService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertEquals(1000, alarmIn(AlarmReceiver.class), 100);
        assertTrue(prefs().getBoolean("BackgroundServiceDoneKey", false));
        assertTrue(prefs().getString("AlarmRecStatusKey", "").startsWith("(M)" + app().getString(R.string.Watchdog_backgroung_error)));
        assertEquals(3600000, alarmIn(AlarmReceiverMoni.class), 100);
    }

    @Test
    public void withTheWatchdogOffItCancelsItself() {
        // The first check books the hourly alarm, so the second check, with the switch off, has an
        // alarm to cancel. The bit stays false from the first check.
        prefs().edit().putBoolean("AlarmRecToggleBitKey", true).commit();
        check();
        prefs().edit().putBoolean("onOffKey", false).commit();
        check();
        assertEquals(-1, alarmIn(AlarmReceiverMoni.class));
        assertFalse(prefs().getBoolean("AlarmRecToggleBitKey", true));
    }

    /**
     * A missing toggle key is not handled like false: nothing is started or booked.
     */
    @Test
    public void withoutTheToggleKeyItDoesNothing() {
        check();
        assertNull(shadowOf(app()).getNextStartedService());
        assertEquals(-1, alarmIn(AlarmReceiverMoni.class));
        assertEquals(-1, alarmIn(AlarmReceiver.class));
    }
}
