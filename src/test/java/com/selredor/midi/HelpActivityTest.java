/*
 * A Robolectric test that clicks every button on the help screen in order and checks what each one
 * brings up. The first and third buttons open an alert dialog, the second starts a web page, and
 * the rest show a toast with their help text.
 */
package com.selredor.midi;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.selredor.midi.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void eachTopicShowsItsOwnText() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // Expected strings, matched by index to the buttons. Index 1 is never read, because that
        // button's check looks at the started intent instead.
        int[] texts = {R.string.Terms_Info, 0, R.string.Help_long, R.string.Help_on_off, R.string.Help_set_mode,
                R.string.Help_startPause, R.string.Help_endPause, R.string.Help_number, R.string.Help_call_phone,
                R.string.Help_setTime, R.string.Help_set, R.string.Help_counter, R.string.Help_panic,
                R.string.Help_ena_notification, R.string.Help_ena_notification_action, R.string.Help_ena_vibrate,
                R.string.Help_ena_dog_bark, R.string.Help_ena_location, R.string.Help_ena_call, R.string.Help_panic_ack,
                R.string.Help_set_message, R.string.Help_perms, R.string.Help_bat_opt, R.string.Help_bat_low};
        // Buttons come back in view-tree order, so the order of texts must match the layout. The
        // count check fails before any click if a button is added or removed.
        List<Button> topics = all(help.getWindow().getDecorView(), Button.class);
        assertEquals(texts.length, topics.size());

        for (int i = 0; i < texts.length; i++) {
            topics.get(i).performClick();
            // The second button starts an ACTION_VIEW intent on the help site rather than showing
            // text.
            if (i == 1) {
                Intent page = shadowOf(help).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, page.getAction());
                assertEquals("http://www.help-site.example/ohjeet/", page.getDataString());
            } else if (i == 0 || i == 2) {
                assertEquals(help.getString(texts[i]), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            } else {
                assertEquals(help.getString(texts[i]), ShadowToast.getTextOfLatestToast());
            }
        }
    }
}
