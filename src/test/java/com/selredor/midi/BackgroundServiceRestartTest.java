/*
 * Checks that BackgroundServiceRestart, on its broadcast, starts BackgroundService again. It also
 * stores a status line marked (R) before the background error text, unlike the (M) mark of the
 * hourly monitor.
 */
package com.selredor.midi;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.selredor.midi.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceRestartTest {

    @Test
    public void itStartsTheServiceAndStoresTheRestartStatus() {
        new BackgroundServiceRestart().onReceive(app(), new Intent(app(), BackgroundServiceRestart.class));

        assertEquals(BackgroundService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertTrue(prefs().getString("AlarmRecStatusKey", "").startsWith("(R)" + app().getString(R.string.Watchdog_backgroung_error)));
    }
}
