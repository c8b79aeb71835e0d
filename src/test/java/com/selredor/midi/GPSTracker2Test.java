/*
 * Checks how constructing GPSTracker2 gets a position. With a recent, accurate network fix, it
 * stores that fix and a status line at once and does not listen for updates. With an old, rough
 * fix, it asks GPS for updates. About 30 seconds later, with no better fix, it stops listening and
 * stores the network fix it has. Coordinates are stored in preferences as raw double bits.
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
public class GPSTracker2Test {

    private ShadowLocationManager locations;

    /**
     * Grants location permission and turns both providers on, so each test controls only the last
     * known fix.
     */
    @Before
    public void providersOn() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /**
     * Sets a network fix at 60.2, 24.8 as the provider's last known location, with the given
     * accuracy in metres and age in milliseconds.
     */
    private void lastNetworkFix(float accuracy, long age) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(60.2);
        fix.setLongitude(24.8);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis() - age);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
    }

    @Test
    public void aFreshAccurateNetworkFixIsStoredWithItsStatusLine() {
        // A fix of 50 m that is 10 s old counts as good enough. It is stored with a status line
        // ending in the provider, the coordinates at four decimals and the accuracy.
        lastNetworkFix(50, 10000);
        new GPSTracker2(app());

        assertEquals(60.2, Double.longBitsToDouble(prefs().getLong("LocLati2Key", 0)), 1e-9);
        assertEquals(50, prefs().getFloat("LocAcc2Key", 0), 0);
        assertTrue(prefs().getString("Status_4Key", "").startsWith(app().getString(R.string.Motion_gps_status)));
        assertTrue(prefs().getString("Status_4Key", "").endsWith(":network:60.2000, 24.8000, "
                + app().getString(R.string.accuracy_short) + "50.0m"));
        assertTrue(locations.getRequestLocationUpdateListeners().isEmpty());
    }

    @Test
    public void anOldFixAsksGpsAndGivesUpAfterAbout30Seconds() {
        // A fix of 500 m that is two minutes old is not good enough, so GPS is asked. At 28 s
        // nothing is stored; by 30 s the request is dropped and the network fix is stored.
        lastNetworkFix(500, 120000);
        new GPSTracker2(app());

        assertFalse(locations.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        after(28);
        assertFalse(prefs().contains("LocLati2Key"));

        after(2);
        assertTrue(locations.getRequestLocationUpdateListeners().isEmpty());
        assertEquals(60.2, Double.longBitsToDouble(prefs().getLong("LocLati2Key", 0)), 1e-9);
    }

    @Test
    public void theGettersGiveTheNewestFix() {
        lastNetworkFix(500, 120000);
        GPSTracker2 tracker = new GPSTracker2(app());

        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(60.01);
        gps.setLongitude(24.0);
        gps.setAccuracy(20);
        // The getters return this GPS fix, which is newer and more accurate than the network one.
        locations.simulateLocation(gps);
        idle();

        assertEquals(60.01, tracker.getLatitude(), 1e-9);
        assertEquals(20, tracker.getAccuracy(), 0);
    }
}
