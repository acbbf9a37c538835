package com.lorbeza.ludianet.notification.local;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Set;

/**
 * Schedules alarms with the help of the {@link AlarmManager}.
 */
public class AlarmScheduler {

	// Members
	private final Context m_context;

	/**
	 * Constructs a new alarm scheduler.
	 * @param context Activity context used for accessing AlarmManager.
	 */
	public AlarmScheduler(Context context) {
		m_context = context;
	}
	
	/**
	 * Schedules a new notification.
	 * @param notification Notification data
	 */
	public final void scheduleNotification(NotificationData notification) {
		
		// create Intent to handle alarm
		PendingIntent pendingIntent = createIntentForNotification(notification);
		if (notification.isRepeating()) {
			// create a repeating alarm
            Log.d("AlarmScheduler", "schedule repeating notification with id: " + notification.getAlarmId());
			// RTC does not wake the device; a missed alarm fires when it next wakes.
			getAlarmManager().setRepeating(AlarmManager.RTC,
										   notification.getFireTime(),
										   notification.getRepeatInterval(),
										   pendingIntent);
		} else {
			// create a single alarm
            Log.d("AlarmScheduler", "schedule single notification with id: " + notification.getAlarmId());
            getAlarmManager().set(AlarmManager.RTC, notification.getFireTime(), pendingIntent);
		}

		// Persisted after scheduling so a reboot can restore it; the same id overwrites its
		// earlier entry.
		NotificationBackupManager.persistNotification(m_context, notification);
	}

	/**
	 * Create an {@link Intent} used by the AlarmScheduler.
	 * @param notification Notification data
	 * @return {@link PendingIntent} that delivers the notification data to an {@link AlarmReceiver}.
	 */
	private final PendingIntent createIntentForNotification(NotificationData notification) {

		Intent intent = new Intent(m_context, AlarmReceiver.class);
		// The action carries the alarm id, because extras are ignored when intents are matched;
		// without it every alarm would share a single PendingIntent.
		intent.setAction(Integer.toString(notification.getAlarmId()));
		intent.putExtra(AlarmReceiver.TITLE, notification.getTitle());
		intent.putExtra(AlarmReceiver.SUBTITLE, notification.getSubTitle());
		intent.putExtra(AlarmReceiver.TICKER_TEXT, notification.getTicker());
		intent.putExtra(AlarmReceiver.ALARM_ID, notification.getAlarmId());
		intent.putExtra(AlarmReceiver.FIRE_TIME, notification.getFireTime());
		intent.putExtra(AlarmReceiver.REPEAT_INTERVAL, notification.getRepeatInterval());
		intent.putExtra(AlarmReceiver.SOUND_ENABLED, notification.isSoundEnabled());
		intent.putExtra(AlarmReceiver.SOUND_NAME, notification.getSoundfileName());
		// Each alarm is uniquely identified in its PendingIntent by the action set to its alarm id,
		// both when creating it and when cancelling it.
		return PendingIntent.getBroadcast(m_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * The backup entry is removed even if the cancel fails.
	 */
	public boolean unscheduleAlarm(int alarmId) {

		boolean success = true;

		Intent intent = new Intent(m_context, AlarmReceiver.class);
		intent.setAction(Integer.toString(alarmId));
		// Must build the same action as createIntentForNotification so it matches the scheduled
		// PendingIntent.
		PendingIntent pendingInt = PendingIntent.getBroadcast(m_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationBackupManager.unpersistNotification(m_context, alarmId);
		
		try {
			getAlarmManager().cancel(pendingInt);
		}
		catch (Exception e){
			success = false;
		}
		
		return success;
	}

	public boolean unscheduleAllAlarms() {
		boolean success = true;

		// Keys come from the backup, so alarms that were never persisted are not cancelled.
		Set<String> alarmIds = NotificationBackupManager.getAlarmIdsInBackup(m_context);
		for (String alarmId : alarmIds) {
			// &= keeps going after a failure and reports false if any alarm fails.
			success &= unscheduleAlarm(Integer.parseInt(alarmId));
		}

		return success;
	}

	private AlarmManager getAlarmManager() {
		return (AlarmManager) m_context.getSystemService(Context.ALARM_SERVICE);
	}
}
