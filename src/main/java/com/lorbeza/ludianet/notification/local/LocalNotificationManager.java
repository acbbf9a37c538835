package com.lorbeza.ludianet.notification.local;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import java.util.Set;

/**
 * Provides an API for accessing the native alarm system.<br/><br/>
 * It is possible to schedule a system based alarm that shows a text notification at a given time in
 * the future.
 * The alarm is made out of three parts:<br/>
 * <ul>
 * 	<li>The text content</li>
 *	<li>The time after which the alarm should be displayed</li>
 *	<li>The id of the alarm</li>
 * </ul>
 */
public class LocalNotificationManager {

    // Constants
    private static final int    CANCEL_ALL = 0;
    /**
     * Has no case in cancelAllNotifications, so it falls through to the unsupported branch.
     */
    private static final int    CANCEL_ALL_EXCEPT_FIRST = 1;
    private static final int    CANCEL_ALL_REPEAT = 2;
    /**
     * Matches the fixed id AlarmReceiver passes to notify.
     */
    public static final int     NOTIFICATION_ID = 1;

	// Members
	private Context             _activityContext;
	private final AlarmScheduler m_alarmScheduler;
	private final NotificationManager m_notificationManager;
    private final int           m_labelID;

    /**
     * Default constructor.
     * @param activityContext Used for obtaining permission to various Android services.
     */
    public LocalNotificationManager(Context activityContext) {
        Log.d("NotificationManager", "AndroidLocalNotificationManager.<ctor>()");

        _activityContext = activityContext;
        // The context must be an Activity; anything else throws ClassCastException.
        Activity activity = (Activity)_activityContext;

        final NotificationManager notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            // Fails construction rather than leaving a manager without notification service.
            throw new NullPointerException();
        }

        // alarm management initialization
        m_alarmScheduler = new AlarmScheduler(activity);

        // Setup a default channel if we should (android 8.0)
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            // From Android 8.0 notifications need a channel; AlarmReceiver posts to
            // "default_channel".
            NotificationSettings.setupDefaultNotificationChannel(activity);
        }

        m_notificationManager = notificationManager;
        // The app label resource, used as the fallback title.
        m_labelID = activity.getApplicationInfo().labelRes;
    }

    public final boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(_activityContext).areNotificationsEnabled();
    }

	/**
	 * Cancels scheduled notifications according to the given flag.
	 * @param cancelFlag
	 * CANCEL_ALL to cancel every notification, CANCEL_ALL_REPEAT to cancel only repeating ones
	 */
	public final void cancelAllNotifications(int cancelFlag) {
		Activity activity = (Activity)_activityContext;
		switch (cancelFlag) {
			case CANCEL_ALL:
				Log.d("NotificationManager", "Canceling all notifications.");
				m_alarmScheduler.unscheduleAllAlarms();
				break;
			case CANCEL_ALL_REPEAT: {
				// Reads the key set straight from preferences while cancelNotification removes
				// entries from the same store.
				Set<String> alarmIds = NotificationBackupManager.getAlarmIdsInBackup(activity);
				for (String alarmId : alarmIds) {
					NotificationData notification = NotificationBackupManager.getNotificationFromBackup(activity, alarmId);
					// getNotificationFromBackup returns null on bad JSON; such an entry is skipped.
					if (notification != null && notification.isRepeating()) {
						cancelNotification(Integer.parseInt(alarmId));
					}
				}
				} break;
			default:
				Log.d("NotificationManager", "Cancel notification flag not supported: " + cancelFlag);
				break;
		}
	}

	/**
	 * Cancel the notification with the given id.
	 * @param notificationID
	 * The notification id
	 */
	public final void cancelNotification(int notificationID) {
		Log.d("NotificationManager", "Canceling notification with id: " + notificationID);
		m_alarmScheduler.unscheduleAlarm(notificationID);
	}

	/**
     * Schedule the notification to be presented to the user.
     * @param titleText
     * The title of the notification
     * @param subtitleText
     * The subtitle of the notification
	 * @param tickerText
	 * The ticker text for older versions of the OS (text shown on the top bar).
     * @param notificationID
     * The notification id
	 * @param soundfileName
	 * The name of the sound in the resources to be played (not the file path, just the name)
     * @param delaySeconds
     * The time in seconds from now when the notification should be displayed
	 * @param repeatIntervalSeconds
	 * The time interval in seconds to set up a repeating notification.
	 * For a single shot alarm, pass 0 as parameter.
     */
	public final void scheduleNotification(String titleText, String subtitleText, String tickerText,
										   int notificationID, boolean soundEnabled, String soundfileName,
										   long delaySeconds, long repeatIntervalSeconds) {
		Activity activity = (Activity)_activityContext;

		NotificationData notification = new NotificationData();
		if (titleText.isEmpty()) {
			// An empty title is replaced by the app label only on API 23 or lower; on newer
			// versions it stays null.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
				notification.setTitle(activity.getString(m_labelID));
			}
        } else {
			notification.setTitle(titleText);
		}
		notification.setSubTitle(subtitleText);
		notification.setTicker(tickerText);
		notification.setAlarmId(notificationID);
        // Delay is converted from seconds to epoch milliseconds, e.g. 60 s gives now + 60000.
        notification.setFireTime(System.currentTimeMillis() + (delaySeconds * 1000));
		// A repeat of 0 or less gives a single alarm, since isRepeating requires an interval above
		// 0.
		notification.setRepeatInterval(repeatIntervalSeconds * 1000);
		notification.setSoundEnabled(soundEnabled);
		notification.setSoundfileName(soundfileName);

		m_alarmScheduler.scheduleNotification(notification);
	}

	/**
	 * Set the sound available for notifications.
	 * @param enabled
	 * True to enable sound when scheduling a notification, false otherwise
	 */
	public final void setSoundEnabled(boolean enabled) {
		Activity activity = (Activity)_activityContext;
		NotificationSettings.setSoundEnabled(activity, enabled);
	}

	/**
	 * Set the vibration available for notifications.
	 * @param enabled
	 * True to enable vibration when scheduling a notification, false otherwise
	 */
	public final void setVibrationEnabled(boolean enabled)
	{
		Activity activity = (Activity)_activityContext;
		NotificationSettings.setVibrationEnabled(activity, enabled);
	}

	/**
	 * Set the notification enabled.
	 * @param enabled
	 * True to enable post notifications, false otherwise
	 */
	public final void setNotificationEnabled(boolean enabled) {
		Activity activity = (Activity)_activityContext;
		NotificationSettings.setNoficationEnabled(activity, enabled);
	}
}
