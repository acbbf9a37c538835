package com.nanigans.android.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the ad-tracking SDK, which is not rebuilt here: it logs what it is given instead of
 * sending it to the tracking service.
 */
public class NanigansEventManager {
    public static final String LOG_TAG = "Nanigans";
    private static final NanigansEventManager INSTANCE = new NanigansEventManager();

    public static NanigansEventManager getInstance() {
        return INSTANCE;
    }

    public void setUserId(String userId) {
        Log.i(LOG_TAG, "setUserId(" + userId + ")");
    }

    public void trackAppLaunch(String deepLink, NanigansEventParameter[] parameters) {
        Log.i(LOG_TAG, "trackAppLaunch(" + deepLink + ", " + parameters.length + " parameters)");
    }

    public void onActivityCreate(Context context, int appId) {
        Log.i(LOG_TAG, "onActivityCreate(" + context.getPackageName() + ", " + appId + ")");
    }
}
