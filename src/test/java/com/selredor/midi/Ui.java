package com.selredor.midi;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What the tests do as a user: answer the dialog on top, find views, read the stored state. */
final class Ui {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences(MainActivity.mypreference, Context.MODE_PRIVATE);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the clock and the main looper run on by the seconds. */
    static void after(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a button (DialogInterface.BUTTON_...) of the dialog on top. */
    static void press(int which) {
        Dialog d = dialog();
        Button b = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
                : ((android.support.v7.app.AlertDialog) d).getButton(which);
        b.performClick();
        idle();
    }

    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    static <T extends View> List<T> all(Dialog d, Class<T> type) {
        return all(d.getWindow().getDecorView(), type);
    }

    /** The view whose text is the string resource, as the user sees it labelled. */
    static TextView labelled(View root, int string) {
        for (TextView v : all(root, TextView.class)) {
            if (v.getText().toString().equals(app().getString(string))) return v;
        }
        throw new AssertionError("no view labelled " + app().getString(string));
    }

    /** The SMS sent since the last look, or null. */
    static ShadowSmsManager.TextMultipartParams sentSms() {
        // getSubscriptionId() throws under Robolectric, so the code falls back to subscription 1
        ShadowSmsManager sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1));
        ShadowSmsManager.TextMultipartParams last = sms.getLastSentMultipartTextMessageParams();
        sms.clearLastSentMultipartTextMessageParams();
        return last;
    }

    /** Stores a pause window of two hours around the current hour, or one that starts in two hours. */
    static void pauseWindow(boolean now) {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + (now ? 23 : 2);
        prefs().edit().putString(MainActivity.StartPauseTime, (hour % 24) + ":00")
                .putString(MainActivity.EndPauseTime, ((hour + 2) % 24) + ":00").commit();
    }

    /** The activities started since the last look that have the action; the others are passed over. */
    static List<Intent> started(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; ) {
            if (action.equals(next.getAction())) found.add(next);
        }
        return found;
    }

    /** Milliseconds from now to the alarm that would broadcast to the receiver, or -1 for none. */
    static long alarmIn(Class<?> receiver) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm.triggerAtTime - SystemClock.elapsedRealtime();
            }
        }
        return -1;
    }
}
