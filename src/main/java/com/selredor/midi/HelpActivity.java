/*
 * Shows the help screen and answers its buttons with localized help text. Each button handler
 * fetches one string resource and shows it in a long toast. StartInfo and Info instead open a
 * dialog with a title, a message and an OK button, and HomePage opens a web page in a browser. The
 * options menu starts the app's other screens. The fields text and res are only scratch space:
 * every handler refills them before reading them, so nothing carries over from one click to the
 * next.
 */
package com.selredor.midi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

// This class helps to explain and give help about ICE watchdog how to use

public class HelpActivity extends AppCompatActivity {

    /**
     * Holds the most recently fetched help string; it is overwritten before each use, so its
     * starting value is never shown.
     */
    private String text = "";
    /**
     * Set in onCreate but fetched again in every handler, so no handler depends on the copy stored
     * here.
     */
    private Resources res;

    //----------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base AppCompatActivity setup has to run before the layout is set and before the
        // support action bar is used.
        super.onCreate(savedInstanceState);
        // The layout has to be inflated before findViewById below; without it the toolbar lookup
        // returns null and the next line throws.
        setContentView(R.layout.activity_help);
        // Set toolbar color and text
        Toolbar toolbar = (Toolbar) findViewById(R.id.help_toolbar);
        // White title text on the toolbar, read from the colour resources.
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        // getSupportActionBar on the next line returns this toolbar only because it has just been
        // installed as the action bar.
        setSupportActionBar(toolbar);
        // Navigation bar back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Set after enabling Up so the white arrow drawable replaces the default navigation icon.
        toolbar.setNavigationIcon(R.drawable.icon_white_arrow);
        // Language handling
        res = getResources();

