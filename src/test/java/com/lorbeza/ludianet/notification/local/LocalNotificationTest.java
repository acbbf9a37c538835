package com.lorbeza.ludianet.notification.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.lorbeza.ludianet.GameActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private ActivityController<GameActivity> controller;
    private GameActivity activity;
    private LocalNotificationManager manager;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager shown;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        manager = new LocalNotificationManager(activity);
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Finds the alarm by the ALARM_ID extra of its pending intent. Returns null when none matches.
     */
    private ScheduledAlarm alarm(int id) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra(AlarmReceiver.ALARM_ID, 0) == id)
                return alarm;
        return null;
    }

    /**
     * Every notification is posted under the same NOTIFICATION_ID, so this returns the latest
     * shown, or null if none was.
     */
    private Notification fire(int id) {
        alarms.fireAlarm(alarm(id));
        shadowOf(Looper.getMainLooper()).idle();
        return shown.getNotification(LocalNotificationManager.NOTIFICATION_ID);
    }

    private NotificationData backup(int id) {
        // Backups are keyed by the alarm id as a string.
        return NotificationBackupManager.getNotificationFromBackup(activity, Integer.toString(id));
    }

    @Test
    public void scheduleSetsAlarmAndBackup() {
        long before = System.currentTimeMillis();
        // The delay and repeat are given in seconds. The fire time must be now + 60000 ms, bounded
        // by the times taken around the call.
        manager.scheduleNotification("Eggs", "hatched", "tick", 1, true, "default", 60, 0);
        manager.scheduleNotification("Gold", "ready", "tick", 2, false, "", 10, 3600);
        long after = System.currentTimeMillis();

        assertEquals(2, alarms.getScheduledAlarms().size());
        long fireTime = alarm(1).triggerAtTime;
        assertTrue(fireTime >= before + 60000 && fireTime <= after + 60000);
        assertEquals(0, alarm(1).interval);
        // The backup stores the same fire time the alarm got, which lets a later reschedule repeat
        // it.
        assertEquals(alarm(2).triggerAtTime, backup(2).getFireTime());
        // A 3600 s repeat becomes 3600000 ms.
        assertEquals(3600000, alarm(2).interval);
        assertEquals("hatched", backup(1).getSubTitle());
        assertEquals(fireTime, backup(1).getFireTime());
        assertTrue(backup(2).isRepeating());
    }

    @Test
    public void firedAlarmShowsNotificationThatOpensGameWithItsId() {
        manager.scheduleNotification("Eggs", "hatched", "tick", 11, true, "default", 0, 0);
        manager.scheduleNotification("Gold", "ready", "tick", 22, true, "default", 0, 0);
        fire(11);
        Notification notification = fire(22);

        assertEquals("Gold", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("ready", notification.extras.getString(Notification.EXTRA_TEXT));
        // The icon name "default" resolves to the drawable ic_notif_bar_default.
        assertEquals(activity.getResources().getIdentifier("ic_notif_bar_default", "drawable", activity.getPackageName()),
                notification.getSmallIcon().getResId());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(GameActivity.class.getName(), open.getComponent().getClassName());
        controller.newIntent(open);
        // Opening the notification hands its alarm id back through consumeNotification.
        assertEquals(22, activity.consumeNotification());
        // Once fired, non-repeating alarms lose their backups.
        assertNull(backup(11));
        assertNull(backup(22));
    }

    @Test
    public void firedRepeatingAlarmMovesToItsNextTime() {
        // First due 310 s ago and every 100 s after: the next time is 90 s from now.
        manager.scheduleNotification("Gold", "ready", "tick", 5, true, "default", -310, 100);
        long firstTime = backup(5).getFireTime();
        fire(5);
        // Fired at now - 310000 ms, the alarm moves on by four 100000 ms steps to first + 400000.
        assertEquals(firstTime + 400000, backup(5).getFireTime());
    }

    @Test
    public void cancelOneAllOrAllRepeating() {
        manager.scheduleNotification("a", "a", "a", 1, true, "", 60, 0);
        manager.scheduleNotification("b", "b", "b", 2, true, "", 60, 60);
        manager.scheduleNotification("c", "c", "c", 3, true, "", 60, 0);
        manager.scheduleNotification("d", "d", "d", 4, true, "", 60, 60);

        manager.cancelNotification(1);
        assertNull(alarm(1));
        assertNull(backup(1));
        // An entry that does not parse is passed over.
        activity.getSharedPreferences("NOTIF_BACKUP", Context.MODE_PRIVATE).edit().putString("0", "{broken").commit();
        // With 2, only the repeating entries (2 and 4) are cancelled and 3 stays. With 0,
        // everything goes, backups included.
        manager.cancelAllNotifications(2);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertNotNull(backup(3));
        manager.cancelAllNotifications(0);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(NotificationBackupManager.getAlarmIdsInBackup(activity).isEmpty());
    }

    @Test
    public void settingsDecideWhetherAndHowNotificationShows() {
        assertTrue(NotificationSettings.isNotificationEnabled(activity));
        assertTrue(manager.areNotificationsEnabled());
        // The system-wide switch only changes what areNotificationsEnabled reports. The plugin's
        // own switch below decides whether anything shows.
        shown.setNotificationsEnabled(false);
        assertFalse(manager.areNotificationsEnabled());

        manager.setNotificationEnabled(false);
        manager.scheduleNotification("a", "a", "a", 1, true, "default", 0, 0);
        assertNull(fire(1));

        manager.setNotificationEnabled(true);
        // From Android 8 the channel decides sound and vibration, so they are read where it did not.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is static and shared by all tests, so it is restored in finally even when an
        // assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            manager.scheduleNotification("a", "a", "a", 2, true, "", 0, 0);
            Notification notification = fire(2);
            // Lights are masked out; only sound and vibration are compared.
            assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, notification.defaults & ~Notification.DEFAULT_LIGHTS);

            manager.setSoundEnabled(false);
            manager.setVibrationEnabled(false);
            manager.scheduleNotification("a", "a", "a", 3, true, "default", 0, 0);
            assertEquals(0, fire(3).defaults & ~Notification.DEFAULT_LIGHTS);

            manager.setSoundEnabled(true);
            manager.scheduleNotification("a", "a", "a", 4, true, "roar", 0, 0);
            notification = fire(4);
            // A sound name other than "default" replaces DEFAULT_SOUND with an android.resource
            // URI in the app package.
            assertEquals(0, notification.defaults & Notification.DEFAULT_SOUND);
            assertEquals("android.resource://com.lorbeza.dragon3/0", notification.sound.toString());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void bootSchedulesBackedUpAlarmsAgain() {
        manager.scheduleNotification("a", "a", "a", 1, true, "", 60, 0);
        manager.scheduleNotification("b", "b", "b", 2, true, "", 60, 60);
        List<ScheduledAlarm> before = alarms.getScheduledAlarms();
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : before)
            alarmManager.cancel(alarm.operation);

        // Boot re-creates the alarms from the backups with the same trigger time and interval.
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before.get(0).triggerAtTime, alarm(1).triggerAtTime);
        assertEquals(60000, alarm(2).interval);
    }

    @Test
    public void notificationDataRules() {
        NotificationData data = new NotificationData();
        data.setTitle("t");
        data.setAlarmId(9);
        data.setFireTime(1000);
        data.setRepeatInterval(500);
        data.setSoundEnabled(true);
        NotificationData copy = new NotificationData();
        // The round trip through JSON keeps the set fields, and the unset subtitle comes back as
        // "".
        assertTrue(copy.initializeWithJson(data.toJsonString()));
        assertEquals("t", copy.getTitle());
        assertEquals("", copy.getSubTitle());
        assertEquals(9, copy.getAlarmId());
        assertEquals(500, copy.getRepeatInterval());
        assertTrue(copy.isSoundEnabled());
        // Unparsable JSON makes initializeWithJson return false.
        assertFalse(copy.initializeWithJson("{broken"));

        long now = System.currentTimeMillis();
        data.setFireTime(now - 1200);
        data.updateFireTimeToNextRepeat();
        // Due 1200 ms ago with a 500 ms repeat, the alarm moves to -1200 + 3 × 500 = now + 300. A
        // time already in the future is left alone.
        assertEquals(now + 300, data.getFireTime());
        data.updateFireTimeToNextRepeat();
        assertEquals(now + 300, data.getFireTime());
    }
}
