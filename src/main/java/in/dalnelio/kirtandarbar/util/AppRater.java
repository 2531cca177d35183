/*
 * Decides on each call whether to show a rating dialog, using a private preferences file kept
 * apart from PrefManager. Each call adds one to the launch count and keeps the first-launch time.
 * The dialog appears once the count reaches five and three days have passed. Its buttons either
 * stop the asking for good or reset the counters.
 */
package in.dalnelio.kirtandarbar.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts the player's launches and the days since the first one in its own preferences, and
 * after enough of both asks for a rating on the store page.
 */
public class AppRater {
    private final static int DAYS_UNTIL_PROMPT = 3;
    private final static int LAUNCHES_UNTIL_PROMPT = 5;

    public static void app_launched(final Context mContext) {
        final SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // Set by Rate or Never, and from then on no counting happens at all.
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }
        long launchCount = prefs.getLong("launch_count", 0) + 1;
        long firstLaunch = prefs.getLong("date_firstlaunch", 0);
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
        }
        // commit writes at once, so the next call reads the new count.
        prefs.edit().putLong("launch_count", launchCount).putLong("date_firstlaunch", firstLaunch).commit();

        // 3 * 24 * 60 * 60 = 259200, and multiplying by 1000L gives 259200000 ms as a long. The
        // fifth call on day four passes both checks.
        if (launchCount < LAUNCHES_UNTIL_PROMPT
                || System.currentTimeMillis() < firstLaunch + DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000L) {
            return;
        }
        // Rate and Never stop the asking; Later starts a new round of launches and days.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEUTRAL) {
                    prefs.edit().remove("launch_count").remove("date_firstlaunch").commit();
                    return;
                }
                prefs.edit().putBoolean("dontshowagain", true).commit();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + mContext.getPackageName())));
                }
            }
        };
        // A dismissal without a button reaches no listener, so the counters stay as they are and
        // the next call asks again.
        new AlertDialog.Builder(mContext)
                .setTitle("Rate Keertan Darbar")
                .setMessage("If you enjoy Keertan Darbar, please take a moment to rate it.")
                .setPositiveButton("Rate", listener)
                .setNeutralButton("Later", listener)
                .setNegativeButton("Never", listener)
                .show();
    }
}