        //Replace menu icon
        toolbar.setOverflowIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_stat_menu));

    }
    //-----------------------------------------------
    // Show start info from a view click
    public void StartInfo(View view) {
        // The View argument is unused; the overload lets the same dialog be opened from code
        // without a view.
        StartInfo();
    }
    //-----------------------------------------------
    public void StartInfo() {
        //Help pop-up
        AlertDialog.Builder builder = new AlertDialog.Builder(HelpActivity.this);
        // The dialog title and message come from two separate string resources, set in that order
        // on the builder.
        res = getResources();
        text = res.getString(R.string.Terms_StartInfo);
        builder.setTitle(text);
        res = getResources();
        text = res.getString(R.string.Terms_Info);
        builder.setMessage(text);
        // The single OK button only cancels the dialog; nothing else changes.
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        // show() both builds the AlertDialog and displays it in one call.
        builder.show();

    }
    //------------------------------------------------------------------------------

    public void HomePage(View view) {
        // If no app can handle the browser intent, startActivity throws; the catch only prints the
        // stack trace, so the user sees nothing happen.
        try {
                // Start web browser seek and show based on URL
                Intent intent=new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // The BROWSABLE category limits the match to activities that accept links opened
                // from a browser.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse("http://www.help-site.example/ohjeet/"));
                startActivity(intent);

            }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same two-string dialog pattern as StartInfo, using the general help title and the long help
     * text.
     */
    public void Info(View view) {
        //Help pop-up
        AlertDialog.Builder builder = new AlertDialog.Builder(HelpActivity.this);
        res = getResources();
        text = res.getString(R.string.Help_info);
        builder.setTitle(text);
        res = getResources();
        text = res.getString(R.string.Help_long);
        builder.setMessage(text);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    /**
     * Every handler from here to bat_low_lim is public, returns void and takes one View, the
     * signature that a layout's android:onClick attribute requires; each one shows a single help
     * string.
     */
    public void OnOff(View view) {
        // On/off help info
        res = getResources();
        text = res.getString(R.string.Help_on_off);
        // The application context is used, so the toast stays on screen even if this activity
        // closes during LENGTH_LONG.
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    public void setMode(View view) {
        // Mode help info
        res = getResources();
        text = res.getString(R.string.Help_set_mode);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    public void EndPause(View view) {
        // End pause help info
        res = getResources();
        text = res.getString(R.string.Help_endPause);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    public void StartPause(View view) {
        // Start pause help info
        res = getResources();
        text = res.getString(R.string.Help_startPause);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * Phone number help; the same fetch-then-toast pattern as the handlers above.
     */
    public void Number(View view) {
        // Phone number help info
        res = getResources();
        text = res.getString(R.string.Help_number);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    public void CallPhone(View view) {
        // phone call button help info
        res = getResources();
        text = res.getString(R.string.Help_call_phone);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    public void SetTime(View view) {
        // Set time help info
        res = getResources();
        text = res.getString(R.string.Help_setTime);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    public void Set(View view) {
        // Set help info
        res = getResources();
        text = res.getString(R.string.Help_set);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    public void Counter(View view) {
        // Counter help info
        res = getResources();
        text = res.getString(R.string.Help_counter);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    public void Panic(View view) {
        // Panic help info
        res = getResources();
        text = res.getString(R.string.Help_panic);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * The enable_ handlers explain individual settings switches, one string resource each.
     */
    public void enable_Notification(View view) {
        // Notification setting help info
        res = getResources();
        text = res.getString(R.string.Help_ena_notification);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    public void enable_Notification_action(View view) {
        // Notification action setting help info
        res = getResources();
        text = res.getString(R.string.Help_ena_notification_action);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    public void enable_vibrate(View view) {
        // Vibrate setting help info
        res = getResources();
        text = res.getString(R.string.Help_ena_vibrate);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    public void enable_Dog_bark(View view) {
        // Dog bark setting help info
        res = getResources();
        text = res.getString(R.string.Help_ena_dog_bark);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    public void enable_location(View view) {
        // Location setting help info
        res = getResources();
        text = res.getString(R.string.Help_ena_location);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    public void enable_call(View view) {
        // Call setting help info
        res = getResources();
        text = res.getString(R.string.Help_ena_call);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    public void panic_ack(View view) {
        // Panic acknowledge help info
        res = getResources();
        text = res.getString(R.string.Help_panic_ack);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    public void set_message(View view) {
        // Message help info
        res = getResources();
        text = res.getString(R.string.Help_set_message);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * Despite its name, this only shows the permissions help text; it opens no settings screen.
     */
    public void openSettings(View view) {
        // Permissions help info
        res = getResources();
        text = res.getString(R.string.Help_perms);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }
    //----------------------------------------------

    public void powerMode(View view) {
        // Battery optimization help info
        res = getResources();
        text = res.getString(R.string.Help_bat_opt);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }
    //----------------------------------------------

    public void bat_low_lim(View view) {
        // Battery low limit help info
        res = getResources();
        text = res.getString(R.string.Help_bat_low);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * The menu_a resource supplies the items handled below; returning true makes the menu visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu:
        getMenuInflater().inflate(R.menu.menu_a, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Each case starts the chosen screen with a plain intent and returns true to mark the
            // item as consumed.
            case R.id.action_main:
                Intent mainIntent = new Intent(this, MainActivity.class);
                startActivity(mainIntent);
                return true;
            case R.id.action_settings:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                return true;
            case R.id.action_feedback:
                Intent feedbackIntent = new Intent(this, FeedbackActivity.class);
                startActivity(feedbackIntent);
                return true;
            // Starts a new HelpActivity on top of this one rather than reusing it, so the back
            // stack grows by one screen.
            case R.id.action_help:
                Intent helpIntent = new Intent(this, HelpActivity.class);
                startActivity(helpIntent);
                return true;
            case R.id.action_terms:
                Intent termsIntent = new Intent(this, TermsActivity.class);
                startActivity(termsIntent);
                return true;
            case R.id.action_remoteSMS:
                Intent remoteSmsIntent = new Intent(this, RemoteSMSActivity.class);
                startActivity(remoteSmsIntent);
                return true;
            default:
                // Ids matched by no case, including the Up arrow, go to the base class.
                return super.onOptionsItemSelected(item);
        }
    }
}
