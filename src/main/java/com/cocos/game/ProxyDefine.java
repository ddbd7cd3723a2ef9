/*
 * Defines the contract between native code and the game script. The event names are JsbBridge
 * message names in both directions. The plain data classes become JSON through Gson, with field
 * names as the JSON keys. ISdk is the interface SDKProxy drives. Renaming any constant or field
 * changes the format the script has to match.
 */
package com.cocos.game;

import com.cocos.service.SDKWrapper;

public class ProxyDefine {
    /**
     * Each name keys the script request that SDKProxy handles, and it also keys any reply sent
     * back for that request.
     */
    public interface EventName {
        String SDK_INIT = "sdk.init";
        String SDK_LOGIN = "sdk.login";
        String SDK_LOGOUT = "sdk.logout";
        String SDK_REMOVE = "sdk.remove";
        String SDK_PAY = "sdk.pay";
        String SDK_TRACK = "sdk.track";
        String SDK_EXIT = "sdk.exit";
        String SDK_GET_VERSION = "sdk.getVersion";
        String SDK_GET_QUEST_ID = "sdk.getQuestionnaireId";
        String SDK_QUESTIONNAIRE = "sdk.questionnaire";

        String AD_INIT = "ad.init";
        String AD_LOAD = "ad.load";
        String AD_PLAY = "ad.play";

        String EXIT = "exit";
        String RESTART = "restart";
    }

    static class LoginInfo {
        boolean result;
        String openId;
        String uid;
        String token;
        String sign;
        long time;
        String msg;
        String channel;
    }

    static class VersionInfo {
        int versionCode;
        String versionName;
    }

    static class CommonInfo {
        boolean result;
        String msg;
    }

    /**
     * Decoded by Gson from the sdk.track JSON; a key with no matching field is skipped.
     */
    public static class TrackInfo {
        int money;
        int level;
        int vip;
        String msg;
        String roleId;
        String roleName;
        String dataType;

        String serverId;
        String serverName;

        int oldMoney;
        int oldLevel;
        String time;
    }

    /**
     * Every field, including amount and level, is declared as a String.
     */
    public static class PayInfo {
        String goodsId;
        String goodsName;
        String amount;
        String cpOrderId;
        String roleId;
        String roleName;
        String serverId;
        String serverName;
        String level;
        String storeId;
    }

    /**
     * Decoded from the ad.load JSON; userId is kept as a string here and parsed to an int in
     * CommonAD.loadAD.
     */
    public static class AdInfo {
        int orientation;
        String userId;
        String rewardName;
        int rewardAmount;
    }


    /**
     * Each method has a no-op default, so an implementation overrides only what it supports; while
     * isInit keeps its default of false, SDKProxy forwards no lifecycle call to it.
     */
    public interface ISdk extends SDKWrapper.SDKInterface {
        default boolean isInit() {return false;}
        default void login() {}
        default void logout() {}
        default void remove() {}
        default void pay(PayInfo info) {}
        default void track(TrackInfo trackInfo) {}
        default void openQuestionnaire(String url) {}
        default String getQuestionnaireId() {return "";}
    }
}
