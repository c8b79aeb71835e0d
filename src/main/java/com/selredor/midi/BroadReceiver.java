/*
 * Logs the action of each broadcast it receives and compares it with five action strings whose
 * branches are empty, so logging is the only visible effect.
 */
package com.selredor.midi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

// @ an empty broadcastreceiver, it only logs the received action

public class BroadReceiver extends BroadcastReceiver {
    private Context mContext;

    private SharedPreferences sharedpreferences;


    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;

        sharedpreferences = mContext.getSharedPreferences("SelreDor_midi_SP_V1",
                Context.MODE_PRIVATE);

        Log.d("BroadReceiver: ", intent.getAction());

        //No action is taken for these broadcasts
        if (intent.getAction().equals("android.intent.action.AIRPLANE_MODE")) {
        }
        // Each check is a separate if, not else-if, so every comparison runs even after a match;
        // since the five strings differ, at most one can match.
        if (intent.getAction().equals("android.intent.action.USER_PRESENT")) {
        }
        if (intent.getAction().equals("android.intent.action.ACTION_POWER_CONNECTED")) {
        }
        if (intent.getAction().equals("android.intent.action.ACTION_POWER_DISCONNECTED")) {
        }
        if (intent.getAction().equals("android.media.RINGER_MODE_CHANGED")) {
        }
    }
}
