/*
 * Drives RemoteSMSActivity through its buttons and the code dialogs they open, then reads
 * preferences, toasts and the screen's text views. Setup fills the defaults and stores the terms
 * as agreed. The helpers open a dialog, type into its fields and press OK through Ui.press, which
 * also runs the main looper. The tests cover the start and stop gating, the code length and
 * equality checks, and how saving codes clears the matching last record and counter.
 */
package com.selredor.midi;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.selredor.midi.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemoteSMSActivityTest {

    @Before
    public void installed() {
        Sub.checkPrefs(app());
        prefs().edit().putBoolean(MainActivity.TermsAgreed, true).commit();
    }

    private RemoteSMSActivity start() {
        return Robolectric.buildActivity(RemoteSMSActivity.class).setup().get();
    }

    @Test
    public void startNeedsTheWatchdogOnAndTheMainScreenThenShowsTheIndicator() {
        RemoteSMSActivity remote = start();
        remote.findViewById(R.id.btnStart).performClick();
        // The defaults leave the watchdog off, so Start only shows a toast and leaves
        // RemoteSmsOnKey false.
        assertEquals(remote.getString(R.string.Remote_toast_wd_on_first), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("RemoteSmsOnKey", true));

        prefs().edit().putBoolean(MainActivity.OnOff, true).commit();
        remote.findViewById(R.id.btnStart).performClick();
        assertTrue(prefs().getBoolean("RemoteSmsOnKey", false));
        // A MainActivity built after Start shows the RemoteOn indicator as visible.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.RemoteOn).getVisibility());

        remote.findViewById(R.id.btnStop).performClick();
        assertFalse(prefs().getBoolean("RemoteSmsOnKey", true));
    }

    private void enterRequestCode(RemoteSMSActivity remote, String code) {
        remote.findViewById(R.id.btnSetPara1).performClick();
        ((EditText) dialog().findViewById(R.id.password)).setText(code);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void theRequestCodeIsSavedWithItsBoxesAndClearsTheLastRequest() {
        prefs().edit().putString("RemoteSms_last_reqKey", "old").putInt("RemoteSms_req_counterKey", 5).commit();
        RemoteSMSActivity remote = start();

        remote.findViewById(R.id.btnSetPara1).performClick();
        // Only the clicked slot-2 box ends up stored as enabled, while slot 1 and the all-senders
        // flag are stored false.
        dialog().findViewById(R.id.enable2_SMSCheckBox).performClick();
        ((EditText) dialog().findViewById(R.id.password)).setText("12345678");
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals("12345678", prefs().getString("RemoteSms_req_SMS_codeKey", ""));
        assertFalse(prefs().getBoolean("RemoteSms_enableReq1Key", true));
        assertTrue(prefs().getBoolean("RemoteSms_enableReq2Key", false));
        assertFalse(prefs().getBoolean("RemoteSms_enableReqAllKey", true));
        // Saving a new request code clears the last-request text and resets the counter seeded at
        // 5 back to 0.
        assertEquals("", prefs().getString("RemoteSms_last_reqKey", "x"));
        assertEquals(0, prefs().getInt("RemoteSms_req_counterKey", -1));
        // The screen's status-request box becomes checked once a code is saved. With no code, it
        // stays unchecked, as at the end of the last test.
        assertTrue(((CheckBox) remote.findViewById(R.id.enable_statusReqCheckBox)).isChecked());
    }

    @Test
    public void anEmptyOrNineCharacterRequestCodeIsRefused() {
        RemoteSMSActivity remote = start();
        // Valid codes are 1 to 8 characters long. An empty code gets too_short and a 9-character
        // code gets too_long, while the 8-character "12345678" in the previous test was accepted.
        enterRequestCode(remote, "");
        assertEquals(remote.getString(R.string.Remote_toast_code_too_short), ShadowToast.getTextOfLatestToast());
        enterRequestCode(remote, "123456789");
        assertEquals(remote.getString(R.string.Remote_toast_code_too_long), ShadowToast.getTextOfLatestToast());
        // Neither refused entry reaches the store, so the code keeps the empty default.
        assertEquals("", prefs().getString("RemoteSms_req_SMS_codeKey", "x"));
    }

    private void enterOnOffCodes(RemoteSMSActivity remote, String on, String off) {
        remote.findViewById(R.id.btnSetPara2).performClick();
        ((EditText) dialog().findViewById(R.id.passwordOn)).setText(on);
        ((EditText) dialog().findViewById(R.id.passwordOff)).setText(off);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void theOnOffCodesAreSavedOnlyWhenBothFitAndDiffer() {
        RemoteSMSActivity remote = start();
        // Each refused pair matches the toast at the same index: an empty on code, a 9-character
        // off code, and two equal codes.
        String[][] refused = {{"", "off"}, {"on", "123456789"}, {"same", "same"}};
        int[] toasts = {R.string.Remote_toast_code_too_short, R.string.Remote_toast_code_too_long,
                R.string.Remote_toast_code_same};
        for (int i = 0; i < refused.length; i++) {
            enterOnOffCodes(remote, refused[i][0], refused[i][1]);
            assertEquals(remote.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals("", prefs().getString("RemoteSms_WdOnOff_OnCodeKey", "x"));
        }

        // These values are seeded only to show that a successful save clears them.
        prefs().edit().putString("RemoteSms_last_WdOnOffKey", "old").putInt("RemoteSms_WdOnOff_counterKey", 3).commit();
        enterOnOffCodes(remote, "on1", "off1");
        assertEquals("on1", prefs().getString("RemoteSms_WdOnOff_OnCodeKey", ""));
        assertEquals("off1", prefs().getString("RemoteSms_WdOnOff_OffCodeKey", ""));
        // Saving the pair also enables both the On and Off commands.
        assertTrue(prefs().getBoolean("RemoteSms_enableWdOnKey", false));
        assertTrue(prefs().getBoolean("RemoteSms_enableWdOffKey", false));
        assertEquals("", prefs().getString("RemoteSms_last_WdOnOffKey", "x"));
        // The counter text is the label resource followed by the count, here reset from 3 to 0.
        assertEquals(remote.getString(R.string.Remote_number_controls) + "0",
                ((TextView) remote.findViewById(R.id.onOff_counter)).getText().toString());
    }

    @Test
    public void infoShowsItsText() {
        RemoteSMSActivity remote = start();
        // labelled finds the view by the text the user sees, because the test uses no view id
        // here.
        labelled(remote.getWindow().getDecorView(), R.string.Help_info).performClick();
        assertEquals(remote.getString(R.string.Remote_info_txt),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theScreenShowsTheStoredRequestsAndControls() {
        prefs().edit().putString("RemoteSms_last_reqKey", "status from 12345").putInt("RemoteSms_req_counterKey", 4)
                .putString("RemoteSms_last_WdOnOffKey", "off from 12345").putInt("RemoteSms_WdOnOff_counterKey", 2).commit();
        RemoteSMSActivity remote = start();

        assertEquals("status from 12345", ((TextView) remote.findViewById(R.id.last_req)).getText().toString());
        // Each counter shows its label resource with the stored count appended.
        assertEquals(remote.getString(R.string.Remote_number_req) + "4",
                ((TextView) remote.findViewById(R.id.req_counter)).getText().toString());
        assertEquals("off from 12345", ((TextView) remote.findViewById(R.id.last_onOff_req)).getText().toString());
        assertEquals(remote.getString(R.string.Remote_number_controls) + "2",
                ((TextView) remote.findViewById(R.id.onOff_counter)).getText().toString());
        assertFalse(((CheckBox) remote.findViewById(R.id.enable_statusReqCheckBox)).isChecked());
    }
}
