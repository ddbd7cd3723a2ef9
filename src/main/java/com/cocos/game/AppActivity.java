/*
 * Hosts the game and routes every Activity lifecycle and system callback to one SDKProxy, which is
 * created in onCreate. Each override calls the framework first and the proxy second, so the proxy
 * always sees the activity already in its new state.
 */
package com.cocos.game;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.cocos.lib.CocosActivity;

/**
 * The launcher activity: creates SDKProxy, starts it with this activity and hands it each
 * Activity callback.
 */
public class AppActivity extends CocosActivity {
    /**
     * Null until onCreate. Every other override assumes onCreate has already run, which the
     * Android lifecycle guarantees for the callbacks overridden here.
     */
    private SDKProxy sdkProxy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each activity instance gets its own proxy, so a recreated activity calls init(this)
        // again on a new one.
        sdkProxy = new SDKProxy();
        sdkProxy.init(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        sdkProxy.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        sdkProxy.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        sdkProxy.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        sdkProxy.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sdkProxy.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        sdkProxy.onRestart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        sdkProxy.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        sdkProxy.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        sdkProxy.onConfigurationChanged(configuration);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        sdkProxy.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The proxy writes into the same outState after super, so its entries sit beside the
        // framework's saved state.
        super.onSaveInstanceState(outState);
        sdkProxy.onSaveInstanceState(outState);
    }

    /**
     * Back goes to the SDK, whose own back handling answers the script; the activity stays.
     */
    @Override
    public void onBackPressed() {
        sdkProxy.onBackPressed();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        sdkProxy.onLowMemory();
    }
}
