/*
 * Provides static helpers that share one private preferences file named SelreDor_midi_SP_V1.
 * checkPrefs seeds a default for each key, checkSensors and checkIfPhoneMotion rewrite sensor
 * flags and the countdown state, and the three notification builders read those values to build
 * the status, reminder and fall notifications. Times are kept as seconds and shown as h:mm by the
 * same hour and minute arithmetic in several places. checkPrefs should run before the others,
 * because several of their fallback defaults differ from the values it seeds.
 */
package com.selredor.midi;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

// Some common subroutines for main app

public final class Sub {
    // returns true if actual time > start < end
    protected static boolean checkPause(String startPauseTime, String endPauseTime) {
        // Encodes each time as hour*100+minute so that plain integer comparison orders times
        // within one day. For example, 22:22 becomes 2222 and 08:08 becomes 808. The current time
        // comes from Calendar.getInstance(), so it uses the device's default time zone.
        Calendar cal = Calendar.getInstance();
        int time2 = (cal.get(Calendar.HOUR_OF_DAY) * 100) + cal.get(Calendar.MINUTE);   // in 2 x 2 digits
        // Each string needs a colon with a number on both sides. Without a colon, split yields one
        // part and indexing [1] throws ArrayIndexOutOfBoundsException. A non-number makes parseInt
        // throw NumberFormatException. Spaces around the numbers are removed by trim.
        String[] startTimeSplit = startPauseTime.split(":");
        int time = Integer.parseInt(startTimeSplit[0].trim()) * 100 + Integer.parseInt(startTimeSplit[1].trim());
        String[] endTimeSplit = endPauseTime.split(":");
        int end_time = Integer.parseInt(endTimeSplit[0].trim()) * 100 + Integer.parseInt(endTimeSplit[1].trim());

        // This branch handles a window inside one day, such as 12:00 to 14:00 (1200 to 1400):
        // 13:15 (1315) is inside. Both ends are exclusive, so at exactly 12:00 or 14:00 the method
        // returns false.
        if ( end_time > time ) {
            if ( (time2 > time) && (time2 < end_time) )
                return true;        // time between start and end (pause is started)
        } else {
            // This branch handles a window that crosses midnight (end not after start). With 2222
            // and 808, 23:00 (2300) passes the first test, 07:00 (700) passes the second, and
            // 12:00 fails both. When start equals end, every minute except that one counts as
            // paused.
            if ( (time2 > time) || (time2 < end_time) )
                return true;        // time between start and end (pause is started)
        }
        return false;    // pause not started
    }

    protected static void addNotification(Context receivedContext, boolean onOffStatus,
                                          int restTime, boolean pause, String recipient) {
        // Builds and posts the ongoing status notification. Its title shows the remaining time as
        // an optionally signed h:mm, or a pause label, and its text names the given recipient. Two
        // preferences decide whether it gets a call button and whether it is posted at all.
        SharedPreferences sp = receivedContext.getSharedPreferences("SelreDor_midi_SP_V1", Context.MODE_PRIVATE);
        int hour, minute;

        Resources res = receivedContext.getResources();

        String contentTitle, contentText;
        String notifStatus = res.getString(R.string.Notif_title);

        String resttime1, resttime2, resttime4;
        // The sign test reads the stored RestTimeSecKey rather than the restTime argument, so the
        // "-" prefix and the negation follow the stored value. A stored value of 0 takes the else
        // branch, so an argument of 0 shows as "-0:00".
        if (sp.getInt("RestTimeSecKey", 0) > 0) {
            resttime1 = "";
            // Seconds are truncated to whole minutes. For 5430 s, hour is 1 and minute is
            // (5430-3600)/60 = 30, which gives "1:30" in the title.
            hour = restTime / 3600;
            minute = (restTime - (hour * 3600)) / 60;
        } else {
            resttime1 = "-";
            // For example, an argument of -4500 becomes 4500, giving hour 1 and minute 15, shown
            // as "-1:15".
            restTime = restTime * (-1);             // make positive
            hour = restTime / 3600;
            minute = (restTime - (hour * 3600)) / 60;
        }
        resttime2 = String.valueOf(hour);
        String resttime3 = String.valueOf(minute);
        // Pads minutes below 10 with a zero, so 3900 s reads "1:05" and not "1:5".
        resttime4 = (minute < 10 ? "0" : "");
        String stateTimeSeparator = ":";

        // In pause, the hour, minutes, padding and colon are all blanked and the pause label fills
        // the sign slot. The title then ends with two spaces, a slash and that label.
        if (pause) {                                // pause is on
            resttime1 = res.getString(R.string.Notif_pause);            // pause
            resttime2 = "";
            resttime3 = "";
            resttime4 = "";
            stateTimeSeparator = "";
        }
        // With no pause and 5430 s, this yields the status title followed by "  /1:30".
        contentTitle = notifStatus + "  /" + resttime1 + resttime2 + stateTimeSeparator + resttime4 + resttime3;

        // recipient is appended as given after one space. addNotification2 and addNotificationFall
        // read Phone1Key from preferences for this instead.
        contentText = res.getString(R.string.Notif_lockICE) + " " + recipient;


        // prepare action intent
        Intent callReceive = new Intent(receivedContext.getApplicationContext(), NotificationReceiver.class);
        // Every button here targets the same receiver class, so the action travels only as the
        // Notif_Key extra.
        callReceive.putExtra("Notif_Key", MainActivity.NOTIF_RECEIVER_CALL_ICE);   // call ICE action
        // Request code 1 with this same intent is also used in addNotification2, so both methods
        // get one shared PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras rather than
        // making a new one. It is created even when the button below is turned off.
        PendingIntent pendingCallReceive = PendingIntent.getBroadcast(receivedContext.getApplicationContext(), 1, callReceive, PendingIntent.FLAG_UPDATE_CURRENT);
        // The continue hint and the call button depend on the same preference, which falls back to
        // true when missing, so they always appear or vanish together.
        if (sp.getBoolean("EnableNotifActionKey", true)) {
            contentText = contentText + res.getString(R.string.Notif_continue);         // continue current monitoring
        }

        // instantiate notification manager
        NotificationManager notAlert = (NotificationManager) receivedContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // prepare channel
        String CHANNEL_ID = "channel-01";
        // All three builders in this class use channel-01. Channels exist only from Android 8.0
        // (O); older versions skip this block and rely on the builder settings alone.
        String CHANNEL_NAME = res.getString(R.string.Notification_channel);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists can lower its importance but never raises
            // it. So whichever method first creates channel-01 largely decides how notifications
            // from all three later appear.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;            // importance 3
            NotificationChannel notChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            notChannel.setSound(null, null);        // no sound
            notAlert.createNotificationChannel(notChannel);
        }

        // instantiate builder
        final NotificationCompat.Builder notBuild = new NotificationCompat.Builder(receivedContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(contentTitle)
                .setContentText(contentText);
        // An ongoing notification cannot be swiped away. It stays until it is replaced under the
        // same id or cancelled through NotificationManager.
        notBuild.setOngoing(true);                          // can't be canceled

        // open main activity when notification is clicked
        Intent notIntent = new Intent(receivedContext, MainActivity.class);
        // addParentStack puts MainActivity's parents, as declared in the manifest, beneath it.
        // Back navigation from the opened screen then follows that hierarchy.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(receivedContext);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(notIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls reuse one PendingIntent for
        // this intent instead of creating new ones.
        PendingIntent rPendingIntent = stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT);

        notBuild.setContentIntent(rPendingIntent);


        // add call button to the notification
        if (sp.getBoolean("EnableNotifActionKey", true)) {
            // The label is the call text with the recipient appended directly, with no separator,
            // and tapping it sends pendingCallReceive.
            notBuild.addAction(R.drawable.ic_stat_name, res.getString(R.string.Notif_call_ice) + recipient, pendingCallReceive);
        }

