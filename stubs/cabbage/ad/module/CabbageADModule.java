package cabbage.ad.module;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cabbage.ad.report.CabbageADState;
import cabbage.ad.report.CabbageADUtil;

/**
 * Stand-in for the reward-ad service. There is no ad network: a load keeps one reward ad while
 * the reward is valid, and showing it plays it at once (displayed, reward granted, closed). Each
 * state is reported through CabbageADUtil; the activity callbacks are logged.
 */
public class CabbageADModule {
    private static final String TAG = "CabbageADModule";
    private static String loadedAd;

    /** Like a real ad service, init reports its success later, from the main looper. */
    public static void onCreat(Context context) {
        loadedAd = null;
        new Handler(Looper.getMainLooper()).post(() -> CabbageADUtil.report(CabbageADState.AD_INIT_SUCCESS));
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "onResume");
    }

    public static void onRestart(Activity activity) {
        Log.i(TAG, "onRestart");
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "onPause");
    }

    public static void onDestroy(Activity activity) {
        Log.i(TAG, "onDestroy");
        loadedAd = null;
    }

    public static void onLoadRewardAD(int orientation, int userId, String rewardName, int rewardAmount) {
        if (rewardName == null || rewardName.isEmpty() || rewardAmount <= 0) {
            CabbageADUtil.report(CabbageADState.AD_LOAD_FAIL);
            return;
        }
        loadedAd = rewardAmount + " " + rewardName + " for user " + userId + ", orientation " + orientation;
        CabbageADUtil.report(CabbageADState.AD_LOAD_SUCCESS);
    }

    public static void onShowRewardAD(Activity activity) {
        if (loadedAd == null) {
            CabbageADUtil.report(CabbageADState.AD_VIDEO_ERROR);
            return;
        }
        CabbageADUtil.report(CabbageADState.AD_DISPLAY);
        Log.i(TAG, "reward: " + loadedAd);
        loadedAd = null;
        CabbageADUtil.report(CabbageADState.AD_REWARD);
        CabbageADUtil.report(CabbageADState.AD_CLOSE);
    }
}
