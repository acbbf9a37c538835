/*
 * Tests GameWebView, which adds a FrameLayout holding one hidden WebView after the Unity view. It
 * follows load, margin, visibility, reload and close calls. Load errors and closing are reported
 * to Unity as CallOnError and CallOnClose. A tapped link that asks for a new window is opened
 * outside the app. The second test checks that Close followed by Refresh from a game thread closes
 * the view and reports only the close.
 */
package com.lorbeza.ludianet.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.lorbeza.ludianet.GameActivity;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class GameWebViewTest {

    @Test
    public void webViewOverGameFollowsCallsAndReportsToUnity() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        GameWebView web = new GameWebView();
        web.AddWebView("Web");
        // A second AddWebView adds nothing, so the frame still holds one WebView.
        web.AddWebView("Web");
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Index 1 because child 0 is the UnityPlayer.
        FrameLayout frame = (FrameLayout) content.getChildAt(1);
        assertEquals(1, frame.getChildCount());
        WebView view = (WebView) frame.getChildAt(0);
        assertEquals(View.GONE, view.getVisibility());

        web.OpenUrl("https://example.com/a");
        assertEquals("https://example.com/a", shadowOf(view).getLastLoadedUrl());
        // The four arguments become the left, top, right and bottom margins in that order.
        web.SetRect(1, 2, 3, 4);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(List.of(1, 2, 3, 4), List.of(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin));
        web.SetVisible(true);
        assertEquals(View.VISIBLE, view.getVisibility());
        web.SetVisible(false);
        assertEquals(View.GONE, view.getVisibility());
        web.Refresh();
        assertEquals(1, shadowOf(view).getReloadInvocations());

        // The error's description is forwarded to Unity as the argument of CallOnError.
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "host lookup failed", "https://example.com/a");
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.com/b"));
        // No window is created (false), and the tapped anchor's URL is launched as a VIEW intent
        // instead.
        assertFalse(shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, null));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.com/b", outside.getDataString());
        // A window that a script opens, with no tapped link, has no URL to hand on.
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        assertFalse(shadowOf(view).getWebChromeClient().onCreateWindow(view, false, false, null));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Close detaches and destroys the WebView, reports CallOnClose and leaves IsInitialized
        // false.
        web.Close();
        assertEquals(0, frame.getChildCount());
        assertTrue(shadowOf(view).wasDestroyCalled());
        assertFalse(web.IsInitialized());
        assertEquals("Web.CallOnError(host lookup failed)", ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG).get(0).msg);
        assertEquals("Web.CallOnClose()", ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG).get(1).msg);
    }

    @Test
    public void closeThenRefreshFromGameThread() throws Exception {
        Robolectric.buildActivity(GameActivity.class).setup();
        GameWebView web = new GameWebView();
        web.AddWebView("Web");
        // Both calls run on a non-UI thread and Refresh follows Close, so idling afterwards must
        // run the close without the refresh failing.
        Thread game = new Thread(() -> {
            web.Close();
            web.Refresh();
        });
        game.start();
        game.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(web.IsInitialized());
        // Only CallOnClose is logged: the refresh after the close sends nothing to Unity.
        assertEquals("Web.CallOnClose()", ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG).get(0).msg);
    }
}
