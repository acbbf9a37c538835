/*
 * Extends the Unity player activity to capture the data URL and the "alarmId" extra from each
 * launching or new intent, hold them until read once through consumeUrl and consumeNotification,
 * and relay lifecycle events to an optional activity callback and, on pause, to an optional
 * keyboard callback. Both callbacks are set from outside and may be null, so each relay reads the
 * field into a local and checks it before calling.
 */
package com.lorbeza.ludianet;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lorbeza.ludianet.callback.IActivityCallback;
import com.lorbeza.ludianet.nativekeyboard.IKeyboardCallback;
import com.savegame.SavesRestoringPortable;
import com.unity3d.player.UnityPlayerActivity;

public class GameActivity extends UnityPlayerActivity
{
	private String _url;
	private int _notificationId;
	private IActivityCallback _callback;
	private IKeyboardCallback _keyboardCallback;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// SavesRestoringPortable.DoSmth runs before super.onCreate, so it acts before the Unity
		// player is set up.
		SavesRestoringPortable.DoSmth(this);
		super.onCreate(savedInstanceState);
		
		_url = getIntent().getDataString();
		CheckNotification(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		// setIntent makes later getIntent calls return this intent instead of the one that started
		// the activity.
		setIntent(intent);
		_url = intent.getDataString();
		
		CheckNotification(intent);
		// The callback fires after _url and _notificationId are updated, so it can consume the new
		// values.
		IActivityCallback callback = _callback;
		if (callback != null)
			callback.onNewIntent();
		super.onNewIntent(intent);
	}
	
	private void CheckNotification(Intent intent)
	{
		Bundle b = intent.getExtras();
		// A missing extras bundle and a missing key both give 0, the same value
		// consumeNotification leaves behind.
		_notificationId = b != null ? b.getInt("alarmId", 0) : 0;
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		IActivityCallback callback = _callback;
		if (callback != null)
			callback.onStart();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		IActivityCallback callback = _callback;
		if (callback != null)
			callback.onResume();
	}
	
	@Override
	protected void onPause()
	{
        Log.d("GameActivity", "onPause");
		IActivityCallback callback = _callback;
		if (callback != null)
			callback.onPause();

		IKeyboardCallback callbackKeyboard = _keyboardCallback;
		if (callbackKeyboard != null)
			callbackKeyboard.onPause();

		super.onPause();
	}
	
	@Override
	protected void onStop()
	{
		IActivityCallback callback = _callback;
		if (callback != null)
			callback.onStop();
		super.onStop();
	}
	
	/**
	 * Returns the URL once; later calls give null until another intent arrives.
	 */
	public final String consumeUrl()
	{
		String result = _url;
		_url = null;
		return result;
	}
	
	public final int consumeNotification()
	{
		int result = _notificationId;
		_notificationId = 0;
		return result;
	}

	public final void setActivityCallback(IActivityCallback callback)
	{
		_callback = callback;
	}
	
	public final void setKeyboardCallback(IKeyboardCallback callback)
	{
		_keyboardCallback = callback;
	}

	public void simpleShare(final String text) 
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				sendIntent.setType("text/plain");	
				Intent chooserIntent = Intent.createChooser(sendIntent, null);
				startActivity(chooserIntent);
			}
		});
	}
}
