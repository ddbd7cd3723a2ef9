/*
 * Connects the Cabbage rewarded-ad module to SDKProxy. init stores the Activity and registers one
 * callback that turns module states into SDKProxy ad events. It then creates the module. The
 * lifecycle methods, loadAD and showAD pass the stored Activity or the decoded AdInfo to the
 * module. hasInit changes only from that callback, and SDKProxy checks it before it uses this
 * class.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import cabbage.ad.module.CabbageADModule;
import cabbage.ad.report.CabbageADCallback;
import cabbage.ad.report.CabbageADState;
import cabbage.ad.report.CabbageADUtil;

import com.cocos.service.SDKWrapper;

public final class CommonAD implements SDKWrapper.SDKInterface {
    private final String tag = "YOUDA_SDK_AD";
    private Activity mainActivity;
    /**
     * Becomes true only when the module reports AD_INIT_SUCCESS, and nothing here sets it back to
     * false.
     */
    private boolean hasInit = false;

    @Override
    public void init(Context context) {
        // The context must be an Activity; any other Context fails this cast with a
        // ClassCastException.
        mainActivity = (Activity) context;
        // The callback is registered before onCreat, so any state the module raises while it is
        // being created already has a listener.
        CabbageADUtil.setCallback(new CabbageADCallback() {
            @Override
            public void callback(String state) {
                Log.i(tag, "CabbageADUtil callback: " + state);
                // Load success and load failure become ad.load true and false; video error, close
                // and reward become ad.play codes 0, 2 and 3.
                if (state.equals(CabbageADState.AD_INIT_SUCCESS)){
                    hasInit = true;
                    SDKProxy.getInstance().onADInit();
                }else if (state.equals(CabbageADState.AD_LOAD_SUCCESS)){
                    SDKProxy.getInstance().onAdLoad(true);
                }else if (state.equals(CabbageADState.AD_LOAD_FAIL)){
                    SDKProxy.getInstance().onAdLoad(false);
                }else if (state.equals(CabbageADState.AD_VIDEO_ERROR)){
                    SDKProxy.getInstance().onAdPlay(0);
                }else if (state.equals(CabbageADState.AD_DISPLAY)){
                    // nothing is reported to the script when the ad is displayed
                }else if (state.equals(CabbageADState.AD_CLOSE)){
                    SDKProxy.getInstance().onAdPlay(2);
                }else if (state.equals(CabbageADState.AD_REWARD)){
                    SDKProxy.getInstance().onAdPlay(3);
                }
            }
        });

        CabbageADModule.onCreat(context);
    }

    @Override
    public void onResume() {
        CabbageADModule.onResume(mainActivity);
    }

    @Override
    public void onRestart() {
        CabbageADModule.onRestart(mainActivity);
    }

    @Override
    public void onPause() {
        CabbageADModule.onPause(mainActivity);
    }

    @Override
    public void onDestroy() {
        CabbageADModule.onDestroy(mainActivity);
    }

    public boolean isInit() {
        return this.hasInit;
    }

    public void loadAD(ProxyDefine.AdInfo adInfo) {
        int orientation = adInfo.orientation;
        String userId = adInfo.userId;
        String rewardName = adInfo.rewardName;
        int rewardAmount = adInfo.rewardAmount;
        // userId must parse as a decimal int, so "1024" becomes 1024; a non-numeric id throws
        // NumberFormatException out of this method.
        CabbageADModule.onLoadRewardAD(orientation, Integer.parseInt(userId), rewardName, rewardAmount);
    }

    public void showAD() {
        CabbageADModule.onShowRewardAD(mainActivity);
    }
}
