/*
 * Lifecycle hooks that GameActivity invokes from its matching Android lifecycle methods.
 */
package com.lorbeza.ludianet.callback;

public interface IActivityCallback
{
	public void onNewIntent();
	public void onStart();
	public void onResume();
	public void onPause();
	public void onStop();
}
