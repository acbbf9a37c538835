/*
 * Package-private static helpers that hand a user id, an app launch with its deep link, and
 * activity creation to the tracking SDK's singleton event manager.
 */
package com.lorbeza.ludianet.nanigans;

import android.content.Context;

import com.nanigans.android.sdk.NanigansEventManager;
import com.nanigans.android.sdk.NanigansEventParameter;

public class Nanigans {

    static void trackLogin(String deepLink, String userId) {
        NanigansEventManager.getInstance().setUserId(userId);
        // The user id is set first, then the launch is tracked with an empty parameter array.
        NanigansEventManager.getInstance().trackAppLaunch(deepLink, new NanigansEventParameter[0]);
    }

    /**
     * Passes the context and numeric app id to the SDK's activity-create hook.
     */
    static void setAppId(Context context, int appId) {
        NanigansEventManager.getInstance().onActivityCreate(context, appId);
    }
}
