/*
 * Writes debug lines to the Android log under one fixed tag.
 */
package jedi.cabbagesdk.module.util;

import android.util.Log;

public class CabbageLog {
    private static final String TAG = "CabbageLog";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }
}
