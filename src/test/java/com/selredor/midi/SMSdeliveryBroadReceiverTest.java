/*
 * Sends ordered delivery-report broadcasts to SMSdeliveryBroadReceiver, each with a result code
 * and a friend number in extra_key, then checks that friend's alarm counter. report runs the main
 * looper, so the receiver has finished before the assertions.
 */
package com.selredor.midi;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.selredor.midi.Ui.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SMSdeliveryBroadReceiverTest {

    private void report(String friend, int result) {
        Intent delivered = new Intent(MainActivity.WD_ACTION_SMS_DELIVERED).setClass(app(), SMSdeliveryBroadReceiver.class)
                .putExtra("extra_key", friend);
        // The initial result code passed here is what the receiver sees as the delivery outcome.
        app().sendOrderedBroadcast(delivered, null, null, null, result, null, null);
        idle();
    }

    @Test
    public void aDeliveredReportMarksThatFriendsAlarmDoneAndAFailedOneChangesNothing() {
        prefs().edit().putInt("Alarm2CounterKey", 1).putInt("Alarm3CounterKey", 1).commit();

        report("3", Activity.RESULT_CANCELED);
        // A canceled report leaves friend 3's counter at 1.
        assertEquals(1, prefs().getInt("Alarm3CounterKey", 0));

        report("2", Activity.RESULT_OK);
        // An OK report sets friend 2's counter to 9999 and leaves friend 3 unchanged.
        assertEquals(9999, prefs().getInt("Alarm2CounterKey", 0));
        assertEquals(1, prefs().getInt("Alarm3CounterKey", 0));
    }
}
