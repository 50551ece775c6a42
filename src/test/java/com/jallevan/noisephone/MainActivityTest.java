/*
 * Robolectric tests of the main screen, each built from MainActivity with SelectFragment's random
 * seeded for the interstitial branch: one presses call and checks the stored sample, the stored
 * delay and the dial intent, the other runs the main looper and checks the interstitial dialog.
 */
package com.jallevan.noisephone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.jallevan.noisephone.fragments.SelectFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import adserver.AdServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** With this seed SelectFragment's first coin flip loads the interstitial. */
    static final long INTERSTITIAL = 0;

    @BeforeClass
    public static void adServer() throws Exception {
        // shared() starts the run's one server and sets the URL property before any activity is
        // built.
        AdServer.shared();
    }

    @Test
    public void callStoresSampleAndDelayAndOpensDialer() {
        // random is static, so each test resets the seed before building the activity, or earlier
        // draws would change the branch.
        SelectFragment.random.setSeed(INTERSTITIAL);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(3);
        ((NumberPicker) activity.findViewById(R.id.seconds_picker)).setValue(5);

        View call = activity.findViewById(R.id.call);
        // A down/up pair instead of performClick, so the pressed tint can be checked in between.
        call.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertNotNull(((InteractiveImageView) call).getColorFilter());
        call.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));

        SharedPreferences prefs = activity.getSharedPreferences(SelectFragment.PREFS_NAME, Context.MODE_PRIVATE);
        // Spinner position 3 must store s_04_crowd; the -1 default shows a missing value.
        assertEquals(R.raw.s_04_crowd, prefs.getInt(SelectFragment.PREF_SAMPLE_ID, -1));
        assertEquals(5, prefs.getInt(SelectFragment.PREF_DELAY, -1));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void interstitialIsShownOnceLoaded() {
        SelectFragment.random.setSeed(INTERSTITIAL);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the onAdLoaded that InterstitialAd.loadAd posted to the main looper.
        shadowOf(getMainLooper()).idle();

        AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ad.isShowing());
        // The dialog shows the ad unit id, so it must equal the interstitial string.
        assertEquals(activity.getString(R.string.interstitial), shadowOf(ad).getMessage().toString());
    }
}
