/*
 * Shows a feedback form with a toolbar and an options menu, and hands what the user typed to the
 * system share chooser. onCreate must run first: it inflates the layout, finds the text field that
 * send reads later, and installs the toolbar as the action bar so the menu from
 * onCreateOptionsMenu appears on it. Menu choices only start other screens, and nothing is kept
 * between visits.
 */
package com.selredor.midi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

// Feedback screen: the typed text is handed to the phone's apps to send

public class FeedbackActivity extends AppCompatActivity {

    /**
     * Set in onCreate and read by send at click time, so the message is whatever is in the box at
     * that moment.
     */
    private EditText feedbackText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        Toolbar toolbar = (Toolbar) findViewById(R.id.feedback_toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        setSupportActionBar(toolbar);
        // getSupportActionBar returns a bar here only because setSupportActionBar ran on the line
        // before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.icon_white_arrow);
        toolbar.setOverflowIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_stat_menu));

        feedbackText = (EditText) findViewById(R.id.feedbackText);
    }

    /**
     * The unused View parameter gives the public void (View) form that Android's XML onClick
     * attribute requires. An empty box still opens the chooser, with an empty text extra.
     */
    public void send(View view) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, feedbackText.getText().toString());
        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.Label_feedback)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_a, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each item starts its screen with an explicit intent, and action_feedback starts a fresh
        // copy of this screen. Ids not listed, such as the toolbar's up arrow, go to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.action_main:
                startActivity(new Intent(this, MainActivity.class));
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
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
            case R.id.action_terms:
                startActivity(new Intent(this, TermsActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
