/*
 * Checks that setAppId followed by trackLogin reaches the tracking SDK as three calls in order:
 * activity create with the package name and app id, the user id, then an app launch with the deep
 * link and zero parameters.
 */
package com.lorbeza.ludianet.nanigans;

import static org.junit.Assert.assertEquals;

import com.lorbeza.ludianet.GameActivity;
import com.nanigans.android.sdk.NanigansEventManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NanigansTest {

    @Test
    public void appIdAndLoginReachTrackingSdkWithUserIdFirst() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        Nanigans.setAppId(activity, 1234);
        Nanigans.trackLogin("com.lorbeza.dragon3://a", "player-1");
        List<String> calls = new ArrayList<>();
        // Gathers only the messages logged under the SDK's tag, so Unity or hook entries cannot
        // shift the expected list.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(NanigansEventManager.LOG_TAG))
            calls.add(item.msg);
        assertEquals(List.of("onActivityCreate(com.lorbeza.dragon3, 1234)", "setUserId(player-1)",
                "trackAppLaunch(com.lorbeza.dragon3://a, 0 parameters)"), calls);
    }
}
