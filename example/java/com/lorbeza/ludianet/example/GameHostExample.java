/*
 * Drives GameActivity under Robolectric the way the game would. It launches the activity with a
 * deep-link intent that carries an alarm id, then uses the lifecycle callback, native keyboard,
 * local notification, rate popup, web view and tracking entry points in turn, printing what each
 * gives back. Main-thread work is queued on the paused main looper, so idle() must run after each
 * step that posts to it. Keyboard messages go through fromGameThread because they wait on that
 * looper. Messages meant for Unity, tracking calls and the save hook are read back at the end from
 * log entries under their tags.
 */
package com.lorbeza.ludianet.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lorbeza.ludianet.GameActivity;
import com.lorbeza.ludianet.callback.ActivityCallbackProxy;
import com.lorbeza.ludianet.callback.IActivityCallback;
import com.lorbeza.ludianet.nanigans.Nanigans;
import com.lorbeza.ludianet.nativekeyboard.NativeKeyboard;
import com.lorbeza.ludianet.notification.local.LocalNotificationManager;
import com.lorbeza.ludianet.rateapp.RateAppManager;
import com.lorbeza.ludianet.webview.GameWebView;
import com.nanigans.android.sdk.NanigansEventManager;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the game's part, which the Unity engine would take, against the plug-in under Robolectric
 * and prints what comes back and what Unity is sent. Not a test: run it with
 * mvn -q -Pexample process-test-classes
 */
@RunWith(RobolectricTestRunner.class)
public class GameHostExample {

    /**
     * Runs the single test method through JUnitCore so it can be started from a plain main, prints
     * each failure's stack trace, and exits with 0 only if every test passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(GameHostExample.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The URL becomes what consumeUrl returns and the alarmId extra what consumeNotification
        // returns, each handed out once.
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("com.lorbeza.dragon3://event?id=42"));
        launch.putExtra("alarmId", 7);
        // setup() takes the activity through create, start and resume before the first consume
        // call.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, launch).setup();
        final GameActivity activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Child 0 of the content frame is the UnityPlayer view that the activity shows.
        System.out.println("started " + activity.getClass().getSimpleName() + " showing " + content.getChildAt(0).getClass().getSimpleName());
        // Concatenation evaluates left to right, so the first call takes the URL and the second,
        // per GameActivityTest, yields null; likewise 7 then 0 below.
        System.out.println("consumeUrl: " + activity.consumeUrl() + ", again: " + activity.consumeUrl());
        System.out.println("consumeNotification: " + activity.consumeNotification() + ", again: " + activity.consumeNotification());

        // The callback is registered only after setup, so it sees only the events from here on.
        activity.setActivityCallback(new ActivityCallbackProxy(new IActivityCallback() {
            public void onNewIntent() { System.out.println("callback: onNewIntent"); }
            public void onStart() { System.out.println("callback: onStart"); }
            public void onResume() { System.out.println("callback: onResume"); }
            public void onPause() { System.out.println("callback: onPause"); }
            public void onStop() { System.out.println("callback: onStop"); }
        }));
        // Callback events are posted to the main looper rather than delivered inline, so nothing
        // prints until idle() runs them: pause then resume.
        controller.pause().resume();
        idle();

        final NativeKeyboard keyboard = new NativeKeyboard(activity);
        // The name given here is the object that later keyboard reports are addressed to; its
        // first ShowKeyboard report is posted, and idle() runs it.
        keyboard.initialize("KeyboardObject");
        idle();
        // SendUnityMsgToPlugin waits for work on the UI thread, which only runs while this thread
        // keeps idling the main looper, so the calls are made from a second thread.
        fromGameThread(new Runnable() {
            public void run() {
                keyboard.SendUnityMsgToPlugin(1, "{msg:Create,placeHolder:'',font:Arial,fontSize:12,x:0,y:0,width:1,height:0.1,"
                        + "textColor_r:0,textColor_g:0,textColor_b:0,textColor_a:1,backColor_r:1,backColor_g:1,backColor_b:1,backColor_a:1,"
                        + "multiline:false,align:UpperLeft,contentType:Standard,keyboardType:Default,returnAction:Send,ignoreSubmit:false}");
                // SetText goes to input id 1 created just above, so the two messages must stay in
                // this order.
                keyboard.SendUnityMsgToPlugin(1, "{msg:SetText,text:'Hello dragon'}");
            }
        });

        LocalNotificationManager notifications = new LocalNotificationManager(activity);
        notifications.scheduleNotification("Dragon", "Your eggs hatched", "Eggs", 11, true, "default", 60, 0);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Subtracts the current time from the next scheduled alarm's trigger time and rounds the
        // result to whole seconds, showing how far ahead the notification was set.
        System.out.println("alarm scheduled in " + Math.round((alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis()) / 1000.0) + " s");

        // A fresh activity has no stored rate state, so the first try shows the dialog that the
        // next line reads back.
        new RateAppManager(activity).tryToShowPopup("Enjoying the game?", "Rate", "Later", "Cancel");
        System.out.println("rate popup: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        GameWebView webView = new GameWebView();
        webView.AddWebView("WebViewObject");
        webView.OpenUrl("https://example.com/news");
        idle();
        // AddWebView adds its frame as the last content child, and the frame's only child is the
        // WebView.
        WebView view = (WebView) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
        System.out.println("web view loaded " + shadowOf(view).getLastLoadedUrl());

        // setAppId runs before trackLogin so the SDK's activity-create entry is logged ahead of
        // setUserId and trackAppLaunch.
        callAsJni("setAppId", new Class<?>[] {Context.class, int.class}, activity, 1234);
        callAsJni("trackLogin", new Class<?>[] {String.class, String.class}, "com.lorbeza.dragon3://event?id=42", "player-1");

        // Prints only entries from the Unity message log, the tracking SDK and the save-restoring
        // hook, in the order they were logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.tag.equals(UnityPlayer.LOG_TAG) || item.tag.equals(NanigansEventManager.LOG_TAG) || item.tag.equals("SavesRestoringPortable"))
                System.out.println(item.tag + ": " + item.msg);
    }

    /**
     * Looks up a declared method by exact parameter types and calls it with a null receiver, so
     * only static methods of Nanigans work. setAccessible lets non-public ones be called, and a
     * wrong name or signature throws NoSuchMethodException.
     */
    private static void callAsJni(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = Nanigans.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        method.invoke(null, args);
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, including tasks that those tasks post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the work on its own thread and, until it ends, alternates draining the main looper
     * with 10 ms joins, so work that blocks on UI-thread tasks can finish; returns only after the
     * thread has died.
     */
    private static void fromGameThread(Runnable work) throws InterruptedException {
        Thread game = new Thread(work);
        game.start();
        while (game.isAlive()) {
            idle();
            game.join(10);
        }
    }
}
