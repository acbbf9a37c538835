package com.lorbeza.ludianet.notification.local;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

/**
 * Stores each alarm as JSON in private preferences keyed by its decimal alarm id, so one id holds
 * only one entry.
 */
public final class NotificationBackupManager {

    /**
	 * Name of the Preference/Backup for alarms
	 */
	private static final String BACKUP_FILE = "NOTIF_BACKUP";

	private NotificationBackupManager() {
    }

	/**
	 * Stores an alarm into persistent storage.
	 *
	 * @param notification Notification data to be backed up.
	 * @return <code>true</code> if backup was successful.
	 */
	public static final boolean persistNotification(Context context, NotificationData notification) {
		SharedPreferences alarmSettings = getSharedPreferences(context);
		SharedPreferences.Editor alarmSettingsEditor = alarmSettings.edit();

		alarmSettingsEditor.putString(Integer.toString(notification.getAlarmId()), notification.toJsonString());

		// commit writes synchronously and reports success, which the return value depends on.
		return alarmSettingsEditor.commit();
	}

	/**
	 * Removes an alarm from persistent storage.
	 * @param alarmID ID of the alarm that should be removed.
	 * @return <code>true</code> if the removal succeeded.
	 */
	public static final boolean unpersistNotification(Context context, int alarmID) {

		SharedPreferences alarmSettings = getSharedPreferences(context);
		SharedPreferences.Editor alarmSettingsEditor = alarmSettings.edit();
		alarmSettingsEditor.remove(Integer.toString(alarmID));

		return alarmSettingsEditor.commit();
	}

	/**
	 * Clears all persisted alarms
	 *
	 * @return <code>true</code> if the removal succeeded.
	 */
	public static final boolean unpersistAllNotifications(Context context) {
		SharedPreferences alarmSettings = getSharedPreferences(context);
		SharedPreferences.Editor alarmSettingsEditor = alarmSettings.edit();
		alarmSettingsEditor.clear();

		return alarmSettingsEditor.commit();
	}

	/**
	 * Restores all notifications from persistent storage.
	 */
	public static final void restoreNotificationsFromBackup(Context context) {
        SharedPreferences alarmSettings = getSharedPreferences(context);

        Map<String, ?> allAlarms = alarmSettings.getAll();
        Set<String> alarmIds = allAlarms.keySet();

        // Every alarm is rebuilt and scheduled again, with a new AlarmScheduler for each one.
        for (String alarmId : alarmIds) {

        	AlarmScheduler alarm = new AlarmScheduler(context);
        	NotificationData notification = new NotificationData();

            // Entries that fail to parse are skipped but remain in the backup.
            if (notification.initializeWithJson(alarmSettings.getString(alarmId, ""))) {

				// expired single notifications are removed from the backup
				if (notification.isExpired() && !notification.isRepeating()) {
					// Removed first, but scheduleNotification then persists it again, and RTC
					// fires a past time right away, so the alarm is shown once more and its
					// receiver then removes it.
					unpersistNotification(context, notification.getAlarmId());
				}

				// reschedule notification, even if it is an expired single notification
            	alarm.scheduleNotification(notification);
            }
        }
	}

	public static final NotificationData getNotificationFromBackup(Context context, String alarmId) {
		try {
			SharedPreferences alarmSettings = getSharedPreferences(context);
			NotificationData notification = new NotificationData();
			if (notification.initializeWithJson(alarmSettings.getString(alarmId, ""))) {
				return notification;
			}
		} catch (Exception ex) {}

		// Returned both for a missing key and for bad JSON, since the empty default string does
		// not parse.
		return null;
	}

	public static final Set<String> getAlarmIdsInBackup(Context context) {
		SharedPreferences alarmSettings = getSharedPreferences(context);

		Map<String, ?> notifications = alarmSettings.getAll();
		// The key set is backed by the map getAll returns.
		return notifications.keySet();
	}

	/**
	 * Helper method used to get SharedPreferences/{@link #BACKUP_FILE}
	 *
	 * @param context Application context
	 * @return Handle to the backup settings for alarms.
	 */
	private static final SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(BACKUP_FILE, Context.MODE_PRIVATE);
	}
}
