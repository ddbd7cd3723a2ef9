package com.cocos.service;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Stand-in for the Cocos engine's SDKWrapper: only its SDKInterface, the calls a plug-in takes,
 * each doing nothing unless the plug-in overrides it.
 */
public class SDKWrapper {
    /**
     * Unlike the engine's SDKWrapper, this class keeps no plug-ins and forwards no activity calls
     * to them.
     */
    public interface SDKInterface {
        default void init(Context context) {}
        default void onStart() {}
        default void onPause() {}
        default void onResume() {}
        default void onStop() {}
        default void onDestroy() {}
        default void onRestart() {}
        default void onNewIntent(Intent intent) {}
        default void onActivityResult(int requestCode, int resultCode, Intent data) {}
        default void onConfigurationChanged(Configuration configuration) {}
        default void onRestoreInstanceState(Bundle savedInstanceState) {}
        default void onSaveInstanceState(Bundle outState) {}
        default void onBackPressed() {}
        default void onLowMemory() {}
    }
}
