/*
 * Robolectric tests for GPSTracker. Each test builds a tracker on the app context, feeds it a GPS
 * fix through the shadow LocationManager, and then checks what the tracker wrote to shared
 * preferences or what its getters return. Positions are stored as the raw long bits of a double,
 * so every read goes through Double.longBitsToDouble. The @Before method has to run first: it
 * grants the location permission, enables both providers and stores a start position of 60.0,
 * 24.0.
 */
package com.selredor.midi;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import static com.selredor.midi.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GPSTrackerTest {

    /**
     * The shadow of the app's LocationManager, kept so tests can switch providers, plant cached
     * fixes and simulate new ones.
     */
    private ShadowLocationManager locations;

    @Before
    public void installed() {
        Sub.checkPrefs(app());
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // SharedPreferences has no double type, so both coordinates are written as
        // Double.doubleToLongBits values, the same form the tracker reads and writes.
        prefs().edit().putBoolean("onOffKey", true).putLong("LocLatiKey", Double.doubleToLongBits(60.0))
                .putLong("LocLongKey", Double.doubleToLongBits(24.0)).putBoolean("SensorGpsUse_Key", true).commit();
    }

    /**
     * Builds a GPS-provider fix stamped with the current time and a 20 m accuracy, so it counts as
     * the newest reading.
     */
    private static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /**
     * Each call builds a new tracker before the fix is simulated, so the tracker is listening when
     * the location arrives; idle() then runs before any assertion.
     */
    private void track(Location fix) {
        new GPSTracker(app());
        locations.simulateLocation(fix);
        idle();
    }

    private static long bits(double value) {
        return Double.doubleToLongBits(value);
    }

    @Test
    public void aFixOver400MetresAwayIsStoredWithItsDistanceAndTheLastAction() {
        // From the stored 60.0 to 60.01 is 0.01 degree of latitude, about 0.01 × 111.2 km ≈ 1112
        // m. The test expects 1115 ± 10 in StepDistCountKey, which is well over the 400 m step.
        track(fix(60.01, 24.0));

        assertEquals(60.01, Double.longBitsToDouble(prefs().getLong("LocLatiKey", 0)), 1e-9);
        assertEquals(1115, prefs().getInt("StepDistCountKey", 0), 10);
        assertEquals("LOCATION CHANGED", prefs().getString("LastActionModeKey", ""));
        assertTrue(prefs().getString("LastActionKey", "").startsWith(app().getString(R.string.Motion_gps_changed)));

        // With GPS no longer used as a sensor and the action mode cleared, a far fix still updates
        // the position but must not record a LOCATION CHANGED action.
        prefs().edit().putBoolean("SensorGpsUse_Key", false).putString("LastActionModeKey", "").commit();
        track(fix(60.02, 24.0));
        assertEquals(60.02, Double.longBitsToDouble(prefs().getLong("LocLatiKey", 0)), 1e-9);
        assertEquals("", prefs().getString("LastActionModeKey", "x"));

        // 60.02 to 60.021 is about 111 m, under the 400 m step, so the stored latitude stays
        // 60.02.
        track(fix(60.021, 24.0));
        assertEquals(60.02, Double.longBitsToDouble(prefs().getLong("LocLatiKey", 0)), 1e-9);
    }

    @Test
    public void nearHomeTheHomeFlagIsSetAndSportModeEndsAfterARunOfOver400Metres() {
        // Home is set 0.001 degree (about 111 m) north of the start. Sport mode is on with a
        // stored run of 300 m, and the delay is 3600 s.
        prefs().edit().putLong("HomeLocLatiKey", bits(60.001)).putLong("HomeLocLongKey", bits(24.0))
                .putBoolean("SportModeKey", true).putBoolean("SportModeStopKey", true).putInt("SportModeDistanceKey", 300)
                .putInt("setTimeKey", 3600).commit();

        // A fix 111 m from home sets the home flag. The 300 m run is not yet over 400 m, so sport
        // mode stays on.
        track(fix(60.0, 24.0));
        assertTrue(prefs().getBoolean("HomeLocKey", false));
        assertTrue(prefs().getBoolean("SportModeKey", false));

        // Raising the stored run to 500 m puts it past 400 m. The next fix ends sport mode and
        // restarts the countdown from the 3600 s delay.
        prefs().edit().putInt("SportModeDistanceKey", 500).commit();
        track(fix(60.0, 24.0));
        assertFalse(prefs().getBoolean("SportModeKey", true));
        assertEquals(3600, prefs().getInt("RestTimeSecKey", 0));

        // 60.003 is 0.002 degree, about 222 m, from home at 60.001. That distance clears the home
        // flag.
        track(fix(60.003, 24.0));
        assertFalse(prefs().getBoolean("HomeLocKey", true));
    }

    @Test
    public void placesGetTheirArriveAndLeaveStatusWithA50MetreBand() {
        // Three places north of the fix at 60.0: Place1 at 0 m, Place2 at 0.0054 degree ≈ 600 m,
        // and Place3 at 0.00468 degree ≈ 521 m. Place2 and Place3 start marked as present.
        prefs().edit().putBoolean("Place_MonitoringOnKey", true)
                .putLong("Place1LocLatiKey", bits(60.0)).putLong("Place1LocLongKey", bits(24.0))
                .putLong("Place2LocLatiKey", bits(60.0054)).putLong("Place2LocLongKey", bits(24.0))
                .putBoolean("Place2LocKey", true)
                .putLong("Place3LocLatiKey", bits(60.00468)).putLong("Place3LocLongKey", bits(24.0))
                .putBoolean("Place3LocKey", true).commit();

        track(fix(60.0, 24.0));

        assertTrue(prefs().getBoolean("Place1LocKey", false));
        assertTrue(prefs().getString("Place1StatusKey", "").startsWith(app().getString(R.string.Homeloc_arrive_in)));
        // At about 600 m, Place2 is beyond the band, so its flag is cleared and its status records
        // leaving.
        assertFalse(prefs().getBoolean("Place2LocKey", true));
        assertTrue(prefs().getString("Place2StatusKey", "").startsWith(app().getString(R.string.Homeloc_move_off)));
        // At about 521 m, Place3 falls inside the band: its flag and empty status stay as they
        // were, and only its distance is written.
        assertTrue(prefs().getBoolean("Place3LocKey", false));
        assertEquals("", prefs().getString("Place3StatusKey", "x"));
        assertEquals(521, prefs().getFloat("Place3DistKey", 0), 5);
    }

    @Test
    public void theGettersGiveTheNewestFix() {
        // A cached network fix two minutes older than the GPS fix simulated below. The getters
        // must prefer the newer one over this last-known location.
        Location cached = fix(60.2, 24.8);
        cached.setTime(System.currentTimeMillis() - 120000);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, cached);
        GPSTracker tracker = new GPSTracker(app());

        locations.simulateLocation(fix(60.01, 24.0));
        idle();

        assertEquals(60.01, tracker.getLatitude(), 1e-9);
        assertEquals(24.0, tracker.getLongitude(), 1e-9);
    }

    @Test
    public void withBothProvidersOffItCannotLocate() {
        // With both GPS and network disabled, canGetLocation reports false straight after
        // construction.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(new GPSTracker(app()).canGetLocation());
    }
}
