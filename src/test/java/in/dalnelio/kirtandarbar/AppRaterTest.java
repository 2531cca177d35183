/*
 * Drives the rating prompt through real launches of RadioActivity, each of which counts once, and
 * edits the prompt's preferences directly to move its first-launch time. A test passes when the
 * expected dialog appears, or, through assertSame on the latest dialog, when no new one does.
 */
package in.dalnelio.kirtandarbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The rating dialog that every launch of the player counts towards.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
    RadioActivity radio;
    SharedPreferences rater = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);

    /**
     * Runs the full activity lifecycle. The result is null while no dialog has been shown in this
     * test.
     */
    AlertDialog launchPlayer() {
        radio = Robolectric.buildActivity(RadioActivity.class).setup().get();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void daysPass() {
        // Four days back, which is past the three-day wait.
        rater.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 24 * 60 * 60 * 1000L).commit();
    }

    @Test
    public void dialogComesAfterEnoughLaunchesAndDaysAndLaterStartsANewRound() {
        daysPass();
        // Launches one to four stay under five, even with the days passed.
        for (int i = 0; i < 4; i++) {
            assertEquals(null, launchPlayer());
        }
        // Launch five comes with a fresh first-launch time, so the days check alone holds it back.
        rater.edit().remove("date_firstlaunch").commit();
        assertEquals(null, launchPlayer());
        daysPass();
        AlertDialog dialog = launchPlayer();
        assertEquals("Rate Keertan Darbar", shadowOf(dialog).getTitle().toString());

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Dialog button clicks reach the listener through a posted message, so the main looper is
        // drained first.
        shadowOf(Looper.getMainLooper()).idle();
        // Later cleared the counters, so this is launch one of a new round and the old dialog is
        // still the latest.
        assertSame(dialog, launchPlayer());
        daysPass();
        assertSame(dialog, launchPlayer());
    }

    @Test
    public void rateOpensTheStorePageAndNeverStopsAsking() {
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            // A count of 5 makes the next launch the sixth, which shows the dialog once the days
            // have passed.
            rater.edit().clear().putLong("launch_count", 5).commit();
            daysPass();
            AlertDialog dialog = launchPlayer();
            dialog.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent store = shadowOf(radio).getNextStartedActivity();
            if (button == DialogInterface.BUTTON_POSITIVE) {
                assertEquals(Intent.ACTION_VIEW, store.getAction());
                assertEquals("market://details?id=in.dalnelio.kirtandarbar", store.getDataString());
            } else {
                assertEquals(null, store);
            }
            rater.edit().putLong("launch_count", 5).commit();
            daysPass();
            assertSame(dialog, launchPlayer());
        }
    }
}