        // check if notification is to be shown
        if (sp.getBoolean("EnableNotifKey", true)) {
            // Only this final step is gated, so the whole notification is built even when it will
            // not be shown. NOTIFICATION_NR_MAIN is also used by addNotification2, so each post
            // replaces whatever either method showed last.
            notAlert.notify(MainActivity.NOTIFICATION_NR_MAIN, notBuild.build());
        }
    }


    // Notification 2
    protected static void addNotification2(Context receivedContext, String contentText) {
        // Posts the same kind of status notification as addNotification, with four differences. It
        // takes the remaining time and call number from preferences, uses caller-supplied text,
        // has no pause case, and is high priority, shown publicly on the lock screen and not
        // ongoing.
        Resources res = receivedContext.getResources();
        SharedPreferences sp = receivedContext.getSharedPreferences("SelreDor_midi_SP_V1", Context.MODE_PRIVATE);
        String contentTitle;
        int hour, minute;

        String notifStatus = res.getString(R.string.Notif_title);

        String phone1 = sp.getString("Phone1Key", "");

        String resttime1, resttime2;
        // Here the sign test and the arithmetic use the same stored value, so the sign and the
        // magnitude always agree. A stored value of 0 takes the else branch and reads "-0:00".
        int restTime = sp.getInt("RestTimeSecKey", 0);
        if (restTime > 0) {
            resttime1 = "";
            hour = restTime / 3600;
            minute = (restTime - (hour * 3600)) / 60;
        } else {
            resttime1 = "-";
            restTime = restTime * (-1);             // make positive
            hour = restTime / 3600;
            minute = (restTime - (hour * 3600)) / 60;
        }
        resttime2 = String.valueOf(hour);
        String resttime3 = String.valueOf(minute);
        // For example, a stored -600 gives hour 0 and minute 10, padded to "10", so the title ends
        // in "/-0:10".
        String resttime4 = (minute < 10 ? "0" : "");

        // With no pause branch, the colon is always present, unlike in addNotification.
        contentTitle = notifStatus + "  /" + resttime1 + resttime2 + ":" + resttime4 + resttime3;


        // prepare action intent
        Intent callReceive = new Intent(receivedContext.getApplicationContext(), NotificationReceiver.class);
        // Uses the same request code 1 and extras as addNotification, so both methods hand out the
        // same call PendingIntent.
        callReceive.putExtra("Notif_Key", MainActivity.NOTIF_RECEIVER_CALL_ICE);   // call ICE action
        PendingIntent pendingCallReceive = PendingIntent.getBroadcast(receivedContext.getApplicationContext(), 1, callReceive, PendingIntent.FLAG_UPDATE_CURRENT);
        if (sp.getBoolean("EnableNotifActionKey", true)) {
            // Reassigning the parameter builds a new string; the caller's string is unchanged.
            contentText = contentText + res.getString(R.string.Notif_continue);         // continue current monitoring
        }


        // open main activity when notification is clicked
        Intent notIntent = new Intent(receivedContext, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(receivedContext);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(notIntent);
        // FLAG_ONE_SHOT lets this content intent be sent only once: after a tap it is cancelled,
        // whereas the other two builders use FLAG_UPDATE_CURRENT.
        PendingIntent rPendingIntent = stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_ONE_SHOT);

        // notification manager
        NotificationManager notAlert = (NotificationManager) receivedContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // prepare channel
        String CHANNEL_ID = "channel-01";
        String CHANNEL_NAME = res.getString(R.string.Notification_channel);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // High importance takes effect only if this call creates channel-01; an existing
            // channel is not raised to it. The sound stays off as in the other builders.
            int importance = NotificationManager.IMPORTANCE_HIGH;            // importance 4
            NotificationChannel notChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            notChannel.setSound(null, null);        // no sound
            notAlert.createNotificationChannel(notChannel);
        }

        // PRIORITY_HIGH applies below Android 8.0, where there are no channels. VISIBILITY_PUBLIC
        // shows the full content on a secure lock screen. Without setOngoing, the user can swipe
        // this notification away.
        final NotificationCompat.Builder notBuild = new NotificationCompat.Builder(receivedContext, CHANNEL_ID)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(contentTitle)
                .setContentIntent(rPendingIntent)
                .setContentText(contentText)
        .setPriority(NotificationCompat.PRIORITY_HIGH);

        // add call button to the notification
        if (sp.getBoolean("EnableNotifActionKey", true)) {
            // The label uses Phone1Key, whose seeded default is empty, rather than any parameter.
            notBuild.addAction(R.drawable.ic_stat_name, res.getString(R.string.Notif_call_ice) + phone1, pendingCallReceive);
        }

        // check if notification is to be shown
        if (sp.getBoolean("EnableNotifKey", true)) {
            // Uses the same id as addNotification, so each post replaces the other's notification.
            notAlert.notify(MainActivity.NOTIFICATION_NR_MAIN, notBuild.build());
        }
    }


    /**
     * Posts the fall notification under NOTIFICATION_NR_FALL, a separate id, so it can sit beside
     * the status notification. The flag picks one of two fixed titles. Only when the flag is true
     * does it add the two buttons and the optional sound. Unlike the other builders, it ignores
     * EnableNotifKey and EnableNotifActionKey and always posts.
     */
    protected static void addNotificationFall(Context receivedContext, boolean oletkoKaatunut) {

        SharedPreferences sp = receivedContext.getSharedPreferences("SelreDor_midi_SP_V1", Context.MODE_PRIVATE);

        Resources res = receivedContext.getResources();

        String contentTitle, contentText, contentText2;

        if (oletkoKaatunut) {
            contentTitle = "OLETKO KAATUNUT?";
        } else {
            contentTitle = "KAATUMINEN EI-KUITTAUS";
        }

        String phone1 = sp.getString("Phone1Key", "");
        // With Phone1Key missing or empty, the text ends in a trailing space before the continue
        // hint.
        contentText = res.getString(R.string.Notif_lockICE) + " " + phone1;

        // add Continue instructions
        contentText2 = res.getString(R.string.Notif_continue);         // continue current monitoring
        // The continue hint is always added here, whatever EnableNotifActionKey holds.
        contentText = contentText + contentText2;

        // instantiate notification manager
        NotificationManager notAlert = (NotificationManager) receivedContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // prepare channel
        String CHANNEL_ID = "channel-01";
        String CHANNEL_NAME = res.getString(R.string.Notification_channel);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Same shared channel id and high importance as addNotification2. The first creation
            // of channel-01 governs how it behaves.
            int importance = NotificationManager.IMPORTANCE_HIGH;            // importance 4
            NotificationChannel notChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            notChannel.setSound(null, null);        // sound mentioned in builder
            notAlert.createNotificationChannel(notChannel);
        }

        // instantiate builder
        final NotificationCompat.Builder notBuild = new NotificationCompat.Builder(receivedContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.notif_slipping)
                .setContentTitle(contentTitle)
                .setContentText(contentText);
        // Ongoing, so the fall notification stays until it is replaced or cancelled under
        // NOTIFICATION_NR_FALL.
        notBuild.setOngoing(true);                          // can't be canceled

        // open main activity when notification is clicked
        Intent notIntent = new Intent(receivedContext, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(receivedContext);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(notIntent);
        // Uses the same request code 0 and target as addNotification's content intent, so the two
        // share one PendingIntent.
        PendingIntent rPendingIntent = stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT);

        notBuild.setContentIntent(rPendingIntent);


        // prepare ackowledge button
        Intent fallAckReceive = new Intent(receivedContext.getApplicationContext(), NotificationReceiver.class);
        fallAckReceive.putExtra("Notif_Key", MainActivity.NOTIF_RECEIVER_NO_FALLING);   // EN action
        // Extras are not part of PendingIntent matching, so the request code alone separates this
        // broadcast from the call broadcast below, which adds 1 so that the two differ within the
        // same millisecond. If both got the same code, FLAG_UPDATE_CURRENT would rewrite this
        // one's Notif_Key to 2. The int cast keeps the low 32 bits, and any int, negative
        // included, is a valid request code.
        PendingIntent pendingFallAckReceive = PendingIntent.getBroadcast(receivedContext.getApplicationContext(),
                (int) System.currentTimeMillis(), fallAckReceive, PendingIntent.FLAG_UPDATE_CURRENT);

        // add acknowledge button to the notification
        if (oletkoKaatunut) {
            // The "EN" button sends the NOTIF_RECEIVER_NO_FALLING value. It is added only for the
            // first title.
            notBuild.addAction(R.drawable.ic_stat_name, "EN", pendingFallAckReceive);
        }

        // prepare call button
        Intent callReceive = new Intent(receivedContext.getApplicationContext(), NotificationReceiver.class);
        callReceive.putExtra("Notif_Key", MainActivity.NOTIF_RECEIVER_CALL_ICE);   // call ICE action
        PendingIntent pendingCallReceive = PendingIntent.getBroadcast(receivedContext.getApplicationContext(),
                                                                (int) System.currentTimeMillis() + 1, callReceive, PendingIntent.FLAG_UPDATE_CURRENT);

        // add call button to the notification
        if (oletkoKaatunut) {
            // Unlike the other builders, this call label has no number appended.
            notBuild.addAction(R.drawable.ic_stat_name, res.getString(R.string.Notif_call_ice), pendingCallReceive);
        }

        // check if sound notification is to be activated
        if (oletkoKaatunut) {
            // Sound needs DoNotDisturbModeKey false and EnableDogBarkKey true. The fallbacks here
            // (true, true) differ from what checkPrefs seeds (false, false). Before checkPrefs
            // runs, a missing do-not-disturb key blocks sound. After it runs, sound stays off
            // until EnableDogBarkKey is set to true.
            if (!sp.getBoolean("DoNotDisturbModeKey", true)) { // not if do not disturb mode is set
                if (sp.getBoolean("EnableDogBarkKey", true)) {
                    Uri soundfile = Uri.parse("android.resource://" + receivedContext.getPackageName() + "/" + R.raw.koira);
                    notBuild.setSound(soundfile);                       // play sound directly
                }
            }
        }

        // set text lines
        String[] notifLines = new String[6];
        notifLines[0] = contentText;
        notifLines[1] = sp.getString("NotifLine1Key", "");
        notifLines[2] = sp.getString("NotifLine2Key", "");
        notifLines[3] = sp.getString("NotifLine3Key", "");
        notifLines[4] = sp.getString("NotifLine4Key", "");
        notifLines[5] = sp.getString("NotifLine5Key", "");
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        // The expanded title repeats the collapsed title, so both views show the same heading.
        inboxStyle.setBigContentTitle(contentTitle);
        for (int x = 0; x < notifLines.length; x++) {
            // getString falls back to "" for missing keys, so both missing and blank lines are
            // skipped. For example, with NotifLine2Key set to "", only five rows appear.
            if (!notifLines[x].equals("") && !notifLines[x].isEmpty()) {
                inboxStyle.addLine(notifLines[x]);
            }
        }


        notBuild.setStyle(inboxStyle);
        // Posted without checking EnableNotifKey, unlike the other two builders.
        notAlert.notify(MainActivity.NOTIFICATION_NR_FALL, notBuild.build());

   }


    // set sp as needed
    protected static void checkPrefs(Context receivedContext) {
        // Writes each key only when it is absent, so values the user or the app has already set
        // survive repeated calls and the method can run at every start. All writes go into one
        // editor and are committed by a single apply at the end. That updates memory at once and
        // writes to disk in the background.
        SharedPreferences sp = receivedContext.getSharedPreferences("SelreDor_midi_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor spEdit = sp.edit();
        // Default message texts are taken from resources in the device language at the time the
        // key is first written. A later language change leaves the stored texts as they were.
        Resources res = receivedContext.getResources();

        // check all initial values
        if (!sp.contains("onOffKey")) {
            // Each key's type as seeded here fixes the getter other code must use. Reading a key
            // with a different typed getter throws ClassCastException.
            spEdit.putBoolean("onOffKey", false);
        }
        if (!sp.contains("alarmRecFirsStartKey")) {
            spEdit.putBoolean("alarmRecFirsStartKey", false);
        }
        if (!sp.contains("alarmRecFirsStart2Key")) {
            spEdit.putBoolean("alarmRecFirsStart2Key", false);
        }
        if (!sp.contains("alarmRecPrevTimeKey")) {
            spEdit.putLong("alarmRecPrevTimeKey", 0);
        }
        if (!sp.contains("alarmRecLifeCounterKey")) {
            spEdit.putLong("alarmRecLifeCounterKey", 0);
        }
        if (!sp.contains("alarmLongestTimeDiffKey")) {
            spEdit.putLong("alarmLongestTimeDiffKey", 0);
        }
        if (!sp.contains("stepCountFirsStartKey")) {
            spEdit.putBoolean("stepCountFirsStartKey", false);
        }

        if (!sp.contains("TermsAgreedKey")) {
            spEdit.putBoolean("TermsAgreedKey", false);
        }
        if (!sp.contains("EnableSend_SMS_Key")) {
            // SMS sending is on by default, while phone calls and location sending start off.
            spEdit.putBoolean("EnableSend_SMS_Key", true);
        }
        if (!sp.contains("EnableCallPhone_Key")) {
            spEdit.putBoolean("EnableCallPhone_Key", false);
        }
        if (!sp.contains("EnableSendLocKey")) {
            spEdit.putBoolean("EnableSendLocKey", false);
        }
        if (!sp.contains("EnableNotifKey")) {
            spEdit.putBoolean("EnableNotifKey", true);
        }
        if (!sp.contains("EnableNotifActionKey")) {
            spEdit.putBoolean("EnableNotifActionKey", true);
        }
        if (!sp.contains("EnableBatLowSMSKey")) {
            spEdit.putBoolean("EnableBatLowSMSKey", false);
        }
        if (!sp.contains("BatLowAlarmKey")) {                       // bat is low alarm was shown to the user
            spEdit.putBoolean("BatLowAlarmKey", false);
        }

        if (!sp.contains("BatLowLimitKey")) {
            // Seeded at 0 as an int, matching the counter below. doShowLowBatAlert sets that
            // counter to 4.
            spEdit.putInt("BatLowLimitKey", 0);
        }
        if (!sp.contains("BatLowAlarmCounterKey")) {                // incremented when bat is low alarm was shown
            spEdit.putInt("BatLowAlarmCounterKey", 0);
        }

        if (!sp.contains("EnableSportModeKey")) {
            spEdit.putBoolean("EnableSportModeKey", false);
        }
        if (!sp.contains("EnableUseDrawOverKey")) {
            spEdit.putBoolean("EnableUseDrawOverKey", false);
        }

        if (!sp.contains("dogNameKey")) {
            spEdit.putString("dogNameKey", "Rex");
        }
        if (!sp.contains("phoneKey")) {
            spEdit.putString("phoneKey", "0");
        }
        if (!sp.contains("messageKey")) {
            // Three message defaults come from resources; ownMessage1Key and ownMessage2Key start
            // with the same text.
            spEdit.putString("messageKey", res.getString(R.string.SMS_message_text));
        }
        if (!sp.contains("messageBatKey")) {
            spEdit.putString("messageBatKey", res.getString(R.string.SMS_messageBat_text));
        }
        if (!sp.contains("ownMessage1Key")) {
            spEdit.putString("ownMessage1Key", res.getString(R.string.SMS_messageOwn_text));
        }
        if (!sp.contains("ownMessage2Key")) {
            spEdit.putString("ownMessage2Key", res.getString(R.string.SMS_messageOwn_text));
        }
        if (!sp.contains("freeMessageKey")) {
            spEdit.putString("freeMessageKey", "");
        }
        if (!sp.contains("setTimeKey")) {
            // 5*3600 = 18000 seconds. Rest times are in seconds throughout this class, and
            // secondsToStringTime shows this value as "5:00".
            spEdit.putInt("setTimeKey", 5 * 3600);  // five hours
        }
        if (!sp.contains("startPauseTimeKey")) {
            // "22:22" and "08:08" use the H:mm form that checkPause parses, giving a default pause
            // window that crosses midnight.
            spEdit.putString("startPauseTimeKey", "22:22");
        }
        if (!sp.contains("endPauseTimeKey")) {
            spEdit.putString("endPauseTimeKey", "08:08");
        }

        // for receiver textViews on 1st screen
        if (!sp.contains("Status_1Key")) {  // first status line shown
            // Five status line strings start empty. checkIfPhoneMotion writes Status_5Key when a
            // new smallest rest time is recorded.
            spEdit.putString("Status_1Key", "");
        }
        if (!sp.contains("Status_2Key")) {
            spEdit.putString("Status_2Key", "");
        }
        if (!sp.contains("Status_3Key")) {
            spEdit.putString("Status_3Key", "");
        }
        if (!sp.contains("Status_4Key")) {
            spEdit.putString("Status_4Key", "");
        }
        if (!sp.contains("Status_5Key")) {
            spEdit.putString("Status_5Key", "");
        }

        if (!sp.contains("DayOfMonthKey")) {
            // Day and month start at 1, which is a valid calendar value for either field.
            spEdit.putInt("DayOfMonthKey", 1);
        }
        if (!sp.contains("MontfOfYearKey")) {
            spEdit.putInt("MontfOfYearKey", 1);
        }

        if (!sp.contains("LastActionKey")) {
            spEdit.putString("LastActionKey", "");
        }
        if (!sp.contains("LastActionModeKey")) {
            spEdit.putString("LastActionModeKey", "");
        }

        // save latest, but not accurate location
        if (!sp.contains("LocLatiKey")) {
            // Coordinates are stored as long and accuracy as float, so readers must use getLong
            // and getFloat for these keys or get ClassCastException.
            spEdit.putLong("LocLatiKey", 0);
        }
        if (!sp.contains("LocLongKey")) {
            spEdit.putLong("LocLongKey", 0);
        }
        if (!sp.contains("LocAccKey")) {
            spEdit.putFloat("LocAccKey", 0);
        }
        if (!sp.contains("LocTimeKey")) {
            spEdit.putLong("LocTimeKey", 0);
        }
        if (!sp.contains("LocGPSstatusKey")) {
            spEdit.putInt("LocGPSstatusKey", 0);
        }
        if (!sp.contains("LocProviderKey")) {
            spEdit.putString("LocProviderKey", "");
        }
        // store also latest accurate location
        if (!sp.contains("LocLati2Key")) {
            // The second set mirrors the first key by key, with the same types and zero defaults.
            spEdit.putLong("LocLati2Key", 0);
        }
        if (!sp.contains("LocLong2Key")) {
            spEdit.putLong("LocLong2Key", 0);
        }
        if (!sp.contains("LocAcc2Key")) {
            spEdit.putFloat("LocAcc2Key", 0);
        }
        if (!sp.contains("LocTime2Key")) {
            spEdit.putLong("LocTime2Key", 0);
        }
        if (!sp.contains("LocGPSstatus2Key")) {
            spEdit.putInt("LocGPSstatus2Key", 0);
        }
        if (!sp.contains("LocProvider2Key")) {
            spEdit.putString("LocProvider2Key", "");
        }

        // reference plane for acc. sensor
        if (!sp.contains("Pos_xKey")) {
            // Reference axes start at 0f; both planes use float keys.
            spEdit.putFloat("Pos_xKey", 0);
        }
        if (!sp.contains("Pos_yKey")) {
            spEdit.putFloat("Pos_yKey", 0);
        }
        if (!sp.contains("Pos_zKey")) {
            spEdit.putFloat("Pos_zKey", 0);
        }
        // actual position reference plane for Acc.Sensor
        if (!sp.contains("Pos2_xKey")) {
            spEdit.putFloat("Pos2_xKey", 0);
        }
        if (!sp.contains("Pos2_yKey")) {
            spEdit.putFloat("Pos2_yKey", 0);
        }
        if (!sp.contains("Pos2_zKey")) {
            spEdit.putFloat("Pos2_zKey", 0);
        }

        if (!sp.contains("MinRestTimeSecKey")) {    // smallest time value during last change
            // MinRestTimeSecKey and RestTimeSecKey both start at 18000. checkIfPhoneMotion can
            // then only lower the minimum, since it records only smaller values.
            spEdit.putInt("MinRestTimeSecKey", 5 * 3600);  // five hours
        }
        if (!sp.contains("RestTimeSecKey")) {       // if >0 then last move within this many seconds
            spEdit.putInt("RestTimeSecKey", 5 * 3600);  // five hours
        }
        if (!sp.contains("AlarmCounterKey")) {
            spEdit.putInt("AlarmCounterKey",0);
        }
        if (!sp.contains("StepCountKey")) {
            spEdit.putInt("StepCountKey",0);
        }
        if (!sp.contains("StepDistCountKey")) {
            spEdit.putInt("StepDistCountKey",0);
        }
        if (!sp.contains("StepCountStartKey")) {
            spEdit.putInt("StepCountStartKey",0);
        }

        // settings for sensors
        if (!sp.contains("SensorAccAvail_Key")) {
            // These sensor flags are seeded false here, but checkSensors overwrites the
            // availability and use flags each time it runs.
            spEdit.putBoolean("SensorAccAvail_Key", false);
        }
        if (!sp.contains("SensorGyroAvail_Key")) {
            spEdit.putBoolean("SensorGyroAvail_Key", false);
        }
        if (!sp.contains("SensorStepAvail_Key")) {
            spEdit.putBoolean("SensorStepAvail_Key", false);
        }
        if (!sp.contains("SensorGpsAvail_Key")) {
            spEdit.putBoolean("SensorGpsAvail_Key", false);
        }
        if (!sp.contains("SensorAccUse_Key")) {
            spEdit.putBoolean("SensorAccUse_Key", false);
        }
        if (!sp.contains("SensorGyroUse_Key")) {
            spEdit.putBoolean("SensorGyroUse_Key", false);
        }
        if (!sp.contains("SensorStepUse_Key")) {
            spEdit.putBoolean("SensorStepUse_Key", false);
        }
        if (!sp.contains("SensorGpsUse_Key")) {
            spEdit.putBoolean("SensorGpsUse_Key", false);
        }
        if (!sp.contains("SensorStepReg_Key")) {
            spEdit.putBoolean("SensorStepReg_Key", false);
        }
        if (!sp.contains("SensorSensitivity_Key")) {      // Accelerometer registering sensitivity
            // Sensitivity is a float with default 1f; reading it with getInt would throw.
            spEdit.putFloat("SensorSensitivity_Key", 1f);
        }

        // spare general
        if (!sp.contains("Spare1StringKey")) {
            spEdit.putString("Spare1StringKey", "");
        }
        if (!sp.contains("Spare2StringKey")) {
            spEdit.putString("Spare2StringKey", "");
        }
        if (!sp.contains("Spare1IntegerKey")) {
            spEdit.putInt("Spare1IntegerKey",0);
        }
        if (!sp.contains("Spare2IntegerKey")) {
            spEdit.putInt("Spare2IntegerKey",0);
        }
        if (!sp.contains("Spare1BooleanKey")) {
            spEdit.putBoolean("Spare1BooleanKey",false);
        }
        if (!sp.contains("Spare2BooleanKey")) {
            spEdit.putBoolean("Spare2BooleanKey",false);
        }

        // sport mode
        if (!sp.contains("SportModeKey")) {         // true if sport mode is on
            spEdit.putBoolean("SportModeKey", false);
        }
        if (!sp.contains("SportModeDisSensorsKey")) {       // true if sport mode disables all sensors (even accelerometer)
            spEdit.putBoolean("SportModeDisSensorsKey", false);
        }
        if (!sp.contains("SportModeStopKey")) {     // true if sport mode stopping
            spEdit.putBoolean("SportModeStopKey", false);
        }
        if (!sp.contains("SportModeSetTimeKey")) {
            // 30*60 = 1800 seconds. checkIfPhoneMotion restores RestTimeSecKey to this value in
            // sport mode.
            spEdit.putInt("SportModeSetTimeKey",30 * 60);   // 30 mins in seconds
        }
        if (!sp.contains("SportModeDistanceKey")) {
            spEdit.putInt("SportModeDistanceKey",0);     // [m]
        }
        if (!sp.contains("SportModeStepsKey")) {
            spEdit.putInt("SportModeStepsKey",0);
        }
        if (!sp.contains("SportModeTimeKey")) {         // time left
            spEdit.putInt("SportModeTimeKey",0);
        }
        if (!sp.contains("SportModeDateKey")) {
            spEdit.putString("SportModeDateKey","");
        }
        if (!sp.contains("SportLocLatiKey")) {          // user requested start location
            // Sport start location uses the same long encoding as the location keys above, with
            // SportLocKey marking whether it is set.
            spEdit.putLong("SportLocLatiKey", 0);
        }
        if (!sp.contains("SportLocLongKey")) {
            spEdit.putLong("SportLocLongKey", 0);
        }
        if (!sp.contains("SportLocKey")) {              // if true then start loc available
            spEdit.putBoolean("SportLocKey", false);
        }

        // home location
        if (!sp.contains("HomeLocLatiKey")) {          // user requested home location
            // The home location follows the same long pair plus availability flag pattern.
            spEdit.putLong("HomeLocLatiKey", 0);
        }
        if (!sp.contains("HomeLocLongKey")) {
            spEdit.putLong("HomeLocLongKey", 0);
        }
        if (!sp.contains("HomeLocKey")) {              // if true then location is set i.e. available
            spEdit.putBoolean("HomeLocKey", false);
        }
        if (!sp.contains("HomeLocNaviKey")) {
            spEdit.putBoolean("HomeLocNaviKey", false);
        }


        // notification text lines
        if (!sp.contains("NotifLine1Key")) {                // text line in notificatio - 1st line
            // Placeholder texts fill the fall notification's expanded view until they are changed.
            // Setting a line to "" hides it there.
            spEdit.putString("NotifLine1Key", "Line 1");
        }
        if (!sp.contains("NotifLine2Key")) {
            spEdit.putString("NotifLine2Key", "Line 2");
        }
        if (!sp.contains("NotifLine3Key")) {
            spEdit.putString("NotifLine3Key", "Line 3");
        }
        if (!sp.contains("NotifLine4Key")) {
            spEdit.putString("NotifLine4Key", "Line 4");
        }
        if (!sp.contains("NotifLine5Key")) {
            spEdit.putString("NotifLine5Key", "Line 5");
        }

        //disturb modes
        if (!sp.contains("AirPlaneModeKey")) {
            spEdit.putBoolean("AirPlaneModeKey", false);
        }
        if (!sp.contains("DoNotDisturbModeKey")) {
            // Seeded false, although addNotificationFall falls back to true when the key is
            // missing. After this runs, the fallback is never used.
            spEdit.putBoolean("DoNotDisturbModeKey", false);
        }
        if (!sp.contains("SilentModeKey")) {
            spEdit.putBoolean("SilentModeKey", false);
        }
        if (!sp.contains("EnableDogBarkKey")) {
            // Seeded false, so the fall sound stays off until the user turns it on, even though
            // addNotificationFall falls back to true.
            spEdit.putBoolean("EnableDogBarkKey", false);
        }
        if (!sp.contains("EnableVibrateKey")) {
            spEdit.putBoolean("EnableVibrateKey", true);
        }

        // logo pic
        if (!sp.contains("PictureSelectedKey")) {
            spEdit.putBoolean("PictureSelectedKey", false);
        }

        // preparing alarms
        if (!sp.contains("Name1Key")) {
            // Alarm recipients 1 to 3 each get the same key set: name, phone, four enable flags
            // defaulting to true, a spare flag defaulting to false, and delay and counter ints at
            // 0.
            spEdit.putString("Name1Key", "");
        }
        if (!sp.contains("Phone1Key")) {
            // addNotification2 and addNotificationFall read Phone1Key for the call button label
            // and the notification text.
            spEdit.putString("Phone1Key", "");
        }
        if (!sp.contains("Ena1SMSKey")) {
            spEdit.putBoolean("Ena1SMSKey", true);
        }
        if (!sp.contains("Ena1CallKey")) {
            spEdit.putBoolean("Ena1CallKey", true);
        }
        if (!sp.contains("Ena1LocKey")) {
            spEdit.putBoolean("Ena1LocKey", true);
        }
        if (!sp.contains("Ena1BatKey")) {
            spEdit.putBoolean("Ena1BatKey", true);
        }
        if (!sp.contains("Ena1SpareKey")) {
            spEdit.putBoolean("Ena1SpareKey", false);
        }
        if (!sp.contains("Alarm1DelayKey")) {
            spEdit.putInt("Alarm1DelayKey", 0);
        }
        if (!sp.contains("Alarm1CounterKey")) {
            spEdit.putInt("Alarm1CounterKey", 0);
        }

        if (!sp.contains("Name2Key")) {
            spEdit.putString("Name2Key", "");
        }
        if (!sp.contains("Phone2Key")) {
            spEdit.putString("Phone2Key", "");
        }
        if (!sp.contains("Ena2SMSKey")) {
            spEdit.putBoolean("Ena2SMSKey", true);
        }
        if (!sp.contains("Ena2CallKey")) {
            spEdit.putBoolean("Ena2CallKey", true);
        }
        if (!sp.contains("Ena2LocKey")) {
            spEdit.putBoolean("Ena2LocKey", true);
        }
        if (!sp.contains("Ena2BatKey")) {
            spEdit.putBoolean("Ena2BatKey", true);
        }
        if (!sp.contains("Ena2SpareKey")) {
            spEdit.putBoolean("Ena2SpareKey", false);
        }
        if (!sp.contains("Alarm2DelayKey")) {
            spEdit.putInt("Alarm2DelayKey", 0);
        }
        if (!sp.contains("Alarm2CounterKey")) {
            spEdit.putInt("Alarm2CounterKey", 0);
        }

        if (!sp.contains("Name3Key")) {
            spEdit.putString("Name3Key", "");
        }
        if (!sp.contains("Phone3Key")) {
            spEdit.putString("Phone3Key", "");
        }
        if (!sp.contains("Ena3SMSKey")) {
            spEdit.putBoolean("Ena3SMSKey", true);
        }
        if (!sp.contains("Ena3CallKey")) {
            spEdit.putBoolean("Ena3CallKey", true);
        }
        if (!sp.contains("Ena3LocKey")) {
            spEdit.putBoolean("Ena3LocKey", true);
        }
        if (!sp.contains("Ena3BatKey")) {
            spEdit.putBoolean("Ena3BatKey", true);
        }
        if (!sp.contains("Ena3SpareKey")) {
            spEdit.putBoolean("Ena3SpareKey", false);
        }
        if (!sp.contains("Alarm3DelayKey")) {
            spEdit.putInt("Alarm3DelayKey", 0);
        }
        if (!sp.contains("Alarm3CounterKey")) {
            spEdit.putInt("Alarm3CounterKey", 0);
        }
        if (!sp.contains("PasswordKey")) {
            // Stored as a long, so it must be read with getLong.
            spEdit.putLong("PasswordKey", 0);
        }
        if (!sp.contains("PasswordLockedKey")) {
            spEdit.putBoolean("PasswordLockedKey", false);
        }
        if (!sp.contains("AlarmRecToggleBitKey")) {             // last toggle bit
            spEdit.putBoolean("AlarmRecToggleBitKey", false);
        }
        if (!sp.contains("AlarmRecStatusKey")) {       // status of alarm received from watchdog
            spEdit.putString("AlarmRecStatusKey", "");
        }
        if (!sp.contains("BackgroundServiceDoneKey")) {         // set to true when context.startForegroundService done
            spEdit.putBoolean("BackgroundServiceDoneKey", false);
        }

        // Panic button
        if (!sp.contains("PanicAlertKey")) {                    // Panic alert requested
            spEdit.putBoolean("PanicAlertKey", false);
        }
        if (!sp.contains("PanicAlertAckKey")) {                 // Panic alert acknowledged
            // The request flag starts false while the acknowledge flag starts true.
            spEdit.putBoolean("PanicAlertAckKey", true);
        }
        if (!sp.contains("CallFriend1Key")) {
            spEdit.putBoolean("CallFriend1Key", true);
        }
        if (!sp.contains("ResetModeKey")) {
            spEdit.putInt("ResetModeKey", 2);
        }

        // place monitoring
        if (!sp.contains("Place_MonitoringOnKey")) {
            spEdit.putBoolean("Place_MonitoringOnKey", false);
        }
        if (!sp.contains("Place_MaxTimeSetKey")) {
            // Stored as the int 60*8 = 480.
            spEdit.putInt("Place_MaxTimeSetKey", 60*8);
        }
        if (!sp.contains("Place_AwayTimeActKey")) {
            spEdit.putInt("Place_AwayTimeActKey", 0);
        }
        if (!sp.contains("Place_AwayKey")) {
            spEdit.putBoolean("Place_AwayKey", false);
        }
        if (!sp.contains("Place_EnableAlarm1Key")) {
            spEdit.putBoolean("Place_EnableAlarm1Key", false);
        }
        if (!sp.contains("Place_EnableAlarm2Key")) {
            spEdit.putBoolean("Place_EnableAlarm2Key", false);
        }
        if (!sp.contains("Place_EnableAlarm3Key")) {
            spEdit.putBoolean("Place_EnableAlarm3Key", false);
        }
        if (!sp.contains("Place_Alarm1Key")) {
            spEdit.putBoolean("Place_Alarm1Key", false);
        }
        if (!sp.contains("Place_Alarm2Key")) {
            spEdit.putBoolean("Place_Alarm2Key", false);
        }
        if (!sp.contains("Place_Alarm3Key")) {
            spEdit.putBoolean("Place_Alarm3Key", false);
        }
        if (!sp.contains("Place1NameKey")) {
            spEdit.putString("Place1NameKey", "");
        }
        if (!sp.contains("Place1LocLatiKey")) {
            spEdit.putLong("Place1LocLatiKey", 0);
        }
        if (!sp.contains("Place1LocLongKey")) {
            spEdit.putLong("Place1LocLongKey", 0);
        }
        if (!sp.contains("Place1RadiusKey")) {
            // Each of the three places starts with radius 500f as a float, with distance 0f and no
            // location set.
            spEdit.putFloat("Place1RadiusKey", 500);
        }
        if (!sp.contains("Place1DistKey")) {
            spEdit.putFloat("Place1DistKey", 0);
        }
        if (!sp.contains("Place1LocKey")) {
            spEdit.putBoolean("Place1LocKey", false);
        }
        if (!sp.contains("Place1StatusKey")) {              // status of located place
            spEdit.putString("Place1StatusKey", "");
        }

        if (!sp.contains("Place2NameKey")) {
            spEdit.putString("Place2NameKey", "");
        }
        if (!sp.contains("Place2LocLatiKey")) {
            spEdit.putLong("Place2LocLatiKey", 0);
        }
        if (!sp.contains("Place2LocLongKey")) {
            spEdit.putLong("Place2LocLongKey", 0);
        }
        if (!sp.contains("Place2RadiusKey")) {
            spEdit.putFloat("Place2RadiusKey", 500);
        }
        if (!sp.contains("Place2DistKey")) {
            spEdit.putFloat("Place2DistKey", 0);
        }
        if (!sp.contains("Place2LocKey")) {
            spEdit.putBoolean("Place2LocKey", false);
        }
        if (!sp.contains("Place2StatusKey")) {
            spEdit.putString("Place2StatusKey", "");
        }

        if (!sp.contains("Place3NameKey")) {
            spEdit.putString("Place3NameKey", "");
        }
        if (!sp.contains("Place3LocLatiKey")) {
            spEdit.putLong("Place3LocLatiKey", 0);
        }
        if (!sp.contains("Place3LocLongKey")) {
            spEdit.putLong("Place3LocLongKey", 0);
        }
        if (!sp.contains("Place3RadiusKey")) {
            spEdit.putFloat("Place3RadiusKey", 500);
        }
        if (!sp.contains("Place3DistKey")) {
            spEdit.putFloat("Place3DistKey", 0);
        }
        if (!sp.contains("Place3LocKey")) {
            spEdit.putBoolean("Place3LocKey", false);
        }
        if (!sp.contains("Place3StatusKey")) {
            spEdit.putString("Place3StatusKey", "");
        }

        // define remote request SMS parameters
        if (!sp.contains("RemoteSmsOnKey")) {
            // Remote SMS handling starts fully off; only the wait-for-user option defaults to
            // true.
            spEdit.putBoolean("RemoteSmsOnKey", false);
        }
        if (!sp.contains("RemoteSms_enableReq1Key")) {  // friend 1
            spEdit.putBoolean("RemoteSms_enableReq1Key", false);
        }
        if (!sp.contains("RemoteSms_enableReq2Key")) {  // friend 2
            spEdit.putBoolean("RemoteSms_enableReq2Key", false);
        }
        if (!sp.contains("RemoteSms_enableReq3Key")) {
            spEdit.putBoolean("RemoteSms_enableReq3Key", false);
        }
        if (!sp.contains("RemoteSms_enableReqAllKey")) {
            spEdit.putBoolean("RemoteSms_enableReqAllKey", false);
        }
        if (!sp.contains("RemoteSms_enableReqPauseKey")) {
            spEdit.putBoolean("RemoteSms_enableReqPauseKey", false);
        }
        if (!sp.contains("RemoteSms_req_wait_userKey")) {       // ask user before answering
            spEdit.putBoolean("RemoteSms_req_wait_userKey", true);  // true if wait user before answering
        }
        if (!sp.contains("RemoteSms_req_wait_user_timeKey")) {       // ask user before answering
            spEdit.putInt("RemoteSms_req_wait_user_timeKey", 5);        // in minutes
        }
        if (!sp.contains("RemoteSms_req_wait_user_timerKey")) {       // ask user before answering
            spEdit.putInt("RemoteSms_req_wait_user_timerKey", -1);     // negative if expired or not in use
        }
        if (!sp.contains("RemoteSms_req_SMS_codeKey")) {    // status SMS code
            spEdit.putString("RemoteSms_req_SMS_codeKey", "");
        }

        if (!sp.contains("RemoteSms_last_reqKey")) {        // last request
            spEdit.putString("RemoteSms_last_reqKey", "");
        }
        if (!sp.contains("RemoteSms_req_counterKey")) {        // counter of request received
            spEdit.putInt("RemoteSms_req_counterKey", 0);
        }

        // last remote sms sender phone no
        if (!sp.contains("RemoteSms_req_phoneNoKey")) {
            spEdit.putString("RemoteSms_req_phoneNoKey", "");
        }

        // Allow On/Off Remote SMS commands
        if (!sp.contains("RemoteSms_enableWdOnOff1Key")) {      // enable watchdog on/off
            spEdit.putBoolean("RemoteSms_enableWdOnOff1Key", false);
        }
        if (!sp.contains("RemoteSms_enableWdOnOff2Key")) {
            spEdit.putBoolean("RemoteSms_enableWdOnOff2Key", false);
        }
        if (!sp.contains("RemoteSms_enableWdOnOff3Key")) {
            spEdit.putBoolean("RemoteSms_enableWdOnOff3Key", false);
        }
        if (!sp.contains("RemoteSms_enableWdOnOffAllKey")) {
            spEdit.putBoolean("RemoteSms_enableWdOnOffAllKey", false);
        }
        if (!sp.contains("RemoteSms_enableWdOnKey")) {          // enable wd ON
            spEdit.putBoolean("RemoteSms_enableWdOnKey", false);
        }
        if (!sp.contains("RemoteSms_enableWdOffKey")) {          // enable wd OFF
            spEdit.putBoolean("RemoteSms_enableWdOffKey", false);
        }
        if (!sp.contains("RemoteSms_WdOnOff_OnCodeKey")) {          // SMS code ON
            spEdit.putString("RemoteSms_WdOnOff_OnCodeKey", "");
        }
        if (!sp.contains("RemoteSms_WdOnOff_OffCodeKey")) {          // SMS code OFF
            spEdit.putString("RemoteSms_WdOnOff_OffCodeKey", "");
        }
        if (!sp.contains("RemoteSms_last_WdOnOffKey")) {          // last on/off command
            spEdit.putString("RemoteSms_last_WdOnOffKey", "");
        }
        if (!sp.contains("RemoteSms_WdOnOff_counterKey")) {          // on/off command counter
            spEdit.putInt("RemoteSms_WdOnOff_counterKey", 0);
        }

        // Allow On/Off private mode Remote SMS commands
        if (!sp.contains("RemoteSms_enablePmOnOff1Key")) {      // enable private mode on/off
            spEdit.putBoolean("RemoteSms_enablePmOnOff1Key", false);
        }
        if (!sp.contains("RemoteSms_enablePmOnOff2Key")) {
            spEdit.putBoolean("RemoteSms_enablePmOnOff2Key", false);
        }
        if (!sp.contains("RemoteSms_enablePmOnOff3Key")) {
            spEdit.putBoolean("RemoteSms_enablePmOnOff3Key", false);
        }
        if (!sp.contains("RemoteSms_enablePmOnOffAllKey")) {
            spEdit.putBoolean("RemoteSms_enablePmOnOffAllKey", false);
        }
        if (!sp.contains("RemoteSms_enablePmOnKey")) {          // enable pm ON
            spEdit.putBoolean("RemoteSms_enablePmOnKey", false);
        }
        if (!sp.contains("RemoteSms_enablePmOffKey")) {          // enable pm OFF
            spEdit.putBoolean("RemoteSms_enablePmOffKey", false);
        }
        if (!sp.contains("RemoteSms_PmOnOff_OnCodeKey")) {          // SMS code ON
            spEdit.putString("RemoteSms_PmOnOff_OnCodeKey", "");
        }
        if (!sp.contains("RemoteSms_PmOnOff_OffCodeKey")) {          // SMS code OFF
            spEdit.putString("RemoteSms_PmOnOff_OffCodeKey", "");
        }
        if (!sp.contains("RemoteSms_last_PmOnOffKey")) {          // last on/off command
            spEdit.putString("RemoteSms_last_PmOnOffKey", "");
        }
        if (!sp.contains("RemoteSms_PmOnOff_counterKey")) {          // on/off command counter
            spEdit.putInt("RemoteSms_PmOnOff_counterKey", 0);
        }


        // define Flic button options
        if (!sp.contains("FlicButtonOnKey")) {      // true if at least one Flic button in use
            spEdit.putBoolean("FlicButtonOnKey", false);
        }
        if (!sp.contains("FlicAppInstalledKey")) {  // Flic button App installed (enables installing)
            spEdit.putBoolean("FlicAppInstalledKey", false);
        }
        if (!sp.contains("FlicButtonGrabbedKey")) { // Flic button 1 available
            spEdit.putBoolean("FlicButtonGrabbedKey", false);
        }
        if (!sp.contains("FlicButtonConnectedKey")) { // Flic button 1 connected
            spEdit.putBoolean("FlicButtonConnectedKey", false);
        }
        if (!sp.contains("FlicButtonColorKey")) {           // Flic button 1 color
            spEdit.putString("FlicButtonColorKey", "");
        }
        if (!sp.contains("FlicButtonNameKey")) {            // Flic button 1 name
            spEdit.putString("FlicButtonNameKey", "");
        }
        if (!sp.contains("FlicButtonSingleClickKey")) {     // Flic button 1 single click operation
            // Flic button 1 defaults its single, double and long clicks to the int codes 1, 2 and
            // 3.
            spEdit.putInt("FlicButtonSingleClickKey",1);
        }
        if (!sp.contains("FlicButtonDoubleClickKey")) {     // Flic button 1 double click operation
            spEdit.putInt("FlicButtonDoubleClickKey",2);
        }
        if (!sp.contains("FlicButtonLongClickKey")) {     // Flic button 1 long click operation
            spEdit.putInt("FlicButtonLongClickKey",3);
        }

        // last Flic button clicked (held)
        if (!sp.contains("FlicButton_last_clickKey")) {     // Flic button 1 last click type
            spEdit.putString("FlicButton_last_clickKey","");
        }
        if (!sp.contains("FlicButton_click_counterKey")) {      // total
            spEdit.putInt("FlicButton_click_counterKey", 0);
        }

        // Flic Button 2
        if (!sp.contains("FlicButton2GrabbedKey")) { // Flic button 2 available
            spEdit.putBoolean("FlicButton2GrabbedKey", false);
        }
        if (!sp.contains("FlicButton2ConnectedKey")) { // Flic button 2 connected
            spEdit.putBoolean("FlicButton2ConnectedKey", false);
        }
        if (!sp.contains("FlicButton2ColorKey")) {          // Flic button 2 color
            spEdit.putString("FlicButton2ColorKey", "");
        }
        if (!sp.contains("FlicButton2NameKey")) {           // Flic button 2 name
            spEdit.putString("FlicButton2NameKey", "");
        }
        if (!sp.contains("FlicButton2UpClickKey")) {        // Flic button 2 up click operation
            // Both button 2 directions default to code 1.
            spEdit.putInt("FlicButton2UpClickKey",1);
        }
        if (!sp.contains("FlicButton2DownClickKey")) {      // Flic button 2 down click operation
            spEdit.putInt("FlicButton2DownClickKey",1);
        }

        // last Flic button clicked (pushed up or down)
        if (!sp.contains("FlicButton2_last_clickKey")) {           // Flic button 2 last click type
            spEdit.putString("FlicButton2_last_clickKey","");
        }
        if (!sp.contains("FlicButton2_click_counterKey")) {      // total
            spEdit.putInt("FlicButton2_click_counterKey", 0);
        }

        if (!sp.contains("FlicButton2_outdoorSoundKey")) {
            spEdit.putInt("FlicButton2_outdoorSoundKey", 0);
        }

        if (!sp.contains("FlicButtonOwnSoundUriKey")) {       // uri to own sound for Flic Button
            spEdit.putString("FlicButtonOwnSoundUriKey", "");
        }

        // status lines
        if (!sp.contains("Display_status_linesKey")) {
            spEdit.putBoolean("Display_status_linesKey", false);
        }
        // One apply commits every missing default together; when nothing was missing, the editor
        // has no changes to write.
        spEdit.apply();
    }


    /**
     * Formats seconds as h:mm without a sign: negative input loses its sign, so callers add "-"
     * themselves. Seconds are truncated and hours do not wrap. For example, 0 gives "0:00", -3900
     * gives "1:05" and 90000 gives "25:00".
     */
    protected static String secondsToStringTime(int timeSeconds) {
        int hour, minute;
        if (timeSeconds > 0) {
            hour = timeSeconds / 3600;
            minute = (timeSeconds - (hour * 3600)) / 60;
        } else {
            timeSeconds = timeSeconds * (-1);             // make positive
            hour = timeSeconds / 3600;
            minute = (timeSeconds - (hour * 3600)) / 60;
        }
        return String.valueOf(hour) + ":" + ((minute < 10) ? "0" : "") + String.valueOf(minute);
    }

    // detect and store available sensors
    protected static void checkSensors(Context receivedContext) {
        // Rebuilds the sensor availability and auto-selection flags on each call, overwriting any
        // use choice stored earlier. Each pair is reset to false before its scan, so a sensor the
        // device no longer reports ends up false. A later put for the same key in the same editor
        // replaces the earlier one.
        Boolean AccSensor = false;
        SharedPreferences sp = receivedContext.getSharedPreferences("SelreDor_midi_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor spEdit = sp.edit();

        // read which sensors are available
        SensorManager senMan = (SensorManager) receivedContext.getSystemService(Context.SENSOR_SERVICE);
        // TYPE_ALL returns every sensor. Each loop below scans this list for one type and stops at
        // the first match.
        List<Sensor> deviceSensors = senMan.getSensorList(Sensor.TYPE_ALL);
        spEdit.putBoolean("SensorAccAvail_Key", false);
        spEdit.putBoolean("SensorAccUse_Key", false);
        for (int i = 0; i < deviceSensors.size(); i++) {
            if (deviceSensors.get(i).getType() == Sensor.TYPE_ACCELEROMETER) {
                AccSensor = true;
                spEdit.putBoolean("SensorAccAvail_Key", true);
                // A found accelerometer is both marked available and selected for use.
                spEdit.putBoolean("SensorAccUse_Key", true);  // select automatically
                break;
            }
        }

        spEdit.putBoolean("SensorGyroAvail_Key", false);
        spEdit.putBoolean("SensorGyroUse_Key", false);
        for (int i = 0; i < deviceSensors.size(); i++) {
            // The Gyro keys are set from the uncalibrated magnetic field sensor type. That sensor
            // is selected only when no accelerometer was found, so a device with both ends with
            // available true and use false.
            if (deviceSensors.get(i).getType() == Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED) {
                spEdit.putBoolean("SensorGyroAvail_Key", true);
                if (!AccSensor) {
                    spEdit.putBoolean("SensorGyroUse_Key", true);  // select automatically if acc not available
                } else {
                    spEdit.putBoolean("SensorGyroUse_Key", false);
                }
                break;
            }
        }

        spEdit.putBoolean("SensorStepAvail_Key", false);
        spEdit.putBoolean("SensorStepUse_Key", false);
        for (int i = 0; i < deviceSensors.size(); i++) {
            if (deviceSensors.get(i).getType() == Sensor.TYPE_STEP_COUNTER) {
                spEdit.putBoolean("SensorStepAvail_Key", true);
                // The step counter is never selected automatically, and the reset above clears any
                // earlier use choice too.
                spEdit.putBoolean("SensorStepUse_Key", false);  // do not select automatically
                break;
            }
        }

        LocationManager locMan = (LocationManager) receivedContext.getSystemService(Context.LOCATION_SERVICE);
        // Checks whether the GPS or network provider is enabled in location settings right now,
        // not whether the hardware exists. The flag changes when the user toggles location.
        if ((locMan.isProviderEnabled(LocationManager.GPS_PROVIDER)) || (locMan.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            spEdit.putBoolean("SensorGpsAvail_Key", true);
        } else {
            spEdit.putBoolean("SensorGpsAvail_Key", false);
        }

        // All flags are committed in one apply.
        spEdit.apply();
    }

    /**
     * Consumes a pending movement event, marked by a non-empty LastActionModeKey. It records a new
     * smallest remaining time, restarts the countdown at full length and clears the marker. With
     * the marker empty, it writes nothing.
     */
    protected static void checkIfPhoneMotion(Context context) {
        SharedPreferences sp = context.getSharedPreferences("SelreDor_midi_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor spEdit = sp.edit();
        Resources res = context.getResources();

        // Reads the remaining time before it is reset below; the boxed Integer is unboxed in the
        // comparisons.
        Integer restTimeSec = sp.getInt("RestTimeSecKey", 0);
        Log.d("Sub.checkMotion", "LastActionMode=" + sp.getString("LastActionModeKey", ""));
        if (!sp.getString("LastActionModeKey", "").equals("")) {    // acc move made
            // The pattern gives the day without padding, a two-digit month, the full year and
            // 24-hour time, using the default locale.
            SimpleDateFormat df = new SimpleDateFormat("d.MM.yyy, HH:mm");
            String dateTime = df.format(Calendar.getInstance().getTime());

            // Only non-negative values below the stored minimum count, so an overdue negative time
            // is never recorded. For example, with a minimum of 18000 and rest 7200, the minimum
            // becomes 7200 and Status_5Key gets the label, "2:00 , " and the date and time.
            if ((restTimeSec < sp.getInt("MinRestTimeSecKey", 0)) && (restTimeSec >= 0)) {   // positive but actual rest time is smaller than the stored one
                if (!sp.getBoolean("SportModeKey", false)) {                    // used only when sport mode is not in use
                    spEdit.putInt("MinRestTimeSecKey", restTimeSec);
                    spEdit.putString("Status_5Key", res.getString(R.string.Smallest_time_rest) + secondsToStringTime(restTimeSec) + " , " + dateTime);
                }
            }

            // update REST TIME SECONDS
            if (!sp.getBoolean("SportModeKey", true)) {
                // Reads come from sp, not the pending editor, so this sees the committed sport
                // flag; the fallback true applies only when the key is missing. With checkPrefs
                // defaults, the countdown is reset to 18000 outside sport mode and 1800 in it.
                spEdit.putInt("RestTimeSecKey", sp.getInt("setTimeKey", 0));
            } else {
                // update sport mode rest time (remaining time)
                spEdit.putInt("RestTimeSecKey", sp.getInt("SportModeSetTimeKey", 0));
            }

            // reset mode i.e. remove alarm detected
            spEdit.putString("LastActionModeKey", "");         // mode message to empty

            // One apply commits the new minimum, status line, countdown and cleared marker
            // together.
            spEdit.apply();
        }
    }




    /**
     * Shows a two-button dialog and returns at once; the button callbacks run later on the UI
     * thread. The context must be able to host a dialog window, such as an Activity.
     */
    protected static void doShowLowBatAlert(Context context) {
        AlertDialog.Builder alertDial = new AlertDialog.Builder(context);
        final Resources res = context.getResources();

        alertDial.setTitle(res.getString(R.string.AppLabel));
        alertDial.setMessage(res.getString(R.string.Bat_almost_empty_disable));
        alertDial.setPositiveButton(res.getString(R.string.Disable), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The preferences are opened inside the callback, so the write happens only when
                // the disable button is tapped.
                SharedPreferences sp = context.getSharedPreferences("SelreDor_midi_SP_V1", Context.MODE_PRIVATE);
                SharedPreferences.Editor spEdit = sp.edit();

                PowerManager powerMan = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // isInteractive exists from API 20 (KITKAT_WATCH); older versions fall back to
                // isScreenOn.
                boolean screenOn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH
                        ? powerMan.isInteractive() : powerMan.isScreenOn();

                // low bat SMS disabled by user
                spEdit.putInt("BatLowAlarmCounterKey", 4);
                // Sets the counter to 4 whatever its previous value, then commits it with apply.
                spEdit.apply();

                // The toast is skipped when the device is not interactive, but the preference is
                // saved either way.
                if (screenOn) {     // show toast only if screen is on
                    Toast.makeText(context.getApplicationContext(), res.getString(R.string.Bat_almost_empty_disabled), Toast.LENGTH_LONG).show();
                }
                Log.d("Sub.doShowLowBatAlert:", "Low bat SMS disabled by user");
            }
        });
        alertDial.setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only closes the dialog; no preference changes.
                dialog.cancel();
            }
        });

        alertDial.show();
    }

}
