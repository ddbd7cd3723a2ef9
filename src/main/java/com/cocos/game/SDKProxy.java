/*
 * Routes calls between the game script and native modules. Script requests arrive through the
 * JsbBridge callback registered in the constructor. They are decoded with Gson and sent to the
 * ISdk implementation, to the optional CommonAD module or to local helpers. Results go back to the
 * script as Message JSON on the game thread. Activity lifecycle callbacks reach each module only
 * after that module reports itself initialized. The static instance lets the ad callbacks reach
 * this object, so a proxy must be constructed before they fire, and init must run before the ad
 * module exists.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.GlobalObject;
import com.cocos.lib.JsbBridge;
import com.cocos.service.SDKWrapper;
import com.google.gson.Gson;
import com.tencent.bugly.crashreport.CrashReport;

public class SDKProxy implements SDKWrapper.SDKInterface {

    private final String tag = "YOUDA_SDK";
    /**
     * Set in the constructor, so it holds the most recently constructed proxy and stays null until
     * one is built.
     */
    private static SDKProxy instance;
    /**
     * Uses Gson's default settings, which drop null fields: new Message(true) serializes to
     * {"data":true}, and the error key appears only when it is set.
     */
    private static final Gson gson = new Gson();

    private ProxyDefine.ISdk sdk;
    /**
     * Stays null unless buildAD finds AD_SWITCH equal to "1", so every use checks it for null
     * first.
     */
    private CommonAD ad;

    public SDKProxy() {
        // The static instance and the script callback are set before the SDK object is created;
        // sdk is assigned only here in this class.
        instance = this;
        registerJsbCallBack();
        sdk = new YouDaSdk();

    }

    public static SDKProxy getInstance() {
        return instance;
    }

    @Override
    public void init(Context context) {
        // Crash reporting is set up first, then the SDK, then the optional ad module, which reads
        // manifest meta-data through the same context.
        CrashReport.initCrashReport(context);
        sdk.init(context);
        buildAD(context);
    }

    @Override
    public void onStart() {
        // Start, resume and restart reach the SDK before the ad module, while pause, stop and
        // destroy reach the ad module first, so shutdown mirrors startup.
        if (sdk.isInit()) {
            sdk.onStart();
        }
        if (ad != null && ad.isInit()) {
            // CommonAD declares only init, onResume, onRestart, onPause and onDestroy, so this
            // call and the forwarded calls not in that list run SDKInterface's own
            // implementations.
            ad.onStart();
        }
    }

    @Override
    public void onPause() {
        if (ad != null && ad.isInit()) {
            ad.onPause();
        }
        if (sdk.isInit()) {
            sdk.onPause();
        }
    }

    @Override
    public void onResume() {
        if (sdk.isInit()) {
            sdk.onResume();
        }
        if (ad != null && ad.isInit()) {
            ad.onResume();
        }
    }

    @Override
    public void onStop() {
        if (ad != null && ad.isInit()) {
            ad.onStop();
        }
        if (sdk.isInit()) {
            sdk.onStop();
        }
    }

    @Override
    public void onDestroy() {
        if (ad != null && ad.isInit()) {
            ad.onDestroy();
        }
        if (sdk.isInit()) {
            sdk.onDestroy();
        }
    }

    @Override
    public void onRestart() {
        if (sdk.isInit()) {
            sdk.onRestart();
        }
        if (ad != null && ad.isInit()) {
            ad.onRestart();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // This callback and each one below it reach the ad module first and then the SDK.
        if (ad != null && ad.isInit()) {
            ad.onNewIntent(intent);
        }
        if (sdk.isInit()) {
            sdk.onNewIntent(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (ad != null && ad.isInit()) {
            ad.onActivityResult(requestCode, resultCode, data);
        }
        if (sdk.isInit()) {
            sdk.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        if (ad != null && ad.isInit()) {
            ad.onConfigurationChanged(configuration);
        }
        if (sdk.isInit()) {
            sdk.onConfigurationChanged(configuration);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (ad != null && ad.isInit()) {
            ad.onRestoreInstanceState(savedInstanceState);
        }
        if (sdk.isInit()) {
            sdk.onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (ad != null && ad.isInit()) {
            ad.onSaveInstanceState(outState);
        }
        if (sdk.isInit()) {
            sdk.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onBackPressed() {
        if (ad != null && ad.isInit()) {
            ad.onBackPressed();
        }
        if (sdk.isInit()) {
            sdk.onBackPressed();
        }
    }

    @Override
    public void onLowMemory() {
        if (ad != null && ad.isInit()) {
            ad.onLowMemory();
        }
        if (sdk.isInit()) {
            sdk.onLowMemory();
        }
    }

    public void onInit() {
        CocosHelper.runOnGameThread(() -> {
            // Evaluated on the game thread at send time; for example, while the SDK's isInit is
            // still false the script receives {"data":false}.
            boolean success = sdk != null && sdk.isInit();
            JsbBridge.sendToScript(ProxyDefine.EventName.SDK_INIT, gson.toJson(new Message(success)));
        });
    }

    public void onLogin(boolean result, String openid, String uid, String token, String sign, String channel, long time, String errorMsg) {
        CocosHelper.runOnGameThread(() -> {
            // The script reads these values under data, with keys such as openId and time; msg
            // carries errorMsg, and a null string is left out by Gson.
            ProxyDefine.LoginInfo loginInfo = new ProxyDefine.LoginInfo();
            loginInfo.result = result;
            loginInfo.openId = openid;
            loginInfo.uid = uid;
            loginInfo.token = token;
            loginInfo.sign = sign;
            loginInfo.time = time;
            loginInfo.msg = errorMsg;
            loginInfo.channel = channel;
            JsbBridge.sendToScript(ProxyDefine.EventName.SDK_LOGIN, gson.toJson(new Message(loginInfo)));
        });
    }

    public void onLogout(boolean result, String msg) {
        CocosHelper.runOnGameThread(() -> {
            // A failure is only logged; the script receives just the boolean and never sees msg.
            if (!result) {
                Log.w(tag, "onLogout " + msg);
            }
            JsbBridge.sendToScript(ProxyDefine.EventName.SDK_LOGOUT, gson.toJson(new Message(result)));
        });
    }

    public void onRemove(boolean result, String msg) {
        CocosHelper.runOnGameThread(() -> {
            if (!result) {
                // As with logout, a failure is logged and only the boolean reaches the script.
                Log.w(tag, "onRemove" + msg);
            }
            JsbBridge.sendToScript(ProxyDefine.EventName.SDK_REMOVE, gson.toJson(new Message(result)));
        });
    }

    public void onPay(boolean result, String msg) {
        CocosHelper.runOnGameThread(() -> {
            if (!result) {
                Log.w(tag, "onPay " + msg);
            }
            // Unlike logout, remove and exit, pay sends both the result and the message, wrapped
            // in a CommonInfo.
            ProxyDefine.CommonInfo payInfo = new ProxyDefine.CommonInfo();
            payInfo.result = result;
            payInfo.msg = msg;
            JsbBridge.sendToScript(ProxyDefine.EventName.SDK_PAY, gson.toJson(new Message(payInfo)));
        });
    }

    public void onExit(boolean result, String msg) {
        CocosHelper.runOnGameThread(() -> {
            if (!result) {
                // As with logout, a failure is logged and only the boolean reaches the script.
                Log.w(tag, "onExit " + msg);
            }
            JsbBridge.sendToScript(ProxyDefine.EventName.SDK_EXIT, gson.toJson(new Message(result)));
        });
    }

    public void onADInit() {
        CocosHelper.runOnGameThread(() -> {
            // Reached from CommonAD's AD_INIT_SUCCESS callback, right after hasInit is set, and
            // also from a script ad.init request; it sends false while the module is absent or not
            // yet initialized.
            boolean hasInit = ad != null && ad.isInit();
            JsbBridge.sendToScript(ProxyDefine.EventName.AD_INIT, gson.toJson(new Message(hasInit)));
        });
    }

    public void onAdLoad(boolean load) {
        CocosHelper.runOnGameThread(() -> JsbBridge.sendToScript(ProxyDefine.EventName.AD_LOAD, gson.toJson(new Message(load))));
    }

    /**
     * CommonAD sends 0 for a video error, 2 for close and 3 for reward; playAD also sends 0 when
     * no module is ready.
     */
    public void onAdPlay(int result) {
        CocosHelper.runOnGameThread(() -> JsbBridge.sendToScript(ProxyDefine.EventName.AD_PLAY, gson.toJson(new Message(result))));
    }

    public void doExit() {

        // On the UI thread, every activity in the task is finished first, and then the process is
        // ended with killProcess followed by System.exit(0).
        GlobalObject.runOnUiThread(() -> {
            Activity activity = GlobalObject.getActivity();
            if (activity != null) {
                activity.finishAffinity();
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        });
    }

    public void doReStart() {
        // Relaunches the app's launcher activity in a fresh task and then ends this process.
        // NEW_TASK is needed when starting from a non-Activity context. With no context or no
        // launch intent, nothing happens and the app keeps running.
        Context context = GlobalObject.getContext();
        if (context != null) {
            String packageName = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(packageName);
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                doExit();
            }
        }
    }

    private void registerJsbCallBack() {
        JsbBridge.setCallback(new JsbBridge.ICallback() {
            @Override
            public void onScript(String name, String content) {
                // Runs once per script message, and a name that matches no case is ignored.
                // content holds JSON for pay, track and ad.load, is passed as the url for
                // sdk.questionnaire, and is unused for every other name.
                switch (name) {
                    case ProxyDefine.EventName.SDK_INIT:
                        onInit();
                        break;
                    case ProxyDefine.EventName.SDK_LOGIN:
                        sdk.login();
                        break;
                    case ProxyDefine.EventName.SDK_LOGOUT:
                        sdk.logout();
                        break;
                    case ProxyDefine.EventName.SDK_REMOVE:
                        sdk.remove();
                        break;
                    case ProxyDefine.EventName.SDK_PAY:
                        // Gson fills fields by matching key names; a missing key leaves its field
                        // null or 0, and malformed JSON throws out of this callback.
                        ProxyDefine.PayInfo payInfo = gson.fromJson(content, ProxyDefine.PayInfo.class);
                        sdk.pay(payInfo);
                        break;
                    case ProxyDefine.EventName.SDK_TRACK:
                        ProxyDefine.TrackInfo trackInfo = gson.fromJson(content, ProxyDefine.TrackInfo.class);
                        track(trackInfo);
                        break;
                    case ProxyDefine.EventName.SDK_GET_VERSION:
                        getVersion();
                        break;
                    case ProxyDefine.EventName.EXIT:
                        doExit();
                        break;
                    case ProxyDefine.EventName.SDK_EXIT:
                        // First replies to sdk.exit with result false, then passes the request to
                        // the SDK as a back press on the UI thread.
                        onExit(false, "");
                        GlobalObject.runOnUiThread(() -> sdk.onBackPressed());
                        break;
                    case ProxyDefine.EventName.AD_INIT:
                        onADInit();
                        break;
                    case ProxyDefine.EventName.AD_LOAD:
                        ProxyDefine.AdInfo adInfo = gson.fromJson(content, ProxyDefine.AdInfo.class);
                        loadAD(adInfo);
                        break;
                    case ProxyDefine.EventName.AD_PLAY:
                        playAD();
                        break;
                    case ProxyDefine.EventName.RESTART:
                        doReStart();
                        break;
                    case ProxyDefine.EventName.SDK_GET_QUEST_ID:
                        getQuestionnaireId();
                        break;
                    case ProxyDefine.EventName.SDK_QUESTIONNAIRE:
                        sdk.openQuestionnaire(content);
                        break;
                }
            }
        });
    }


    private void buildAD(Context context) {
        try {
            // Looks up the app's own manifest meta-data; a lookup failure is caught below, and ad
            // stays null.
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            if (bundle != null) {
                Object value = bundle.get("AD_SWITCH");
                if (value != null) {
                    String enable = value.toString();
                    // Only a value whose string form is "1" enables ads; an integer 1 in the
                    // manifest also qualifies because toString gives "1", while "true" or 2 leave
                    // ad null.
                    if ("1".equals(enable)) {
                        ad = new CommonAD();
                        ad.init(context);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including one thrown by CommonAD.init, is only logged; String.valueOf
            // turns a null message into "null".
            Log.e(tag, String.valueOf(e.getMessage()));
        }
    }

    private void track(ProxyDefine.TrackInfo trackInfo) {
        // The script is told true once the SDK call returns, whatever the SDK did with the event.
        sdk.track(trackInfo);
        CocosHelper.runOnGameThread(() -> {
            JsbBridge.sendToScript(ProxyDefine.EventName.SDK_TRACK, gson.toJson(new Message(true)));
        });
    }

    private void getQuestionnaireId() {
        CocosHelper.runOnGameThread(() -> {
            // The id is fetched inside the game-thread task, just before it is sent.
            String id = sdk.getQuestionnaireId();
            JsbBridge.sendToScript(ProxyDefine.EventName.SDK_GET_QUEST_ID, gson.toJson(new Message(id)));
        });
    }

    private void getVersion() {
        try {
            int versionCode;
            String versionName;
            // Package data is read on the calling thread and only the send goes to the game
            // thread; with no activity or a failed lookup, the exception is logged and the script
            // gets no sdk.getVersion reply.
            Activity activity = GlobalObject.getActivity();
            PackageInfo packInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionCode = packInfo.versionCode;
            versionName = packInfo.versionName;
            CocosHelper.runOnGameThread(() -> {
                ProxyDefine.VersionInfo versionInfo = new ProxyDefine.VersionInfo();
                versionInfo.versionCode = versionCode;
                versionInfo.versionName = versionName;
                JsbBridge.sendToScript(ProxyDefine.EventName.SDK_GET_VERSION, gson.toJson(new Message(versionInfo)));
            });
        } catch (Exception e) {
            Log.e(tag, String.valueOf(e.getMessage()));
        }
    }

    private void loadAD(ProxyDefine.AdInfo adInfo) {
        if( ad == null || !ad.isInit()){
            // Without an initialized ad module, the script receives false for ad.load.
            CocosHelper.runOnGameThread(() -> {
                JsbBridge.sendToScript(ProxyDefine.EventName.AD_LOAD, gson.toJson(new Message(false)));
            });
        }else{
            // With a ready module, the ad.load reply arrives later from CommonAD's load-success or
            // load-failure callback.
            ad.loadAD(adInfo);
        }
    }

    private void playAD() {
        // The state is checked here and again inside the game-thread task; if the module finishes
        // initializing in between, the ad is shown from the game thread instead of reporting 0.
        if( ad == null || !ad.isInit()){
            CocosHelper.runOnGameThread(() -> {
                if(ad == null || !ad.isInit()){
                    // Without an initialized ad module, the script receives 0, the same code as a
                    // video error.
                    JsbBridge.sendToScript(ProxyDefine.EventName.AD_PLAY, gson.toJson(new Message(0)));
                }else{
                    ad.showAD();
                }
            });
        }else{
            ad.showAD();
        }
    }
}
