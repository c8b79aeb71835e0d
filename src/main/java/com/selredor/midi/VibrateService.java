package com.selredor.midi;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

public class VibrateService extends Service {
    CountDownTimer Count;
    private static long TIME_LIMIT = 10000;

    //shared pref vars
    private SharedPreferences sharedpreferences;
    private SharedPreferences.Editor editor;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("VibrateService: ", "onCreate");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){

        // Read on every start, so a changed silent setting applies to the next vibration.
        sharedpreferences = getSharedPreferences("SelreDor_midi_SP_V1", Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();

        Log.i("VibrateService: ", "onStart ,Received start id " + startId + ": " + intent);
        // Stops the service TIME_LIMIT ms (10 s) after this start, in place of an earlier start's
        // timer; the one-second ticks do nothing.
        if (Count != null) Count.cancel();
        Count = new CountDownTimer(TIME_LIMIT, 1000) {
            public void onTick(long millisUntilFinished) {

            }
            public void onFinish() {
                Log.d("VibrateService: ", "10sec count finished");
                stopSelf();
            }}.start();

        // Vibrate once with a pattern chosen by the silent mode setting.

        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE) ;

        // A missing SilentModeKey counts as silent, so the default is one 100 ms pulse.
        if(sharedpreferences.getBoolean("SilentModeKey", true)) {
            // No Sound
            long[] pattern = {0L,100L};
            v.vibrate(pattern, -1/*repeat = not*/);
        } else {
            // With Sound
            long[] pattern = {0L,1000L, 100L, 1000L, 100L, 2000L,100L,3000L};
            // Times alternate off and on from a zero delay: 7000 ms on plus 300 ms off ends at 7.3
            // s, inside the 10 s timer.
            v.vibrate(pattern, -1/*repeat = not*/);
        }

        // Tells the system to recreate the service after it has been killed.
        return START_STICKY;
    }
    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }
    @Override
    public void onDestroy() {
        // Cancelling keeps onFinish from running after the service is gone.
        Count.cancel();
        super.onDestroy();
        Log.d("VibrateService: ", "onDestroy");
    }
}
