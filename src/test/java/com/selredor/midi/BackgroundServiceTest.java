/*
 * Drives BackgroundService one cycle at a time and checks its work through preferences,
 * notifications, started intents and sent SMS. The areas covered are the countdown, the status
 * notification, ringer mode, motion sensors, the friend 1-2-3 alarm escalation, the low-battery
 * steps and place monitoring. Each cycle builds a new service and calls only create, so the tests
 * carry state between cycles through the preferences they set and read. installed stores a
 * last-run stamp of now, so a cycle with no time let pass counts nothing down.
 */
package com.selredor.midi;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

import static com.selredor.midi.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

    private SharedPreferences sp;

    @Before
    public void installed() {
        Sub.checkPrefs(app());
        sp = prefs();
        // watchdog on, no pause window, the service has run before
        sp.edit().putBoolean("onOffKey", true).putString("startPauseTimeKey", "").putString("endPauseTimeKey", "")
                .putBoolean("alarmRecFirsStartKey", true).putBoolean("alarmRecFirsStart2Key", true)
                .putLong("alarmRecPrevTimeKey", SystemClock.elapsedRealtime()).commit();
    }

    /**
     * create runs only onCreate. The returned service lets tests check its foreground and
     * self-stop state.
     */
    private BackgroundService cycle() {
        return Robolectric.buildService(BackgroundService.class).create().get();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Reads one extra from the status notification posted under id 1908, and throws if none is
     * posted.
     */
    private String notificationText(String extra) {
        Notification n = notifications().getNotification(1908);
        return n.extras.getCharSequence(extra).toString();
    }

    /**
     * Sets the numbers for friends 1 to 3, the alarm message and a stored position. The
     * coordinates go in as raw double bits, the form the service reads, and come back in the SMS
     * as 60.10000,24.90000.
     */
    private void contacts() {
        sp.edit().putString("Phone1Key", "11111").putString("Phone2Key", "22222").putString("Phone3Key", "33333")
                .putString("messageKey", "HELP").putLong("LocLatiKey", Double.doubleToLongBits(60.1))
                .putLong("LocLongKey", Double.doubleToLongBits(24.9)).commit();
    }

    // ---- one cycle

    @Test
    public void theRestTimeDropsByTheSecondsElapsedExceptInThePauseWindow() {
        // Letting 90 seconds pass takes 1000 to 910. The same wait inside the pause window, and
        // again with the switch off, leaves 910.
        sp.edit().putInt("RestTimeSecKey", 1000).commit();
        after(90);
        cycle();
        assertEquals(910, sp.getInt("RestTimeSecKey", 0));

        pauseWindow(true);
        after(90);
        cycle();
        assertEquals(910, sp.getInt("RestTimeSecKey", 0));

        // Clearing the start time ends the pause window, so this step checks the off switch alone.
        sp.edit().putBoolean("onOffKey", false).putString("startPauseTimeKey", "").commit();
        after(90);
        cycle();
        assertEquals(910, sp.getInt("RestTimeSecKey", 0));
    }

    @Test
    public void aStampFromBeforeARebootCountsTheTimeSinceBoot() {
        after(90);
        // A stamp an hour ahead of the current clock can only come from before a reboot. The
        // service then counts the whole time since boot: 1000 minus elapsedRealtime in seconds.
        sp.edit().putInt("RestTimeSecKey", 1000).putLong("alarmRecPrevTimeKey", SystemClock.elapsedRealtime() + 3600000).commit();
        cycle();
        assertEquals(1000 - SystemClock.elapsedRealtime() / 1000, sp.getInt("RestTimeSecKey", 0));
    }

    @Test
    public void theStatusNotificationShowsTheRestTimeOrThePauseAndGoesWhenOff() {
        // 3900 s is 65 minutes, shown after the title as 1:05 in hours and minutes.
        sp.edit().putInt("RestTimeSecKey", 3900).commit();
        cycle();
        assertEquals(app().getString(R.string.Notif_title) + "  /1:05", notificationText(Notification.EXTRA_TITLE));

        pauseWindow(true);
        cycle();
        assertEquals(app().getString(R.string.Notif_title) + "  /" + app().getString(R.string.Notif_pause),
                notificationText(Notification.EXTRA_TITLE));

        // With notifications disabled, the status notification is removed, not just left as it
        // was.
        sp.edit().putBoolean("EnableNotifKey", false).commit();
        cycle();
        assertEquals(0, notifications().size());
    }

    @Test
    public void theServiceRunsInTheForeground() {
        BackgroundService service = cycle();
        // The foreground notification uses id 1909, separate from the status notification's 1908.
        assertEquals(1909, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void theRingerModeSetsTheSilentAndDoNotDisturbKeys() {
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // Silent sets both keys, vibrate sets only DoNotDisturbModeKey, and normal sets neither.
        // Each lookup defaults to the opposite of the expected value, so a key that was never
        // written fails.
        int[] modes = {AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_NORMAL};
        boolean[][] expected = {{true, true}, {false, true}, {false, false}};
        for (int i = 0; i < modes.length; i++) {
            audio.setRingerMode(modes[i]);
            cycle();
            assertEquals(expected[i][0], sp.getBoolean("SilentModeKey", !expected[i][0]));
            assertEquals(expected[i][1], sp.getBoolean("DoNotDisturbModeKey", !expected[i][1]));
        }
    }

    // ---- motion

    @Test
    public void aMoveOverTheLimitRestartsTheCountdownOnTheNextCycle() {
        // The shadow sensor manager knows only the sensors added to it, so this gives the service
        // an accelerometer to listen to.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(accelerometer);
        sp.edit().putBoolean("SensorAccUse_Key", true).putInt("RestTimeSecKey", 1000).commit();

        BackgroundService service = cycle();
        // This reading goes to the listener registered by the first cycle and is over the limit.
        // The move is recorded, and that service stops itself at once.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0f, 0f, 9.8f}).build());
        assertEquals("ACC MOTION CHANGED", sp.getString("LastActionModeKey", ""));
        assertTrue(sp.getString("LastActionKey", "").startsWith(app().getString(R.string.Motion_acc_changed)));
        assertTrue(shadowOf(service).isStoppedBySelf());

        // The next cycle acts on the recorded move. The countdown restarts at 5 * 3600 s, and the
        // old 1000 s is kept as the smallest rest. It shows as 0:16 because 1000 s is 16 minutes
        // 40 seconds. The move flag is also cleared.
        cycle();
        assertEquals(5 * 3600, sp.getInt("RestTimeSecKey", 0));
        assertEquals(1000, sp.getInt("MinRestTimeSecKey", 0));
        assertTrue(sp.getString("Status_5Key", "").startsWith(app().getString(R.string.Smallest_time_rest) + "0:16"));
        assertEquals("", sp.getString("LastActionModeKey", "x"));

        sp.edit().putInt("RestTimeSecKey", 1000).commit();
        // A reading 0.5 away from the last one on a single axis stays under the limit. Nothing is
        // flagged, and the countdown keeps its 1000.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0.5f, 0f, 9.8f}).build());
        assertEquals("", sp.getString("LastActionModeKey", "x"));
        cycle();
        assertEquals(1000, sp.getInt("RestTimeSecKey", 0));
    }

    @Test
    public void sensorsThatCannotBeRegisteredLetTheServiceEnd() {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        // Every listener registration fails. With both sensors wanted, the service stops itself in
        // the same cycle.
        shadowOf(sensors).setForceListenersToFail(true);
        sp.edit().putBoolean("SensorAccUse_Key", true).putBoolean("SensorGyroUse_Key", true).commit();

        assertTrue(shadowOf(cycle()).isStoppedBySelf());
    }

    // ---- alarm escalation

    @Test
    public void anExpiredCountdownSendsFriend1TheAlarmSmsWithTheMapLinkAndCallsOnce() {
        shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE);
        contacts();
        // -10 means the countdown ran out ten seconds ago. Delays of 100000 s keep friends 2 and 3
        // out of this test.
        sp.edit().putInt("RestTimeSecKey", -10).putInt("Alarm2DelayKey", 100000).putInt("Alarm3DelayKey", 100000).commit();

        cycle();
        ShadowSmsManager.TextMultipartParams first = sentSms();
        assertEquals("11111", first.getDestinationAddress());
        // The SMS text is the message, a space, then a map query with both coordinates at five
        // decimals.
        assertEquals("HELP maps.google.com/maps?q=60.10000,24.90000", String.join("", first.getParts()));
        List<Intent> calls = started(Intent.ACTION_CALL);
        assertEquals(1, calls.size());
        assertEquals("tel:11111", calls.get(0).getDataString());

        // Three more cycles bring two more SMS to friend 1 and no second call. That makes three
        // SMS in all, with the call going only with the first.
        int more = 0;
        for (int i = 0; i < 3; i++) {
            cycle();
            if (sentSms() != null) more++;
        }
        assertEquals(2, more);
        assertEquals(0, started(Intent.ACTION_CALL).size());
    }

    @Test
    public void friends2And3FollowOnceTheirDelaysHavePassed() {
        shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS);
        contacts();
        // Alarm1CounterKey at 3 counts friend 1 as done. Friends 2 and 3 wait 300 and 600 s past
        // expiry: 200 s overdue is too early for both, 400 s reaches friend 2, and 700 s reaches
        // friend 3.
        sp.edit().putInt("Alarm1CounterKey", 3).putInt("Alarm2DelayKey", 300).putInt("Alarm3DelayKey", 600).commit();

        sp.edit().putInt("RestTimeSecKey", -200).commit();
        cycle();
        assertNull(sentSms());

        sp.edit().putInt("RestTimeSecKey", -400).commit();
        cycle();
        assertEquals("22222", sentSms().getDestinationAddress());

        // With friend 2 also at 3 and still only 400 s overdue, no friend gets an SMS.
        sp.edit().putInt("Alarm2CounterKey", 3).commit();
        cycle();
        assertNull(sentSms());

        sp.edit().putInt("RestTimeSecKey", -700).commit();
        cycle();
        assertEquals("33333", sentSms().getDestinationAddress());
    }

    @Test
    public void panicAlarmsAtOnceAndAShortNumberIsSkipped() {
        shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS);
        contacts();
        // A two-digit Phone1Key is too short, so friend 1 is skipped and its counter stays 0. The
        // panic flag raises the alarm even though 10000 s remain.
        sp.edit().putString("Phone1Key", "12").putInt("RestTimeSecKey", 10000).putBoolean("PanicAlertKey", true).commit();

        cycle();

        assertEquals("22222", sentSms().getDestinationAddress());
        assertEquals(0, sp.getInt("Alarm1CounterKey", -1));
    }

    @Test
    public void theWarningComesInTheLastFourMinutesAndTheCountersClearAbove242Seconds() {
        // 200 and 100 s left are both inside the last four minutes, so each cycle puts the
        // soon-alarm warning in the notification text.
        for (int rest : new int[]{200, 100}) {
            sp.edit().putInt("RestTimeSecKey", rest).commit();
            cycle();
            assertTrue(notificationText(Notification.EXTRA_TEXT).startsWith(app().getString(R.string.Watchdog_send_alarm_soon)));
        }

        // At 300 s, outside the warning range, all four alarm counters go back to 0. The title
        // shows 300 s as 0:05.
        sp.edit().putInt("RestTimeSecKey", 300).putInt("AlarmCounterKey", 6).putInt("Alarm1CounterKey", 3)
                .putInt("Alarm2CounterKey", 3).putInt("Alarm3CounterKey", 3).commit();
        cycle();
        for (String key : new String[]{"AlarmCounterKey", "Alarm1CounterKey", "Alarm2CounterKey", "Alarm3CounterKey"}) {
            assertEquals(key, 0, sp.getInt(key, -1));
        }
        assertTrue(notificationText(Notification.EXTRA_TITLE).endsWith("/0:05"));
    }

    @Test
    public void theWarningBarksOnceAndFreesItsPlayer() {
        // Every sound is given a 1000 ms length, and each player the service creates is collected
        // so its state can be checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        sp.edit().putBoolean("EnableDogBarkKey", true).putInt("RestTimeSecKey", 200).commit();

        cycle();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        // Two seconds on, past the end of the 1000 ms sound, the player is in the END state, which
        // only release leads to.
        after(2);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void expiredCountdownCallsFriends2And3OnceEachAfterFriend1IsDone() {
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS);
        // Friend 1 is done and friend 3 has no number yet, so friend 2 is the first to be called.
        sp.edit().putInt("RestTimeSecKey", -100).putString("Phone1Key", "11111").putString("Phone2Key", "22222")
                .putInt("Alarm1CounterKey", 3).commit();

        cycle();
        List<Intent> calls = started(Intent.ACTION_CALL);
        assertEquals(1, calls.size());
        assertEquals("tel:22222", calls.get(0).getDataString());
        assertEquals(1, sp.getInt("Alarm2CounterKey", 0));

        // The second SMS to friend 2 raises its counter to 2 without another call.
        cycle();
        assertEquals(0, started(Intent.ACTION_CALL).size());
        assertEquals(2, sp.getInt("Alarm2CounterKey", 0));

        // Once friend 3 has a number and friend 2 is done, friend 3 gets the single call.
        sp.edit().putString("Phone3Key", "33333").putInt("Alarm2CounterKey", 3).commit();
        cycle();
        calls = started(Intent.ACTION_CALL);
        assertEquals(1, calls.size());
        assertEquals("tel:33333", calls.get(0).getDataString());
    }

    @Test
    public void alarmSmsWithBothProvidersOffOpensLocationSettingsAndStillSends() {
        shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, the service opens the location settings and still sends the SMS
        // with a position. The settings are opened with FLAG_ACTIVITY_NEW_TASK, which Android
        // requires when a service starts an activity.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        sp.edit().putInt("RestTimeSecKey", -100).putString("Phone1Key", "11111").putString("messageKey", "HELP").commit();

        cycle();

        List<Intent> settings = started(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        assertEquals(1, settings.size());
        assertTrue((settings.get(0).getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        ShadowSmsManager.TextMultipartParams sms = sentSms();
        assertEquals("11111", sms.getDestinationAddress());
        assertTrue(sms.getParts().get(0).startsWith("HELP maps.google.com/maps?q="));
    }

    // ---- low battery

    private void battery(int level, int status) {
        // A sticky broadcast stays available to anyone who later registers for
        // ACTION_BATTERY_CHANGED. Level 5 of scale 100 is 5 %, under the limit of 10.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    @Test
    public void aLowBatteryRunsItsStepsOneACycleAndChargingStartsOver() {
        shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS);
        contacts();
        // Battery SMS for friends 2 and 3 are disabled, so only friend 1 gets one.
        sp.edit().putInt("BatLowLimitKey", 10).putBoolean("Ena2BatKey", false).putBoolean("Ena3BatKey", false)
                .putString("messageBatKey", "BATTERY").commit();
        battery(5, BatteryManager.BATTERY_STATUS_DISCHARGING);

        // Step 1 shows a warning and opens MainActivity, with no SMS yet. Step 2 sends friend 1
        // the battery message with the position, and step 3 reports it sent. From then on the
        // counter holds at 3 with a waiting-for-power text.
        cycle();
        assertTrue(notificationText(Notification.EXTRA_TEXT).startsWith(app().getString(R.string.Battery_very_low)));
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, sp.getInt("BatLowAlarmCounterKey", 0));
        assertNull(sentSms());

        cycle();
        ShadowSmsManager.TextMultipartParams batterySms = sentSms();
        assertEquals("11111", batterySms.getDestinationAddress());
        assertTrue(String.join("", batterySms.getParts()).startsWith("BATTERY maps.google.com/maps?q="));
        assertNull(sentSms());
        assertEquals(2, sp.getInt("BatLowAlarmCounterKey", 0));

        cycle();
        assertTrue(notificationText(Notification.EXTRA_TEXT).startsWith(app().getString(R.string.Battery_very_low_SMS_sent)));
        assertEquals(3, sp.getInt("BatLowAlarmCounterKey", 0));

        cycle();
        assertTrue(notificationText(Notification.EXTRA_TEXT).startsWith(app().getString(R.string.Battery_very_low_waiting_power)));
        assertEquals(3, sp.getInt("BatLowAlarmCounterKey", 0));
        assertNull(sentSms());

        // Charging, even at 5 %, resets the counter and clears the low-battery flag, so a later
        // drop starts again from step 1.
        battery(5, BatteryManager.BATTERY_STATUS_CHARGING);
        cycle();
        assertEquals(0, sp.getInt("BatLowAlarmCounterKey", -1));
        assertFalse(sp.getBoolean("BatLowAlarmKey", true));
    }

    // ---- place monitoring

    @Test
    public void awayTooLongAlarmsTheFriendsOneACycleUntilBackInAPlace() {
        shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS);
        contacts();
        // Place_MaxTimeSetKey 1 sets a limit that 50 s away stays under and 70 s passes. With
        // Ena1LocKey off the position is left out, so friend 1's SMS is exactly the left-home
        // text.
        sp.edit().putBoolean("Place_MonitoringOnKey", true).putInt("Place_MaxTimeSetKey", 1)
                .putBoolean("Place_EnableAlarm1Key", true).putBoolean("Place_EnableAlarm2Key", true)
                .putBoolean("Place_EnableAlarm3Key", true).putBoolean("Ena1LocKey", false).commit();

        after(50);
        cycle();
        assertEquals(50, sp.getInt("Place_AwayTimeActKey", 0));
        assertNull(sentSms());

        after(20);
        cycle();
        ShadowSmsManager.TextMultipartParams first = sentSms();
        assertEquals("11111", first.getDestinationAddress());
        assertEquals(app().getString(R.string.Homeloc_left_home), String.join("", first.getParts()));
        // Past the limit, one friend gets the SMS per cycle, in the order 1, 2, 3. A further cycle
        // sends none.
        cycle();
        assertEquals("22222", sentSms().getDestinationAddress());
        cycle();
        assertEquals("33333", sentSms().getDestinationAddress());
        cycle();
        assertNull(sentSms());

        // Being in place 1 ends the absence: the away time resets to 0 and the alarm flags clear.
        sp.edit().putBoolean("Place1LocKey", true).commit();
        cycle();
        assertEquals(0, sp.getInt("Place_AwayTimeActKey", -1));
        assertFalse(sp.getBoolean("Place_Alarm1Key", true));
        assertFalse(sp.getBoolean("Place_Alarm3Key", true));
    }
}
