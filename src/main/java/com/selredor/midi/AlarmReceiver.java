package com.selredor.midi;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

//***************************** This class handles the 60 seconds (or 2 minutes in case of pause)
//***************************** scheduled alarm which starts a Background service when needed.

public class AlarmReceiver extends BroadcastReceiver {

    private Context  mContext;
    private boolean onOff; //status of the main switch
    private boolean sportMode; //status of the Sport mode
    private SharedPreferences sharedpreferences;
    private Resources res;
    private int deltaTimeInt;
    private long deltaTime;
    private long newTime;
    private long lastTime;
    private int minCounter;
    private double newLati = 0.0;
    private double newLong = 0.0;
    private SensorEventListener listener;
    GPSTracker gps;

    private float x;
    private float y;
    private float z;
    private float old_x;
    private float old_y;
    private float old_z;
    private float batteryPct;
    private SensorManager sensorMan;
    private float[] mGravity;
    private final float ACC_MOTION_LIMIT = 5.0f;
    private final float MAGN_MOTION_LIMIT = 15.0f;



    //The "onReceive" function of the AlarmReceiver class
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("AlarmRec: ", "onReceive start");
        mContext = context;

        res = mContext.getResources();
        Boolean pause;
        PendingIntent mAlarmSender;

        sharedpreferences = mContext.getSharedPreferences("SelreDor_midi_SP_V1",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedpreferences.edit();
        //READ "onOff" STATUS FROM SHARED PREFERENCES
        onOff = sharedpreferences.getBoolean("onOffKey",true);
        sportMode = sharedpreferences.getBoolean("SportModeKey", false);
        //READ start-end pause from SHARED PREFERENCES
        String start_pause = sharedpreferences.getString("startPauseTimeKey", "");
        String end_pause = sharedpreferences.getString("endPauseTimeKey", "");

        pause = false; // false

        // A pause window is only checked when both start and end times are stored. If either is
        // empty, the normal 60 second interval applies.
        if(start_pause.length()!=0 && end_pause.length()!=0 ) { //If pause is not empty
            pause = Sub.checkPause(start_pause, end_pause); // true if we are in pause section now
        }

        //CHECK if start Service successfully
        if(!sharedpreferences.getBoolean("BackgroundServiceDoneKey", false) || !onOff){
            //If not started then Stop service that was not started (in case)
            context.stopService(new Intent(context, BackgroundService.class));
        }else if(onOff ){
            // From API 26 a service started from the background must go through
            // startForegroundService, which requires the service to call startForeground soon
            // after.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //26
                mContext.startForegroundService(new Intent(mContext, BackgroundService.class));
            } else{
                mContext.startService(new Intent(mContext, BackgroundService.class));
            }
            // Clearing the flag means every later tick stops the service again until
            // AlarmReceiverMoni or BootReceiver sets it back to true.
            editor.putBoolean("BackgroundServiceDoneKey", false);
            editor.apply();
        }

        //Allocate the registered "AlarmReceiver" in the "AlarmManager" object of the system
        Intent intentAlarm = new Intent(mContext, AlarmReceiver.class);
        // Request code 0 with this component is the identity that BootReceiver and
        // AlarmReceiverMoni probe with FLAG_NO_CREATE. FLAG_CANCEL_CURRENT replaces any older
        // PendingIntent with that identity.
        mAlarmSender = PendingIntent.getBroadcast(mContext, 0, intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // The alarm is one-shot, so each run schedules the next one. The chain keeps going only
        // while the main switch is on.
        if(onOff) {

            Integer alarmRepeatTime;

            if(pause) { //We are in pause mode
                alarmRepeatTime = MainActivity.ALARMRECEIVER_DELAY_PAUSE; //every 2 minutes will be activated Alarm
            }else{
                alarmRepeatTime = MainActivity.ALARMRECEIVER_DELAY_NORMAL; //every 60 seconds will be activated Alarm
            }

            //Switch for Sport mode
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && sportMode) {
                am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, (SystemClock.elapsedRealtime() + alarmRepeatTime), mAlarmSender);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // API 23
                // From API 23 an exact alarm is used. The set() call below may be deferred and
                // batched by the system from API 19.
                am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, (SystemClock.elapsedRealtime() + alarmRepeatTime), mAlarmSender);
            } else {
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, (SystemClock.elapsedRealtime() + alarmRepeatTime), mAlarmSender);
            }
        } else{
            // Cancelling ends the chain, and it resumes only when AlarmReceiver is scheduled
            // again.
            am.cancel(mAlarmSender);
            NotificationManager nm =
                    (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes every notification posted by this app, not only those of the service.
            nm.cancelAll();
            Log.d("AlarmRec: ", "Alarm cancelled!!");
        }
        Log.d("AlarmRec: ", "onReceive end");

    }

}
