/*
 * Shows one WebView in a frame on top of the Unity activity and reports back to the Unity object
 * named in AddWebView through UnitySendMessage. Every view change is posted to the UI thread, and
 * a non-null m_webViewInstance marks the view as live. Calls that run before AddWebView's
 * runnable, or after Close, do nothing. Link taps load inside the same view, new-window requests
 * open in an outside activity, and load errors reach Unity as CallOnError. The frame is made once
 * and kept, so AddWebView after Close puts a new WebView into it.
 */
package com.lorbeza.ludianet.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

public class GameWebView {

    /**
     * Made lazily and added to the content view only once. Close removes only the WebView, so this
     * frame stays in place.
     */
    private FrameLayout m_frameWebViewlayout = null;
    private final FrameLayout.LayoutParams m_webViewLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);

    /**
     * Set and cleared only on the UI thread, and read by IsInitialized as the live flag.
     */
    private WebView m_webViewInstance;
    private String m_webViewObjectName;
    private boolean m_isOpen;
    private WebEventHandler m_webEventHandler;

    public boolean IsInitialized() {
        return (m_webViewInstance != null);
    }

    private FrameLayout InitWebViewFrameLayout(Activity unityActivity, FrameLayout.LayoutParams params) {
        FrameLayout frameWebViewlayout = new FrameLayout(unityActivity);
        // addContentView lays the frame over the existing Unity view, so the page draws above the
        // game.
        unityActivity.addContentView(frameWebViewlayout, params);
        frameWebViewlayout.setFocusableInTouchMode(true);
        frameWebViewlayout.setFocusable(true);
        return frameWebViewlayout;
    }

    public void AddWebView(String webViewObjectName)
    {
        // Set on the calling thread before the runnable is posted. A second AddWebView while a
        // view exists only changes the target object name.
        m_webViewObjectName = webViewObjectName;
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (!IsInitialized()) {
                    WebView webView = new WebView(UnityPlayer.currentActivity);
                    // Starts hidden, so SetVisible(true) is needed to show the page.
                    webView.setVisibility(View.GONE);
                    webView.setFocusable(true);
                    webView.setFocusableInTouchMode(true);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setDomStorageEnabled(true);
                    // Pinch zoom works while the on-screen zoom buttons stay hidden.
                    webView.getSettings().setBuiltInZoomControls(true);
                    webView.getSettings().setDisplayZoomControls(false);
                    if (m_frameWebViewlayout == null) {
                        m_frameWebViewlayout = InitWebViewFrameLayout(UnityPlayer.currentActivity, m_webViewLayoutParams);
                    }
                    m_frameWebViewlayout.addView(webView, m_webViewLayoutParams);
                    m_webEventHandler = new WebEventHandler();
                    webView.setWebViewClient(m_webEventHandler);
                    m_isOpen = true;
                    m_webViewInstance = webView;

                    // open links of new windows in an external activity
                    webView.getSettings().setSupportMultipleWindows(true);
                    webView.setWebChromeClient(new WebChromeClient() {
                        @Override
                        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

                            WebView.HitTestResult result = view.getHitTestResult();
                            String data = result.getExtra();
                            Context context = view.getContext();
                            // The URL comes from the last hit test, so a window opened by script
                            // instead of a tapped link can give a null extra, and nothing opens.
                            if (data != null) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                                context.startActivity(browserIntent);
                            }
                            // Returning false tells the WebView that no new window was made, so
                            // resultMsg goes unused.
                            return false;
                        }
                    });
                }
            }
        });
    }

    private class WebEventHandler extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // With no view, false leaves the navigation to the WebView's default handling.
            if (view == null) {
                return false;
            }
            // Loads the new address in the same view, and true stops the original load from also
            // going ahead.
            m_webViewInstance.loadUrl(request.getUrl().toString());
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The error text is the message Unity receives.
            call("CallOnError", description);
        }
    }


    /**
     * The object name and method are resolved on the UI thread. If the view is closed by then, the
     * message is dropped.
     */
    public void call(final String method, final String message) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (IsInitialized()) {
                    UnityPlayer.UnitySendMessage(m_webViewObjectName, method, message);
                }
            }
        });
    }
    public void SetRect(int left, int top, int right, int bottom)
    {
        // Margins are pixel insets from each edge of the frame, and MATCH_PARENT fills what is
        // left. For example, margins 0,100,0,0 in a 1920-pixel-high frame give a view 1820 pixels
        // high that starts 100 pixels down.
        final FrameLayout.LayoutParams marginsParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
        marginsParams.setMargins(left, top, right, bottom); // left, top, right, bottom
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (IsInitialized()) {
                    m_webViewInstance.setLayoutParams(marginsParams);
                }
            }
        });
    }

    public void SetVisible(final boolean visibility)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (IsInitialized()) {
                    if (visibility) {
                        m_webViewInstance.setVisibility(View.VISIBLE);
                    } else {
                        // GONE also frees the space in the layout, unlike INVISIBLE.
                        m_webViewInstance.setVisibility(View.GONE);
                    }
                }
            }
        });

    }
    public void OpenUrl(final String url)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (IsInitialized()) {
                    m_webViewInstance.loadUrl(url);
                }
            }
        });
    }

    public void Close() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (IsInitialized()) {
                    // This runs on the UI thread, where call() runs its runnable at once, so the
                    // close message goes out before the instance is cleared below.
                    call("CallOnClose","");
                    m_isOpen = false;
                    // The view is stopped, taken out of the frame and then destroyed. Clearing the
                    // field lets a later AddWebView build a new one.
                    m_webViewInstance.stopLoading();
                    m_frameWebViewlayout.removeView(m_webViewInstance);
                    m_webViewInstance.destroy();
                    m_webViewInstance = null;
                }
            }
        });
    }

    public final void Refresh() {
        // Checked on the calling thread and again in the posted reload, since Close() can run
        // before it.
        if (IsInitialized()) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (IsInitialized())
                        m_webViewInstance.reload();
                }
            });
        }
    }
}
