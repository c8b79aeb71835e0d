/*
 * Sends one ordered SMS-sent broadcast with RESULT_OK for friend "1". It checks that the receiver
 * only writes log lines under the "SMS send" tag and stores nothing.
 */
package com.selredor.midi;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static com.selredor.midi.Ui.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SMSsendBroadReceiverTest {

    @Test
    public void aSentReportOnlyLogs() {
        Intent sent = new Intent(MainActivity.WD_ACTION_SMS_SENT).setClass(app(), SMSsendBroadReceiver.class)
                .putExtra("extra_key", "1");
        app().sendOrderedBroadcast(sent, null, null, null, Activity.RESULT_OK, null, null);
        idle();

        // Index 2 picks the third line logged under the tag, so it depends on how many lines the
        // receiver logs before the extra's value.
        assertEquals("value is 1", ShadowLog.getLogsForTag("SMS send").get(2).msg);
        // No defaults were filled in this test, so an empty store shows that the receiver wrote no
        // preference.
        assertTrue(prefs().getAll().isEmpty());
    }
}
