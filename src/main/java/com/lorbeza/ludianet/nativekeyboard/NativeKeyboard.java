/*
 * Bridges the Android soft keyboard and a Unity scene. It loads font assets into a typeface map,
 * lays a full-size RelativeLayout over Unity's view hierarchy, and reports keyboard visibility and
 * height to a named Unity object as JSON. initialize must run first: it sets the Unity object name
 * and posts the UI work that creates MainLayout and _topViewGroup, which dispose and the
 * screen-size getters rely on. A global layout listener recomputes _keyboardHeight on every layout
 * pass and sends messages both to Unity and to NativeInput. SendUnityMsgToPlugin hands a JSON
 * message to NativeInput on the UI thread and blocks its caller until that has run.
 */
package com.lorbeza.ludianet.nativekeyboard;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeKeyboard {

    // Constants
    public static String LOG_TAG = "NativeKeyboard";
    /**
     * Value of the msg field in the JSON sent to Unity after every layout pass.
     */
    private static String MSG_SHOW_KEYBOARD = "ShowKeyboard";
    /**
     * Value of the msg field in the JSON handed to NativeInput when the keyboard is judged closed.
     */
    private static String MSG_SET_RECT = "SetRect";

    // Members
    public  Activity UnityActivity;
    private Context _activityContext;
    private ViewGroup _topViewGroup;
    /**
     * Typefaces found under the Fonts asset folder, keyed by file name without its extension;
     * filled by initialize.
     */
    public  Map<String, Typeface> TypeFaceMap;
    /**
     * Keyboard height in pixels from the last layout pass; stays 0 until the listener first runs.
     */
    private int _keyboardHeight = 0;
    private String _unityName = "";
    public  RelativeLayout MainLayout;
    /**
     * Kept so that dispose can unregister the same listener instance.
     */
    private ViewTreeObserver.OnGlobalLayoutListener _layoutListener;

    // Constructor
    public NativeKeyboard(Context context) {
        Log.d(LOG_TAG, "AndroidNativeKeyboard.<ctor>()");

        _activityContext = context;
        // The context must be an Activity, or this cast throws ClassCastException.
        UnityActivity = (Activity) _activityContext;
        TypeFaceMap = new HashMap<>();
    }

    // Recursively finds the first leaf view (a view that is not a ViewGroup) under the given view
    private View getLeafView(View view) {
        // Depth-first search: children are tried in index order and the first non-ViewGroup found
        // wins. A ViewGroup with no leaf in its subtree yields null, so the search moves on to its
        // next sibling.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for(int index = 0; index < group.getChildCount(); index++) {
                View child = group.getChildAt(index);
                View result = getLeafView(child);
                if(result != null)
                    return result;
            }
            return null;
        }
        else
        {
            Log.i(LOG_TAG, "Found leaf view");
            return view;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void findTypeFaces(String path, AssetManager assetManager) throws IOException {
        // list returns entry names directly under the folder, not full paths, so the path is
        // joined back on below.
        String[] fontFilesNames = assetManager.list(path);
        if(fontFilesNames != null)
            for (int index = 0; index < fontFilesNames.length; index++) {
                String fileName = fontFilesNames[index];
                int lastDotIndex = fileName.lastIndexOf('.');
                // Skips names with no dot and names whose only dot is the first character.
                if(lastDotIndex > 0) {
                    String extension = fileName.substring(lastDotIndex + 1);
                    if(extension.equalsIgnoreCase("ttf") || extension.equalsIgnoreCase("otf") || extension.equalsIgnoreCase("tef")) {
                        Typeface typeface = Typeface.createFromAsset(assetManager, String.format("%s/%s", path, fileName));
                        // Example: 'Title-Bold.ttf' is stored under 'Title-Bold'. A later file
                        // with the same base name and another extension replaces that entry.
                        String typefaceKey = fileName.substring(0, lastDotIndex);
                        TypeFaceMap.put(typefaceKey, typeface);
                    }
                }
            }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public void initialize(final String unityName) throws IOException {
        _unityName = unityName;
        Context context = UnityActivity.getApplicationContext();
        AssetManager assets = context.getResources().getAssets();
        // Fonts load on the calling thread before any UI work is posted, so an IOException from
        // the asset listing escapes before the overlay exists.
        findTypeFaces("Fonts", assets);

        UnityActivity.runOnUiThread(new Runnable() {
            public void run() {

                // The goal here is to get the main view from Unity to add our own views on top of it
                ViewGroup rootView = (ViewGroup)UnityActivity.findViewById(android.R.id.content);

                // The overlay is added to the parent of the first leaf view, making it a sibling
                // of that view.
                View topMostView = getLeafView(rootView);

                // Our layout is added to the parent of the leaf view
                _topViewGroup = (ViewGroup)topMostView.getParent();

                // Main layout in which all our stuff will go
                MainLayout = new RelativeLayout(UnityActivity);
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                // Added last, the overlay is drawn above the group's earlier children, and
                // MATCH_PARENT makes it cover the whole group.
                _topViewGroup.addView(MainLayout, rlp);

                final ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
                _layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        Rect r = new Rect();

                        // The visible frame excludes the area the keyboard covers, so root height
                        // minus r.bottom gives the keyboard height.
                        rootView.getWindowVisibleDisplayFrame(r);
                        int screenHeight = rootView.getRootView().getHeight();
                        _keyboardHeight = screenHeight - r.bottom;
                        // Example: a screen height of 2000 with r.bottom 1200 gives 800 > 300, so
                        // the keyboard counts as open. r.bottom 1900 gives 100, which counts as
                        // closed.
                        boolean bKeyOpen = _keyboardHeight > screenHeight * 0.15;

                        if (!bKeyOpen) {
                            JSONObject msgSetRect = new JSONObject();
                            try { msgSetRect.put("msg", MSG_SET_RECT); } catch (JSONException e) { }
                            // When closed, a SetRect message goes to NativeInput with sender id 1
                            // and no keyboard object, before Unity is told.
                            NativeInput.processMessage(1, msgSetRect.toString(), null);
                        }
                        // With 800 of 2000 px this is 900 / 2000 = 0.45, and with 100 px it is
                        // 0.1. If the screen height is 0 the result is infinite, put throws, and
                        // keyheight is left out.
                        float fKeyHeight = ((float)_keyboardHeight + 100.0f) / (float) screenHeight;
                        JSONObject msgKeyboard = new JSONObject();
                        try {
                            msgKeyboard.put("msg", MSG_SHOW_KEYBOARD);
                            msgKeyboard.put("show", bKeyOpen);
                            msgKeyboard.put("keyheight", fKeyHeight);
                        } catch (JSONException e) {
                        }
                        // This is sent on every layout pass, not only when the open state changes.
                        sendUnityMessage(msgKeyboard);
                    }
                };
                viewTreeObserver.addOnGlobalLayoutListener(_layoutListener);
                Log.i(LOG_TAG, "NativeKeyboard Initialized");
            }
        });
    }
    /**
     * Posts the removal to the UI thread. It relies on initialize's UI task having set
     * _topViewGroup, MainLayout and _layoutListener.
     */
    public void dispose() {
        UnityActivity.runOnUiThread(new Runnable() {
            public void run() {
                _topViewGroup.removeView(MainLayout);
                _topViewGroup.getViewTreeObserver().removeOnGlobalLayoutListener(_layoutListener);
            }
        });
    }

    // Helper methods to get the size of the screen
    public int GetScreenHeight() {
        // Size in pixels of the window's root view; needs _topViewGroup from initialize.
        return _topViewGroup.getRootView().getHeight();
    }
    public int GetScreenWidth() {
        return _topViewGroup.getRootView().getWidth();
    }

    public void sendUnityMessage(JSONObject jsonMsg) {
        // UnitySendMessage calls OnMsgFromPlugin on the GameObject named _unityName, passing the
        // JSON text as its argument.
        UnityPlayer.UnitySendMessage(_unityName, "OnMsgFromPlugin", jsonMsg.toString());
    }

    public void SendUnityMsgToPlugin(final int nSenderId, final String jsonMsg) {

        Runnable task = new KeyboardRunnable(this) {
            @Override public void run() {

                NativeInput.processMessage(nSenderId, jsonMsg, Keyboard);
                // Inside run, this is the task itself, the same object the caller waits on.
                synchronized (this) {
                    this.notify();
                }
            }
        };

        // The caller holds the task's lock while posting it, so run cannot reach notify until wait
        // has released the lock. The method therefore returns only after NativeInput has processed
        // the message.
        synchronized (task) {
            UnityActivity.runOnUiThread(task);
            try {
                task.wait();
            } catch (InterruptedException e) {
                // On interrupt the trace is printed and the method returns, possibly before the
                // message has been processed.
                e.printStackTrace();
            }
        }
    }

    public int GetKeyboardHeight()
    {
        // The value is in pixels, as last computed by the layout listener. It can be a small
        // positive number, such as 100, while the keyboard is closed.
        return _keyboardHeight;
    }
}
