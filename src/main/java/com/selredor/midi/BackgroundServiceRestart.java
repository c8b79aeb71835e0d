package com.selredor.midi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

////**Class restarts the background service when it receives a broadcast

public class BackgroundServiceRestart extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedpreferences = context.getSharedPreferences("SelreDor_midi_SP_V1",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        Resources res = context.getResources();
        // Starts the service on every broadcast received; the main switch is not consulted here.
        context.startService(new Intent(context, BackgroundService.class));
        Log.d("BackgroundRestart", " onReceive");
        // Append Restart and Date and time to the "AlarmRecStatusKey"
        SimpleDateFormat formattedDate = new SimpleDateFormat("d.MM.yyy, HH:mm");
        Calendar calendar = Calendar.getInstance();
        String actTime = formattedDate.format(calendar.getTime());
        // "(R)" marks a restart by this receiver, versus "(M)" from AlarmReceiverMoni. The new
        // value replaces any earlier status, so only the latest event is kept.
        editor.putString("AlarmRecStatusKey", "(R)" +  res.getString(R.string.Watchdog_backgroung_error)  + actTime); //warning, Background Service has to be restarted
        editor.apply();
    }

}
