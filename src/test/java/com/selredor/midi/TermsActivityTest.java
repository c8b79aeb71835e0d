/*
 * Drives TermsActivity's agree, decline, legal notice and start info controls, checking the stored
 * flags, started activities and whether the screen finishes. The default locale is captured and
 * restored after each test, because the legal notice test changes it.
 */
package com.selredor.midi;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.util.Locale;

import static com.selredor.midi.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TermsActivityTest {

    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private TermsActivity start() {
        return Robolectric.buildActivity(TermsActivity.class).setup().get();
    }

    @Test
    public void agreeStoresTheAgreementRecordsTheSensorsAndOpensTheMainScreen() {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        // The sensor manager reports only an accelerometer, so agreeing records it as available
        // and in use and records the gyroscope as absent.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        TermsActivity terms = start();

        terms.findViewById(R.id.btnTermsAgree).performClick();

        assertTrue(prefs().getBoolean(MainActivity.TermsAgreed, false));
        assertTrue(prefs().getBoolean(MainActivity.SensorAccAvail, false));
        assertTrue(prefs().getBoolean(MainActivity.SensorAccUse, false));
        assertFalse(prefs().getBoolean(MainActivity.SensorGyroAvail, true));
        // Agreeing then opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(terms).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void declineClosesTheApp() {
        TermsActivity terms = start();
        terms.findViewById(R.id.btnTermsNotAgree).performClick();
        // Declining finishes the screen without storing the agreement.
        assertTrue(terms.isFinishing());
        assertFalse(prefs().getBoolean(MainActivity.TermsAgreed, false));
    }

    @Test
    public void onceAgreedTheButtonsAreHidden() {
        // With the agreement already stored, the screen is built with both buttons hidden.
        prefs().edit().putBoolean(MainActivity.TermsAgreed, true).commit();
        TermsActivity terms = start();
        assertFalse(terms.findViewById(R.id.btnTermsAgree).isShown());
        assertFalse(terms.findViewById(R.id.btnTermsNotAgree).isShown());
    }

    @Test
    public void theLegalNoticeOpensTheFinnishPageOnAFinnishPhoneAndTheOtherPageOtherwise() {
        TermsActivity terms = start();

        // The locale is changed after the screen is built, so the link is chosen at click time. A
        // Finnish locale opens a page ending in /kayttoehdot/, and the UK locale one ending in
        // /legal_notice/.
        Locale.setDefault(new Locale("fi", "FI"));
        labelled(terms.getWindow().getDecorView(), R.string.Label_legal_notice).performClick();
        Intent finnish = shadowOf(terms).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, finnish.getAction());
        assertTrue(finnish.getDataString().endsWith("/kayttoehdot/"));

        Locale.setDefault(Locale.UK);
        labelled(terms.getWindow().getDecorView(), R.string.Label_legal_notice).performClick();
        assertTrue(shadowOf(terms).getNextStartedActivity().getDataString().endsWith("/legal_notice/"));
    }

    @Test
    public void startInfoShowsItsTextAndOkClosesTheScreen() {
        TermsActivity terms = start();
        labelled(terms.getWindow().getDecorView(), R.string.Terms_StartInfo).performClick();

        assertEquals(terms.getString(R.string.Terms_Info),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // OK in the start-info dialog also finishes the terms screen.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(terms.isFinishing());
    }
}
