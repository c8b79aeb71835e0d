/*
 * Starts the app the way the launcher does and walks its options menu. The launch intent must
 * resolve to MainActivity. On a fresh install with no stored agreement, MainActivity forwards to
 * TermsActivity. With the agreement stored it stays put, so the intent from each menu item can be
 * followed.
 */
package com.selredor.midi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {

    @Test
    public void freshInstallStartsTheLauncherActivityWhichAsksForTheTerms() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launcher);
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());

        // setup runs create, start and resume, so any forwarding in those steps is recorded before
        // it is read.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TermsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void eachMenuItemOpensItsScreen() {
        // Storing TermsAgreed keeps MainActivity from forwarding to the terms screen, which would
        // otherwise be the first started activity the loop reads.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.mypreference, Context.MODE_PRIVATE)
                .edit().putBoolean(MainActivity.TermsAgreed, true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // items and screens are paired by index, so both arrays must keep the same order.
        int[] items = {R.id.action_main, R.id.action_settings, R.id.action_remoteSMS, R.id.action_help,
                R.id.action_feedback, R.id.action_terms};
        Class<?>[] screens = {MainActivity.class, SettingsActivity.class, RemoteSMSActivity.class, HelpActivity.class,
                FeedbackActivity.class, TermsActivity.class};

        for (int i = 0; i < items.length; i++) {
            shadowOf(main).clickMenuItem(items[i]);
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Building each screen from the intent that started it shows the screen can be
            // created, not just resolved. The cast is unchecked because the array is typed
            // Class<?>.
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<? extends Activity>) screens[i], next).setup().get();
            assertEquals(screens[i], screen.getClass());
        }
    }
}
