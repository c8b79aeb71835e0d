/*
 * Robolectric tests for MainActivity. Each test seeds shared preferences, builds the screen,
 * clicks a control, answers the dialog it opens through the Ui helpers, and then checks the
 * preferences, the views, scheduled alarms or started intents. The @Before method initialises
 * preferences and marks the terms as agreed, so every screen starts past the terms. Preference
 * values are written with commit before the screen is built or clicked, so the activity reads them
 * at that moment. Some tests also move time on with after(n) to let the screen's periodic refresh
 * run.
 */
package com.selredor.midi;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;

import static com.selredor.midi.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs before every test: installs the default preferences with Sub.checkPrefs and stores the
     * terms as agreed.
     */
    @Before
    public void agreedInstall() {
        Sub.checkPrefs(app());
        prefs().edit().putBoolean(MainActivity.TermsAgreed, true).commit();
    }

    /**
     * setup() takes the activity through create, start and resume, so views, dialogs and the
     * refresh are live.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The set helpers use commit, which writes synchronously, so the next read or screen build
     * sees the value.
     */
    private void set(String key, int value) {
        prefs().edit().putInt(key, value).commit();
    }

    private void set(String key, boolean value) {
        prefs().edit().putBoolean(key, value).commit();
    }

    private void set(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    /**
     * Gives the drawable resource id the view's background was created from, so highlights can be
     * compared with R.drawable ids.
     */
    private int background(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    // ---- watchdog on/off

    @Test
    public void switchingOnRestartsTheCountdownAndSchedulesBothReceivers() {
        set(MainActivity.Phone1, "12345");
        set(MainActivity.SetTime, 3600);
        set(MainActivity.RestTimeSec, -50);
        set(MainActivity.AlarmCounter, 2);
        set(MainActivity.Alarm1Counter, 3);
        set(MainActivity.PanicAlert, true);
        // Seeded as an overdue run (RestTimeSec -50) with nonzero alarm counters and panic set, so
        // switching on can be seen resetting each of them.
        MainActivity main = start();

        // The toggle only asks for confirmation. The state changes when the positive button is
        // pressed.
        main.findViewById(R.id.btnToggleOnOff).performClick();
        press(DialogInterface.BUTTON_POSITIVE);

        assertTrue(prefs().getBoolean(MainActivity.OnOff, false));
        assertEquals(3600, prefs().getInt(MainActivity.RestTimeSec, 0));
        assertEquals(0, prefs().getInt(MainActivity.AlarmCounter, -1));
        assertEquals(0, prefs().getInt(MainActivity.Alarm1Counter, -1));
        assertFalse(prefs().getBoolean(MainActivity.PanicAlert, true));
        // After switching on, AlarmReceiver is due in about 1 s and AlarmReceiverMoni in about 120
        // s, each checked within 100 ms.
        assertEquals(1000, alarmIn(AlarmReceiver.class), 100);
        assertEquals(120000, alarmIn(AlarmReceiverMoni.class), 100);
        assertEquals(background(main.findViewById(R.id.btnToggleOnOff)), R.drawable.button_own_green);
    }

    @Test
    public void decliningSwitchOnPutsTheToggleBackAndAShortFirstContactIsWarned() {
        set(MainActivity.Phone1, "123");
        MainActivity main = start();
        android.widget.ToggleButton toggle = main.findViewById(R.id.btnToggleOnOff);

        toggle.performClick();
        assertEquals(main.getString(R.string.No_phone_number), ShadowToast.getTextOfLatestToast());
        // Declining must undo the click: the toggle is unchecked, OnOff stays false, and alarmIn
        // reports -1 for AlarmReceiver.
        press(DialogInterface.BUTTON_NEGATIVE);

        assertFalse(toggle.isChecked());
        assertFalse(prefs().getBoolean(MainActivity.OnOff, true));
        assertEquals(-1, alarmIn(AlarmReceiver.class));
    }

    @Test
    public void switchingOffStoresOffAndDecliningKeepsItOn() {
        set(MainActivity.OnOff, true);
        MainActivity main = start();
        android.widget.ToggleButton toggle = main.findViewById(R.id.btnToggleOnOff);

        toggle.performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(toggle.isChecked());
        assertTrue(prefs().getBoolean(MainActivity.OnOff, false));

        toggle.performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs().getBoolean(MainActivity.OnOff, true));
    }

    /** The receivers for the SMS sent and delivered broadcasts, the manifest's included. */
    private int smsReceivers() {
        // Sums the receivers registered for the sent and delivered actions.
        return shadowOf(app()).getReceiversForIntent(new Intent(MainActivity.WD_ACTION_SMS_SENT)).size()
                + shadowOf(app()).getReceiversForIntent(new Intent(MainActivity.WD_ACTION_SMS_DELIVERED)).size();
    }

    @Test
    public void theSmsReceiversAreRegisteredOnceAndGoWhenSwitchedOff() {
        set(MainActivity.Phone1, "12345");
        // Baseline taken before any screen exists, so it covers only the manifest's receivers.
        int manifest = smsReceivers();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // A pause and resume before switching on checks that resuming does not add a second pair
        // of receivers.
        screen.pause().resume();
        View toggle = screen.get().findViewById(R.id.btnToggleOnOff);

        toggle.performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Switching on adds exactly one receiver per action, two in all, and switching off removes
        // both.
        assertEquals(manifest + 2, smsReceivers());

        toggle.performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(manifest, smsReceivers());
    }

    @Test
    public void theResumedScreenShowsOverTheLockUntilTheNextRefresh() {
        // On resume the window gets both show-when-locked and turn-screen-on. After after(10) the
        // refresh has run and both flags are cleared.
        MainActivity main = start();
        int shown = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        assertEquals(shown, main.getWindow().getAttributes().flags & shown);

        after(10);
        assertEquals(0, main.getWindow().getAttributes().flags & shown);
    }

    // ---- reset mode

    @Test
    public void manualModeTurnsSensorsOffAndMotionModeTurnsOnTheAvailableOnes() {
        set(MainActivity.SensorAccAvail, true);
        set(MainActivity.SensorGyroAvail, false);
        set(MainActivity.SensorGpsAvail, true);
        // Accelerometer and GPS are available and the gyroscope is not, so motion mode may switch
        // on only the first two.
        MainActivity main = start();
        TextView mode = main.findViewById(R.id.btnMode);

        mode.performClick();
        // Ticking mode 1 and confirming selects manual mode: ResetMode 1, with the accelerometer
        // and GPS switched off.
        dialog().findViewById(R.id.mode1CheckBox).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, prefs().getInt(MainActivity.ResetMode, 0));
        assertFalse(prefs().getBoolean(MainActivity.SensorAccUse, true));
        assertFalse(prefs().getBoolean(MainActivity.SensorGpsUse, true));
        assertEquals(main.getString(R.string.Mode_myself), mode.getText().toString());

        mode.performClick();
        // The dialog reopens with the stored mode ticked. Ticking mode 2 unticks mode 1, so only
        // one mode is chosen.
        assertTrue(((CheckBox) dialog().findViewById(R.id.mode1CheckBox)).isChecked());
        dialog().findViewById(R.id.mode2CheckBox).performClick();
        assertFalse(((CheckBox) dialog().findViewById(R.id.mode1CheckBox)).isChecked());
        press(DialogInterface.BUTTON_POSITIVE);
        // Motion mode stores ResetMode 2 and turns on only the available sensors, so the gyroscope
        // stays off.
        assertEquals(2, prefs().getInt(MainActivity.ResetMode, 0));
        assertTrue(prefs().getBoolean(MainActivity.SensorAccUse, false));
        assertFalse(prefs().getBoolean(MainActivity.SensorGyroUse, true));
        assertTrue(prefs().getBoolean(MainActivity.SensorGpsUse, false));
        assertEquals(main.getString(R.string.Mode_motion), mode.getText().toString());
    }

    // ---- pause window

    private void pick(View button, int hour, int minute) {
        // Opens the button's time picker, sets hour and minute, and confirms.
        button.performClick();
        android.app.TimePickerDialog picker = (android.app.TimePickerDialog) dialog();
        picker.updateTime(hour, minute);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void pausePickersStoreHoursAndMinutesAndTheHighlightFollowsCheckPause() {
        MainActivity main = start();
        TextView start = main.findViewById(R.id.btnStartPause);
        TextView end = main.findViewById(R.id.btnEndPause);

        pick(start, 7, 5);
        pick(end, 17, 30);
        // Minutes are zero-padded and hours are not, so 7 and 5 are stored and shown as 7:05.
        assertEquals("7:05", prefs().getString(MainActivity.StartPauseTime, ""));
        assertEquals("17:30", prefs().getString(MainActivity.EndPauseTime, ""));
        assertEquals("7:05", start.getText().toString());
        assertEquals("17:30", end.getText().toString());

        // (hour + 23) % 24 is the previous hour, wrapping at midnight. At hour 0 the window is
        // 23:00 to 1:59, so checkPause has to handle a span over midnight.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        pick(start, (hour + 23) % 24, 0);
        pick(end, (hour + 1) % 24, 59);
        // The current time lies inside the window, so both pause buttons get the green highlight.
        assertTrue(Sub.checkPause(start.getText().toString(), end.getText().toString()));
        assertEquals(R.drawable.button_own_green, background(start));
        assertEquals(R.drawable.button_own_green, background(end));

        // A window two to three hours ahead excludes the current time, so both buttons go back to
        // plain button_own.
        pick(start, (hour + 2) % 24, 0);
        pick(end, (hour + 3) % 24, 0);
        assertEquals(R.drawable.button_own, background(start));
        assertEquals(R.drawable.button_own, background(end));
    }

    // ---- contacts

    private void enterContact(View contact, String number, String name) {
        // The dialog's first EditText takes the number and the second the name, so the field order
        // matters.
        contact.performClick();
        List<EditText> fields = all(dialog(), EditText.class);
        fields.get(0).setText(number);
        fields.get(1).setText(name);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void contactsAreStoredAndShownAndDeleted() {
        MainActivity main = start();
        // The three contact buttons, matched by index to their own number and name keys.
        int[] views = {R.id.btnNumber1, R.id.btnNumber2, R.id.btnNumber3};
        String[][] keys = {{MainActivity.Phone1, MainActivity.Name1}, {MainActivity.Phone2, MainActivity.Name2},
                {MainActivity.Phone3, MainActivity.Name3}};
        for (int i = 0; i < 3; i++) {
            TextView contact = main.findViewById(views[i]);
            enterContact(contact, "4000" + i, "Friend" + i);
            assertEquals("4000" + i, prefs().getString(keys[i][0], ""));
            assertEquals("Friend" + i, prefs().getString(keys[i][1], ""));
            // The button shows the name with the number below in brackets, e.g. Friend0 then
            // (40000).
            assertEquals("Friend" + i + "\n(4000" + i + ")", contact.getText().toString());
        }

        TextView first = main.findViewById(R.id.btnNumber1);
        first.performClick();
        // The neutral button deletes the contact. Both keys become empty strings, as the default
        // "x" shows, and the label is blanked.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("", prefs().getString(MainActivity.Phone1, "x"));
        assertEquals("", prefs().getString(MainActivity.Name1, "x"));
        assertEquals("", first.getText().toString());
    }

    @Test
    public void anEmptyOrFourCharacterNumberIsRefused() {
        MainActivity main = start();
        // An empty number and a four-character one are both refused, while the five-character
        // numbers above were accepted. The toast record is reset each round so the check sees only
        // this round's toast.
        for (String number : new String[]{"", "1234"}) {
            ShadowToast.reset();
            enterContact(main.findViewById(R.id.btnNumber1), number, "Anna");
            assertEquals(main.getString(R.string.Wrong_phone_number), ShadowToast.getTextOfLatestToast());
            assertEquals("", prefs().getString(MainActivity.Phone1, "x"));
            assertEquals("", prefs().getString(MainActivity.Name1, "x"));
        }
    }

    // ---- delay

    private void enterDelay(MainActivity main, String text) {
        // Opens the delay dialog, types the text into its time field and confirms.
        main.findViewById(R.id.btnSetTime).performClick();
        ((EditText) dialog().findViewById(R.id.Time)).setText(text);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void aDelayRestartsTheCountdownAndClearsTheCounters() {
        set(MainActivity.Status_5, "smallest");
        set(MainActivity.Alarm2Counter, 2);
        MainActivity main = start();

        enterDelay(main, "2:30");

        // 2:30 is read as hours:minutes: 2 × 3600 + 30 × 60 = 9000 s. It goes into the delay, the
        // rest time and the minimum rest time alike.
        assertEquals(9000, prefs().getInt(MainActivity.SetTime, 0));
        assertEquals(9000, prefs().getInt(MainActivity.RestTimeSec, 0));
        assertEquals(9000, prefs().getInt(MainActivity.MinRestTimeSec, 0));
        assertEquals("", prefs().getString(MainActivity.Status_5, "x"));
        assertEquals(0, prefs().getInt(MainActivity.Alarm2Counter, -1));
        assertEquals("2:30", ((TextView) main.findViewById(R.id.btnSetTime)).getText().toString());

        // Empty hours count as zero, so :45 gives 2700 s. A bare 3 is read as hours, giving 10800
        // s.
        enterDelay(main, ":45");
        assertEquals(45 * 60, prefs().getInt(MainActivity.SetTime, 0));
        enterDelay(main, "3");
        assertEquals(3 * 3600, prefs().getInt(MainActivity.SetTime, 0));
    }

    @Test
    public void aPresetBoxWritesItsTime() {
        MainActivity main = start();
        main.findViewById(R.id.btnSetTime).performClick();
        // The third preset box fills the field with 04:00, so confirming stores 4 × 3600 = 14400
        // s.
        dialog().findViewById(R.id.delay3CheckBox).performClick();
        assertEquals("04:00", ((EditText) dialog().findViewById(R.id.Time)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(4 * 3600, prefs().getInt(MainActivity.SetTime, 0));
    }

    @Test
    public void aZeroEmptyOrTooLongDelayIsRefused() {
        MainActivity main = start();
        // Each refused entry has its expected toast: a zero time gets its own message, while an
        // empty text or a trailing colon is a format error.
        String[][] refused = {{"0:00", main.getString(R.string.hour_and_min_are_zero)},
                {"", main.getString(R.string.Wrong_time_format)}, {"10:30:", main.getString(R.string.Wrong_time_format)}};
        for (String[] entry : refused) {
            enterDelay(main, entry[0]);
            assertEquals(entry[1], ShadowToast.getTextOfLatestToast());
            // The installed delay of five hours (18000 s) is left in place after every refusal.
            assertEquals(5 * 3600, prefs().getInt(MainActivity.SetTime, 0));
        }
    }

    // ---- call a contact

    private View callButton(MainActivity main) {
        // The call button is the second child of the row that holds the first contact, so this
        // depends on the layout order.
        return ((ViewGroup) main.findViewById(R.id.btnNumber1).getParent()).getChildAt(1);
    }

    @Test
    public void callingNeedsThePermissionAndStartsACallOnTheNumber() {
        set(MainActivity.Phone1, "12345");
        MainActivity main = start();

        // Without CALL_PHONE the click only shows a toast and starts no ACTION_CALL intent.
        callButton(main).performClick();
        assertEquals(main.getString(R.string.Enable_to_call_phone_missing_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(started(Intent.ACTION_CALL).isEmpty());

        // Once granted, the click asks for confirmation. The positive answer starts a call on a
        // tel: URI of the stored number.
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        callButton(main).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        Intent call = started(Intent.ACTION_CALL).get(0);
        assertEquals("tel:12345", call.getDataString());
    }

    @Test
    public void aNumberUnderThreeCharactersIsNotCalled() {
        // A two-character number is refused with a toast that ends with the number, and no
        // confirmation dialog is opened.
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        set(MainActivity.Phone1, "12");
        MainActivity main = start();

        callButton(main).performClick();
        assertEquals(main.getString(R.string.Wrong_phone_number_format) + " : 12", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // ---- panic

    @Test
    public void panicNeedsTheWatchdogOn() {
        MainActivity main = start();
        // With the watchdog off, panic only shows a toast and leaves PanicAlert false.
        main.findViewById(R.id.btnPanicAlert).performClick();
        assertEquals(main.getString(R.string.Toast_watchdog_not_on), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean(MainActivity.PanicAlert, true));
    }

    @Test
    public void panicWithoutAcknowledgementAlarmsInASecond() {
        set(MainActivity.OnOff, true);
        set(MainActivity.PanicAlertAck, false);
        set(MainActivity.Alarm1Counter, 3);
        MainActivity main = start();

        main.findViewById(R.id.btnPanicAlert).performClick();

        assertTrue(prefs().getBoolean(MainActivity.PanicAlert, false));
        assertEquals(0, prefs().getInt(MainActivity.Alarm1Counter, -1));
        assertEquals(1000, alarmIn(AlarmReceiver.class), 100);
    }

    @Test
    public void panicWithAcknowledgementAsksFirstAndNoDoesNothing() {
        // OnOff is written after the screen is built and still counts, because the panic button
        // reads it on click. PanicAlertAck keeps its installed value, under which panic asks
        // first.
        MainActivity main = start();
        set(MainActivity.OnOff, true);

        main.findViewById(R.id.btnPanicAlert).performClick();
        // Declining leaves panic off and schedules no AlarmReceiver alarm, reported as -1.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs().getBoolean(MainActivity.PanicAlert, true));
        assertEquals(-1, alarmIn(AlarmReceiver.class));

        main.findViewById(R.id.btnPanicAlert).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean(MainActivity.PanicAlert, false));
        assertEquals(1000, alarmIn(AlarmReceiver.class), 100);
    }

    // ---- manual reset

    private View resetButton(MainActivity main) {
        // The reset button is the third child of the row that holds the delay button.
        return ((ViewGroup) main.findViewById(R.id.btnSetTime).getParent()).getChildAt(2);
    }

    @Test
    public void manualResetRestartsTheRestTimeAndClearsTheCounters() {
        set(MainActivity.RestTimeSec, 100);
        set(MainActivity.AlarmCounter, 3);
        set(MainActivity.Alarm3Counter, 1);
        MainActivity main = start();

        resetButton(main).performClick();
        press(DialogInterface.BUTTON_POSITIVE);

        // A manual reset restarts the rest time from the installed five-hour delay and records
        // RESET MANUAL as the last action.
        assertEquals(5 * 3600, prefs().getInt(MainActivity.RestTimeSec, 0));
        assertEquals("RESET MANUAL", prefs().getString(MainActivity.LastActionMode, ""));
        assertTrue(prefs().getString(MainActivity.LastAction, "").startsWith(main.getString(R.string.Reset_manual)));
        assertEquals(0, prefs().getInt(MainActivity.AlarmCounter, -1));
        assertEquals(0, prefs().getInt(MainActivity.Alarm3Counter, -1));

        set(MainActivity.SportMode, true);
        resetButton(main).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(30 * 60, prefs().getInt(MainActivity.RestTimeSec, 0));
    }

    // ---- live counter

    @Test
    public void theCounterShowsTheRestTimeRedAndBlinkingWhenShort() {
        set(MainActivity.OnOff, true);
        set(MainActivity.RestTimeSec, 300);
        MainActivity main = start();
        TextView counter = main.findViewById(R.id.Counter);
        assertEquals("0:05", counter.getText().toString());
        assertEquals(Color.RED, counter.getCurrentTextColor());
        assertNotNull(counter.getAnimation());

        set(MainActivity.RestTimeSec, -300);
        after(10);
        assertEquals("-0:05", counter.getText().toString());

        set(MainActivity.RestTimeSec, 1200);
        after(10);
        assertEquals(Color.BLACK, counter.getCurrentTextColor());
        assertNotNull(counter.getAnimation());

        set(MainActivity.RestTimeSec, 3600);
        after(10);
        assertEquals("1:00", counter.getText().toString());
        assertNull(counter.getAnimation());
    }

    @Test
    public void offTheCounterShowsTheDelayAndTheRefreshStopsWithTheScreen() {
        set(MainActivity.SetTime, 7200);
        set(MainActivity.RestTimeSec, 300);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TextView counter = controller.get().findViewById(R.id.Counter);
        assertEquals("2:00", counter.getText().toString());
        assertEquals(Color.BLACK, counter.getCurrentTextColor());

        // Once the screen is paused and stopped, a changed delay and after(30) leave the text at
        // 2:00, because the refresh no longer runs.
        controller.pause().stop();
        set(MainActivity.SetTime, 3600);
        after(30);
        assertEquals("2:00", counter.getText().toString());
    }

    // ---- permissions

    /** Checks what the pending request asks for, and answers it the way the system hands its result back. */
    private void answer(MainActivity main, String permission, int result) {
        // Checks that exactly one permission is pending. It then builds the result intent with the
        // system's extras and calls Activity's own dispatchRequestPermissionsResult, so the
        // activity's result handling runs as it does on a device.
        assertArrayEquals(new String[]{permission}, lastAsked(main));
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, data));
    }

    private String[] lastAsked(MainActivity main) {
        return shadowOf(main).getLastRequestedPermission().requestedPermissions;
    }

    @Test
    public void missingPermissionsAreAskedOneAfterAnotherAndAGrantedCallBringsTheBatteryPrompt() {
        // Only create() is run: the first permission request is already pending once onCreate
        // returns.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();

        // Permissions are asked one at a time in a fixed order: SEND_SMS, fine location,
        // CALL_PHONE, and then RECEIVE_SMS after each answer.
        answer(main, Manifest.permission.SEND_SMS, PackageManager.PERMISSION_GRANTED);
        answer(main, Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
        answer(main, Manifest.permission.CALL_PHONE, PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(new String[]{Manifest.permission.RECEIVE_SMS}, lastAsked(main));

        // The granted CALL_PHONE brings up the battery-optimisation dialog. Its positive button
        // starts the system request for this package.
        assertEquals(main.getString(R.string.BatOpt_titel), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent prompt = started(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).get(0);
        assertEquals("package:" + main.getPackageName(), prompt.getDataString());
    }

    @Test
    public void deniedPermissionsStillHandOnButBringNoBatteryPrompt() {
        // With SEND_SMS already granted, the first request is for location. Denials still move on
        // to RECEIVE_SMS, and no dialog appears.
        shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();

        answer(main, Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_DENIED);
        answer(main, Manifest.permission.CALL_PHONE, PackageManager.PERMISSION_DENIED);
        assertArrayEquals(new String[]{Manifest.permission.RECEIVE_SMS}, lastAsked(main));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // ---- low battery

    @Test
    public void aStoredLowBatteryAlarmShowsItsDialogAndDisableStopsTheSms() {
        set(MainActivity.BatLowAlarm, true);
        MainActivity main = start();

        assertEquals(main.getString(R.string.Bat_almost_empty_disable),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);

        // Confirming the disable leaves BatLowAlarmCounter at 4, which the test takes as the
        // low-battery SMS being stopped.
        assertEquals(4, prefs().getInt(MainActivity.BatLowAlarmCounter, 0));
    }
}
