/*
 * Handles the broadcasts sent by notification actions. The int extra Notif_Key picks one of two
 * actions by comparing it with constants in MainActivity. The reset action copies the active
 * mode's rest time limit into RestTimeSecKey. The call action dials the stored first phone number
 * when calling is enabled and the CALL_PHONE permission is granted.
 */
package com.selredor.midi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

//----------------------------------------------
//----------------------------------------------

// Handles actions from the notification
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

// --- Read shared preferences data------
        SharedPreferences sharedpreferences = context.getApplicationContext().getSharedPreferences("SelreDor_midi_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        Integer TimeLimit;
        Integer Notif_Key;
        // An intent without the extra yields 0.
        Notif_Key = intent.getIntExtra("Notif_Key", 0);
        Log.d("Notif_receiver:",String.valueOf(Notif_Key));
        // Rest time reset notification
        if(Notif_Key == MainActivity.NOTIF_RECEIVER_RESET) {
// Set rest time limit seconds to shared preferences
                TimeLimit = 0;
                // SportModeKey counts as true when it was never stored, and both limits fall back
                // to 0; for example, with sport mode off and setTimeKey 90, RestTimeSecKey becomes
                // 90.
                if (sharedpreferences.getBoolean("SportModeKey", true))
                    TimeLimit = sharedpreferences.getInt("SportModeSetTimeKey", TimeLimit);
                else
                    TimeLimit = sharedpreferences.getInt("setTimeKey", TimeLimit);
                editor.putInt("RestTimeSecKey", TimeLimit);
                editor.apply();
                Log.d("Notif_receiver: ", "Reset rest time from notification");


// Direct call notification
            } else if (Notif_Key == MainActivity.NOTIF_RECEIVER_CALL_ICE){
            // Calling is enabled by default when Ena1CallKey has never been saved.
            if (sharedpreferences.getBoolean("Ena1CallKey", true)) {
                String Phone = sharedpreferences.getString("Phone1Key", "");
                Uri number;
                // Start phone call
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                // A missing Phone1Key gives an empty string, so the URI is just "tel:" with no
                // number.
                number = Uri.parse("tel:" + Phone);
                callIntent.setData(number);
                // A receiver's context is not an activity, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // ACTION_CALL needs CALL_PHONE; without that permission the call is silently
                // skipped and nothing is logged.
                if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.CALL_PHONE)
                        == PackageManager.PERMISSION_GRANTED) { // Call permission?
                    context.startActivity(callIntent);
                    Log.d("Notif_receiver: ", "ICE PHONE CALL" + Phone);
                }
            }
        }
    }
}
