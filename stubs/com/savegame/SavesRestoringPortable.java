package com.savegame;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the outside save-restoring hook, which is not available here: it only logs that it
 * ran, for which package.
 */
public class SavesRestoringPortable {
    public static void DoSmth(Context context) {
        Log.i("SavesRestoringPortable", "DoSmth(" + context.getPackageName() + ")");
    }
}
