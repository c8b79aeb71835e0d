/*
 * Drives SettingsActivity's boxes, dialogs and buttons, and checks the stored keys, toasts, the
 * media player it starts and the system screens it opens. No defaults are filled before start, so
 * prefs().contains shows whether a box wrote its key at all. Permissions are granted through the
 * application shadow before the screen is built when a box needs them. The dialog helpers find the
 * first EditText in the top dialog, type into it and press a button.
 */
package com.selredor.midi;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.selredor.midi.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SettingsActivity start() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private CheckBox box(SettingsActivity s, int id) {
        return s.findViewById(id);
    }

    @Test
    public void eachBoxStoresItsKey() {
        // CALL_PHONE and fine location let the permission-gated boxes change their keys.
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION);
        SettingsActivity settings = start();
        int[] boxes = {R.id.permNotifCheckBox, R.id.permNotifActionCheckBox, R.id.permVibrateCheckBox,
                R.id.permDogBarkCheckBox, R.id.permCallCheckBox, R.id.permPanicAckCheckBox};
        String[] keys = {"EnableNotifKey", "EnableNotifActionKey", "EnableVibrateKey", "EnableDogBarkKey",
                "CallFriend1Key", "PanicAlertAckKey"};

        for (int i = 0; i < boxes.length; i++) {
            box(settings, boxes[i]).performClick();
            assertTrue(keys[i], prefs().getBoolean(keys[i], false));
            box(settings, boxes[i]).performClick();
            assertFalse(keys[i], prefs().getBoolean(keys[i], true));
        }

        // The location box writes all three friend slots' location keys at once.
        box(settings, R.id.permLocationCheckBox).performClick();
        for (String key : new String[]{"Ena1LocKey", "Ena2LocKey", "Ena3LocKey"}) {
            assertTrue(key, prefs().getBoolean(key, false));
        }
        box(settings, R.id.permLocationCheckBox).performClick();
        for (String key : new String[]{"Ena1LocKey", "Ena2LocKey", "Ena3LocKey"}) {
            assertFalse(key, prefs().getBoolean(key, true));
        }
    }

    @Test
    public void boxesThatNeedAPermissionAreRefusedWithoutIt() {
        SettingsActivity settings = start();
        int[] boxes = {R.id.permNotifActionCheckBox, R.id.permCallCheckBox, R.id.permLocationCheckBox};
        // The notification-action box uses the same missing-call-permission toast as the call box.
        // A refused box stays unchecked and writes no key.
        int[] toasts = {R.string.Enable_to_call_phone_missing_permission, R.string.Enable_to_call_phone_missing_permission,
                R.string.Enable_to_send_Location_missing_in_permission};
        String[] keys = {"EnableNotifActionKey", "CallFriend1Key", "Ena1LocKey"};

        for (int i = 0; i < boxes.length; i++) {
            box(settings, boxes[i]).performClick();
            assertEquals(settings.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertFalse(box(settings, boxes[i]).isChecked());
            assertFalse(keys[i], prefs().contains(keys[i]));
        }
    }

    @Test
    public void theDogBarkBoxPlaysTheSound() {
        // Every media source is given a 1000 ms duration so the player can be prepared. The create
        // listener collects each player the screen makes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        SettingsActivity settings = start();

        box(settings, R.id.permDogBarkCheckBox).performClick();

        // One click creates exactly one player, and it is left playing.
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
    }

    private void enterMessage(SettingsActivity settings, String text, int button) {
        labelled(settings.getWindow().getDecorView(), R.string.Label_message).performClick();
        all(dialog(), EditText.class).get(0).setText(text);
        press(button);
    }

    @Test
    public void theAlarmMessageIsSavedAnEmptyOneRefusedAndDefaultRestoresIt() {
        SettingsActivity settings = start();
        TextView shown = settings.findViewById(R.id.AlarmMessage);

        enterMessage(settings, "Check on me", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Check on me", prefs().getString("messageKey", ""));
        assertEquals("Check on me", shown.getText().toString());

        // An empty message is refused with a toast, and the stored text stays as it was.
        enterMessage(settings, "", DialogInterface.BUTTON_POSITIVE);
        assertEquals(settings.getString(R.string.Message_empty), ShadowToast.getTextOfLatestToast());
        assertEquals("Check on me", prefs().getString("messageKey", ""));

        // The neutral button restores the default SMS_message_text and ignores whatever was typed.
        enterMessage(settings, "ignored", DialogInterface.BUTTON_NEUTRAL);
        assertEquals(settings.getString(R.string.SMS_message_text), prefs().getString("messageKey", ""));
        assertEquals(settings.getString(R.string.SMS_message_text), shown.getText().toString());
    }

    private void enterLimit(SettingsActivity settings, String text) {
        settings.findViewById(R.id.btnBatLowLim).performClick();
        all(dialog(), EditText.class).get(0).setText(text);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void theBatteryLimitTakesZeroToNinetyNine() {
        SettingsActivity settings = start();
        Button limit = settings.findViewById(R.id.btnBatLowLim);

        enterLimit(settings, "20");
        assertEquals(20, prefs().getInt("BatLowLimitKey", 0));
        assertEquals("20", limit.getText().toString());

        // 150 is outside 0 to 99, so it shows a toast and keeps 20.
        enterLimit(settings, "150");
        assertEquals(settings.getString(R.string.Wrong_bat_limit), ShadowToast.getTextOfLatestToast());
        assertEquals(20, prefs().getInt("BatLowLimitKey", 0));

        // Empty input changes neither the stored limit nor the button text.
        enterLimit(settings, "");
        assertEquals(20, prefs().getInt("BatLowLimitKey", 0));
        assertEquals("20", limit.getText().toString());
    }

    @Test
    public void theAppSettingsAndPowerModeButtonsStartTheirSystemScreens() {
        SettingsActivity settings = start();

        settings.findViewById(R.id.openSettings).performClick();
        // started drains every started activity and keeps only those with the action. The data is
        // the package URI of the app.
        Intent details = started(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).get(0);
        assertEquals("package:" + settings.getPackageName(), details.getDataString());

        settings.findViewById(R.id.btnPowerMode).performClick();
        Intent power = started(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).get(0);
        assertEquals("package:" + settings.getPackageName(), power.getDataString());
    }
}
