package jedi.cabbagesdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import jedi.cabbagesdk.module.callback.CabbageSDKCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the sign-in/billing SDK that com.cocos.game.YouDaSdk wraps. There is no account
 * server and no store: sign-in makes a guest account on this device and a new session token at
 * each login, and billing always answers unpaid. Each answer reaches the CabbageSDKCallback as
 * the operation's name and a JSONObject with "result" and "msg"; the activity callbacks are
 * logged.
 */
public class CabbageSDK {
    public static final String INIT = "INIT";
    public static final String LOGIN = "LOGIN";
    public static final String LOGOUT = "LOGOUT";
    public static final String REMOVE = "REMOVE";
    public static final String PAY = "PAY";
    public static final String EXIT = "EXIT";

    private static final String TAG = "CabbageSDK";
    private static final String NOBODY = "nobody is signed in";
    private static final SecureRandom random = new SecureRandom();

    private static CabbageSDKCallback callback;
    // The guest account on this device, null once removed, and its session, null when signed out.
    private static String openId;
    private static String uid;
    private static String token;
    private static JSONObject role = new JSONObject();

    public static void setCallback(CabbageSDKCallback cb) {
        callback = cb;
    }

    public static void onCreate(Activity activity) {
        answer(INIT, true, "", new JSONObject());
    }

    public static void login() {
        if (openId == null) {
            openId = hex(16);
            uid = String.valueOf(100000 + random.nextInt(900000));
        }
        token = hex(16);
        long time = System.currentTimeMillis() / 1000;
        try {
            JSONObject json = new JSONObject().put("openId", openId).put("uid", uid).put("token", token)
                    .put("time", time).put("channel", "guest")
                    .put("sign", hex(MessageDigest.getInstance("SHA-256")
                            .digest((openId + uid + token + time).getBytes(StandardCharsets.UTF_8))));
            answer(LOGIN, true, "", json);
        } catch (Exception e) {
            answer(LOGIN, false, String.valueOf(e.getMessage()), new JSONObject());
        }
    }

    public static void logout() {
        boolean signedIn = token != null;
        token = null;
        answer(LOGOUT, signedIn, signedIn ? "" : NOBODY, new JSONObject());
    }

    public static void remove() {
        boolean signedIn = token != null;
        if (signedIn) {
            openId = uid = token = null;
        }
        answer(REMOVE, signedIn, signedIn ? "" : NOBODY, new JSONObject());
    }

    /** order: the goods and role as JSON. The store here takes no payment. */
    public static void pay(String order) {
        String msg;
        try {
            msg = token == null ? NOBODY : "unpaid: " + new JSONObject(order).getString("goodsId");
        } catch (JSONException e) {
            msg = "bad order: " + e.getMessage();
        }
        answer(PAY, false, msg, new JSONObject());
    }

    /** roleData: the role's JSON, kept as the role later reports are made for. */
    public static void track(String roleData) {
        try {
            role = new JSONObject(roleData);
        } catch (JSONException e) {
            Log.w(TAG, "track: " + e.getMessage());
        }
    }

    public static JSONObject getRole() {
        return role;
    }

    public static String getQuestionnaireId() {
        return token == null ? "" : "Q" + uid;
    }

    public static void openQuestionnaire(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Back asks to leave the game; with no dialog to show, the stand-in agrees at once. */
    public static void onBackPressed(Activity activity) {
        Log.i(TAG, "onBackPressed");
        answer(EXIT, true, "", new JSONObject());
    }

    public static void onStart(Activity activity) {
        Log.i(TAG, "onStart");
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "onPause");
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "onResume");
    }

    public static void onStop(Activity activity) {
        Log.i(TAG, "onStop");
    }

    public static void onDestroy(Activity activity) {
        Log.i(TAG, "onDestroy");
    }

    public static void onRestart(Activity activity) {
        Log.i(TAG, "onRestart");
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        Log.i(TAG, "onNewIntent");
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult");
    }

    public static void onConfigurationChanged(Activity activity, Configuration configuration) {
        Log.i(TAG, "onConfigurationChanged");
    }

    public static void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
        Log.i(TAG, "onRestoreInstanceState");
    }

    public static void onSaveInstanceState(Activity activity, Bundle outState) {
        Log.i(TAG, "onSaveInstanceState");
    }

    public static void onLowMemory(Activity activity) {
        Log.i(TAG, "onLowMemory");
    }

    private static void answer(String operation, boolean result, String msg, JSONObject json) {
        try {
            json.put("result", result).put("msg", msg);
        } catch (JSONException e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
        if (callback != null) {
            callback.onResult(operation, json);
        }
    }

    private static String hex(int randomBytes) {
        byte[] bytes = new byte[randomBytes];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
