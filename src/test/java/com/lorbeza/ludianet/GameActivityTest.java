/*
 * Checks GameActivity under Robolectric. The save-restoring hook runs and a UnityPlayer becomes
 * the first content child. The deep-link URL and alarm id are each handed out once and replaced by
 * every new intent. Lifecycle events reach a registered callback only after the main looper is
 * idled, in call order. simpleShare opens a chooser around a plain-text send.
 */
package com.lorbeza.ludianet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.lorbeza.ludianet.callback.ActivityCallbackProxy;
import com.lorbeza.ludianet.callback.IActivityCallback;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    /**
     * Builds a VIEW intent whose data is the URL and whose alarmId extra is what
     * consumeNotification returns.
     */
    private static Intent link(String url, int alarmId) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtra("alarmId", alarmId);
    }

    @Test
    public void startShowsUnityPlayerAfterSaveRestoringHook() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        assertEquals(activity, UnityPlayer.currentActivity);
        // The hook logs once with the package name, so the first entry under its tag names this
        // app.
        assertEquals("DoSmth(com.lorbeza.dragon3)", ShadowLog.getLogsForTag("SavesRestoringPortable").get(0).msg);
    }

    @Test
    public void urlAndAlarmIdAreHandedOutOnceAndReplacedByNewIntent() {
        ActivityController<GameActivity> controller =
                Robolectric.buildActivity(GameActivity.class, link("com.lorbeza.dragon3://a", 7)).setup();
        GameActivity activity = controller.get();
        assertEquals("com.lorbeza.dragon3://a", activity.consumeUrl());
        // After one hand-out the URL reads null and the alarm id reads 0.
        assertNull(activity.consumeUrl());
        assertEquals(7, activity.consumeNotification());
        assertEquals(0, activity.consumeNotification());

        // A new intent replaces both values even though the first pair was already consumed.
        controller.newIntent(link("com.lorbeza.dragon3://b", 8));
        assertEquals("com.lorbeza.dragon3://b", activity.consumeUrl());
        assertEquals(8, activity.consumeNotification());
        // An intent with no data and no extra clears both to null and 0 rather than keeping the
        // previous values.
        controller.newIntent(new Intent());
        assertNull(activity.consumeUrl());
        assertEquals(0, activity.consumeNotification());
    }

    @Test
    public void lifecycleEventsReachCallbackOnHandlerThreadLater() {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        final List<String> events = new ArrayList<>();
        controller.get().setActivityCallback(new ActivityCallbackProxy(new IActivityCallback() {
            public void onNewIntent() { events.add("newIntent"); }
            public void onStart() { events.add("start"); }
            public void onResume() { events.add("resume"); }
            public void onPause() { events.add("pause"); }
            public void onStop() { events.add("stop"); }
        }));
        controller.pause().stop().start().resume().newIntent(new Intent());
        // Nothing arrives synchronously, because every event is posted to the main looper.
        assertTrue(events.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // Idling delivers all five events in the order the controller raised them.
        assertEquals(List.of("pause", "stop", "start", "resume", "newIntent"), events);
    }

    @Test
    public void simpleShareOpensChooserForPlainText() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        activity.simpleShare("Join my dragon");
        // simpleShare starts a chooser whose EXTRA_INTENT holds the actual send intent, which is
        // checked below.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Join my dragon", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
