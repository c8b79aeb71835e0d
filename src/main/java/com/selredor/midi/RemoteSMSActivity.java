/*
 * Lets the user switch remote SMS command checking on or off and edit the enable flags and codes
 * for status requests and for on/off control. The click handlers setStart and setStop flip
 * "RemoteSmsOnKey" and recolour the two buttons, while setPara1 and setPara2 open dialogs that
 * validate and save their settings and then redraw through showData. onResume colours the buttons
 * from the stored flag and starts a Handler loop that re-reads the preferences and redraws once a
 * minute, so changes written while the screen is open appear; onStop removes that loop. onCreate
 * must run first because it binds every view and the resources that the later methods use.
 */
package com.selredor.midi;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;


/**
 * Screen for switching remote SMS command checking on and off and for editing its codes; all state
 * lives in the shared preferences file "SelreDor_midi_SP_V1", which the SMS receivers also
 * read and write.
 */
public class RemoteSMSActivity extends AppCompatActivity {

    /**
     * Ticked by showData when any of the four status-request enable flags is stored as true.
     */
    private CheckBox enaReq;
    /**
     * Shows the stored "RemoteSms_last_reqKey" text, which is cleared whenever the status-request
     * settings are saved.
     */
    private TextView lastReq;
    private TextView reqCounter;
    /**
     * Reassigned in setStart, setStop, onResume and the refresh loop; showData reads this field,
     * so it must be set before showData first runs, which onResume does.
     */
    private SharedPreferences sharedpreferences;  // class for working with XML files
    private Resources res;                        // get strings.xml content
    /**
     * Ticked by showData when any of the four on/off control enable flags is stored as true.
     */
    private CheckBox enaOnOff;
    private TextView lastOnOff;
    private TextView onOffCounter;

    /**
     * The start and stop backgrounds show the stored state: a green start button means checking is
     * on, a red stop button means it is off.
     */
    private Button start;
    private Button stop;
    private Button setPara1;
    private Button setPara2;


    /**
     * Created in onResume and null until then; the refresh loop reposts itself on it.
     */
    private Handler mHandler;
    /**
     * Delay in milliseconds between redraws of the refresh loop.
     */
    private int mInterval = 60000; // 60000 = 60 s


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every view lookup below depends on this layout being set first.
        setContentView(R.layout.activity_remote_sms);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.remoteSMS_toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        setSupportActionBar(toolbar);
        // The action bar exists here because setSupportActionBar was just called with the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.icon_white_arrow);
        // Kept in a field because onResume and info use it; several other methods fetch their own
        // local copy instead.
        res = getResources();

