/*
 * Handles SMS delivery reports sent as broadcasts with the action "SELREDOR_MIDI_SMS_DELIVERED".
 * When the result code is RESULT_OK, it reads the string extra "extra_key", and for "1", "2" or
 * "3" it stores 9999 in the matching alarm counter in the shared preferences file
 * "SelreDor_midi_SP_V1". A cancelled result is only logged, and any other action or result code
 * changes nothing.
 */
package com.selredor.midi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

public class SMSdeliveryBroadReceiver extends BroadcastReceiver {


    private static final String ACTION_SMS_DELIVERED = "SMS_DELIVERED";

    private SharedPreferences sharedpreferences;  // class for working with XML files
    private Resources res;                        // get strings.xml content


    @Override
    public void onReceive(Context context, Intent intent) {

        // Uses the same preferences file name as the rest of the app, so the counters written here
        // are the ones other code reads.
        sharedpreferences = context.getSharedPreferences("SelreDor_midi_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        res = context.getResources();


        String action = intent.getAction();
        // Broadcasts with any other action are ignored.
        if (action.equals("SELREDOR_MIDI_SMS_DELIVERED")) {
            // getResultCode gives the result that the sender set for this broadcast; codes other
            // than OK or CANCELED fall through without action.
            switch (getResultCode()) {
                case Activity.RESULT_OK:

                    Log.d("SMS deli", "SMS delivery ok ");

                    Bundle bundle = intent.getExtras();
                    Log.d("SMS deli", "intent is " + bundle);
                    if (bundle != null) {
                        String value = bundle.getString("extra_key");
                        Log.d("SMS deli", "value is " + value);

                        // modify alarm condition so the next alarm can be sent
                        if (value.equals("1")) {
                            editor.putInt("Alarm1CounterKey", 9999);
                        }
                        else if (value.equals("2")) {
                            editor.putInt("Alarm2CounterKey", 9999);
                        }
                        else if (value.equals("3")) {
                            editor.putInt("Alarm3CounterKey", 9999);
                        }
                        editor.apply();
                    }

                    break;
                case Activity.RESULT_CANCELED:
                    // A failed delivery leaves the alarm counters unchanged.
                    Log.d("SMS deli", "SMS delivery NOT OK!!!!");
                    Bundle bundle1 = intent.getExtras();
                    Log.d("SMS deli", "intent is " + bundle1);
                    if (bundle1 != null) {
                        String value = bundle1.getString("extra_key");
                        Log.d("SMS deli", "value is " + value);
                    }
                    break;
            }
        }
    }
}
