/*
 * Logs the outcome of sent-SMS broadcasts that have the action "SELREDOR_MIDI_SMS_SENT". On
 * RESULT_OK it logs the extras and the "extra_key" string. Every other result code and action is
 * ignored, and nothing is stored.
 */
package com.selredor.midi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

public class SMSsendBroadReceiver extends BroadcastReceiver {

    private Resources res;                        // get strings.xml content


    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        res = context.getResources();


        // Broadcasts with any other action are ignored.
        if (action.equals("SELREDOR_MIDI_SMS_SENT")) {
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    Log.d("SMS send", "SMS send ok ");
                    Bundle bundle = intent.getExtras();
                    Log.d("SMS send", "intent is " + bundle);
                    if (bundle != null) {
                        String value = bundle.getString("extra_key");
                        Log.d("SMS send", "value is " + value);
                    }
                    break;
                // Cancelled and other result codes are deliberately left without any handling or
                // logging.
                case Activity.RESULT_CANCELED:
                    break;
                default:
                    break;
            }
        }
    }
}
