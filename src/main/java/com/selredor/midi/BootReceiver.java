package com.selredor.midi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

//************************************* This class handles activating the "AlarmReceiver" alarm when the phone is powered up or restarted

public class BootReceiver extends BroadcastReceiver {
    private Context mContext;     //Context of the current app

    //The "onReceive" function of the BootReceiver class
    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;     //Context of the current app is allocated

        SharedPreferences sharedpreferences = mContext.getSharedPreferences("SelreDor_midi_SP_V1",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        Log.d("BootReceiver: ", intent.getAction());

        // Any other action delivered here is logged and ignored.
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            // Until onOffKey has been stored once, a reboot schedules nothing.
            if (sharedpreferences.contains("onOffKey")) {
                if (sharedpreferences.getBoolean("onOffKey", true)) { //If main switch is ON
                    boolean alarmUp;
                    //Check if AlarmReceiver has pending intent
                    Intent intentAlarm = new Intent(mContext, AlarmReceiver.class);    //intent passes toward the "AlarmReceiver" method
                    // make sure you don't re-create a pendingIntent if one is already created and is waiting
                    // in the background.
                    alarmUp = (PendingIntent.getBroadcast(mContext, 0, intentAlarm, PendingIntent.FLAG_NO_CREATE) != null);

                    //if alarm is not running, start it again
                    if (!alarmUp) { //If no alarm exists
                        //RESET Intent
                        intentAlarm = new Intent(mContext, AlarmReceiver.class);
                        // Flag 0 creates the PendingIntent with the same identity (request code 0)
                        // that AlarmReceiver later replaces with FLAG_CANCEL_CURRENT.
                        PendingIntent mAlarmSender = PendingIntent.getBroadcast(mContext, 0, intentAlarm, 0);
                        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                        // The first AlarmReceiver tick comes 60000 ms, one minute, after this
                        // point.
                        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, (SystemClock.elapsedRealtime() + 60000), mAlarmSender);
                        // Set true so that this first tick starts the service rather than stopping
                        // it.
                        editor.putBoolean("BackgroundServiceDoneKey", true);
                        editor.apply();
                        Log.d("BootReceiver: ", "AlarmReceiver started");
                    }
                    //START AlarmReceiver MONITOR
                    alarmUp = (PendingIntent.getBroadcast(mContext, 0, new Intent(mContext, AlarmReceiverMoni.class), PendingIntent.FLAG_NO_CREATE) != null);
                    if (!alarmUp) { //If no alarm exists
                        PendingIntent mAlarmSenderMoni = PendingIntent.getBroadcast(mContext, 0, new Intent(mContext, AlarmReceiverMoni.class), 0);
                        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                        // The monitor first runs 180000 ms, three minutes, after boot and then
                        // reschedules itself every hour.
                        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 180000, mAlarmSenderMoni);
                    }

                    //Append time and date to LastAction string
                    //Get current Date and time
                    Calendar calendar = Calendar.getInstance();
                    SimpleDateFormat timeStamp = new SimpleDateFormat("d.MM.yyy, HH:mm");
                    String actTime = timeStamp.format(calendar.getTime());

                    editor.putString("LastActionKey", "Reset after phone restart: "
                            + actTime);
                    editor.putString("LastActionModeKey", "PHONE RESTART");
                    //resetting GPS location on the first start
                    editor.putLong("LocLatiKey",0); //reset the latitude in shared preferences
                    editor.putLong("LocLongKey",0); //reset the longitude in shared preferences
                    editor.putBoolean("alarmRecFirsStart2Key",false);
                    // Restores the rest time from setTimeKey, or 0 if that was never set.
                    editor.putInt("RestTimeSecKey", sharedpreferences.getInt("setTimeKey",0));
                    //Resetting counters to zero
                    editor.putInt("AlarmCounterKey", 0);
                    editor.putInt("Alarm1CounterKey", 0);
                    editor.putInt("Alarm2CounterKey", 0);
                    editor.putInt("Alarm3CounterKey", 0);
                    editor.putBoolean("SportModeKey", false);
                    // This also creates the key that AlarmReceiverMoni requires. The service has
                    // until the first check, three minutes later, to set it true, or the monitor
                    // restarts it.
                    editor.putBoolean("AlarmRecToggleBitKey", false); //reset this toggle bit so that the first start is OK
                    editor.apply();
                }
            }
        }
    }
}
