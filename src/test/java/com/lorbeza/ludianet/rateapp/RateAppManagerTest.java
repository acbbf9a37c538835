/*
 * Tests RateAppManager, whose state lives in the "apprater" preferences as rateState, ratedVersion
 * and lastPrompt. The Rate button opens the store and stops prompts until the version code rises.
 * Later and Cancel each hold prompts off for a delay, checked by moving lastPrompt back a given
 * number of days. A forced popup shows regardless of state and hides buttons whose label is empty.
 */
package com.lorbeza.ludianet.rateapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.lorbeza.ludianet.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RateAppManagerTest {
    private GameActivity activity;
    private RateAppManager rater;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        rater = new RateAppManager(activity);
    }

    private AlertDialog tryToShow() {
        // Resetting first makes the result null when tryToShowPopup decides not to show.
        ShadowAlertDialog.reset();
        rater.tryToShowPopup("Rate us?", "Rate", "Later", "Cancel");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("apprater", 0);
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Click handlers may post work, so the looper is drained before the preferences are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last prompt was this many days ago. */
    private void daysPass(int days) {
        // The 24L makes the product long: 400 days is 34,560,000,000 ms, which would overflow int
        // arithmetic.
        prefs().edit().putLong("lastPrompt", System.currentTimeMillis() - days * 24L * 60 * 60 * 1000).commit();
    }

    @Test
    public void rateOpensStoreAndStopsPromptsUntilVersionUpdate() {
        AlertDialog dialog = tryToShow();
        assertEquals("Rate us?", shadowOf(dialog).getMessage());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Rating stores state 1 and records the current version code, 1, as ratedVersion.
        assertEquals(1, prefs().getInt("rateState", -1));
        assertEquals(1, prefs().getInt("ratedVersion", -1));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.lorbeza.dragon3", store.getDataString());

        // Even 400 days later no prompt appears while the version code is unchanged.
        daysPass(400);
        assertNull(tryToShow());
        // Raising the installed version code to 2, above ratedVersion, allows the prompt again.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).setLongVersionCode(2);
        assertNotNull(tryToShow());
    }

    @Test
    public void laterAndCancelWaitTheirDelays() {
        // Later stores state 0, and an immediate retry shows nothing.
        click(tryToShow(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, prefs().getInt("rateState", -1));
        assertNull(tryToShow());
        // Later waits more than 6 days and at most 8; Cancel below waits more than 29 and at most
        // 31.
        daysPass(6);
        assertNull(tryToShow());
        daysPass(8);
        AlertDialog dialog = tryToShow();

        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, prefs().getInt("rateState", -1));
        daysPass(29);
        assertNull(tryToShow());
        daysPass(31);
        dialog = tryToShow();

        // Set before the click, so this Cancel uses the new properties: the wait becomes more than
        // 1 day and at most 3.
        rater.setAppRateProperties(1, 2);
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        daysPass(1);
        assertNull(tryToShow());
        daysPass(3);
        assertNotNull(tryToShow());
    }

    @Test
    public void forcedPopupShowsWhateverStateAndDropsEmptyButtons() {
        // The state is rated, yet forceShowPopup still shows.
        click(tryToShow(), DialogInterface.BUTTON_POSITIVE);
        rater.forceShowPopup("Rate us?", "Rate", "", "Cancel");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // An empty neutral label hides that button while the non-empty Cancel stays visible.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }
}
