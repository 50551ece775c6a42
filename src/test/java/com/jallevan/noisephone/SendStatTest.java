/*
 * Tests SendStat's ad dialog against the local AdServer: ads come from tip.php and are shown as a
 * dialog with an icon, a text and two buttons, and each answer is posted to stat.php, whose forms
 * the server keeps in stats. One test reaches the dialog from the main screen through a seeded
 * coin flip. The others build a bare Activity and drive SendStat through requestData, two rounds
 * of AsyncTasks and showAD(0). Because the tasks run on real threads, each step waits on
 * AsyncTask's serial executor before idling the main looper.
 */
package com.jallevan.noisephone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallevan.noisephone.fragments.SelectFragment;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import adserver.AdServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SendStatTest {
    /** With this seed SelectFragment's first coin flip takes the SendStat branch. */
    static final long SEND_STAT = 4096;

    /**
     * Shared by every test of the run, so stats only grow; tests compare against the size taken
     * just before their action.
     */
    private static AdServer server;

    @BeforeClass
    public static void adServer() throws Exception {
        server = AdServer.shared();
    }

    @After
    public void serveDataFile() throws Exception {
        // setAds changes the shared server, so each test restores ads.json for the next.
        server.setAds(null);
    }

    @Test
    public void mainScreenShowsServedAdAndYesOpensStore() throws Exception {
        SelectFragment.random.setSeed(SEND_STAT);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
        // Idles 100 ms of looper time per pass while the fetch runs on real threads, giving up
        // after 15 s.
        for (long start = System.currentTimeMillis(); ad == null && System.currentTimeMillis() - start < 15000; ) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            ad = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertTrue(ad.isShowing());
        LinearLayout content = (LinearLayout) shadowOf(ad).getView();
        // The dialog's layout puts the icon at child 0 and the text at child 1.
        assertEquals("Like noises? Try Sound Board, free.", ((TextView) content.getChildAt(1)).getText().toString());
        ImageView icon = (ImageView) content.getChildAt(0);
        // The served image is 64 px wide but is laid out 90 wide here, and 120 wide on a large
        // screen.
        assertEquals(64, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        assertEquals(90, icon.getLayoutParams().width);
        assertEquals("No, thanks", ad.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        int before = server.stats.size();
        press(ad, DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.example.soundboard"), store.getData());
        // The stat is sent from an AsyncTask, so it only reaches the server after this wait.
        finishTasks();
        assertEquals(before + 1, server.stats.size());
        Map<String, String> form = server.stats.get(before);
        // The form names the ad's id and marks both the showing and the yes click.
        assertEquals("7", form.get("id"));
        assertEquals("1", form.get("show"));
        assertEquals("1", form.get("click_yes"));
    }

    @Test
    @Config(qualifiers = "large")
    public void linkOnlyAdOpensLinkOnYesAndTabletGetsLargerIcon() throws Exception {
        // An ad with an empty image and package but a link: yes must open the link.
        server.setAds("[{\"id\": \"8\", \"text\": \"Read our blog\", \"link\": \"https://blog.example/\", "
                + "\"image\": \"\", \"button_yes\": \"Read\", \"button_no\": \"Later\", \"pkg\": \"\"}]");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog ad = requestAndShow(new SendStat(activity));
        assertEquals(120, ((LinearLayout) shadowOf(ad).getView()).getChildAt(0).getLayoutParams().width);

        press(ad, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.parse("https://blog.example/"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void noSendsClickNoAndOpensNothing() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog ad = requestAndShow(new SendStat(activity));
        int before = server.stats.size();

        press(ad, DialogInterface.BUTTON_NEGATIVE);
        finishTasks();
        assertFalse(ad.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(before + 1, server.stats.size());
        // Only click_no is checked; the same before/after count shows a single form was sent.
        assertEquals("1", server.stats.get(before).get("click_no"));
    }

    @Test
    public void emptyAnswerShowsNoDialog() throws Exception {
        // An empty array gives no ad, so nothing is shown and the latest dialog stays null.
        server.setAds("[]");
        requestAndShow(new SendStat(Robolectric.buildActivity(Activity.class).setup().get()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void debugSendsNoStat() throws Exception {
        SendStat stat = new SendStat(Robolectric.buildActivity(Activity.class).setup().get());
        // With debug set, pressing a button posts no form, so the count must stay unchanged.
        stat.setDebug(true);
        AlertDialog ad = requestAndShow(stat);
        int before = server.stats.size();

        press(ad, DialogInterface.BUTTON_POSITIVE);
        finishTasks();
        assertEquals(before, server.stats.size());
    }

    /** Requests an ad, waits for its answer and image, and asks for it to be shown at once. */
    private static AlertDialog requestAndShow(SendStat stat) throws Exception {
        stat.requestData();
        // The first wait lets the ads answer arrive; the second lets the image fetch that it
        // starts finish.
        finishTasks();
        finishTasks();
        stat.showAD(0);
        shadowOf(getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A dialog button posts its click to the main looper. */
    private static void press(AlertDialog ad, int button) {
        ad.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Waits for the AsyncTasks queued so far, then runs what they post to the main looper. */
    private static void finishTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so this latch counts down only
        // after every task queued before it; the 10 s limit fails the test instead of hanging.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(getMainLooper()).idle();
    }
}
