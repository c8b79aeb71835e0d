/*
 * Checks AlarmReceiver, the per-minute tick that keeps BackgroundService going. A tick that sees
 * BackgroundServiceDoneKey true starts the service, sets the key to false and books the next tick.
 * A tick that still sees false stops the service instead. installed gives the state after setup:
 * watchdog on, service done, no pause window.
 */
package com.selredor.midi;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.selredor.midi.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    @Before
    public void installed() {
        Sub.checkPrefs(app());
        prefs().edit().putBoolean("onOffKey", true).putBoolean("BackgroundServiceDoneKey", true)
                .putString("startPauseTimeKey", "").putString("endPauseTimeKey", "").commit();
    }

    /**
     * Each tick calls onReceive directly on a new receiver, so back-to-back ticks share state only
     * through preferences and the shadowed system services.
     */
    private void tick() {
        new AlarmReceiver().onReceive(app(), new Intent(app(), AlarmReceiver.class));
    }

    @Test
    public void aTickStartsTheServiceAndSchedulesTheNextInAMinute() {
        tick();
        assertEquals(BackgroundService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertFalse(prefs().getBoolean("BackgroundServiceDoneKey", true));
        assertEquals(60000, alarmIn(AlarmReceiver.class), 100);

        // The first tick left BackgroundServiceDoneKey false, so this one finds the service
        // unfinished and stops it.
        tick();
        assertNull(shadowOf(app()).getNextStartedService());
        assertEquals(BackgroundService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void insideThePauseWindowTheNextTickIsInTwoMinutes() {
        // Inside the pause window the interval doubles from 60000 to 120000 ms.
        pauseWindow(true);
        tick();
        assertEquals(120000, alarmIn(AlarmReceiver.class), 100);
    }

    @Test
    public void withTheWatchdogOffItCancelsItselfClearsTheNotificationsAndStopsTheService() {
        // An alarm with the same broadcast intent is booked 5 s ahead. The -1 check then shows
        // that the tick cancelled it, not that none was ever set.
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 5000,
                PendingIntent.getBroadcast(app(), 0, new Intent(app(), AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE));
        prefs().edit().putBoolean("onOffKey", false).commit();
        // A status notification is posted first so its removal can be seen.
        Sub.addNotification2(app(), "status");

        tick();

        assertEquals(-1, alarmIn(AlarmReceiver.class));
        assertEquals(0, shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertEquals(BackgroundService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app()).getNextStartedService());
    }
}
