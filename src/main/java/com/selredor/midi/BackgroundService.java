/*
 * Runs one watchdog cycle each time the service is created, with nearly all state kept in the
 * "SelreDor_midi_SP_V1" preference file so that counters survive between instances. onCreate does
 * the work in order: it goes to the foreground on API 26+, records the ringer mode, reads the
 * battery, measures the seconds since the previous cycle and counts the rest time down. It then
 * checks time away from places, low battery and an expired rest time, escalating through up to
 * three contacts by SMS and phone call. Last, it registers one-shot accelerometer and
 * magnetic-field listeners. Each listener stores a new reference position when motion passes its
 * threshold and unregisters itself, and the service stops once both accOK and magnOK are true. The
 * helper methods use the sharedpreferences and res fields set in onCreate, so they only work after
 * it has run.
 */
package com.selredor.midi;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The whole cycle runs from onCreate, so one cycle happens per service instance; onStartCommand
 * adds nothing beyond the sticky return.
 */
public class BackgroundService extends Service {

    /**
     * Application context, used for preferences, system services and activity starts, because
     * these outlive this service instance.
     */
    private Context mContext;
    private SharedPreferences sharedpreferences;
    /**
     * Resources for notification, toast and SMS texts; set in onCreate and read by the helpers and
     * listeners.
     */
    private Resources res;

    /**
     * Boot-relative timestamps in milliseconds; lastTime comes from the stored stamp of the
     * previous cycle.
     */
    private long lastTime;
    private long newTime;
    /**
     * Milliseconds since the previous cycle. deltaTimeInt holds the same span in whole seconds,
     * and the rest, sport and away counters add or subtract it.
     */
    private long deltaTime;
    private int deltaTimeInt;
    /**
     * Monitoring switch. onCreate reads it twice, and only the second read (default false)
     * controls the rest of the cycle.
     */
    private boolean onOff;

    /**
     * Coordinates filled only by the pre-alarm step in onCreate; the SMS helpers declare their own
     * locals of the same name.
     */
    private double newLati = 0;
    private double newLong = 0;

    /**
     * Replaced by a new tracker each time a location is needed, in onCreate and in both SMS
     * helpers.
     */
    GPSTracker gps;

    private SensorManager sensorMan;
    /**
     * Copy of the latest sensor values, shared by both listeners.
     */
    private float[] mGravity;

    /**
     * Current reading taken by whichever listener fired last; the two listeners overwrite these in
     * turn.
     */
    private float x;
    private float y;
    private float z;
    /**
     * Stored reference position, loaded from preferences before the difference is computed.
     */
    private float old_x;
    private float old_y;
    private float old_z;
    /**
     * Completion flags: true means no reading is awaited from that sensor. Whichever listener sets
     * its flag second stops the service.
     */
    private boolean accOK;
    private boolean magnOK;
    /**
     * Only read and cleared by the listeners; when true at the end, VibrateService is started.
     */
    private boolean vibrateNeeded;

    /**
     * Thresholds for the summed absolute axis change; each is multiplied by the user sensitivity,
     * so sensitivity 2.0 makes the accelerometer limit 10.
     */
    private final float ACC_MOTION_LIMIT = 5f;
    private final float MAGN_MOTION_LIMIT = 20f;

    /**
     * Instance field, so it starts at 0 in every new service and is 1 after onCreate.
     */
    private int minCounter;
    /**
     * Battery charge in percent; it stays 100 when the level can't be read, so the low-battery
     * paths then never fire.
     */
    private float batteryPct;

    public BackgroundService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        res = getResources();

        mContext = getApplicationContext();
        sharedpreferences = mContext.getSharedPreferences("SelreDor_midi_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // First read of the switch with default true; it is overwritten at the second read below
        // before anything uses it.
        onOff = sharedpreferences.getBoolean("onOffKey", true);
        Log.d("Backgroundservice ","onCreate");


        // On API 26+ the foreground notification is posted first, before the longer work below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground();
        }


