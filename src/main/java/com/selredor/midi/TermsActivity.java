/*
 * Shows the terms screen and records whether the user agreed. Agreeing stores TermsAgreedKey,
 * calls Sub.checkSensors and opens MainActivity; declining closes the task's activities. Once the
 * flag is true the agree and decline buttons are hidden, and the options menu only works after
 * agreement. openLegalNotice opens a web page chosen by the device language. StartInfo(View) shows
 * an info dialog, while the separate no-argument StartInfo collects a name and phone number.
 */
package com.selredor.midi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class TermsActivity extends AppCompatActivity {

    /**
     * Hidden in onCreate and not changed again in this class.
     */
    private TextView demoTxt;

    private String text = "" ;
    private Resources res ;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_terms);

        Toolbar toolbar = (Toolbar) findViewById(R.id.terms_toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.icon_white_arrow);
        res = getResources();
        toolbar.setOverflowIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_stat_menu));

        demoTxt = (TextView) findViewById(R.id.demoTxt);
        Button agreeButton = (Button) findViewById(R.id.btnTermsAgree);
        Button notAgreeButton = (Button) findViewById(R.id.btnTermsNotAgree);

        SharedPreferences sharedpreferences = getSharedPreferences("SelreDor_midi_SP_V1", MODE_PRIVATE);

        demoTxt.setVisibility(View.GONE);

        // After agreement the screen becomes read-only: with both buttons gone, the terms stay
        // viewable but cannot be answered again.
        if (sharedpreferences.getBoolean("TermsAgreedKey", false) == true) {
            agreeButton.setVisibility(View.GONE);
            notAgreeButton.setVisibility(View.GONE);
        }
    }

    public void openLegalNotice(View v){

        try {
            // The language code "fi" picks one page; any other language gets the second. If no
            // activity can handle the view intent, startActivity throws and the catch only prints
            // it.
            String language = Locale.getDefault().getLanguage();
            Intent browserIntent = new Intent();
            browserIntent.setAction(Intent.ACTION_VIEW);
            browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);

            if(language.equals("fi")) {
                browserIntent.setData(Uri.parse("http://www.app-vendor.example/kayttoehdot/"));
            }else{
                browserIntent.setData(Uri.parse("http://www.app-vendor.example/legal_notice/"));
            }

            startActivity(browserIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag is written before MainActivity starts; this activity is not finished, so going back
     * returns to the terms screen.
     */
    public void TermsAgree(View v){

        SharedPreferences.Editor editor = getSharedPreferences("SelreDor_midi_SP_V1", MODE_PRIVATE).edit();
        editor.putBoolean("TermsAgreedKey",true);
        editor.apply();

        Sub.checkSensors(TermsActivity.this);

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);

        startActivity(intent);

    }

    public void TermsNotAgree(View v){

        // Finishes this activity and those below it in the same task that share its affinity,
        // leaving the app without agreement stored.
        ActivityCompat.finishAffinity(this);

    }

    public void StartInfo(View v){

        showTermsInfo();
    }

    protected void showTermsInfo(){

        android.app.AlertDialog.Builder alert = new AlertDialog.Builder(TermsActivity.this);
        res = getResources();
        alert.setTitle(res.getString(R.string.Terms_StartInfo));
        alert.setMessage((res.getString(R.string.Terms_Info)));

        // Closing the dialog with OK also finishes this activity.
        alert.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                TermsActivity.this.finish();
            }

        });
        alert.show();





    }


    /**
     * Differs from StartInfo(View) by its parameter list and builds its own dialog from the
     * start_info layout. Save requires a non-empty number, warns on short ones but saves them
     * anyway, stores Name1Key and Phone1Key, and opens MainActivity.
     */
    protected void StartInfo(){

        final SharedPreferences.Editor editor = getSharedPreferences("SelreDor_midi_SP_V1", MODE_PRIVATE).edit();

        final Resources res = getResources();

        final LayoutInflater linf = LayoutInflater.from(this);
        final  View inflator = linf.inflate(R.layout.start_info, null);

        final EditText newName = (EditText) inflator.findViewById(R.id.Name);;
        final EditText newNumber = (EditText) inflator.findViewById(R.id.Number);;
        TextView newInfo = (TextView)inflator.findViewById(R.id.StartInfo);

        newName.setText("",TextView.BufferType.EDITABLE);
        newNumber.setText("",TextView.BufferType.EDITABLE);

        newInfo.setText(res.getString(R.string.Terms_Info));

        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);
        alert.setTitle(res.getString(R.string.Terms_StartInfo))
                .setView(inflator)

                .setPositiveButton(res.getString(R.string.Save), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (TextUtils.isEmpty(newNumber.getText().toString())) {
                            Toast.makeText(getApplicationContext(), res.getString(R.string.Wrong_phone_number_format), Toast.LENGTH_LONG).show();
                            return;
                        }
                        else {

                            // A number under five characters, e.g. "1234", shows the format
                            // warning with "???" appended but is still saved below.
                            if(newNumber.length()<5){
                                Toast.makeText(getApplicationContext(), res.getString(R.string.Wrong_phone_number_format)+"???", Toast.LENGTH_LONG).show();
                            }

                            editor.putString("Name1Key",newName.getText().toString());
                            editor.putString("Phone1Key", newNumber.getText().toString());
                            editor.apply();

                            Intent i = new Intent(getApplicationContext(),MainActivity.class);

                            startActivity(i);


                        }

                    }
                })
                .setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    // Cancel still goes to MainActivity, but stores neither name nor number.
                    public void onClick(DialogInterface dialog, int whichButton) {

                        Intent i = new Intent(getApplicationContext(),MainActivity.class);

                        startActivity(i);

                    }
                });

        alert.show();





    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        SharedPreferences sharedpreferences = getSharedPreferences("SelreDor_midi_SP_V1", MODE_PRIVATE);

        // Returning false keeps the menu from being shown until the terms are agreed.
        if (sharedpreferences.getBoolean("TermsAgreedKey", false) == false) {
            return false;
        } else {
            getMenuInflater().inflate(R.menu.menu_a, menu);
            return true;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        SharedPreferences sharedpreferences = getSharedPreferences("SelreDor_midi_SP_V1", MODE_PRIVATE);
        // Before agreement every selection is ignored and reported as unhandled.
        if (sharedpreferences.getBoolean("TermsAgreedKey", false) == false) {
            return false;
        } else {
        switch (item.getItemId()) {
            case R.id.action_main:
                startActivity(new Intent(this, MainActivity.class));
                return true;
            case R.id.action_remoteSMS:
                startActivity(new Intent(this, RemoteSMSActivity.class));
                return true;
            case R.id.action_help:
                startActivity(new Intent(this, HelpActivity.class));
                return true;
            case R.id.action_feedback:
                startActivity(new Intent(this, FeedbackActivity.class));
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_terms:
                startActivity(new Intent(this, TermsActivity.class));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    }


}
