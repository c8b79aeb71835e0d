package com.selredor.midi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

//**Class regularly checks if background service is running and sets the AlarmReceiver alarm if needed

public class AlarmReceiverMoni extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedpreferences = context.getSharedPreferences("SelreDor_midi_SP_V1",
                Context.MODE_PRIVATE);
        Intent intentAlarm;

        SharedPreferences.Editor editor = sharedpreferences.edit();

        Resources res = context.getResources();

        //Check if service is running now or not, put status in sharedpreferences
        if (sharedpreferences.contains("AlarmRecToggleBitKey")) {
            // Everything here, including rescheduling this hourly check, runs only once
            // AlarmRecToggleBitKey exists. BootReceiver writes that key, and without it the
            // monitor chain ends here.
            if(sharedpreferences.getBoolean("onOffKey", true)) {
                // The bit is cleared on every check. If it is still false an hour later, the
                // service is taken as not running.
                if (sharedpreferences.getBoolean("AlarmRecToggleBitKey", true)) { //true if service is running
                    // Everything is OK
                    editor.putBoolean("AlarmRecToggleBitKey", false);
                    editor.apply();
                    Log.d("AlarmRecMoni: ", "BackgroundService is running");
                } else { //If service is not running this is error
                    // ELSE SERVICE IS NOT RUNNING, START SERVICE AND ALARMRECEIVER
                    Log.d("AlarmRecMoni: ", "ERROR, BackgroundService NOT running!!");
                    //CHECK if AlarmReceiver is running
                    intentAlarm = new Intent(context, AlarmReceiver.class);    //intent passes toward the "AlarmReceiver" method
                    // FLAG_NO_CREATE returns null instead of creating one, so this only tests
                    // whether AlarmReceiver's PendingIntent with request code 0 exists.
                    boolean alarmRunning = (PendingIntent.getBroadcast(context, 0, intentAlarm, PendingIntent.FLAG_NO_CREATE) != null);
                    if (!alarmRunning) {
                        //START Alarm
                        PendingIntent mAlarmSender;
                        mAlarmSender = PendingIntent.getBroadcast(context, 0, intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // The first AlarmReceiver tick comes one second from now, and from then on
                        // it reschedules itself.
                        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, (SystemClock.elapsedRealtime() + 1000), mAlarmSender);
                        // Set so that the next AlarmReceiver run starts the service instead of
                        // stopping it.
                        editor.putBoolean("BackgroundServiceDoneKey", true); //new Background Service is started
                        editor.apply();
                        Log.d("AlarmRecMoni: ", "ERROR,AlarmReceiver NOT running, started again!!");
                    }
                    //START Intent Service
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //26
                        context.startForegroundService(new Intent(context, BackgroundService.class));
                    } else {
                        context.startService(new Intent(context, BackgroundService.class));
                    }
                    //Reset the sensor registration flag
                    editor.putBoolean("SensorStepReg_Key", false);
                    // Append date and time to the "AlarmRecStatus"
                    SimpleDateFormat formattedDate = new SimpleDateFormat("d.MM.yyy, HH:mm");
                    Calendar calendar = Calendar.getInstance();
                    String actTime = formattedDate.format(calendar.getTime());
                    // The "(M)" prefix tells this restart apart from the "(R)" entry written by
                    // BackgroundServiceRestart. The time follows the message text directly, and
                    // the value replaces any earlier status.
                    editor.putString("AlarmRecStatusKey", "(M)" + res.getString(R.string.Watchdog_backgroung_error) + actTime); //Error, Background Service and AlarmReceiver restarted again
                }
            } else { // !ONOFF if the main switch is OFF
                // Cleared so that a stale true cannot pass the first check after the switch is
                // turned on again.
                editor.putBoolean("AlarmRecToggleBitKey", false); //reset this toggle bit so later we can see if this first start is OK
            }

            // Commits the sensor flag and status string written after the earlier apply.
            editor.apply();

            //RE-TRY to set Alarm for AlarmReceiverMoni

            Intent mIntent = new Intent(context, AlarmReceiverMoni.class); //AlarmReceiverMoni is the monitor for the background service
            // This shares request code 0 with AlarmReceiver's PendingIntent but targets a
            // different component, so the two never replace each other.
            PendingIntent mAlarmSender = PendingIntent.getBroadcast(context, 0, mIntent, PendingIntent.FLAG_CANCEL_CURRENT); //To create a new Alarm
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (sharedpreferences.getBoolean("onOffKey", true)) { //if switch is ON
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // API 23
                    // 3600000 ms is one hour. setAndAllowWhileIdle lets the check fire during
                    // Doze.
                    am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3600000, mAlarmSender); // Wakes up the device and fires the pending intent in one hour from now, also during Doze
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3600000, mAlarmSender);
                } else {

                    am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3600000, mAlarmSender);
                }
            } //If OFF alarm will not be started
            else {
                // With the switch off, the monitor stays stopped until it is scheduled again, as
                // BootReceiver does after a restart.
                am.cancel(mAlarmSender);
                Log.d("AlarmRecMoni: ", "Alarm cancelled!!");
            }
        }

    }

}
