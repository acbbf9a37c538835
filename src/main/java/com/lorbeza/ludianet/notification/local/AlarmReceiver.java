/*
 * Handles a fired alarm by rebuilding the NotificationData from the Intent extras that
 * AlarmScheduler wrote, posting a notification that opens GameActivity, and then updating the
 * SharedPreferences backup. A single-shot alarm is dropped from the backup once it fires. A
 * repeating alarm has its fire time moved to the next future interval and is saved again, so
 * AlarmRestoreOnBoot reschedules it from there. When NotificationSettings reports notifications
 * disabled, nothing is shown, but the backup update still runs.
 */
package com.lorbeza.ludianet.notification.local;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lorbeza.ludianet.GameActivity;

/**
 * Broadcast receiver that handles started alarms and presents a notification to the user
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Set at the start of each onReceive so that showNotification uses the receiving context.
     */
    private Context m_context;
	
	/** title Intent parameter name. */
	public final static String TITLE = "ALARM_TITLE";
	
	/**  subtitle Intent parameter name. */
	public final static String SUBTITLE = "ALARM_SUBTITLE";
	
	/**  ticker Intent parameter name. */
	public final static String TICKER_TEXT = "ALARM_TICKER";
	
	/**  alarmId Intent parameter name. */
	public final static String ALARM_ID = "ALARM_ID";

	/**  fire time Intent parameter name. */
	public final static String FIRE_TIME = "ALARM_FIRE_TIME";

	/**  repeat interval Intent parameter name. */
	public final static String REPEAT_INTERVAL = "ALARM_REPEAT_INTERVAL";

	/**  soundEnabled Intent parameter name. */
	public final static String SOUND_ENABLED = "ALARM_SOUND_ENABLED";

	/**  soundfileName Intent parameter name. */
	public final static String SOUND_NAME = "ALARM_SOUND_NAME";

    @Override
	public void onReceive(Context context, Intent intent) {

        m_context       = context;
		// Missing extras read as defaults: null for strings, 0 for the id, fire time and interval,
		// and false for sound.
		Bundle bundle   = intent.getExtras();
        NotificationData notification = new NotificationData();
		notification.setTicker(bundle.getString(TICKER_TEXT));
		notification.setTitle(bundle.getString(TITLE));
		notification.setSubTitle(bundle.getString(SUBTITLE));
		// The interval is in milliseconds; 0 marks a single-shot alarm.
		notification.setRepeatInterval(bundle.getLong(REPEAT_INTERVAL));
		notification.setFireTime(bundle.getLong(FIRE_TIME));
		notification.setAlarmId(bundle.getInt(ALARM_ID));
		notification.setSoundEnabled(bundle.getBoolean(SOUND_ENABLED));
		notification.setSoundfileName(bundle.getString(SOUND_NAME));

        Log.d("AlarmReceiver", "Notification alarm fired:" + notification.getAlarmId() + "Context : " + m_context);

		showNotification(notification);

		// Repeating alarms stay in the backup because AlarmManager keeps firing them, so only
		// their stored fire time changes.
		if (!notification.isRepeating()) {
			// Remove this alarm from backup because it is not valid anymore.
			NotificationBackupManager.unpersistNotification(context, notification.getAlarmId());
		} else {
			// Update fire time in backup.
			notification.updateFireTimeToNextRepeat();
			NotificationBackupManager.persistNotification(context, notification);
		}
	}

	@SuppressWarnings("deprecation")
	private final void showNotification(NotificationData notificationData) {

		// return if notifications are turned off
		if (!NotificationSettings.isNotificationEnabled(m_context)) return;

		NotificationManager notificationMgr = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
		// notification icons, falling back to the default ones when missing
		int icResourceID = m_context.getResources().getIdentifier("ic_notif", "drawable", m_context.getPackageName());
		// getIdentifier returns 0 when no drawable has that name, so the matching default drawable
		// is used instead. The large icon and the bar icon are looked up separately.
		if (icResourceID == 0) icResourceID = m_context.getResources().getIdentifier("ic_notif_default", "drawable", m_context.getPackageName());

		int icResourceBarID = m_context.getResources().getIdentifier("ic_notif_bar", "drawable", m_context.getPackageName());
		if (icResourceBarID == 0) icResourceBarID = m_context.getResources().getIdentifier("ic_notif_bar_default", "drawable", m_context.getPackageName());

		// create intent for notification
		Intent intent = new Intent(m_context, GameActivity.class);
		// These extras let the launched activity tell that it was opened from a notification, and
		// by which alarm.
		intent.putExtra("ludianet_local_notif", "open_by_notification");
		intent.putExtra("alarmId", notificationData.getAlarmId());
		// Every notification shares one PendingIntent (request code 0); FLAG_UPDATE_CURRENT puts
		// this alarm's extras in it.
		final PendingIntent contentIntent = PendingIntent.getActivity(m_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// The channel id applies on Android 8.0 and later. With setOnlyAlertOnce, a notification
		// that replaces one still showing does not alert again.
		NotificationCompat.Builder mBuilder =
			new NotificationCompat.Builder(m_context, NotificationSettings.DEFAULT_CHANNEL_ID)
					.setLargeIcon(BitmapFactory.decodeResource(m_context.getResources(), icResourceID))
					.setSmallIcon(icResourceBarID)
					.setContentTitle(notificationData.getTitle())
					.setContentText(notificationData.getSubTitle())
					.setWhen(System.currentTimeMillis())
					.setContentIntent(contentIntent)
					.setOnlyAlertOnce(true)
					.setAutoCancel(true);

			// manage content string
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// BigTextStyle lets the expanded notification show the whole subtitle rather than
				// one truncated line.
				mBuilder.setStyle(new NotificationCompat.BigTextStyle()
									  .bigText(notificationData.getSubTitle()));
			}

			// Lights are always requested; sound and vibration bits are added below.
			int defaults = Notification.DEFAULT_LIGHTS;

			// Sound needs both this notification's flag and the global setting.
			if (notificationData.isSoundEnabled() && NotificationSettings.isSoundEnabled(m_context)) {
				final String soundfileName = notificationData.getSoundfileName();
				// A null, empty or 'default' name uses the system notification sound. Any other
				// name is looked up as a raw resource and played through an android.resource URI
				// built from its numeric id.
				if (soundfileName == null || soundfileName.isEmpty() || soundfileName.equals("default")) {
					defaults |= Notification.DEFAULT_SOUND;
				} else {
					Uri soundPath = Uri.parse("android.resource://" + m_context.getPackageName() + "/" +
													  m_context.getResources().getIdentifier(soundfileName, "raw", m_context.getPackageName()));

					mBuilder.setSound(soundPath);
				}
			}

			// Vibration depends only on the global setting, not on this notification's sound flag.
			if (NotificationSettings.isVibrationEnabled(m_context)) defaults |= Notification.DEFAULT_VIBRATE;

			// Every alarm posts under the same NOTIFICATION_ID, so a new notification replaces any
			// one still shown.
			mBuilder.setDefaults(defaults);

		// send notification
		notificationMgr.notify(LocalNotificationManager.NOTIFICATION_ID, mBuilder.build());
	}
}