        // The screen state only decides whether toasts are shown; isInteractive exists from API
        // 20, isScreenOn is used below that.
        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        boolean screenOn = false;
        if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && powerManager.isInteractive()) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH && powerManager.isScreenOn()) ) {
            screenOn = true;
        }


        // Maps the ringer mode into two flags that doAlert reads: silent gives both true, vibrate
        // gives only do-not-disturb, and normal clears both. Any other mode leaves the stored
        // flags unchanged.
        AudioManager am =(AudioManager)getSystemService(Context.AUDIO_SERVICE);
        switch(am.getRingerMode()){
            case AudioManager.RINGER_MODE_SILENT:
                Log.i("BackgroundService","Ringermode: Silent mode");
                editor.putBoolean("SilentModeKey", true);
                editor.putBoolean("DoNotDisturbModeKey", true);
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                Log.i("BackgroundService","Ringermode: Vibrate mode");
                editor.putBoolean("SilentModeKey", false);
                editor.putBoolean("DoNotDisturbModeKey", true);
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                Log.i("BackgroundService","Ringermode: Normal mode");
                editor.putBoolean("SilentModeKey", false);
                editor.putBoolean("DoNotDisturbModeKey", false);
                break;
        }
        editor.apply();



        // Force Alarm recorder to check and fix the settings, if necessary
        editor.putBoolean("AlarmRecToggleBitKey", true);

        // From here onOff defaults to false, so monitoring is off until the key has been stored.
        onOff = sharedpreferences.getBoolean("onOffKey", false);
        String startPauseTimeStr;
        String endPauseTimeStr;

        // A pause applies only when both times are set; with either string empty, pauseOn stays
        // false.
        startPauseTimeStr = sharedpreferences.getString("startPauseTimeKey", "");
        endPauseTimeStr = sharedpreferences.getString("endPauseTimeKey", "");

        boolean pauseOn = false;
        if (!startPauseTimeStr.isEmpty() && !endPauseTimeStr.isEmpty()) {
            pauseOn = Sub.checkPause(startPauseTimeStr, endPauseTimeStr);
        }

        // Sport mode overrides any pause, so the rest time keeps counting and warnings are still
        // issued.
        boolean sportModeActive = sharedpreferences.getBoolean("SportModeKey", true);

        if (sportModeActive) {
            pauseOn = false;
        }


        // Battery level check

        batteryPct = 100f;
        // Treated as not charging unless the battery broadcast says so; a full battery that is not
        // actively charging also counts as not charging.
        boolean batChargingState = false;
        //---- Battery level check START ----

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // Registering a null receiver for the sticky battery broadcast returns its last
                // value without subscribing.
                Intent intent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Level scaled to percent, for example level 45 with scale 100 gives 45.0; the
                // float cast keeps the fraction, so 1 of 3 gives 33.3.
                batteryPct = level * 100 / (float) scale;


                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // Only the CHARGING status counts; FULL or NOT_CHARGING leave this false.
                batChargingState = status == BatteryManager.BATTERY_STATUS_CHARGING;


            } catch (Exception e) {
                e.printStackTrace();
                // When the battery can't be read, all three battery-SMS options are switched off
                // once, so the warning and toast don't repeat each cycle.
                if (sharedpreferences.getBoolean("Ena1BatKey", true) ||
                        sharedpreferences.getBoolean("Ena2BatKey", true) ||
                        sharedpreferences.getBoolean("Ena3BatKey", true)
                        ) {
                    editor.putBoolean("Ena1BatKey", false);
                    editor.putBoolean("Ena2BatKey", false);
                    editor.putBoolean("Ena3BatKey", false);
                    editor.apply();
                    Log.d("BackgroundService ", "BATTERY LEVEL MONITORING NOT POSSIBLE THIS VERSION!!");
                    if (screenOn) {
                        Toast.makeText(mContext, res.getString(R.string.Toast_bat_level_not_possible), Toast.LENGTH_LONG).show();
                    }
                }
            }


            //----  Battery level check END ---
        } else {
            // API level below 19
            editor.putBoolean("Ena1BatKey", false);
            // Below API 19 battery monitoring is always disabled, with no toast.
            editor.putBoolean("Ena2BatKey", false);
            editor.putBoolean("Ena3BatKey", false);
            editor.apply();
            Log.d("BackgroundService ", "BATTERY LEVEL MONITORING NOT POSSIBLE THIS VERSION!!");
        }


        // Below 5% and not charging, no location tracker is created in this cycle.
        boolean requestGPS = true;
        if (batteryPct < 5f && batChargingState == false) {
            requestGPS = false;
            Log.d("BackgroundService ", " NO LOCATION REQUEST, BATTERY <5%");
        }

        // Generate GPS position
        if (onOff && requestGPS) {

            // A tracker is created only outside airplane mode and when monitoring is needed: not
            // paused, in sport mode, or with place monitoring on.
            if(!sharedpreferences.getBoolean("AirPlaneModeKey", true) &&
                    (!pauseOn || sportModeActive || sharedpreferences.getBoolean("Place_MonitoringOnKey", true) ) ) {

                gps = new GPSTracker(mContext);

            }
        }

        // Incremented on a fresh instance, so the value is always 1 here.
        minCounter++;

        // Fix start time
        if (!sharedpreferences.getBoolean("alarmRecFirsStartKey", false)) {
            // First-ever run: resets the date keys and step and sport counters, and stores the
            // current time as the previous stamp so the first delta is near zero.
            newTime = SystemClock.elapsedRealtime();

            final Calendar c = Calendar.getInstance();
            final int mDay = c.get(Calendar.DAY_OF_MONTH);
            final int mMonth = c.get(Calendar.MONTH);

            editor.putInt("DayOfMonthKey", mDay);
            editor.putInt("MontfOfYearKey", mMonth);
            editor.putInt("StepCountKey", 0);
            editor.putInt("StepDistCountKey", 0);
            editor.putInt("SportModeStepsKey", 0);
            editor.putInt("SportModeDistanceKey", 0);
            editor.putBoolean("alarmRecFirsStartKey", true);
            // This apply also commits the pending AlarmRecToggleBitKey write made above.
            editor.putLong("alarmRecPrevTimeKey", newTime);
            editor.putLong("alarmRecLifeCounterKey", 0);
            editor.putLong("alarmLongestTimeDiffKey", 0);
            editor.apply();
            Log.d("BackgroundService ","Restart");
        }

        // A second one-time flag that only resets the previous-time stamp.
        if (!sharedpreferences.getBoolean("alarmRecFirsStart2Key", false)) {
            newTime = SystemClock.elapsedRealtime();

            editor.putBoolean("alarmRecFirsStart2Key", true);
            editor.putLong("alarmRecPrevTimeKey", newTime);
            editor.apply();
            Log.d("BackgroundService ","Restart 2");
        }

        // Check if Step Count day has changed from previous
        final Calendar c = Calendar.getInstance();
        // Day and month are compared with the stored values to reset the daily step counters when
        // the day changes.
        final int mDay = c.get(Calendar.DAY_OF_MONTH);
        final int mMonth = c.get(Calendar.MONTH);

            // Only the day of the month is compared: a change from the 5th to the 6th resets the
            // steps, and so does a change to the same day number one month later.
            if(mDay != sharedpreferences.getInt("DayOfMonthKey",0)) {
                editor.putInt("DayOfMonthKey", mDay);
                editor.putInt("StepCountKey", 0);
                editor.putInt("StepDistCountKey", 0);
                editor.putBoolean("stepCountFirsStartKey", false);
                editor.apply();
            }


        // Only the month is stored; it triggers no reset here.
        if (mMonth != sharedpreferences.getInt("MontfOfYearKey", 0)) {
            editor.putInt("MontfOfYearKey", mMonth);
            editor.apply();
        }

        // calculate time difference
        lastTime = sharedpreferences.getLong("alarmRecPrevTimeKey", 0);
        // elapsedRealtime counts from boot. A previous stamp stored before a reboot can be larger
        // than the new value; then the time since boot is counted for that cycle.
        newTime = SystemClock.elapsedRealtime();
        // For example, previous stamp 600000 and now 900000 give 300000 ms; after a reboot,
        // previous 5000000 and now 120000 give 120000.
        deltaTime = newTime - lastTime;
        if (deltaTime < 0) deltaTime = newTime;
        // Integer division drops the milliseconds: 300999 ms becomes 300 s.
        deltaTimeInt = (int) (deltaTime / 1000L);
        editor.putLong("alarmRecPrevTimeKey", newTime);
        // Life counter of completed cycles; the longest gap seen is kept in milliseconds.
        editor.putLong("alarmRecLifeCounterKey", sharedpreferences.getLong("alarmRecLifeCounterKey", 0) + 1);

        if (deltaTime > sharedpreferences.getLong("alarmLongestTimeDiffKey", 0)) {
            editor.putLong("alarmLongestTimeDiffKey", deltaTime);
        }


        editor.apply();

        if (onOff && !pauseOn) {
            // The rest time counts down only while monitoring and not paused, and it can go
            // negative. For example, 900 s with a 300 s gap becomes 600; 100 s becomes -200.
            editor.putInt("RestTimeSecKey", sharedpreferences.getInt("RestTimeSecKey", 0) - deltaTimeInt);
            editor.apply();
        }


        // Sport time counts up by the same gap whenever monitoring and sport mode are on, paused
        // or not.
        if (onOff && sharedpreferences.getBoolean("SportModeKey", true)) {
            Integer sportModeTimeInt = sharedpreferences.getInt("SportModeTimeKey", 0);
            editor.putInt("SportModeTimeKey", sportModeTimeInt + deltaTimeInt);
            editor.apply();
        }




        // Check if phone has been in motion
        Sub.checkIfPhoneMotion(mContext);

        //----PLACE MONITORING START--------

        if (onOff && sharedpreferences.getBoolean("Place_MonitoringOnKey", true)) {

            // Any active place resets the away timer to 0; otherwise the timer grows by the gap in
            // seconds.
            if ( sharedpreferences.getBoolean("Place1LocKey", true) ||
                    sharedpreferences.getBoolean("Place2LocKey", true) ||
                    sharedpreferences.getBoolean("Place3LocKey", true) ) {

                // A place location is active, reset the away timer
                editor.putInt("Place_AwayTimeActKey", 0);
            } else {

                editor.putInt("Place_AwayTimeActKey", sharedpreferences.getInt("Place_AwayTimeActKey", 0) + deltaTimeInt);
            }
            editor.apply();



            // If set away time exceeded and alarm not yet sent, try to send alarm
            if(sharedpreferences.getInt("Place_AwayTimeActKey", 0) > sharedpreferences.getInt("Place_MaxTimeSetKey", 0) * 60 ) {

                // The set time is in minutes: 30 gives 1800 s, so an away time of 1900 fires. Each
                // cycle sends only the first enabled tier whose flag is still false, so tiers 1, 2
                // and 3 go out on successive cycles.
                if(sharedpreferences.getBoolean("Place_EnableAlarm1Key", true) &&
                        !sharedpreferences.getBoolean("Place_Alarm1Key", false) ) {

                    if (sharedpreferences.getBoolean("Ena1SMSKey", true) ) {
                        sendEmergencySMS(1, 2);
                    }
                    if (sharedpreferences.getBoolean("Ena1CallKey", true)) {
                        callPhone(1);
                    }

                    // These flags are committed by the apply after the if/else; they stop the same
                    // tier from repeating.
                    editor.putBoolean("Place_Alarm1Key", true);

                } else if(sharedpreferences.getBoolean("Place_EnableAlarm2Key", true) &&
                        !sharedpreferences.getBoolean("Place_Alarm2Key", false) ) {


                        if (sharedpreferences.getBoolean("Ena2SMSKey", true) ) {
                            sendEmergencySMS(2, 2);
                        }
                        if (sharedpreferences.getBoolean("Ena2CallKey", true)) {
                            callPhone(2);
                        }

                        editor.putBoolean("Place_Alarm2Key", true);

                } else if(sharedpreferences.getBoolean("Place_EnableAlarm3Key", true) &&
                        !sharedpreferences.getBoolean("Place_Alarm3Key", false) ) {


                        if (sharedpreferences.getBoolean("Ena3SMSKey", true) ) {
                            sendEmergencySMS(3, 2);
                        }
                        if (sharedpreferences.getBoolean("Ena3CallKey", true)) {
                            callPhone(3);
                        }

                        editor.putBoolean("Place_Alarm3Key", true);
                }


            } else {
                // When the away time is back at or below the limit, all tiers are re-armed.
                editor.putBoolean("Place_Alarm1Key", false);
                editor.putBoolean("Place_Alarm2Key", false);
                editor.putBoolean("Place_Alarm3Key", false);
            }

            editor.apply();





        } else { // Set/Clear
            // With place monitoring off, the away timer, place flags and status strings are
            // cleared so a later start begins fresh.
            editor.putInt("Place_AwayTimeActKey", 0);

            editor.putBoolean("Place1LocKey", false);
            editor.putBoolean("Place2LocKey", false);
            editor.putBoolean("Place3LocKey", false);
            editor.putString("Place1StatusKey", "");
            editor.putString("Place2StatusKey", "");
            editor.putString("Place3StatusKey", "");

            editor.apply();
        }


        //----PLACE MONITORING END--------



        Integer restTimeSec = sharedpreferences.getInt("RestTimeSecKey", 0);

        // The longest gap is stored in milliseconds and shown in seconds; the rest time is shown
        // in whole minutes.
        Log.d("BackgroundService ","Counter=" + String.valueOf( sharedpreferences.getLong("alarmRecLifeCounterKey", 0)) );
        Log.d("BackgroundService ","delta time=" + String.valueOf(deltaTimeInt));
        Log.d("BackgroundService ","longest delta time=" + String.valueOf( (sharedpreferences.getLong("alarmLongestTimeDiffKey", 0))/1000L ) + "sec");
        Log.d("BackgroundService ","rest time=" + String.valueOf(restTimeSec/60) + "min");

        // Shows the status notification when enabled; the same call is made whether or not the
        // keyguard is locked. Otherwise every notification of the app is cancelled.
        if ( sharedpreferences.getBoolean("EnableNotifKey", false) ) {
            KeyguardManager myKM = (KeyguardManager)mContext.getSystemService(Context.KEYGUARD_SERVICE);
            if(myKM.inKeyguardRestrictedInputMode()) {
                //it is locked
                Sub.addNotification(mContext, onOff, restTimeSec, pauseOn, sharedpreferences.getString("Phone1Key", "")  );
            } else {
                //it is not locked
                Sub.addNotification(mContext, onOff, restTimeSec, pauseOn, sharedpreferences.getString("Phone1Key", "")  );
            }
        } else {
            // Disable the notification
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }

//---- Battery level low Notif START ----
        if (sharedpreferences.getBoolean("Ena1BatKey", true) ||
                sharedpreferences.getBoolean("Ena2BatKey", true) ||
                sharedpreferences.getBoolean("Ena3BatKey", true)
            ) {


            // Only below the user limit and not charging; for example, with limit 5, 4.5% fires
            // and 5.0% does not.
            if (batteryPct <  sharedpreferences.getInt("BatLowLimitKey", 0) && batChargingState == false) {
                editor.putBoolean("BatLowAlarmKey", true);

                // Send SMS ASAP, set wait counter
                Integer counter = sharedpreferences.getInt("BatLowAlarmCounterKey", 0);


                // A stored step counter makes the low-battery handling advance one step per cycle.
                // Step 0 notifies and opens the main activity, step 1 sends SMS, step 2 alerts,
                // and step 3 repeats the wait notice without advancing. This method never advances
                // the counter to 4.
                switch (counter) {
                    case 0:
                        // Add bat low notification
                        counter++;
                        Sub.addNotification2(mContext,  res.getString(R.string.Battery_very_low));
                        doAlertOpenMainActivity();
                        doAlert();
                        if (screenOn) {
                            Toast.makeText(mContext, res.getString(R.string.Battery_very_low), Toast.LENGTH_LONG).show();
                        }

                        Log.d("BackgroundService ", "Battery very low <3%, 1st step");
                        break;

                    // Sends the battery SMS to each contact whose battery option is on, then
                    // clears BatLowAlarmKey.
                    case 1:
                        // Send location data
                        counter++;
                        if (!sharedpreferences.getBoolean("Ena1BatKey", true) &&
                                !sharedpreferences.getBoolean("Ena2BatKey", true) &&
                                !sharedpreferences.getBoolean("Ena3BatKey", true)
                            ) {
                            Sub.addNotification2(mContext, res.getString(R.string.Battery_very_low));
                            doAlert();
                            if (screenOn) {
                                Toast.makeText(mContext, res.getString(R.string.Battery_very_low), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // At least one is enabled
                            if (sharedpreferences.getBoolean("Ena1BatKey", true)) {
                                    sendEmergencySMS(1, 1);
                            }
                            if (sharedpreferences.getBoolean("Ena2BatKey", true)) {
                                    sendEmergencySMS(2, 1);
                            }
                            if (sharedpreferences.getBoolean("Ena3BatKey", true)) {
                                sendEmergencySMS(3, 1);
                            }

                            Sub.addNotification2(mContext, res.getString(R.string.Battery_very_low_SMS_sent));
                            doAlert();

                            // Now must be set false so that location msg won't be sent over and over again
                            editor.putBoolean("BatLowAlarmKey", false);

                            if (screenOn) {
                                Toast.makeText(mContext, res.getString(R.string.Battery_very_low_SMS_sent), Toast.LENGTH_LONG).show();
                            }
                        }

                        Log.d("BackgroundService ", "Battery very low <3%, 2nd step");
                        break;

                    // Third cycle: alert again with the matching text, then advance to the resting
                    // step 3.
                    case 2:
                        // Wait 1
                        counter++;


                        if (!sharedpreferences.getBoolean("Ena1BatKey", true) &&
                                !sharedpreferences.getBoolean("Ena2BatKey", true) &&
                                !sharedpreferences.getBoolean("Ena3BatKey", true)
                            ) {
                            Sub.addNotification2(mContext, res.getString(R.string.Battery_very_low));
                            doAlert();
                            if (screenOn) {
                                Toast.makeText(mContext, res.getString(R.string.Battery_very_low), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            doAlert();
                            Sub.addNotification2(mContext, res.getString(R.string.Battery_very_low_SMS_sent));
                            if (screenOn) {
                                Toast.makeText(mContext, res.getString(R.string.Battery_very_low_SMS_sent), Toast.LENGTH_LONG).show();
                            }
                        }

                        Log.d("BackgroundService ", "Battery very low <3%, 3rd step");
                        break;

                    // Steady state: the counter stays 3, so only this notice repeats each cycle
                    // until power returns.
                    case 3:
                        // Notify, do not increase the counter, no further actions
                        Sub.addNotification2(mContext, res.getString(R.string.Battery_very_low_waiting_power));
                        if (screenOn) {
                            Toast.makeText(mContext, res.getString(R.string.Battery_very_low_waiting_power), Toast.LENGTH_LONG).show();
                        }
                        Log.d("BackgroundService ", "Battery very low <3%, 4th step. JUST WAIT POWER!");
                        break;

                    case 4:
                        // Notify, do not increase the counter, no further actions
                        Sub.addNotification2(mContext, res.getString(R.string.Battery_very_low_SMS_disabled));
                        if (screenOn) {
                            Toast.makeText(mContext, res.getString(R.string.Battery_very_low_SMS_disabled), Toast.LENGTH_LONG).show();
                        }
                        Log.d("BackgroundService ", "Battery very low <3%, 5th step. DISABLED BY USER, JUST WAIT POWER!");
                        break;
                }

                // The counter is saved after the switch; the reset branches below return it to 0
                // once the battery recovers or charging starts.
                editor.putInt("BatLowAlarmCounterKey", counter);
                editor.apply();

            } else {
                editor.putBoolean("BatLowAlarmKey", false);
                editor.putInt("BatLowAlarmCounterKey", 0);
                editor.apply();
            }


        } else {
            // With every battery option off, the alarm state is cleared each cycle.
            editor.putBoolean("BatLowAlarmKey", false);
            editor.putInt("BatLowAlarmCounterKey", 0);
            editor.apply();
        }
//---- Battery level low Notif END ----



        // Get max panic rest time
        Integer panicMaxTimeInt = -9999;

        // Check panic mode status
        if( sharedpreferences.getBoolean("PanicAlertKey", true) ) {
            // In panic mode the rest time is forced to -9999, below every delay threshold below,
            // so escalation starts at once.
            restTimeSec = panicMaxTimeInt;
        }

        // Rest time expired: alarm the friends in order, each after its own delay
        if ( restTimeSec < 2 )  {

            // Contact n qualifies once the rest time passes minus its delay plus 2. For example,
            // delay 600 gives -598, so -700 qualifies. Each contact gets at most 3 SMS cycles and
            // is called only on the first. The else-if chain reaches contact 2 only after contact
            // 1 is used up or not set.
            if(restTimeSec < sharedpreferences.getInt("Alarm1DelayKey", 0)*-1 + 2 &&
                    sharedpreferences.getString("Phone1Key", "").length() > 2 &&
                    sharedpreferences.getInt("Alarm1CounterKey", 0) < 3) {

                // Make call once
                if (sharedpreferences.getBoolean("CallFriend1Key", true) && sharedpreferences.getInt("Alarm1CounterKey",0) < 1 ) {
                    callPhone(1);
                }

                if (sharedpreferences.getBoolean("Ena1SMSKey", true) ) {
                    sendSMSMessage(1);
                    doAlert();
                    Sub.addNotification2(mContext, res.getString ( R.string.Watchdog_has_sent_alarm) );
                }

                // Add alarm counter
                editor.putInt("Alarm1CounterKey", sharedpreferences.getInt("Alarm1CounterKey", 0) + 1);
                editor.apply();


            } else if( (restTimeSec < sharedpreferences.getInt("Alarm2DelayKey", 0)*-1 + 2 &&
                    sharedpreferences.getString("Phone2Key", "").length() > 2  &&
                    sharedpreferences.getInt("Alarm2CounterKey", 0) < 3) ) {

                // Contact 2 uses Ena2CallKey, while contact 1 uses CallFriend1Key; in both cases
                // the call is made only while the counter is 0.
                if (sharedpreferences.getBoolean("Ena2CallKey", true) ) {
                    if (sharedpreferences.getInt("Alarm2CounterKey", 0) < 1) callPhone(2);   // call once, as friend 1
                }

                if (sharedpreferences.getBoolean("Ena2SMSKey", true) ) {
                    sendSMSMessage(2);
                    doAlert();
                    Sub.addNotification2(mContext, res.getString ( R.string.Watchdog_has_sent_alarm) );
                }


                // Add alarm counter
                editor.putInt("Alarm2CounterKey", sharedpreferences.getInt("Alarm2CounterKey", 0) + 1);
                editor.apply();


            } else if(restTimeSec < sharedpreferences.getInt("Alarm3DelayKey", 0)*-1 + 2  &&
                    sharedpreferences.getString("Phone3Key", "").length() > 2  &&
                    sharedpreferences.getInt("Alarm3CounterKey", 0) < 3) {

                if (sharedpreferences.getBoolean("Ena3CallKey", true) ) {
                    if (sharedpreferences.getInt("Alarm3CounterKey", 0) < 1) callPhone(3);   // call once, as friend 1
                }

                if (sharedpreferences.getBoolean("Ena3SMSKey", true) ) {
                    sendSMSMessage(3);
                    doAlert();
                    Sub.addNotification2(mContext,  res.getString ( R.string.Watchdog_has_sent_alarm) );
                }

                // Add alarm counter
                editor.putInt("Alarm3CounterKey", sharedpreferences.getInt("Alarm3CounterKey", 0) + 1);
                editor.apply();


            } else {
                // End preference updates for negative rest time

                // JUST RESET PANIC BUTTON the hard way in order to
                // prevent over and over RANDOM SMS SENDING by accident when phone number is not set

                editor.putBoolean("PanicAlertKey", false); // Set panic alert false
                // Reached when no contact qualifies: all are used up, unset, or their delays not
                // yet passed. Clearing the panic flag stops the -9999 override in later cycles.
                editor.apply();

            }
        }


        // Count alarms if rest time small
        if (restTimeSec < 2 && sharedpreferences.getInt("AlarmCounterKey", 0) < 6 && !pauseOn ) {
            // Counts cycles spent expired, up to 6; a non-zero count suppresses the 2- and
            // 4-minute warnings below.
            editor.putInt("AlarmCounterKey", sharedpreferences.getInt("AlarmCounterKey", 0) + 1);
            editor.apply();

        } // do lose alert & location to notification at 2min
        else if (restTimeSec < 122 && sharedpreferences.getInt("AlarmCounterKey", 0) == 0 && !pauseOn) {  // rest tym small under 2min (=120sec) and no alarm counted yet

            // About 2 minutes left (below 122 s) with nothing counted yet: alert, read a location,
            // and warn that an alarm will be sent soon.
            doAlert();

            gps = new GPSTracker(mContext);
            newLati = gps.getLatitude();
            newLong = gps.getLongitude();

            Sub.addNotification2(mContext,  res.getString ( R.string.Watchdog_send_alarm_soon) );

        } // do lost alert at early 4min
        else if (restTimeSec < 242 && sharedpreferences.getInt("AlarmCounterKey", 0) == 0 && !pauseOn && !sportModeActive) {  // rest tym small under 4min (=240sec) and no alarm counted yet

            // About 4 minutes left (below 242 s): early warning only, skipped in sport mode. For
            // example, 200 s warns here, but 100 s takes the branch above.
            doAlert();
            Sub.addNotification2(mContext,  res.getString ( R.string.Watchdog_send_alarm_soon) );

        } else if (restTimeSec >= 242 ) { // Reset alarm counters
            // With 242 s or more left, all alarm counters are re-armed for the next expiry.
            editor.putInt("AlarmCounterKey", 0);
            editor.putInt("Alarm1CounterKey", 0);
            editor.putInt("Alarm2CounterKey", 0);
            editor.putInt("Alarm3CounterKey", 0);
            editor.apply();
        }





        // Use sensors to detect motion
        boolean accUse = sharedpreferences.getBoolean("SensorAccUse_Key", true);
        // The magnetic sensor use is stored under a key that mentions a gyro.
        boolean magnUse = sharedpreferences.getBoolean("SensorGyroUse_Key", true);


        // Sensors are read only while monitoring is on and panic mode is off; otherwise any
        // listeners are removed and the service stops.
        if(onOff && (accUse || magnUse) && !sharedpreferences.getBoolean("PanicAlertKey", true) ) {

            sensorMan = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);

            if(accUse) {
                Sensor accelerometer = sensorMan.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

                // false means a reading is still awaited. A disabled sensor, or one that can't be
                // registered, is marked done up front, so the other listener alone can stop the
                // service.
                accOK = !sensorMan.registerListener(AccListener, accelerometer,   SensorManager.SENSOR_DELAY_NORMAL);
            } else {
                // A disabled sensor counts as already done.
                accOK = true;
            }

            if (magnUse) {
                Sensor magnField = sensorMan.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
                // Uses the uncalibrated magnetic field; a failed registration marks it done, as
                // for the accelerometer.
                magnOK = !sensorMan.registerListener(MagnListener, magnField,   SensorManager.SENSOR_DELAY_NORMAL);
            } else {
                magnOK = true;
            }
            // No listener to wait for: end Service
            if (accOK && magnOK) stopSelf();
        } else {
            // Final close sensor(s)
            sensorMan = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
            // Removes both listeners in case an earlier path left them registered, then ends the
            // cycle.
            Sensor sensor = sensorMan.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor != null) {
                sensorMan.unregisterListener(AccListener, sensor);
                Log.d("BackgroundService ", "final unregisterListener: Accelorometer");
            }
            sensor = sensorMan.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
            if (sensor != null) {
                sensorMan.unregisterListener(MagnListener, sensor);
                Log.d("BackgroundService ", "final unregisterListener: Magnetic field");
            }

            // end Service
            stopSelf();
        }


        Log.d("BackgroundService ","onCreate end");

    }


    /**
     * Builds a low-importance channel and an ongoing notification that opens MainActivity, then
     * promotes the service to the foreground with it. Creating the same channel again with the
     * same id leaves it in place.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startForeground() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        String CHANNEL_ID = "channel-01";
        String CHANNEL_DESC = res.getString(R.string.Notification_channel);

        // Create notification
        String title = res.getString(R.string.Notif_title) + " " + sharedpreferences.getString("dogNameKey","") ;
        String usableTextStr = res.getString(R.string.Notification_channel);
        int notifyId = MainActivity.NOTIFICATION_NR_BACK;
        NotificationCompat.Builder mBuilder;



        Intent openActivityIntent = new Intent(this, MainActivity.class);

        // Request code 0 with no flags, so an existing matching PendingIntent is reused.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, openActivityIntent, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_DESC,
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setTicker("setTicker")
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setContentText(usableTextStr)
                .setContentIntent(contentIntent);


        Notification notification = mBuilder.build();
        notificationManager.notify(notifyId, notification);
        // Makes this service a foreground service under the same id just posted.
        startForeground(notifyId, notification);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("BackgroundService ", "onStart ,Received start id " + startId + ": " + intent);
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }


    /**
     * Sound is played only when the last recorded ringer mode was normal and barking is enabled.
     * Vibration follows its own setting and ignores the ringer mode.
     */
    protected void doAlert() {

        if(!sharedpreferences.getBoolean("DoNotDisturbModeKey", true)) {

            //play sound if enabled
            if (sharedpreferences.getBoolean("EnableDogBarkKey", true)) {
                MediaPlayer mPlayer;
                try {
                    // create returns a prepared player, or null on failure; a null leads to an
                    // exception that the catch below logs.
                    mPlayer = MediaPlayer.create(getApplicationContext(), R.raw.koira);

                    if (mPlayer.isPlaying()) {
                        mPlayer.stop();
                        mPlayer.release();

                        mPlayer = MediaPlayer.create(getApplicationContext(), R.raw.koira);
                    }
                    // Released on completion, so each alert uses its own player once.
                    mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();   // played once: free the player
                        }
                    });
                    mPlayer.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // do vibra always (even if in silent mode)
        if (sharedpreferences.getBoolean("EnableVibrateKey", true)) {
            Vibrator v = (Vibrator)getSystemService(VIBRATOR_SERVICE);

            // Start without a delay

                if (sharedpreferences.getBoolean("SilentModeKey", true)) {

                    // Vibration patterns list the delay first, then alternate on and off times in
                    // ms; -1 means no repeat. Silent mode gives one 100 ms pulse, and otherwise
                    // two 1 s pulses 100 ms apart.
                    long[] pattern = {0, 100};
                    v.vibrate(pattern, -1);

                } else {
                    long[] pattern = {0, 1000, 100, 1000};
                    v.vibrate(pattern, -1);
                }

        }
    }


    /**
     * Brings MainActivity to the front; NEW_TASK is required when starting an activity from a
     * non-activity context.
     */
    protected void doAlertOpenMainActivity() {

        final Intent intent = new Intent(mContext, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);


    }


    /**
     * Builds the check-in message for contact 1–3: the stored text plus, if enabled for that
     * contact, a map query with the coordinates. Any other number leaves the phone empty, so
     * nothing is sent.
     */
    protected void sendSMSMessage(Integer userNbr) {

        String phoneNo="";
        String message = "";
        Boolean enableLoc = false;


        switch( userNbr ) {

            case 1: phoneNo = sharedpreferences.getString("Phone1Key", "");
                    enableLoc = sharedpreferences.getBoolean("Ena1LocKey", true);
                    break;

            case 2: phoneNo = sharedpreferences.getString("Phone2Key", "");
                    enableLoc = sharedpreferences.getBoolean("Ena2LocKey", true);
                    break;

            case 3: phoneNo = sharedpreferences.getString("Phone3Key", "");
                    enableLoc = sharedpreferences.getBoolean("Ena3LocKey", true);
                    break;
        }

        message = sharedpreferences.getString("messageKey", "");

        double newLati = 0;
        double newLong = 0;

        // Use GPS location if allowed to do so
        DecimalFormat dfGPS = new DecimalFormat("#0.00000");
        // Asks a new tracker for a fix, or opens its settings prompt when no provider is
        // available; exceptions are logged and leave the coordinates at 0.
        if (enableLoc) {


                try {
                    gps = new GPSTracker(mContext);

                    // check if GPS enabled
                    if (gps.canGetLocation()) {
                        newLati = gps.getLatitude();
                        newLong = gps.getLongitude();
                    } else {
                        // can't get location
                        // GPS or Network is not enabled
                        // Ask user to enable GPS/network in settings
                        gps.showSettingsAlert();
                    }
                    gps.stopUsingGPS();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            // If either coordinate is exactly 0, both are taken from the last stored position,
            // saved as the raw bits of a double in a long.
            if ( newLati == 0 || newLong == 0) {
                // GPS returns zero, get location from generated coords from previous execution cycle (timers)
                newLati = Double.longBitsToDouble( sharedpreferences.getLong("LocLatiKey", 0) );
                newLong = Double.longBitsToDouble( sharedpreferences.getLong("LocLongKey", 0) );
            }

                // Add map coords to emergency message completing it with geo location
                message = message + " " + "maps.google.com/maps?q=";
                // Five decimals in a fixed format; a comma decimal separator and the Unicode minus
                // of some locales are replaced. For example, -12.5 in such a locale becomes
                // "-12.50000".
                message = message + dfGPS.format(newLati).replace(",", ".").replace("\u2212", "-");
                message = message + ",";
                message = message + dfGPS.format(newLong).replace(",", ".").replace("\u2212", "-");
        }







        // Sends only with SEND_SMS granted and a number longer than 2 characters; otherwise it
        // does nothing.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {


            if(phoneNo.length() > 2) {
                // Preparing ok to send with available phone number and permission
                sendSMS(phoneNo, message, userNbr);

                Log.d("BackgroundService"," SMS sent to: " + phoneNo + ": " + message);

            }
        }


    }


    /**
     * Starts a direct call to contact 1–3 when the number has more than 2 characters and
     * CALL_PHONE is granted; otherwise it does nothing.
     */
    protected void callPhone(Integer userNbr) {

        String phoneNo="";


        switch( userNbr ) {

            case 1: phoneNo = sharedpreferences.getString("Phone1Key", "");
                break;

            case 2: phoneNo = sharedpreferences.getString("Phone2Key", "");
                break;

            case 3: phoneNo = sharedpreferences.getString("Phone3Key", "");
                break;

        }


        if(phoneNo.length() > 2) {

            Intent intent = new Intent(Intent.ACTION_CALL);
            String uri = "tel:"+ phoneNo ;
            intent.setData(Uri.parse(uri));
            // NEW_TASK is needed because the call activity is started from a service context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {

                mContext.startActivity(intent);
                Log.d("BackgroundService ", "PHONE CALL " + uri);


            }

        }

    }


    /**
     * Sends an alarm SMS of type 1 (the stored battery text) or type 2 (the left-home text); any
     * other type gives an empty text. Unlike sendSMSMessage, it has no fallback to the stored
     * position, so a missing fix sends coordinates 0.
     */
    protected void sendEmergencySMS(Integer userNbr, Integer emergencyType) {

        String phoneNo="";
        String message = "";
        Boolean enableLoc = false;


        switch( userNbr ) {

            case 1: phoneNo = sharedpreferences.getString("Phone1Key", "");
                enableLoc = sharedpreferences.getBoolean("Ena1LocKey", true);
                break;

            case 2: phoneNo = sharedpreferences.getString("Phone2Key", "");
                enableLoc = sharedpreferences.getBoolean("Ena2LocKey", true);
                break;

            case 3: phoneNo = sharedpreferences.getString("Phone3Key", "");
                enableLoc = sharedpreferences.getBoolean("Ena3LocKey", true);
                break;

        }


        // Get message text according to the emergency type
        if ( emergencyType == 1 ) {
            message = sharedpreferences.getString("messageBatKey", "");
        }
        else if ( emergencyType == 2 ) {

                message = res.getString(R.string.Homeloc_left_home);

        }

        double newLati = 0;
        double newLong = 0;



        // Use GPS location if allowed to do so
        DecimalFormat dfGPS = new DecimalFormat("#0.00000");
        // Same location lookup as in sendSMSMessage.
        if (enableLoc) {

            try {
                gps = new GPSTracker(mContext);

                // check if GPS enabled
                if (gps.canGetLocation()) {
                    newLati = gps.getLatitude();
                    newLong = gps.getLongitude();
                } else {
                    // can't get location
                    // GPS or Network is not enabled
                    // Ask user to enable GPS/network in settings
                    gps.showSettingsAlert();
                }
                gps.stopUsingGPS();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Add map coords to emergency message completing it with geo location
            message = message + " " + "maps.google.com/maps?q=";
            message = message + dfGPS.format(newLati).replace(",", ".").replace("\u2212", "-");
            message = message + ",";
            message = message + dfGPS.format(newLong).replace(",", ".").replace("\u2212", "-");

        }


        // Prepare to send message
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {


            // The same permission and number-length checks apply as in sendSMSMessage.
            if(phoneNo.length() > 2) {
                // Preparing ok to send with available phone number and permission

                SmsManager smsManager = SmsManager.getDefault();

                // On API 22+, getSubscriptionId is probed; if it throws, the manager for
                // subscription id 1 is used instead.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    // Fall back to a fixed subscription if the default one is not available
                    Log.d("BackgroundService ", "Checking SubscriptionId");
                    try {
                        int subscriptionId = smsManager.getSubscriptionId();

                        Log.d("BackgroundService ", "SubscriptionId is " + subscriptionId);
                    } catch (Exception e) {
                        Log.d("BackgroundService ", e.getMessage());

                        int fixedSubscriptionId = 1;

                        Log.d("BackgroundService ", "Fixed SubscriptionId to" + String.valueOf(fixedSubscriptionId));
                        smsManager = SmsManager.getSmsManagerForSubscriptionId(fixedSubscriptionId);
                    }
                }

                // Split into SMS-sized parts and sent without sent or delivery callbacks.
                ArrayList<String> parts = smsManager.divideMessage(message);
                smsManager.sendMultipartTextMessage(phoneNo, null, parts, null, null);
                Log.d("BackgroundService", " Bat low SMS:" + phoneNo);


            }
        }


    }



    /**
     * Sends a multipart SMS with sent and delivered broadcasts carrying the contact number as a
     * string under "extra_key".
     */
    private void sendSMS(String phoneNo, String message, Integer userNbr) {


        // ---when the SMS has been sent---
        String SENT = "SELREDOR_MIDI_SMS_SENT";
        String DELIVERED = "SELREDOR_MIDI_SMS_DELIVERED";

        Intent sentIntent = new Intent(SENT);
        sentIntent.putExtra("extra_key", String.valueOf(userNbr));
        Intent deliveryIntent = new Intent(DELIVERED);
        deliveryIntent.putExtra("extra_key", String.valueOf(userNbr));

        // Both use request code 0 with FLAG_CANCEL_CURRENT, so each call cancels the previous
        // PendingIntent of the same action and replaces it with one holding the new contact
        // number.
        PendingIntent sentPI = PendingIntent.getBroadcast(mContext, 0, sentIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent deliverPI = PendingIntent.getBroadcast(mContext, 0, deliveryIntent, PendingIntent.FLAG_CANCEL_CURRENT);


        SmsManager smsManager = SmsManager.getDefault();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Fall back to a fixed subscription if the default one is not available
            Log.d("BackgroundService ", "Checking SubscriptionId");
            try {
                int subscriptionId = smsManager.getSubscriptionId();

                Log.d("BackgroundService ", "SubscriptionId is " + subscriptionId);
            } catch (Exception e) {
                Log.d("BackgroundService ", e.getMessage());

                int fixedSubscriptionId = 1;

                Log.d("BackgroundService ", "Fixed SubscriptionId to" + String.valueOf(fixedSubscriptionId));
                smsManager = SmsManager.getSmsManagerForSubscriptionId(fixedSubscriptionId);
            }
        }

        ArrayList<String> parts = smsManager.divideMessage(message);
        ArrayList<PendingIntent> sents = new ArrayList<PendingIntent>();
        ArrayList<PendingIntent> delivers = new ArrayList<PendingIntent>();


        // The callback lists must have one entry per part, and every part reports through the same
        // two PendingIntents.
        for(int i=0; i<parts.size(); i++) {
            sents.add(sentPI);
            delivers.add(deliverPI);
        }


        smsManager.sendMultipartTextMessage(phoneNo, null, parts, sents, delivers);

    }



    @Override
    public void onDestroy() {
        super.onDestroy();

        SharedPreferences.Editor editor = mContext.getSharedPreferences("SelreDor_midi_SP_V1", Context.MODE_PRIVATE).edit();

        // Final close sensor(s)
        SensorManager sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            sensorManager.unregisterListener(AccListener, sensor);
            Log.d("BackgroundService ", "unregisterListener: Accelorometer ");
        }
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
        if (sensor != null) {
            sensorManager.unregisterListener(MagnListener, sensor);
            Log.d("BackgroundService ", "unregisterListener: Magnetic Field ");
        }

        editor.putBoolean("BackgroundServiceDoneKey", true);
        editor.apply();
        Log.d("BackgroundService ","onDestroy");

    }


    /**
     * One-shot accelerometer listener: it compares the first reading with the stored reference,
     * saves the new position if it moved enough, writes a status line, unregisters itself and may
     * stop the service.
     */
    SensorEventListener AccListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {

            // The values array is copied before it is read.
            mGravity = event.values.clone();

                x = mGravity[0];
                y = mGravity[1];
                z = mGravity[2];

                sharedpreferences = mContext.getSharedPreferences("SelreDor_midi_SP_V1", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();


                // The reference position defaults to 0 on each axis, so the first reading usually
                // counts as motion.
                old_x = sharedpreferences.getFloat("Pos_xKey", 0);
                old_y = sharedpreferences.getFloat("Pos_yKey", 0);
                old_z = sharedpreferences.getFloat("Pos_zKey", 0);

                float x_diff=x-old_x;
                float y_diff=y-old_y;
                float z_diff=z-old_z;

                // check if values change. Diff form norm gravity when in a static position
                float diffTot=StrictMath.abs(x_diff)+StrictMath.abs(y_diff)+StrictMath.abs(z_diff);

                // The L1 distance is compared with 5 times the sensitivity. For example, with
                // sensitivity 1 and stored (0,0,9.8), a reading of (3,0,7) gives 3+0+2.8=5.8 > 5,
                // so the new position is saved. With sensitivity 0, any change above 0 is saved.
                if(diffTot > ACC_MOTION_LIMIT * sharedpreferences.getFloat("SensorSensitivity_Key", 0f) )
                {

                    final Calendar ca = Calendar.getInstance();
                    SimpleDateFormat dft = new SimpleDateFormat("d.MM.yyy, HH:mm");
                    String dateString = dft.format(ca.getTime());


                    //save position
                    if ( !sharedpreferences.getBoolean("SportModeDisSensorsKey", true) ) {
                        // The last-action text is recorded only when sport mode is not disabling
                        // the sensors, but the position is always updated.
                        editor.putString("LastActionKey", res.getString ( R.string.Motion_acc_changed ) + dateString);
                        editor.putString("LastActionModeKey", "ACC MOTION CHANGED");
                    }

                    editor.putFloat("Pos_xKey", x);
                    editor.putFloat("Pos_yKey", y);
                    editor.putFloat("Pos_zKey", z);

                    editor.apply();
                }





            // The status line is written for every reading, moved or not.
            DecimalFormat df = new DecimalFormat("0.00");
            String statusStr = res.getString ( R.string.Motion_acc_status ) + " " +
                    "x:" + df.format(x) + " y:" +  df.format(y) + " z:" +  df.format(z) + ",  sumDiff:" + df.format(diffTot);
            editor.putString("Status_1Key", statusStr);
            editor.apply();

            Log.d("BackgroundService ",statusStr);


            // Unregistering after one event makes this listener one-shot per cycle.
            SensorManager sensorMan = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
            Sensor sensor = sensorMan.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor != null) {
                sensorMan.unregisterListener(this, sensor);
                Log.d("BackgroundService ", "unregisterListener: Accelorometer " + event.sensor.getType());
            }

            // If the magnetic reading is already done, this is the last callback and it ends the
            // service.
            accOK = true;
            if(magnOK) {

                if(vibrateNeeded) {
                    Intent vibrateIntent = new Intent(mContext, VibrateService.class);
                    mContext.startService(vibrateIntent);
                }
                vibrateNeeded=false;

                stopSelf();
            }



        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

            Log.d("BackgroundService ","Accuracy:Sensor:" + sensor + "Acc= " + String.valueOf(accuracy) );

        }
    };


    /**
     * One-shot magnetic-field listener that mirrors the accelerometer one, with its own Pos2 keys,
     * Status_2Key and the 20× sensitivity limit.
     */
    SensorEventListener MagnListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {

            mGravity = event.values.clone();

            x = mGravity[0];
            y = mGravity[1];
            z = mGravity[2];

            sharedpreferences = mContext.getSharedPreferences("SelreDor_midi_SP_V1",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();


            // Its reference is stored separately from the accelerometer position, under the Pos2
            // keys.
            old_x = sharedpreferences.getFloat("Pos2_xKey", 0);
            old_y = sharedpreferences.getFloat("Pos2_yKey", 0);
            old_z = sharedpreferences.getFloat("Pos2_zKey", 0);


            float x_diff=x-old_x;
            float y_diff=y-old_y;
            float z_diff=z-old_z;

            // check if values change from the stored position
            float diffTot=StrictMath.abs(x_diff)+StrictMath.abs(y_diff)+StrictMath.abs(z_diff);

            // For example, sensitivity 1 needs a summed change above 20 units before the new
            // position is stored.
            if(diffTot > MAGN_MOTION_LIMIT * sharedpreferences.getFloat("SensorSensitivity_Key", 0f) )
            {

                final Calendar ca = Calendar.getInstance();
                SimpleDateFormat dft = new SimpleDateFormat("d.MM.yyy, HH:mm");
                String dateString = dft.format(ca.getTime());


                //save position

                if ( !sharedpreferences.getBoolean("SportModeDisSensorsKey", true) ) {
                    editor.putString("LastActionKey", res.getString ( R.string.Motion_magn_changed ) + dateString);
                    editor.putString("LastActionModeKey", "MAGN.FIELD MOTION CHANGED");
                }

                editor.putFloat("Pos2_xKey", x);
                editor.putFloat("Pos2_yKey", y);
                editor.putFloat("Pos2_zKey", z);

                editor.apply();
            }




            DecimalFormat df = new DecimalFormat("0.00");
            String statusStr = res.getString ( R.string.Motion_magn_status ) + " " +
                    "x:" + df.format(x) + " y:" +  df.format(y) + " z:" +  df.format(z) + ",  sumDiff:" + df.format(diffTot);
            editor.putString("Status_2Key", statusStr);
            editor.apply();

            Log.d("BackgroundService ",statusStr);


            // Removes itself after the first event, so only one reading is taken per cycle.
            SensorManager sensorMan = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
            Sensor sensor = sensorMan.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
            if (sensor != null) {
                sensorMan.unregisterListener(this, sensor);
                Log.d("BackgroundService ", "unregisterListener: Magn.field " + event.sensor.getType());

            }

            // Whichever listener finishes second calls stopSelf, which triggers onDestroy.
            magnOK = true;
            if(accOK) {

                if(vibrateNeeded) {

                    Intent vibrateIntent = new Intent(mContext, VibrateService.class);
                    mContext.startService(vibrateIntent);
                }
                vibrateNeeded=false;

                stopSelf();
            }



        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

            Log.d("BackgroundService ","Accuracy:Sensor:" + sensor + "Acc= " + String.valueOf(accuracy) );

        }
    };


}