        //  change overflow (menu three point) menu icon
        toolbar.setOverflowIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_stat_menu));


        // Views are looked up once here, and the later methods assume these fields are non-null.
        start = findViewById(R.id.btnStart);
        stop = findViewById(R.id.btnStop);
        setPara1 = findViewById(R.id.btnSetPara1);
        setPara2 = findViewById(R.id.btnSetPara2);

        enaReq = findViewById(R.id.enable_statusReqCheckBox);
        lastReq = findViewById(R.id.last_req);
        reqCounter = findViewById(R.id.req_counter);


        enaOnOff = findViewById(R.id.enable_onOffReqCheckBox);
        lastOnOff = findViewById(R.id.last_onOff_req);
        onOffCounter = findViewById(R.id.onOff_counter);

    }


    //------------------------------------------------------
    // START-STOP
    //------------------------------------------------------

    // start regular checking of remote commands received via SMS
    public void setStart(View v) {
        // This local copy shadows the field of the same name.
        Resources res = getResources();
        // The file name must match the other classes exactly, or they read and write separate
        // preferences.
        sharedpreferences = getApplicationContext().getSharedPreferences("SelreDor_midi_SP_V1", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        // first turn on watchdog function before start remote request checking can ba activated
        if(sharedpreferences.getBoolean("onOffKey", true)) {
            // Because the default is true, start is allowed if "onOffKey" has never been stored.
            Log.d("RemoteSMS: ", "Start");
            // apply writes to disk in the background, but other readers of the same preferences
            // file in this process see the new value at once.
            editor.putBoolean("RemoteSmsOnKey", true);
            editor.apply();
            start.setBackground(res.getDrawable(R.drawable.button_own_green));
            stop.setBackground(res.getDrawable(R.drawable.button_own));
        }
        else {
            // Nothing is stored and the button colours stay as they were.
            Toast toast = Toast.makeText(getApplicationContext(), res.getString(R.string.Remote_toast_wd_on_first), Toast.LENGTH_LONG);
            toast.show();
        }
    }


    // stop regular checking of remote commands received via SMS
    public void setStop(View v) {

        Resources res = getResources();

        // Unlike start, stop has no precondition and always clears the flag.
        sharedpreferences = getApplicationContext().getSharedPreferences("SelreDor_midi_SP_V1", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        editor.putBoolean("RemoteSmsOnKey", false);
        editor.apply();

        Log.d("RemoteSMS: ", "Stop");
        // Plain start and red stop show that checking is off.
        start.setBackground(res.getDrawable(R.drawable.button_own));
        stop.setBackground(res.getDrawable(R.drawable.button_own_red));
    }


    //------------------------------------------------------
    // PARAMETER
    //------------------------------------------------------

    // set parameter for remote SMS status requests
    public void setPara1(View v) {

        // This is the same preferences file as the application-context one, because the name and
        // mode are the same.
        SharedPreferences sharedPreferences = getSharedPreferences("SelreDor_midi_SP_V1", MODE_PRIVATE);
        // The editor is created now but only applied inside the Save listener, and only if
        // validation passes.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Resources res = getResources();


        // The inflated view becomes the dialog content, so it has no parent here.
        View layout = LayoutInflater.from(this).inflate(R.layout.remote_sms_para1, null);
        final CheckBox ena1SMS = layout.findViewById(R.id.enable1_SMSCheckBox);
        final CheckBox ena2SMS = layout.findViewById(R.id.enable2_SMSCheckBox);
        final CheckBox ena3SMS = layout.findViewById(R.id.enable3_SMSCheckBox);
        final CheckBox enaAllSMS = layout.findViewById(R.id.enableAll_SMSCheckBox);
        final EditText password = layout.findViewById(R.id.password);

        // The dialog starts from the stored values; each flag defaults to false and the code to an
        // empty string, so a first-time save with no code typed fails the length check.
        ena1SMS.setChecked(sharedPreferences.getBoolean("RemoteSms_enableReq1Key", false));
        ena2SMS.setChecked(sharedPreferences.getBoolean("RemoteSms_enableReq2Key", false));
        ena3SMS.setChecked(sharedPreferences.getBoolean("RemoteSms_enableReq3Key", false));
        enaAllSMS.setChecked(sharedPreferences.getBoolean("RemoteSms_enableReqAllKey", false));
        password.setText(sharedPreferences.getString("RemoteSms_req_SMS_codeKey", ""));



        // On any button press the dialog closes, so after a failed check the user must reopen it
        // and enter the values again.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(res.getString(R.string.Remote_req_titel))
                    .setView(layout)
                    .setPositiveButton(res.getString(R.string.Save), new DialogInterface.OnClickListener() {
                        // The code length is counted in characters and must be 1 to 8; for example
                        // "1234" saves, "" gives the too-short toast, and a 9-character code gives
                        // the too-long toast.
                        public void onClick(DialogInterface dialog, int id) {

                            // check new entered PW-length / plausibility 1 ... 8 digits
                            if (password.getText().length() < 1) {
                                Toast toast = Toast.makeText(getApplicationContext(), res.getString(R.string.Remote_toast_code_too_short), Toast.LENGTH_LONG);
                                toast.show();
                            }
                            else if (password.getText().length() > 8) {
                                Toast toast = Toast.makeText(getApplicationContext(), res.getString(R.string.Remote_toast_code_too_long), Toast.LENGTH_LONG);
                                toast.show();
                            }
                            else {
                                // save variable values in "editor"
                                editor.putBoolean("RemoteSms_enableReq1Key", ena1SMS.isChecked());
                                editor.putBoolean("RemoteSms_enableReq2Key", ena2SMS.isChecked());
                                editor.putBoolean("RemoteSms_enableReq3Key", ena3SMS.isChecked());
                                editor.putBoolean("RemoteSms_enableReqAllKey", enaAllSMS.isChecked());

                                // Each successful save also stores the pause flag as true, clears
                                // the wait-for-user flag and sets its time to 0, whatever the user
                                // picked.
                                editor.putBoolean("RemoteSms_enableReqPauseKey", true);
                                editor.putBoolean("RemoteSms_req_wait_userKey", false);
                                editor.putInt("RemoteSms_req_wait_user_timeKey", 0);

                                editor.putString("RemoteSms_req_SMS_codeKey", password.getText().toString());
                                // The last request text and the counter are reset, so showData
                                // next shows an empty text and a count of 0.
                                editor.putString("RemoteSms_last_reqKey", "");
                                editor.putInt("RemoteSms_req_counterKey", 0);

                                // save ALL content from "editor" in XML file
                                editor.apply();

                                // update screen information from "sharedpreferences"
                                showData();
                            }
                        }
                    })
                    .setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    });
            // Shows the dialog; the method returns at once and saving happens later in the
            // listener.
            builder.show();          // show dialog
    }


    // set parameter for remote SMS watchdog on/off control
    public void setPara2(View v) {

        // Works the same way as setPara1 but for on/off control, with two codes instead of one.
        SharedPreferences sharedPreferences = getSharedPreferences("SelreDor_midi_SP_V1", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Resources res = getResources();

        View layout = LayoutInflater.from(this).inflate(R.layout.remote_sms_para2, null);
        final CheckBox ena1SMS = layout.findViewById(R.id.enable1_SMSCheckBox);
        final CheckBox ena2SMS = layout.findViewById(R.id.enable2_SMSCheckBox);
        final CheckBox ena3SMS = layout.findViewById(R.id.enable3_SMSCheckBox);
        final CheckBox enaAllSMS = layout.findViewById(R.id.enableAll_SMSCheckBox);
        // Separate code fields for switching on and switching off.
        final EditText onCode = layout.findViewById(R.id.passwordOn);
        final EditText offCode = layout.findViewById(R.id.passwordOff);

        ena1SMS.setChecked(sharedPreferences.getBoolean("RemoteSms_enableWdOnOff1Key", false));
        ena2SMS.setChecked(sharedPreferences.getBoolean("RemoteSms_enableWdOnOff2Key", false));
        ena3SMS.setChecked(sharedPreferences.getBoolean("RemoteSms_enableWdOnOff3Key", false));
        enaAllSMS.setChecked(sharedPreferences.getBoolean("RemoteSms_enableWdOnOffAllKey", false));

        onCode.setText(sharedPreferences.getString("RemoteSms_WdOnOff_OnCodeKey", ""));
        offCode.setText(sharedPreferences.getString("RemoteSms_WdOnOff_OffCodeKey", ""));


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(res.getString(R.string.Remote_wd_titel))
                .setView(layout)
                .setPositiveButton(res.getString(R.string.Save), new DialogInterface.OnClickListener() {
                    // The checks run in order and the first failing one gives the only toast; for
                    // example on "" with off "123456789" reports too short, and on "12" with off
                    // "12" reports that the codes are the same.
                    public void onClick(DialogInterface dialog, int id) {

                        // check new entered PW-length / plausibility 1 ... 8 digits
                        if ((onCode.getText().length() < 1) || (offCode.getText().length() < 1)) {
                            Toast toast = Toast.makeText(getApplicationContext(), res.getString(R.string.Remote_toast_code_too_short), Toast.LENGTH_LONG);
                            toast.show();
                        }
                        else if ((onCode.getText().length() > 8) || (offCode.getText().length() > 8)) {
                            Toast toast = Toast.makeText(getApplicationContext(), res.getString(R.string.Remote_toast_code_too_long), Toast.LENGTH_LONG);
                            toast.show();
                        }
                        else if (onCode.getText().toString().equals(offCode.getText().toString())) {
                            Toast toast = Toast.makeText(getApplicationContext(), res.getString(R.string.Remote_toast_code_same), Toast.LENGTH_LONG);
                            toast.show();
                        }
                        else {
                            // save variable values in "editor"
                            editor.putBoolean("RemoteSms_enableWdOnOff1Key", ena1SMS.isChecked());
                            editor.putBoolean("RemoteSms_enableWdOnOff2Key", ena2SMS.isChecked());
                            editor.putBoolean("RemoteSms_enableWdOnOff3Key", ena3SMS.isChecked());
                            editor.putBoolean("RemoteSms_enableWdOnOffAllKey", enaAllSMS.isChecked());

                            // Both enable flags are stored as true on every successful save,
                            // independent of the checkboxes.
                            editor.putBoolean("RemoteSms_enableWdOnKey", true);
                            editor.putBoolean("RemoteSms_enableWdOffKey", true);

                            editor.putString("RemoteSms_WdOnOff_OnCodeKey", onCode.getText().toString());
                            editor.putString("RemoteSms_WdOnOff_OffCodeKey", offCode.getText().toString());

                            // The last on/off text and its counter are cleared, so the display
                            // restarts from empty and 0.
                            editor.putString("RemoteSms_last_WdOnOffKey", "");
                            editor.putInt("RemoteSms_WdOnOff_counterKey", 0);

                            // save ALL content from "editor" in XML file
                            editor.apply();

                            // update screen information from "sharedpreferences"
                            showData();
                        }
                    }
                })
                .setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
        builder.show();          // show dialog
    }


    //------------------------------------------------------
    // INFO
    //------------------------------------------------------

    public void info(View v) {

        // Uses the framework dialog class, and reads the res field that onCreate set.
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(this);
        alertDialog.setTitle("");
        alertDialog.setMessage(res.getString(R.string.Remote_info_txt));
        alertDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Closing the dialog is the only action taken.
                        dialog.cancel();
                    }
                });

        // Showing Alert Message
        alertDialog.show();
    }


   //---------------------------------------------------------------------------------
    // repeated loop for update displayed information
    Runnable mStatusChecker = new Runnable() {
        // Re-fetches the preferences before each redraw, then queues itself again after mInterval,
        // so the loop keeps going until its pending post is removed.
        @Override
        public void run() {
            sharedpreferences = getApplicationContext().getSharedPreferences("SelreDor_midi_SP_V1", MODE_PRIVATE);
            showData();
            // Needs mHandler to be non-null, which onResume ensures before the first run.
            mHandler.postDelayed(mStatusChecker, mInterval);
        }
    };

    /**
     * The first run happens at once on the calling thread, so the screen is drawn immediately and
     * then once per minute; the catch only covers this first run.
     */
    void startRepeatingTask() {
        try {
            mStatusChecker.run();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Removes the pending post, which ends the loop, because each run only schedules the next.
     */
    void stopRepeatingTask() {
        try {
            mHandler.removeCallbacks(mStatusChecker);
        } catch (Exception er) {
            er.printStackTrace();
        }
    }


    //---------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();

        sharedpreferences = getApplicationContext().getSharedPreferences("SelreDor_midi_SP_V1", MODE_PRIVATE);

        // With the default true, the buttons show "on" if the flag has never been stored, even
        // though setStart was never pressed.
        if(sharedpreferences.getBoolean("RemoteSmsOnKey", true)){
            start.setBackground(res.getDrawable(R.drawable.button_own_green));
            stop.setBackground(res.getDrawable(R.drawable.button_own));
        }
        else {
            start.setBackground(res.getDrawable(R.drawable.button_own));
            stop.setBackground(res.getDrawable(R.drawable.button_own_red));
        }
        // Draws once here; startRepeatingTask below draws again straight away.
        showData();

        // A fresh handler is made on every resume, once the previous one's pending refresh is
        // removed (a pause without onStop leaves it queued), so only one refresh loop runs at a time.
        if (mHandler != null) mHandler.removeCallbacks(mStatusChecker);
        // A no-argument Handler is tied to the looper of the calling thread, here the main thread,
        // so showData runs where views may be changed.
        mHandler = new Handler();
        startRepeatingTask();
    }

    //------------------------------------------------------
    protected void showData() {

        Resources res = getResources();

        // request functions
        enaReq.setChecked(sharedpreferences.getBoolean("RemoteSms_enableReq1Key", false) ||
                          sharedpreferences.getBoolean("RemoteSms_enableReq2Key", false) ||
                          sharedpreferences.getBoolean("RemoteSms_enableReq3Key", false) ||
                          sharedpreferences.getBoolean("RemoteSms_enableReqAllKey", false));
        lastReq.setText(sharedpreferences.getString("RemoteSms_last_reqKey", ""));
        // The label is the resource text followed directly by the number; for a stored count of 5
        // the text ends in "5".
        reqCounter.setText(res.getString(R.string.Remote_number_req) +
                String.valueOf(sharedpreferences.getInt("RemoteSms_req_counterKey", 0)));

        // control On/Off function
        enaOnOff.setChecked(sharedpreferences.getBoolean("RemoteSms_enableWdOnOff1Key", false) ||
                            sharedpreferences.getBoolean("RemoteSms_enableWdOnOff2Key", false) ||
                            sharedpreferences.getBoolean("RemoteSms_enableWdOnOff3Key", false) ||
                            sharedpreferences.getBoolean("RemoteSms_enableWdOnOffAllKey", false));
        lastOnOff.setText(sharedpreferences.getString("RemoteSms_last_WdOnOffKey", ""));
        onOffCounter.setText(res.getString(R.string.Remote_number_controls) +
                String.valueOf(sharedpreferences.getInt("RemoteSms_WdOnOff_counterKey", 0)));
    }


    //------------------------------------------------------
    @Override
    protected void onStop() {
        // The loop stops while the screen is not visible, and the next onResume starts a fresh
        // one.
        super.onStop();

        stopRepeatingTask();
    }


    //---------------------------------------------------------------------------------
    // SETUP upper right MENU button (3 horizontal points)
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_a, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each known item starts its activity with a plain intent and reports the event as
        // handled.
        switch (item.getItemId()) {
            case R.id.action_main: {
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                return true;
            }
            case R.id.action_remoteSMS: {
                Intent startIntent = new Intent(this, RemoteSMSActivity.class);
                startActivity(startIntent);
                return true;
            }
            case R.id.action_settings: {
                Intent startIntent = new Intent(this, SettingsActivity.class);
                startActivity(startIntent);
                return true;
            }
            case R.id.action_feedback: {
                Intent startIntent = new Intent(this, FeedbackActivity.class);
                startActivity(startIntent);
                return true;
            }
            case R.id.action_help: {
                Intent startIntent = new Intent(this, HelpActivity.class);
                startActivity(startIntent);
                return true;
            }
            case R.id.action_terms: {
                Intent startIntent = new Intent(this, TermsActivity.class);
                startActivity(startIntent);
                return true;
            }
            default:
                // Unmatched ids, including the toolbar's up arrow, go to the superclass handling.
                return super.onOptionsItemSelected(item);
        }
    }

}
