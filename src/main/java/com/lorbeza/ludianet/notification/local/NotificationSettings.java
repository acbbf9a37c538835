package com.lorbeza.ludianet.notification.local;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class NotificationSettings {
	
	//options ids
	private final static int OPTION_NOTIF_ENABLED    = 0;
	private final static int OPTION_SOUND_ENABLED 	 = 1;
	private final static int OPTION_VIBRATION_ENABLED = 2;

	private final static String SETTINGS_FILE = "NOTIF_SETTINGS";
	
	
	/**
	 * Set the notification's enable state
	 * @param _context current context
	 * @param _enable true if the notifications are allowed. false if not.
	 */
	public final static void setNoficationEnabled(Context _context, boolean _enable)
	{
		setOption(_context, OPTION_NOTIF_ENABLED, _enable) ;
	}
	
	/**
	 * Set the sound's enable state
	 * @param _context current context
	 * @param _enable true if the sound are allowed. false if not.
	 */
	public final static void setSoundEnabled(Context _context, boolean _enable)
	{
		setOption(_context, OPTION_SOUND_ENABLED, _enable) ;
	}

	/**
	 * Set the vibration's enable state
	 * @param _context current context
	 * @param _enable true if the vibration are allowed. false if not.
	 */
	public final static void setVibrationEnabled(Context _context, boolean _enable)
	{
		setOption(_context, OPTION_VIBRATION_ENABLED, _enable) ;
	}

	/**
	 * Global notification setting.
	 * @param _context current context
	 * @return true if user did not disable notifications globally, false otherwise.
	 */
	public final static boolean isNotificationEnabled(Context _context)
	{
		return getOption(_context,OPTION_NOTIF_ENABLED);
	}
	
	/**
	 * Get the sound enabled state. 
	 * @param _context current context
	 * @return true if user did not disable sounds in notifications, false otherwise.
	 */
	public final static boolean isSoundEnabled(Context _context)
	{
		return getOption(_context, OPTION_SOUND_ENABLED);
	}
	
	/**
	 * Get the vibration enabled state.
	 * @param _context current context
	 * @return true if the user did not disable the vibration of the notifications, false otherwise.
	 */
	public final static boolean isVibrationEnabled(Context _context)
	{
		return getOption(_context, OPTION_VIBRATION_ENABLED);
	}
	
	/**
	 * Optional definition of a default notification channel
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public final static void setupDefaultNotificationChannel(Context context)
    {
		NotificationManager notificationManager =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		String channelName = "Notifications";
		String channelDescr = "General notifications";
		int channelImportance = NotificationManager.IMPORTANCE_DEFAULT;
		
		// Creating a channel that already exists with this id does not reset settings the user
		// changed, so calling this on every launch is harmless.
		NotificationChannel defaultChannel = new NotificationChannel(DEFAULT_CHANNEL_ID, channelName,
				channelImportance);
		defaultChannel.setDescription(channelDescr);
		defaultChannel.enableLights(true);
		defaultChannel.enableVibration(true);
		
		// The NotificationChannel API needs Android O (API 26); callers on older devices must not
		// reach this method.
		notificationManager.createNotificationChannel(defaultChannel);
    }
	public static final String DEFAULT_CHANNEL_ID = "default_channel";

	// Set Option
	private final static void setOption(Context _context, int _option, boolean _enable)
	{
		SharedPreferences settings = getSharedPreferences(_context);
		SharedPreferences.Editor settingsEditor = settings.edit();
	
		// The option id is stored under its decimal string form, so option 2 becomes key "2".
		// Renumbering an OPTION_ constant orphans any value already saved under the old key.
		settingsEditor.putBoolean(Integer.toString(_option), _enable);
		// commit() writes synchronously, so a getOption() call right after sees the new value even
		// if the process dies soon after.
		settingsEditor.commit();
	}
	
	// Returns the value of an option
	private final static boolean getOption(Context _context, int _option)
	{
		SharedPreferences settings = getSharedPreferences(_context);
		// An option never set reads as true, so every feature is enabled until the user turns it
		// off.
		return settings.getBoolean(Integer.toString(_option), true);
	}
	
	
	private final static SharedPreferences getSharedPreferences(Context _context)
	{
		return _context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
	}
}
