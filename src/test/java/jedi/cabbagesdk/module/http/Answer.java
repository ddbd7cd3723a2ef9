/*
 * A test callback that records one answer and lets a test wait for it.
 */
package jedi.cabbagesdk.module.http;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import jedi.cabbagesdk.module.callback.CabbageSDKCallback;

import org.json.JSONObject;

/**
 * A callback that keeps its answer, and waits for it while the main looper runs.
 */
class Answer implements CabbageSDKCallback {
    volatile String state;
    volatile JSONObject json;

    @Override
    public void onResult(String s, JSONObject jsonObject) {
        // json is written before state, so a reader that sees state set also sees its json.
        json = jsonObject;
        state = s;
    }

    Answer await(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (state == null && System.currentTimeMillis() < end) {
            // Idling runs callbacks posted to the main looper, and the sleep lets the request
            // thread progress. On timeout, state stays null.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        return this;
    }
}
