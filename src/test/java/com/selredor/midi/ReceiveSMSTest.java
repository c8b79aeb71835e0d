/*
 * Feeds ReceiveSMS hand-built GSM SMS-DELIVER PDUs inside an SMS_RECEIVED intent, then checks the
 * reply it sends and what it stores or switches. Setup turns the watchdog on and stores a first
 * contact, a last action and a location. It also sets codes for the status request, watchdog
 * on/off and place monitoring on/off, each enabled for sender slot 1, with remote handling
 * switched on. receive builds the PDU and calls onReceive directly. sentSms reads and then clears
 * the last sent SMS, so each assertion sees only the reply to the messages received since the
 * previous look.
 */
package com.selredor.midi;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;

import static com.selredor.midi.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReceiveSMSTest {

    @Before
    public void installed() {
        Sub.checkPrefs(app());
        // The coordinates are stored as Double.doubleToLongBits longs, and the status reply prints
        // them as 60.10000,24.90000.
        prefs().edit().putBoolean("onOffKey", true).putString("Phone1Key", "11111").putString("LastActionKey", "RESET")
                .putLong("LocLatiKey", Double.doubleToLongBits(60.1)).putLong("LocLongKey", Double.doubleToLongBits(24.9))
                // codes and senders as the remote SMS screen saves them
                .putString("RemoteSms_req_SMS_codeKey", "STATUS").putBoolean("RemoteSms_enableReq1Key", true)
                .putBoolean("RemoteSms_req_wait_userKey", false)
                .putString("RemoteSms_WdOnOff_OnCodeKey", "WDON").putString("RemoteSms_WdOnOff_OffCodeKey", "WDOFF")
                .putBoolean("RemoteSms_enableWdOnKey", true).putBoolean("RemoteSms_enableWdOffKey", true)
                .putBoolean("RemoteSms_enableWdOnOff1Key", true)
                .putString("RemoteSms_PmOnOff_OnCodeKey", "PMON").putString("RemoteSms_PmOnOff_OffCodeKey", "PMOFF")
                .putBoolean("RemoteSms_enablePmOnKey", true).putBoolean("RemoteSms_enablePmOffKey", true)
                .putBoolean("RemoteSms_enablePmOnOff1Key", true).putBoolean("RemoteSmsOnKey", true).commit();
    }

    /** A GSM SMS-DELIVER PDU from the number with the text in the 7-bit alphabet. */
    private static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);                      // no service centre
        out.write(0x04);                      // SMS-DELIVER
        // The address length counts digits, not bytes, so "11111" writes 5.
        out.write(from.length());
        out.write(0x81);
        // Digits are packed two per byte with the first digit in the low nibble. An odd count pads
        // the last high nibble with 0xF, so "11111" gives 0x11, 0x11, 0xF1. Only digit strings
        // give valid nibbles here.
        for (int i = 0; i < from.length(); i += 2) {
            int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            out.write(high << 4 | (from.charAt(i) - '0'));
        }
        out.write(0x00);                      // protocol
        out.write(0x00);                      // 7-bit alphabet
        out.write(new byte[]{0x62, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00}, 0, 7);
        // The user data length counts characters (septets), not bytes.
        out.write(text.length());
        // Each character's 7 bits are appended to pending at offset bits, and every complete byte
        // is written out while the leftover bits are kept. For example, "STATUS" is 6 characters,
        // or 42 bits: the loop writes five full bytes and 2 bits remain.
        int bits = 0, pending = 0;
        for (char c : text.toCharArray()) {
            // This relies on the test texts using plain ASCII letters, which have the same codes
            // in the GSM 7-bit alphabet. pending never exceeds 15 bits, because bits is below 8
            // before each shift.
            pending |= c << bits;
            bits += 7;
            for (; bits >= 8; bits -= 8, pending >>>= 8) out.write(pending & 0xFF);
        }
        // Writes the partial last byte, the 2 leftover bits in the "STATUS" case. An empty text
        // writes nothing after the length byte.
        if (bits > 0) out.write(pending);
        return out.toByteArray();
    }

    private void receive(String from, String text) {
        // "pdus" holds one byte array per message part, and here the whole text is a single part.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu(from, text)});
        new ReceiveSMS().onReceive(app(), sms);
    }

    @Test
    public void theStatusCodeFromAnAllowedNumberIsAnsweredAndCounted() {
        prefs().edit().putBoolean("Ena3LocKey", false).commit();  // an empty slot shares no location
        receive("11111", "STATUS");

        ShadowSmsManager.TextMultipartParams status = sentSms();
        assertEquals("11111", status.getDestinationAddress());
        // The reply lists watchdog state, last action and a maps link with five-decimal
        // coordinates. The parts are joined because a multipart send may split the text.
        assertEquals("Watchdog ON\nLast action: RESET\nLocation: maps.google.com/maps?q=60.10000,24.90000",
                String.join("", status.getParts()));
        assertEquals(1, prefs().getInt("RemoteSms_req_counterKey", 0));
        // The last-request record ends with the sender's number, and the counter rises once per
        // answered request.
        assertTrue(prefs().getString("RemoteSms_last_reqKey", "").endsWith(", nro: 11111"));

        prefs().edit().putBoolean("Ena1LocKey", false).commit();
        receive("11111", "STATUS");
        // With slot 1's location sharing off too, the location line is dropped and the rest of the
        // reply is unchanged.
        assertEquals("Watchdog ON\nLast action: RESET", String.join("", sentSms().getParts()));
        assertEquals(2, prefs().getInt("RemoteSms_req_counterKey", 0));
    }

    @Test
    public void commandsAreObeyedOnlyBetweenTheRemoteScreensStartAndStop() {
        prefs().edit().putBoolean("RemoteSmsOnKey", false).commit();  // as a new install has it
        RemoteSMSActivity remote = Robolectric.buildActivity(RemoteSMSActivity.class).setup().get();
        // Start succeeds here because setup already has the watchdog on, and it makes the receiver
        // answer again.
        remote.findViewById(R.id.btnStart).performClick();
        receive("11111", "STATUS");
        assertEquals("11111", sentSms().getDestinationAddress());

        remote.findViewById(R.id.btnStop).performClick();
        receive("11111", "STATUS");
        receive("11111", "WDOFF");
        // After Stop, neither the status request nor the WDOFF command is acted on. No reply is
        // sent, the counter stays at 1 and the watchdog stays on.
        assertNull(sentSms());
        assertEquals(1, prefs().getInt("RemoteSms_req_counterKey", 0));
        assertTrue(prefs().getBoolean("onOffKey", false));
    }

    @Test
    public void aWrongCodeOrANumberThatIsNotAllowedGetsNothing() {
        // Codes must match exactly, so "STATUS2" is ignored. A number outside the enabled slots
        // gets nothing for any of the three kinds of code.
        receive("11111", "STATUS2");
        receive("99999", "STATUS");
        receive("99999", "WDOFF");
        receive("99999", "PMON");

        assertNull(sentSms());
        assertEquals(0, prefs().getInt("RemoteSms_req_counterKey", -1));
        assertTrue(prefs().getBoolean("onOffKey", false));
        assertFalse(prefs().getBoolean("Place_MonitoringOnKey", true));
    }

    @Test
    public void anEmptySmsMatchesNoCodeThatIsNotSet() {
        // Every code that an empty text could match is blanked, and the all-senders flags are
        // turned on, so an empty SMS from any number would reach the comparison.
        prefs().edit().putString("RemoteSms_req_SMS_codeKey", "").putString("RemoteSms_WdOnOff_OffCodeKey", "")
                .putString("RemoteSms_PmOnOff_OnCodeKey", "").putBoolean("RemoteSms_enableReqAllKey", true)
                .putBoolean("RemoteSms_enableWdOnOffAllKey", true).putBoolean("RemoteSms_enablePmOnOffAllKey", true).commit();

        receive("99999", "");

        assertNull(sentSms());
        assertTrue(prefs().getBoolean("onOffKey", false));
        assertFalse(prefs().getBoolean("Place_MonitoringOnKey", true));
    }

    @Test
    public void theOffAndOnCodesSwitchTheWatchdog() {
        // A nonzero alarm counter lets the test see that WDON resets it to 0.
        prefs().edit().putInt("setTimeKey", 3600).putInt("Alarm1CounterKey", 3).commit();

        receive("11111", "WDOFF");
        assertFalse(prefs().getBoolean("onOffKey", true));
        // WDOFF clears onOffKey and stops BackgroundService.
        assertEquals(BackgroundService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(prefs().getString("RemoteSms_last_WdOnOffKey", "").endsWith("/OFF , nro: 11111"));

        receive("11111", "WDON");
        assertTrue(prefs().getBoolean("onOffKey", false));
        // WDON schedules AlarmReceiver about 1 second out and AlarmReceiverMoni about 2 minutes
        // out, each within 100 ms. It also restores the rest time from setTimeKey.
        assertEquals(1000, alarmIn(AlarmReceiver.class), 100);
        assertEquals(120000, alarmIn(AlarmReceiverMoni.class), 100);
        assertEquals(3600, prefs().getInt("RestTimeSecKey", 0));
        assertEquals(0, prefs().getInt("Alarm1CounterKey", -1));
        assertTrue(prefs().getString("RemoteSms_last_WdOnOffKey", "").endsWith("/ON , nro: 11111"));
        // The counter counts both OFF and ON commands, hence 2.
        assertEquals(2, prefs().getInt("RemoteSms_WdOnOff_counterKey", 0));
    }

    @Test
    public void thePlaceMonitoringCodesSwitchMonitoring() {
        // PMON and PMOFF set and clear Place_MonitoringOnKey, each recording the sender and adding
        // to one shared counter.
        receive("11111", "PMON");
        assertTrue(prefs().getBoolean("Place_MonitoringOnKey", false));
        assertTrue(prefs().getString("RemoteSms_last_PmOnOffKey", "").endsWith("/ON , nro: 11111"));

        receive("11111", "PMOFF");
        assertFalse(prefs().getBoolean("Place_MonitoringOnKey", true));
        assertTrue(prefs().getString("RemoteSms_last_PmOnOffKey", "").endsWith("/OFF , nro: 11111"));
        assertEquals(2, prefs().getInt("RemoteSms_PmOnOff_counterKey", 0));
    }
}
