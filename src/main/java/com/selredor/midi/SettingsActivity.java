/*
 * Lets the user view and change the app's stored settings, all kept in the "SelreDor_midi_SP_V1"
 * shared preferences. onCreate loads each checkbox, the alarm message and the battery limit from
 * that store, then attaches click listeners that write each new checkbox state straight back.
 * Three options (notification action, location, call) are refused unless the matching runtime
 * permission is already granted; the box is unchecked again and nothing is stored. On API 23 and
 * up it colours the power button by whether battery optimization is ignored, and prompts for an
 * exemption if it is not. The remaining public methods take a View and open dialogs or system
 * screens; the menu opens the app's other activities.
 */
package com.selredor.midi;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Reassigned in onResume; the listeners below do not use it and fetch the same store again by
     * name.
     */
    private SharedPreferences sharedpreferences;

    private TextView alarmMessage;
    private CheckBox permNotif;
    private CheckBox permNotifAction;
    private CheckBox permVibrate;
    private CheckBox permDogBark;
    private CheckBox permLocation;
    private CheckBox permCall;
    private CheckBox permPanicAck;
    private Button openSettings;
    private Button powerMode;
    private Button btnBatLowLim;
    private double latitude ;
    private double longitude;
    private float accuracy;
    private long locTime;
    private Resources res ;
    GPSTracker2 gps;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.settings_toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.icon_white_arrow);
        res = getResources();
        toolbar.setOverflowIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_stat_menu));

        permNotif = (CheckBox) findViewById(R.id.permNotifCheckBox);
        permNotifAction = (CheckBox) findViewById(R.id.permNotifActionCheckBox);
        permVibrate = (CheckBox) findViewById(R.id.permVibrateCheckBox);
        permDogBark = (CheckBox) findViewById(R.id.permDogBarkCheckBox);
        permLocation = (CheckBox) findViewById(R.id.permLocationCheckBox);
        permCall = (CheckBox) findViewById(R.id.permCallCheckBox);
        permPanicAck = (CheckBox) findViewById(R.id.permPanicAckCheckBox);
        alarmMessage = (TextView)findViewById(R.id.AlarmMessage);
        openSettings = (Button)findViewById(R.id.openSettings);
        powerMode = (Button)findViewById(R.id.btnPowerMode);
        btnBatLowLim = (Button)findViewById(R.id.btnBatLowLim);

        res = getResources();
        // The store name must match the one used in every handler here and in TermsActivity, or
        // values would be split across separate files.
        sharedpreferences = this.getApplicationContext().getSharedPreferences("SelreDor_midi_SP_V1", MODE_PRIVATE);

        // Every default is false, so on a fresh install all boxes start unchecked until the user
        // turns them on.
        permNotif.setChecked(sharedpreferences.getBoolean("EnableNotifKey", false));
        permNotifAction.setChecked(sharedpreferences.getBoolean("EnableNotifActionKey", false));
        permVibrate.setChecked(sharedpreferences.getBoolean("EnableVibrateKey", false));
        permDogBark.setChecked(sharedpreferences.getBoolean("EnableDogBarkKey", false));
        // Only the first of the three location keys is read for display, though the location
        // listener always writes all three together.
        permLocation.setChecked(sharedpreferences.getBoolean("Ena1LocKey", false));
        permCall.setChecked(sharedpreferences.getBoolean("CallFriend1Key", false));
        permPanicAck.setChecked(sharedpreferences.getBoolean("PanicAlertAckKey", false));


        this.alarmMessage.setText(sharedpreferences.getString("messageKey","") );
        // With nothing saved yet the button shows "0".
        btnBatLowLim.setText(String.valueOf(sharedpreferences.getInt("BatLowLimitKey",0)));

            // Doze +
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = this.getPackageName();
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            // Not exempt gives a yellow "Disable" button, exempt gives a green "Done" one; the
            // look is set only here in onCreate, not in onResume.
            if(!pm.isIgnoringBatteryOptimizations(packageName)) {
                powerMode.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.button_own_yellow));
                powerMode.setText(res.getString(R.string.Disable));
            }
            else {
                powerMode.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.button_own_green));
                powerMode.setText(res.getString(R.string.Done));
            }
        }


        // The exemption prompt appears on every creation of this activity, rotations included, for
        // as long as the app is not exempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = this.getPackageName();
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            if(!pm.isIgnoringBatteryOptimizations(packageName)) {
                android.app.AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(res.getString(R.string.BatOpt_titel));
                alert.setMessage(res.getString(R.string.BatOpt_text));

                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        String packageName = SettingsActivity.this.getPackageName();
                        Intent intent = new Intent();

                        // Opens the system's per-app exemption request for this package, given as
                        // a "package:" URI.
                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + packageName));
                        startActivity(intent);

                    }
                });

                alert.show();
            }
        }

        // Doze -



        permNotif.setOnClickListener(new View.OnClickListener() {
            // By the time onClick runs the checkbox has already toggled, so isChecked gives the
            // new state that is written.
            public void onClick(View v) {
                SharedPreferences.Editor editor = getSharedPreferences("SelreDor_midi_SP_V1", MODE_PRIVATE).edit();
                if (permNotif.isChecked() == true) {

                    editor.putBoolean("EnableNotifKey", true);
                    editor.apply();
                }
                else {

                    editor.putBoolean("EnableNotifKey", false);
                    editor.apply();

                }
            }
        });

        permNotifAction.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = getSharedPreferences("SelreDor_midi_SP_V1", MODE_PRIVATE).edit();
                if (permNotifAction.isChecked() == true) {
                    // The permission is only checked, never requested here; if it is missing the
                    // stored value is left as it was and the box is unchecked again so the screen
                    // matches the store.
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), //Sallitko tämän ohjelman...
                            Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {//.. soittaa puheluita
                        Toast.makeText(getApplicationContext(), res.getString(R.string.Enable_to_call_phone_missing_permission), Toast.LENGTH_LONG).show();
                        permNotifAction.setChecked(false);
                    } else {
                        editor.putBoolean("EnableNotifActionKey", true);
                        editor.apply();
                    }
                }
                else {
                    editor.putBoolean("EnableNotifActionKey", false);
                    editor.apply();

                }
            }
        });


        permVibrate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = getSharedPreferences("SelreDor_midi_SP_V1", MODE_PRIVATE).edit();
                if (permVibrate.isChecked() == true) {

                    editor.putBoolean("EnableVibrateKey", true);
                    editor.apply();
                }
                else {

                    editor.putBoolean("EnableVibrateKey", false);
                    editor.apply();

                }
            }
        });

        permDogBark.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = getSharedPreferences("SelreDor_midi_SP_V1", MODE_PRIVATE).edit();
                if (permDogBark.isChecked() == true) {
                    try {
                        // Plays the bundled sound once as a preview. Any failure inside the try,
                        // such as create returning null, is printed and swallowed, and the
                        // preference is still stored below either way.
                        MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.koira);
                        if (mp.isPlaying()) {
                            mp.stop();
                            mp.release();
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.koira);
                        }
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            public void onCompletion(MediaPlayer player) {
                                // Releasing on completion frees the player, since no reference to
                                // it is kept once this listener returns.
                                player.release();   // played once: free the player
                            }
                        });
                        mp.start();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    editor.putBoolean("EnableDogBarkKey", true);
                    editor.apply();
                }
                else {

                    editor.putBoolean("EnableDogBarkKey", false);
                    editor.apply();

                }
            }
        });

        permLocation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                SharedPreferences.Editor editor = getSharedPreferences("SelreDor_midi_SP_V1", MODE_PRIVATE).edit();
                if (permLocation.isChecked() == true) {
                    // Same guard pattern as the call options, but for fine location: without it
                    // granted nothing is written and the box reverts.
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), //Sallitko tämän ohjelman...
                            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {//.. sijainnin tietoja
                        Toast.makeText(getApplicationContext(), res.getString(R.string.Enable_to_send_Location_missing_in_permission), Toast.LENGTH_LONG).show();
                        permLocation.setChecked(false);
                    } else {
                        // Enabling location sets all three location keys at once; unchecking
                        // clears all three in the same way.
                        editor.putBoolean("Ena1LocKey", true);
                        editor.putBoolean("Ena2LocKey", true);
                        editor.putBoolean("Ena3LocKey", true);
                        editor.apply();

                    }
                }
                else {

                    editor.putBoolean("Ena1LocKey", false);
                    editor.putBoolean("Ena2LocKey", false);
                    editor.putBoolean("Ena3LocKey", false);
                    editor.apply();

                }
            }
        });


        permCall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                SharedPreferences.Editor editor = getSharedPreferences("SelreDor_midi_SP_V1", MODE_PRIVATE).edit();
                if (permCall.isChecked() == true) {
                    // Shares the CALL_PHONE check with the notification action option, so granting
                    // that one permission unlocks both boxes.
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), //Sallitko...
                            Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {//...soittaa puhelun
                        Toast.makeText(getApplicationContext(),  res.getString(R.string.Enable_to_call_phone_missing_permission), Toast.LENGTH_LONG).show();
                        permCall.setChecked(false);
                    } else {
                        editor.putBoolean("CallFriend1Key", true);
                        editor.apply();
                    }
                }
                else {

                    editor.putBoolean("CallFriend1Key", false);
                    editor.apply();

                }

            }
        });

        permPanicAck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = getSharedPreferences("SelreDor_midi_SP_V1", MODE_PRIVATE).edit();
                if (permPanicAck.isChecked() == true) {

                    editor.putBoolean("PanicAlertAckKey", true);
                    editor.apply();
                }
                else {

                    editor.putBoolean("PanicAlertAckKey", false);
                    editor.apply();

                }
            }
        });

    }

    /**
     * Shows an editable dialog prefilled with the stored message. Save stores the text under
     * messageKey and shows it; Default stores the built-in message text; Cancel changes nothing.
     * TextUtils.isEmpty is true only for null or zero length, so "  " (two spaces) passes and is
     * saved, while "" shows a toast and stores nothing.
     */
    public void setMessage(View v)
    {
        final android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);
        alert.setTitle(res.getString(R.string.Message_input_title));
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        alert.setView(input);
        // This local store and its editor are used by the Default button below; the Save button
        // makes its own editor.
        final SharedPreferences sharedpreferences = getSharedPreferences("SelreDor_midi_SP_V1", MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedpreferences.edit();
        input.setText("");
        input.append(sharedpreferences.getString("messageKey", ""));

        alert.setPositiveButton(res.getString(R.string.Save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SharedPreferences.Editor editor = getSharedPreferences("SelreDor_midi_SP_V1", MODE_PRIVATE).edit();

                String msg = input.getText().toString();

                if (TextUtils.isEmpty(msg)) {
                    input.setError("Empty");
                    Toast.makeText(getApplicationContext(), res.getString(R.string.Message_empty), Toast.LENGTH_LONG).show();
                    return;
                } else {

                    if (msg.equals(null)||msg.equals("")) {
                        Toast.makeText(getApplicationContext(), res.getString(R.string.Message_empty), Toast.LENGTH_LONG).show();
                    }
                    else {
                        editor.putString("messageKey", msg);
                        alarmMessage.setText(msg);
                        editor.apply();
                    }

                }
            }
        });

        alert.setNeutralButton(res.getString(R.string.Default), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // apply updates the in-memory preferences at once, so reading messageKey back on
                // the next lines already returns the default text.
                editor.putString("messageKey", res.getString(R.string.SMS_message_text));
                editor.apply();
                alarmMessage.setText(sharedpreferences.getString("messageKey", ""));
            }
        });

        alert.setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.show();

    }

    /**
     * Opens the system details screen for this package, where permissions the checkboxes depend on
     * can be granted.
     */
    public void openSettings(View v) {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", this.getPackageName(), null));
        startActivity(i);
    }

    /**
     * If the app is already exempt this opens the general battery-optimization list with no data;
     * otherwise it asks the system to exempt this package.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void powerMode(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            String packageName = this.getPackageName();
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            if (pm.isIgnoringBatteryOptimizations(packageName))
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            else {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
            }
            startActivity(intent);
        }
    }


    /**
     * Asks for the battery low limit and stores it under BatLowLimitKey only when it parses to
     * 0..99 inclusive. For example, "20" is saved and shown on the button, and "150" shows a toast
     * and saves nothing. Empty or non-numeric input, or more digits than an int holds, throws
     * inside the try, and shows the same toast with nothing saved.
     */
    public void batLowLim(View v)
    {
        final android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);
        alert.setTitle(res.getString(R.string.Battery_low_limit));
        final EditText input = new EditText(this);
        // The plain number keyboard offers no minus sign, but the range check below still rejects
        // any negative value that gets through.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        alert.setView(input);
        final SharedPreferences sharedpreferences = getSharedPreferences("SelreDor_midi_SP_V1", MODE_PRIVATE);
        input.setText("");
        input.append(String.valueOf(sharedpreferences.getInt("BatLowLimitKey", 0)));
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SharedPreferences.Editor editor = getSharedPreferences("SelreDor_midi_SP_V1", MODE_PRIVATE).edit();

                try {
                    int i = Integer.valueOf(input.getText().toString());
                    if (i < 0 || i > 99) {
                        Toast.makeText(getApplicationContext(), res.getString(R.string.Wrong_bat_limit), Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The button label and the stored value are updated together, so the label
                        // keeps matching BatLowLimitKey.
                        btnBatLowLim.setText(String.valueOf(i));
                        editor.putInt("BatLowLimitKey", i);
                        editor.apply();
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), res.getString(R.string.Wrong_bat_limit), Toast.LENGTH_LONG).show();
                    }
                }

        });

        alert.setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.show();


    }

  @Override
    protected void onResume() {
        super.onResume();
      res = getResources();
      sharedpreferences = this.getApplicationContext().getSharedPreferences("SelreDor_midi_SP_V1", MODE_PRIVATE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_a, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.action_main:
                startActivity(new Intent(this,MainActivity.class));
                return true;
            case R.id.action_remoteSMS:
                startActivity(new Intent(this,RemoteSMSActivity.class));
                return true;
            case R.id.action_help:
                startActivity(new Intent(this,HelpActivity.class));
                return true;
            case R.id.action_feedback:
                startActivity(new Intent(this,FeedbackActivity.class));
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this,SettingsActivity.class));
                return true;
            case R.id.action_terms:
                startActivity(new Intent(this,TermsActivity.class));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
