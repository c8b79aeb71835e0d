/*
 * Checks that BroadReceiver only logs the received action under the tag "BroadReceiver: ". The
 * preferences stay as Sub.checkPrefs set them, compared through the text of the whole map.
 */
package com.selredor.midi;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static com.selredor.midi.Ui.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class BroadReceiverTest {

    @Test
    public void itLogsTheActionAndChangesNothing() {
        Sub.checkPrefs(app());
        String before = prefs().getAll().toString();

        new BroadReceiver().onReceive(app(), new Intent(Intent.ACTION_POWER_CONNECTED));

        assertEquals(Intent.ACTION_POWER_CONNECTED, ShadowLog.getLogsForTag("BroadReceiver: ").get(0).msg);
        assertEquals(before, prefs().getAll().toString());
    }
}
