/*
 * Checks the outgoing-call path: a sample and a delay of 1 are stored as the main screen would
 * store them, and a new-outgoing-call broadcast is sent. The test then waits in real time for the
 * single MediaPlayer it creates to reach STARTED with the sample's resource URI, no sooner than a
 * second after the call. It then checks that both preferences were reset to -1 and that a second
 * broadcast creates no player.
 */
package com.jallevan.noisephone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;

import com.jallevan.noisephone.fragments.SelectFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OutgoingCallReceiverTest {

    @Test
    public void outgoingCallPlaysStoredSampleAfterDelayOnce() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The device's part: Robolectric's player decodes nothing, so it is told the media.
        Uri sample = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.s_02_rain);
        // Registers a 400 ms clip with no preparation delay for that URI, so the shadow player can
        // prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sample.toString()), new ShadowMediaPlayer.MediaInfo(400, 0));
        List<MediaPlayer> players = new CopyOnWriteArrayList<MediaPlayer>();
        // Collects each player created; the list is thread-safe because the test polls it while
        // the playback may start off the test thread.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        SharedPreferences prefs = app.getSharedPreferences(SelectFragment.PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putInt(SelectFragment.PREF_SAMPLE_ID, R.raw.s_02_rain).putInt(SelectFragment.PREF_DELAY, 1).commit();

        long called = System.currentTimeMillis();
        call(app);
        assertEquals(1, players.size());
        ShadowMediaPlayer player = shadowOf(players.get(0));
        // The loop never idles the looper, so STARTED must come from waiting in wall-clock time;
        // after 10 s it stops and the next assert fails.
        while (player.getState() != ShadowMediaPlayer.State.STARTED && System.currentTimeMillis() - called < 10000) {
            Thread.sleep(20);
        }
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // The stored delay of 1 is expected to mean seconds, hence at least 1000 ms.
        assertTrue(System.currentTimeMillis() - called >= 1000);
        assertEquals(sample, player.getSourceUri());
        // The defaults are 0, so -1 can only come from the reset.
        assertEquals(-1, prefs.getInt(SelectFragment.PREF_SAMPLE_ID, 0));
        assertEquals(-1, prefs.getInt(SelectFragment.PREF_DELAY, 0));

        // The values were reset, so the next call plays nothing.
        call(app);
        assertEquals(1, players.size());
    }

    private static void call(Context app) {
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550100"));
        // Idles so the receiver's work on the main looper is done before the caller asserts.
        shadowOf(getMainLooper()).idle();
    }
}
