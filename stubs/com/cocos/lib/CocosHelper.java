package com.cocos.lib;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Cocos engine's CocosHelper. There is no game thread without the engine: a task
 * for it is posted to the main looper, so it runs after the caller returns, in order.
 */
public class CocosHelper {
    public static void runOnGameThread(Runnable runnable) {
        // The engine queues this for its game thread; here it runs later on the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
