package com.lorbeza.ludianet.notification.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that handles the boot event and restores registered alarms from backup.
 */
public class AlarmRestoreOnBoot extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Reschedules every stored alarm, because the system clears alarms on reboot.
		NotificationBackupManager.restoreNotificationsFromBackup(context);
	}
}
