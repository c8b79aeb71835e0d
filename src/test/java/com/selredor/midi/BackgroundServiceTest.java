package com.selredor.midi;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.provider.Settings;
import android.telephony.SmsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

    private Application app;
    private SharedPreferences sp;

    @Before
    public void installed() {
        app = RuntimeEnvironment.getApplication();
        Sub.checkPrefs(app);
        sp = app.getSharedPreferences(MainActivity.mypreference, Context.MODE_PRIVATE);
        // watchdog on, no pause window
        sp.edit().putBoolean("onOffKey", true).putString("startPauseTimeKey", "").putString("endPauseTimeKey", "").commit();
    }

    private void cycle() {
        Robolectric.buildService(BackgroundService.class).create();
    }

    private List<Intent> startedActivities(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (action.equals(next.getAction())) found.add(next);
        }
        return found;
    }

    private ShadowSmsManager.TextMultipartParams lastSms() {
        // getSubscriptionId() throws under Robolectric, so the code falls back to subscription 1
        return shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentMultipartTextMessageParams();
    }

    @Test
    public void expiredCountdownCallsFriend2OnceAfterFriend1IsDone() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS);
        sp.edit().putInt("RestTimeSecKey", -100).putString("Phone1Key", "11111").putString("Phone2Key", "22222")
                .putInt("Alarm1CounterKey", 3).commit();

        cycle();
        List<Intent> calls = startedActivities(Intent.ACTION_CALL);
        assertEquals(1, calls.size());
        assertEquals("tel:22222", calls.get(0).getDataString());
        assertEquals(1, sp.getInt("Alarm2CounterKey", 0));

        cycle();
        assertEquals(0, startedActivities(Intent.ACTION_CALL).size());
        assertEquals(2, sp.getInt("Alarm2CounterKey", 0));
    }

    @Test
    public void alarmSmsWithBothProvidersOffOpensLocationSettingsAndStillSends() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        sp.edit().putInt("RestTimeSecKey", -100).putString("Phone1Key", "11111").putString("messageKey", "HELP").commit();

        cycle();

        List<Intent> settings = startedActivities(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        assertEquals(1, settings.size());
        assertTrue((settings.get(0).getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        ShadowSmsManager.TextMultipartParams sms = lastSms();
        assertEquals("11111", sms.getDestinationAddress());
        assertTrue(sms.getParts().get(0).startsWith("HELP maps.google.com/maps?q="));
    }
}
