/*
 * Decides when to show a rate-this-app dialog from a state and a last-prompt time kept in the
 * "apprater" preferences. tryToShowPopup first runs checkVersion, which turns a rated state back
 * into a later state once the installed versionCode is higher than the rated one. It then exits if
 * the app is rated. Otherwise it shows the dialog when no prompt time is stored or when enough
 * days have passed since the last one. showRateDialog stores the prompt time in the editor it is
 * given, and each button writes its state through that same editor and commits. The context is
 * cast to Activity throughout, so it must be one.
 */
package com.lorbeza.ludianet.rateapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class RateAppManager {
	/**************************************************************************
		CONSTS
	**************************************************************************/
	/// Prefs variables names
	private final static String STATE_KEY = "rateState";
	private final static String RATED_VERSION_KEY = "ratedVersion";
	private final static String LAST_PROMPT_KEY = "lastPrompt";

	/// States
	private final static int STATE_LATER = 0;
	private final static int STATE_RATED = 1;
	private final static int STATE_CANCELED = 2;
	
	/**************************************************************************
		MEMBERS
	**************************************************************************/
	private Context mActivityContext;

	/**
	 * Delays are in days: the later delay applies after STATE_LATER or a first run, and the cancel
	 * delay applies after STATE_CANCELED.
	 */
	private int mLaterReminderDelay = 7;
	private int mCancelReminderDelay = 30;
	
	/**************************************************************************
		PUBLIC METHODS
	**************************************************************************/

	/// Constructor
	public RateAppManager(Context activityContext)
	{
		Log.d("RateAppManager","AndroidRateAppManager.<ctor>()");
		// Kept for the life of the manager and cast to Activity by the dialog, version and
		// preference helpers.
		mActivityContext = activityContext;
		/// Default params
		setAppRateProperties(mLaterReminderDelay,mCancelReminderDelay);
	}

	/**	Set the custom U3D params */
	public final void setAppRateProperties(int laterReminderDelay, int cancelReminderDelay)
	{
		mLaterReminderDelay = laterReminderDelay;
		mCancelReminderDelay = cancelReminderDelay;
	}

	/**	Force show the popup */
	public final void forceShowPopup(String rateMessageId,String rateId,String laterId,String cancelId)
	{
		Log.d("RateAppManager","Forcing rating popup");
		SharedPreferences prefs = getSharedPreferences(mActivityContext);
		SharedPreferences.Editor editor = prefs.edit();
		// This method never commits the editor itself, so the new prompt time is saved only when a
		// button callback commits the same editor.
		showRateDialog(editor,rateMessageId,rateId,laterId,cancelId);
	}

	/**	 Verify conditions and show the popup if appropriate */
	public final void tryToShowPopup(String rateMessageId,String rateId,String laterId,String cancelId)
	{
		/// Check current version
		checkVersion();

		Log.d("RateAppManager","Trying to show rating popup...");
		SharedPreferences prefs = getSharedPreferences(mActivityContext);
		// A missing state reads as STATE_LATER, so a first run uses the shorter later-reminder
		// delay.
		int state = prefs.getInt(STATE_KEY, STATE_LATER);
		Log.d("RateAppState",String.valueOf(state));
		
		/// Application's already rated by user, we exit
		if (state == STATE_RATED) 
		{
			Log.d("RateAppManager","Application was already rated by player. Canceling.");
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();
		
		/// First time this prompt pops up, we initiate current time to last launch
		boolean popup = false;
		// A stored 0 means no prompt has ever been recorded, so the dialog is shown at once.
		long lastPromptLaunch = prefs.getLong(LAST_PROMPT_KEY, 0);
		if (lastPromptLaunch == 0) popup = true;
		else
		{
			Log.d("Last rating promt was:",String.valueOf(getFormatedDate(lastPromptLaunch)));
			/// Compute delay from launch and verify if that is really elapsed
			int delay = (state == STATE_CANCELED) ? mCancelReminderDelay : mLaterReminderDelay;
	        // The 24L makes the product a long, because 30 days is 2,592,000,000 ms, which is
	        // above the int maximum. For example, a last prompt at T with STATE_LATER and the
	        // default of 7 gives T + 604,800,000.
	        lastPromptLaunch += delay * 24L * 60 * 60 * 1000;
	        Log.d("Next rating prompt scheduled:", String.valueOf(getFormatedDate(lastPromptLaunch)));
	        /// Is the time reached?
	        if (System.currentTimeMillis() >= lastPromptLaunch)
	        {
	        	popup = true;
	        }
		}
		/// Display the dialog
		if (popup)
		{
			showRateDialog(editor,rateMessageId,rateId,laterId,cancelId);
		}
		// Saves the prompt time put by showRateDialog, so the delay is counted from now. When no
		// popup is shown, the editor has no changes.
		editor.commit();
	}

	public final void showRateDialog(final SharedPreferences.Editor editor, String rateMessageId,String rateId,String laterId,String cancelId)
	{
		Log.d("RateAppManager","Showing rating popup.");
		editor.putLong(LAST_PROMPT_KEY, System.currentTimeMillis());

		final Activity activity = (Activity)mActivityContext;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Because the dialog is not cancelable, the back key cannot close it, so a button must be
		// picked. That is the only path that writes a new state.
		builder.setMessage(rateMessageId)
			   .setCancelable(false)
			   .setPositiveButton(rateId, new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int id) {
			            if (editor != null) {
			                editor.putInt(STATE_KEY, STATE_RATED);
			                // Stores the versionCode, so checkVersion can ask again after an
			                // update.
			                editor.putInt(RATED_VERSION_KEY, getCurrentVersion());
			                editor.commit();
			            }

			            /// Opening rating view
			            final String appPackageName = activity.getPackageName();
			            try {
			            	// The market scheme opens the store app. If no activity handles it,
			            	// the web listing is opened instead.
			            	mActivityContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
			            } catch (ActivityNotFoundException anfe) {
			            	mActivityContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
			            }

			            dialog.dismiss();
			       }
			   });
		// An empty label leaves out the button, so the dialog may offer only the rate choice.
		if (laterId.length()>0) {
		builder.setNeutralButton(laterId, new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int id) {
			            if (editor != null) {
			            	editor.putInt(STATE_KEY, STATE_LATER);
			            	editor.commit();
			            }
			            dialog.dismiss();
			       }
			   });
		}
		if (cancelId.length()>0) {
		builder.setNegativeButton(cancelId, new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int id) {
			            if (editor != null) {
			            	editor.putInt(STATE_KEY, STATE_CANCELED);
			            	editor.commit();
			            }
			            dialog.dismiss();
			       }
			   });
		}
		AlertDialog alert = builder.create();
		alert.show();
	}
	/**************************************************************************
		PRIVATE METHODS
	**************************************************************************/

	private final String getFormatedDate(long timeInMs)
	{
		// Used only to make the log lines readable.
		DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss.SSS");
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeInMs);
		return formatter.format(calendar.getTime());	
	}

	/// Verify if the current app's version is different from the saved one
	private final void checkVersion() {
		SharedPreferences prefs = getSharedPreferences(mActivityContext);
		int state = prefs.getInt(STATE_KEY, STATE_LATER);
		
		if (state == STATE_RATED) 
		{
			int ratedVersion = prefs.getInt(RATED_VERSION_KEY, 0);

			// A missing rated version reads as 0, so any positive versionCode resets the state.
			if (getCurrentVersion() > ratedVersion)
			{
				/// Resetting user's rating to request rate from him if he updated his app
				Log.d("RateAppManager","New version not already rated. Resetting rating history.");
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(STATE_KEY, STATE_LATER);
				editor.commit();
			}
		}
	}

	/// Get the current app's version stored in the Manifest
	private final int getCurrentVersion() {
		final Activity activity = (Activity)mActivityContext;
		try {
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0 ).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Should never happen
			return 0;
		}
	}

	/// Alias to retrieve prefs
	private final SharedPreferences getSharedPreferences(Context activityContext)
	{
		final Activity activity = (Activity)activityContext;
		return activity.getSharedPreferences("apprater", Context.MODE_PRIVATE);
	}
}
