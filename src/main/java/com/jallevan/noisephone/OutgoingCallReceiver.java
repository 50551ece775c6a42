/*
 * Reacts to an outgoing-call broadcast by playing a one-shot audio sample armed in private
 * preferences. Only when both a sample resource id and a delay in seconds are stored does it
 * prepare a MediaPlayer on the music stream and start it from a Timer after the delay. It then
 * resets both preferences to -1, so later calls play nothing until they are set again.
 */
package com.jallevan.noisephone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class OutgoingCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        Log.d("Outgoing call", "number: " + number);

        SharedPreferences prefs = context.getSharedPreferences("com.jallevan.noisephone.prefs.outgoing",
                Context.MODE_PRIVATE);

        // -1 means not armed; both keys must differ from -1 before anything plays.
        final int resId = prefs.getInt("com.jallevan.noisephone.params.sample_id", -1);
        final int delay = prefs.getInt("com.jallevan.noisephone.params.delay", -1);

        Log.d("Outgoing call", "resId: " + resId + "; delay: " + delay);

        if(resId != -1 && delay != -1) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Puts audio in normal mode with the speakerphone off before playback starts.
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);

            final MediaPlayer player = new MediaPlayer();

            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // The player releases itself when the sample ends, so nothing else frees it after a
            // successful start.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });

            try {
                // The raw resource is addressed through an android.resource URI built from the
                // package name and the numeric id.
                player.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + resId));
                // prepare() is synchronous and runs on the receiver's thread; if it throws, the
                // stack trace is printed and the timer is still scheduled.
                player.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }

            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    try {
                        player.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                        player.release();
                    }
                    // Cancelling after this single run lets the Timer's background thread end.
                    timer.cancel();
                }
            };
            // The delay is stored in seconds, so 5 becomes 5000 ms.
            timer.schedule(task, delay * 1000);

            // Resetting both keys disarms the sample for the next call; commit() writes the change
            // synchronously.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("com.jallevan.noisephone.params.sample_id", -1)
                    .putInt("com.jallevan.noisephone.params.delay", -1)
                    .commit();
        }

    }

}
