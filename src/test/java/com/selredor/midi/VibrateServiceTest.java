/*
 * Robolectric tests for VibrateService: each test starts the service through a helper, then checks
 * either the pattern recorded by the shadow Vibrator, which depends on SilentModeKey, or whether
 * the service stopped itself.
 */
package com.selredor.midi;

import android.content.Context;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import static com.selredor.midi.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VibrateServiceTest {

    private VibrateService start() {
        // Creates the service and delivers one start command with flags 0 and start id 1,
        // returning the instance so its shadow can be inspected.
        return Robolectric.buildService(VibrateService.class).create().startCommand(0, 1).get();
    }

    private long[] pattern() {
        // Reads the pattern last given to the system Vibrator, as recorded by its Robolectric
        // shadow.
        return shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
    }

    @Test
    public void oneShortPulseInSilentModeAndTheLongPatternOtherwise() {
        // commit writes synchronously, so the preference is set before the service reads it.
        prefs().edit().putBoolean("SilentModeKey", true).commit();
        start();
        assertArrayEquals(new long[]{0, 100}, pattern());

        prefs().edit().putBoolean("SilentModeKey", false).commit();
        start();
        assertArrayEquals(new long[]{0, 1000, 100, 1000, 100, 2000, 100, 3000}, pattern());
    }

    @Test
    public void itStopsItselfAfterTenSeconds() {
        VibrateService service = start();
        // The two calls bracket the stop: it has not happened after the first and has after the
        // second.
        after(9);
        assertFalse(shadowOf(service).isStoppedBySelf());
        after(1);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
