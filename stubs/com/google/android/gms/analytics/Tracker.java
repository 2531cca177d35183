// Stand-in for Google's analytics service, which its maker has shut down: hits go to the log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * This only logs, unlike the real tracker, which dispatches the hit.
     */
    public void send(Map<String, String> params) {
        Log.i("Analytics", params.get("&t") + ": " + screenName);
    }
}
