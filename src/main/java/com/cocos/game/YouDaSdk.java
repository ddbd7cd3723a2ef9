/*
 * Adapts the sign-in and billing SDK to the ProxyDefine.ISdk contract that SDKProxy drives. init
 * keeps the activity, registers one callback and then creates the SDK. The callback sorts each
 * answer by its state string into the matching SDKProxy method. Requests such as login or pay
 * return at once, and their outcome arrives later through that callback. Every other method passes
 * the stored activity on, so init must come first.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;

import jedi.cabbagesdk.CabbageSDK;
import jedi.cabbagesdk.module.callback.CabbageSDKCallback;

import org.json.JSONObject;

/**
 * Turns the sign-in/billing SDK's answers into SDKProxy calls, which forward them to the script.
 */
public final class YouDaSdk implements ProxyDefine.ISdk {
    private final String tag = "YOUDA_SDK";
    /**
     * All instances share this one. pay and track serialize their info objects with it, so the
     * objects' field names become the JSON keys the SDK receives.
     */
    private static final Gson gson = new Gson();
    private Activity mainActivity;
    /**
     * Stays false until an INIT answer arrives, and after that holds whatever that answer
     * reported.
     */
    private boolean hasInit = false;

    @Override
    public void init(Context context) {
        // The cast requires init to be given an Activity. The lifecycle and questionnaire calls
        // reuse it.
        mainActivity = (Activity) context;
        CabbageSDK.setCallback(new CabbageSDKCallback() {
            @Override
            public void onResult(String state, JSONObject json) {
                Log.i(tag, "CabbageSDK callback: " + state + " " + json);
                // The opt getters never throw. A missing result reads as false, and other missing
                // keys read as empty text or 0, so a sparse answer still reaches the proxy.
                boolean result = json.optBoolean("result");
                String msg = json.optString("msg");
                // A state matched by none of these branches is only logged, and the proxy is never
                // called for it.
                if (state.equals(CabbageSDK.INIT)) {
                    // A failed init is recorded as false, yet onInit is still called, so the proxy
                    // hears about both outcomes and can then query isInit.
                    hasInit = result;
                    SDKProxy.getInstance().onInit();
                } else if (state.equals(CabbageSDK.LOGIN)) {
                    // The answer's fields are unpacked here, so onLogin receives plain values
                    // rather than JSON.
                    SDKProxy.getInstance().onLogin(result, json.optString("openId"), json.optString("uid"),
                            json.optString("token"), json.optString("sign"), json.optString("channel"),
                            json.optLong("time"), msg);
                } else if (state.equals(CabbageSDK.LOGOUT)) {
                    SDKProxy.getInstance().onLogout(result, msg);
                } else if (state.equals(CabbageSDK.REMOVE)) {
                    SDKProxy.getInstance().onRemove(result, msg);
                } else if (state.equals(CabbageSDK.PAY)) {
                    SDKProxy.getInstance().onPay(result, msg);
                } else if (state.equals(CabbageSDK.EXIT)) {
                    SDKProxy.getInstance().onExit(result, msg);
                }
            }
        });

        // The callback is registered first, so the init reported while the SDK is created
        // reaches it.
        CabbageSDK.onCreate(mainActivity);
    }

    @Override
    public boolean isInit() {
        return this.hasInit;
    }

    @Override
    public void login() {
        CabbageSDK.login();
    }

    @Override
    public void logout() {
        CabbageSDK.logout();
    }

    @Override
    public void remove() {
        CabbageSDK.remove();
    }

    @Override
    public void pay(ProxyDefine.PayInfo info) {
        CabbageSDK.pay(gson.toJson(info));
    }

    @Override
    public void track(ProxyDefine.TrackInfo trackInfo) {
        CabbageSDK.track(gson.toJson(trackInfo));
    }

    @Override
    public void openQuestionnaire(String url) {
        // Uses the activity kept by init. If this is called before init, it passes null.
        CabbageSDK.openQuestionnaire(mainActivity, url);
    }

    @Override
    public String getQuestionnaireId() {
        return CabbageSDK.getQuestionnaireId();
    }

    @Override
    public void onStart() {
        // Like every lifecycle method below, this forwards the activity kept by init rather than
        // any argument, so a call made before init passes null.
        CabbageSDK.onStart(mainActivity);
    }

    @Override
    public void onPause() {
        CabbageSDK.onPause(mainActivity);
    }

    @Override
    public void onResume() {
        CabbageSDK.onResume(mainActivity);
    }

    @Override
    public void onStop() {
        CabbageSDK.onStop(mainActivity);
    }

    @Override
    public void onDestroy() {
        CabbageSDK.onDestroy(mainActivity);
    }

    @Override
    public void onRestart() {
        CabbageSDK.onRestart(mainActivity);
    }

    @Override
    public void onNewIntent(Intent intent) {
        CabbageSDK.onNewIntent(mainActivity, intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        CabbageSDK.onActivityResult(mainActivity, requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        CabbageSDK.onConfigurationChanged(mainActivity, configuration);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        CabbageSDK.onRestoreInstanceState(mainActivity, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        CabbageSDK.onSaveInstanceState(mainActivity, outState);
    }

    @Override
    public void onBackPressed() {
        CabbageSDK.onBackPressed(mainActivity);
    }

    @Override
    public void onLowMemory() {
        CabbageSDK.onLowMemory(mainActivity);
    }
}
