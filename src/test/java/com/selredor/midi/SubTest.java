/*
 * Tests Sub's static helpers. checkPause is checked against a clock fixed at 14:00 by moving the
 * default time zone, secondsToStringTime against worked values, and checkPrefs against a store
 * that already holds some values. The default zone is captured when each test instance is built
 * and restored after each test.
 */
package com.selredor.midi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static com.selredor.midi.Ui.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SubTest {

    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Moves the default time zone so that the clock reads 14:00 for the next half minute. */
    private static void clockAtTwoPm() {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Milliseconds since midnight UTC right now.
        long now = ((utc.get(Calendar.HOUR_OF_DAY) * 60L + utc.get(Calendar.MINUTE)) * 60 + utc.get(Calendar.SECOND)) * 1000
                + utc.get(Calendar.MILLISECOND);
        // The offset that makes local time read 14:00, folded into the range above -12h and up to
        // 12h. At 20:30 UTC it is -6.5h. At 01:00 UTC, 13h becomes -11h, which still lands on
        // 14:00 the day before.
        long offset = (14 * 3600) * 1000L - now;
        if (offset > 12 * 3600000L) offset -= 24 * 3600000L;
        if (offset <= -12 * 3600000L) offset += 24 * 3600000L;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "Test"));
    }

    @Test
    public void checkPauseExcludesBothEndsOfASameDayWindowAndOnePastMidnight() {
        clockAtTwoPm();
        // A window that contains 14:00 counts, but a window that starts or ends exactly at 14:00
        // does not, so both ends are excluded.
        assertTrue(Sub.checkPause("13:00", "15:00"));
        assertFalse(Sub.checkPause("14:00", "15:00"));
        assertFalse(Sub.checkPause("13:00", "14:00"));
        assertFalse(Sub.checkPause("15:00", "16:00"));

        // A start later than the end wraps past midnight: 22:00 to 15:00 and 13:59 to 8:00 both
        // cover 14:00. 22:00 to 14:00 ends exactly at 14:00, and 22:22 to 08:08 skips the
        // afternoon.
        assertTrue(Sub.checkPause("22:00", "15:00"));
        assertTrue(Sub.checkPause("13:59", "8:00"));
        assertFalse(Sub.checkPause("22:00", "14:00"));
        assertFalse(Sub.checkPause("22:22", "08:08"));
    }

    @Test
    public void secondsToStringTimeShowsHoursAndPaddedMinutesWithoutTheSign() {
        // 9000 seconds is 2h 30m, and minutes are padded to two digits. The sign is dropped,
        // seconds are truncated (59 gives 0:00), and hours go past 24 (90000 gives 25:00).
        assertEquals("2:30", Sub.secondsToStringTime(9000));
        assertEquals("1:05", Sub.secondsToStringTime(3900));
        assertEquals("1:05", Sub.secondsToStringTime(-3900));
        assertEquals("0:00", Sub.secondsToStringTime(59));
        assertEquals("25:00", Sub.secondsToStringTime(90000));
    }

    @Test
    public void checkPrefsKeepsStoredValuesAndFillsOnlyMissingOnes() {
        prefs().edit().putInt(MainActivity.SetTime, 600).putString(MainActivity.StartPauseTime, "1:00").commit();

        Sub.checkPrefs(app());

        // Values already stored survive, while missing ones get their defaults: pause end 08:08,
        // rest time 5 hours and the default message.
        assertEquals(600, prefs().getInt(MainActivity.SetTime, 0));
        assertEquals("1:00", prefs().getString(MainActivity.StartPauseTime, ""));
        assertEquals("08:08", prefs().getString(MainActivity.EndPauseTime, ""));
        assertEquals(5 * 3600, prefs().getInt(MainActivity.RestTimeSec, 0));
        assertEquals(app().getString(R.string.SMS_message_text), prefs().getString(MainActivity.Message, ""));
    }
}
