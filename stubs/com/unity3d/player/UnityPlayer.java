package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the Unity engine's player view, which is not rebuilt here. It holds one plain child
 * view where the engine would draw, and logs each message sent to the game as object.method(message).
 */
public class UnityPlayer extends FrameLayout {
    public static final String LOG_TAG = "Unity";
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        currentActivity = (Activity) context;
        addView(new View(context));
    }

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i(LOG_TAG, object + "." + method + "(" + message + ")");
    }
}
