/*
 * Checks the whole path from a script event to its reply. Each test sends an event through
 * JsbBridge and runs the main looper so that posted work finishes. It then compares the replies
 * captured by the registered listener, or inspects the Android log and the recorded activity
 * starts. A fresh AppActivity is built and set up before every test, so each test starts with the
 * SDK and the ad module initialised.
 */
package com.cocos.game;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Process;

import com.cocos.lib.JsbBridge;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import jedi.cabbagesdk.CabbageSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/**
 * The script's events and the activity's callbacks, through AppActivity, SDKProxy and JsbBridge
 * as the game joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class SDKProxyTest {
    /**
     * Holds every reply the listener has seen since the last send, each as the event name, a
     * space, then the JSON content.
     */
    private final List<String> replies = new ArrayList<>();
    private ActivityController<AppActivity> controller;

    @Before
    public void setUp() {
        // Registered before the activity is built, so replies sent during setup land here too.
        // send clears them before sending its own event.
        JsbBridge.setOnNative((name, content) -> replies.add(name + " " + content));
        controller = Robolectric.buildActivity(AppActivity.class).setup();
    }

    private List<String> send(String name, String content) {
        replies.clear();
        JsbBridge.sendToNative(name, content);
        shadowOf(getMainLooper()).idle();
        // Returns a copy, because the next send clears the shared list.
        return new ArrayList<>(replies);
    }

    private static JsonObject data(List<String> replies) {
        // Exactly one reply is required, and the failure message lists the replies otherwise. From
        // sdk.login {"data":{...}} it strips the event name and returns the object under data.
        assertEquals(replies.toString(), 1, replies.size());
        String reply = replies.get(0);
        return JsonParser.parseString(reply.substring(reply.indexOf(' ') + 1)).getAsJsonObject().getAsJsonObject("data");
    }

    @Test
    public void initStartsCrashReportingAndAnswersTrue() {
        // setup has already run init, which must have logged under the CrashReport tag.
        assertFalse(ShadowLog.getLogsForTag("CrashReport").isEmpty());
        assertEquals(List.of("sdk.init {\"data\":true}"), send("sdk.init", ""));
    }

    @Test
    public void loginKeepsTheGuestAccountWithANewToken() {
        JsonObject first = data(send("sdk.login", ""));
        JsonObject second = data(send("sdk.login", ""));
        assertTrue(first.get("result").getAsBoolean());
        for (String key : new String[] {"openId", "uid", "token", "sign", "channel"}) {
            assertFalse(key, first.get(key).getAsString().isEmpty());
        }
        assertTrue(first.get("time").getAsLong() > 0);
        assertEquals(first.get("openId"), second.get("openId"));
        assertNotEquals(first.get("token"), second.get("token"));
    }

    @Test
    public void logoutAndRemoveAnswerWhetherSomeoneIsSignedIn() {
        send("sdk.login", "");
        // logout answers true only while someone is signed in. The second logout finds no one and
        // answers false, and remove behaves the same way.
        assertEquals(List.of("sdk.logout {\"data\":true}"), send("sdk.logout", ""));
        assertEquals(List.of("sdk.logout {\"data\":false}"), send("sdk.logout", ""));
        String openId = data(send("sdk.login", "")).get("openId").getAsString();
        assertEquals(List.of("sdk.remove {\"data\":true}"), send("sdk.remove", ""));
        assertEquals(List.of("sdk.remove {\"data\":false}"), send("sdk.remove", ""));
        // After remove, the next login must not get the removed openId back.
        assertNotEquals(openId, data(send("sdk.login", "")).get("openId").getAsString());
    }

    @Test
    public void payIsAnsweredUnpaid() {
        send("sdk.login", "");
        JsonObject answer = data(send("sdk.pay", "{\"goodsId\":\"g1\",\"amount\":\"6\",\"cpOrderId\":\"o1\"}"));
        assertFalse(answer.get("result").getAsBoolean());
        // Payment is answered false, and the message must name the goods id that was sent, here
        // g1.
        assertTrue(answer.get("msg").getAsString().contains("g1"));
    }

    @Test
    public void trackHandsTheRoleToTheSdk() {
        assertEquals(List.of("sdk.track {\"data\":true}"), send("sdk.track", "{\"roleId\":\"r7\",\"level\":12}"));
        // The tracked role must be readable back from the SDK with its fields and types intact.
        assertEquals("r7", CabbageSDK.getRole().optString("roleId"));
        assertEquals(12, CabbageSDK.getRole().optInt("level"));
    }

    @Test
    public void exitAnswersFalseThenTheSdksBackHandling() {
        // A single exit event yields two replies in this order, with false first.
        assertEquals(List.of("sdk.exit {\"data\":false}", "sdk.exit {\"data\":true}"), send("sdk.exit", ""));
    }

    @Test
    public void versionComesFromTheManifest() {
        assertEquals(List.of("sdk.getVersion {\"data\":{\"versionCode\":1,\"versionName\":\"1.0.0\"}}"),
                send("sdk.getVersion", ""));
    }

    @Test
    public void questionnaireIdIsTheSignedInAccountsAndTheUrlIsOpened() {
        // Logging out first makes an empty id the expected answer, whoever setup left signed in.
        send("sdk.logout", "");
        assertEquals(List.of("sdk.getQuestionnaireId {\"data\":\"\"}"), send("sdk.getQuestionnaireId", ""));
        send("sdk.login", "");
        assertNotEquals(List.of("sdk.getQuestionnaireId {\"data\":\"\"}"), send("sdk.getQuestionnaireId", ""));

        // Opening the questionnaire sends no reply. Its only effect is an ACTION_VIEW start for
        // the given URL.
        assertEquals(List.of(), send("sdk.questionnaire", "https://example.org/q?id=5"));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/q?id=5", opened.getDataString());
    }

    @Test
    public void adLoadsAndPlaysOnce() {
        assertEquals(List.of("ad.init {\"data\":true}"), send("ad.init", ""));
        assertEquals(List.of("ad.load {\"data\":true}"),
                send("ad.load", "{\"orientation\":1,\"userId\":\"1024\",\"rewardName\":\"gold\",\"rewardAmount\":10}"));
        // The first play yields two replies, 3 then 2. A second play after that answers 0, so one
        // load serves only one play.
        assertEquals(List.of("ad.play {\"data\":3}", "ad.play {\"data\":2}"), send("ad.play", ""));
        assertEquals(List.of("ad.play {\"data\":0}"), send("ad.play", ""));
    }

    @Test
    public void adLoadBeforeTheAdModuleReportsItsInitIsAnsweredFalse() {
        replies.clear();
        // A second proxy is initialised on the same activity, and the looper does not idle before
        // ad.load, so the ad module's init report is still pending.
        new SDKProxy().init(controller.get());
        JsbBridge.sendToNative("ad.load", "{\"userId\":\"1\"}");
        shadowOf(getMainLooper()).idle();
        // Only the ad.load answer is checked; any other replies in the list are ignored.
        assertTrue(replies.toString(), replies.contains("ad.load {\"data\":false}"));
    }

    @Test
    public void withoutTheAdSwitchAdEventsFail() {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        ApplicationInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(packageName).applicationInfo;
        // Covers both a switch set to "0" and no meta-data at all. A new activity is built after
        // each change, so its init reads the altered ApplicationInfo.
        for (Bundle metaData : new Bundle[] {new Bundle(), null}) {
            if (metaData != null) {
                metaData.putString("AD_SWITCH", "0");
            }
            info.metaData = metaData;
            Robolectric.buildActivity(AppActivity.class).setup();
            assertEquals(List.of("ad.init {\"data\":false}"), send("ad.init", ""));
            assertEquals(List.of("ad.load {\"data\":false}"), send("ad.load", "{\"userId\":\"1\"}"));
            assertEquals(List.of("ad.play {\"data\":0}"), send("ad.play", ""));
        }
    }

    @Test
    public void unknownEventsAreIgnored() {
        assertEquals(List.of(), send("sdk.unknown", "x"));
    }

    @Test
    public void exitFinishesTheActivityAndEndsTheProcess() {
        SecurityManager previous = System.getSecurityManager();
        // Turns any exitVM permission check into a SecurityException, so System.exit leaves the
        // JVM running. All other permissions pass.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
                if (perm.getName().startsWith("exitVM")) {
                    throw new SecurityException(perm.getName());
                }
            }
        });
        try {
            // The exit work runs when the looper idles, which is where the exception surfaces.
            JsbBridge.sendToNative("exit", "");
            assertThrows(SecurityException.class, () -> shadowOf(getMainLooper()).idle());
            assertTrue(controller.get().isFinishing());
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));

            // Cleared so that the next wasKilled check reflects only the restart.
            ShadowProcess.clearKilledProcesses();
            JsbBridge.sendToNative("restart", "");
            // The restart's launch intent is recorded before idling. It must target AppActivity
            // with both CLEAR_TASK and NEW_TASK set, and the mask ignores any other flags.
            Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(AppActivity.class.getName(), launch.getComponent().getClassName());
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK,
                    launch.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
            assertThrows(SecurityException.class, () -> shadowOf(getMainLooper()).idle());
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        } finally {
            // Restores the previous manager even when an assertion fails, so later tests can exit
            // normally.
            System.setSecurityManager(previous);
        }
    }

    @Test
    public void activityCallbacksReachTheSdkAndTheAdInOrder() {
        AppActivity activity = controller.get();
        // Clears setup's log lines, so only the callbacks driven below are compared.
        ShadowLog.clear();
        controller.pause().stop().restart().resume();
        activity.onNewIntent(new Intent());
        activity.onActivityResult(1, 2, null);
        activity.onConfigurationChanged(new Configuration());
        activity.onSaveInstanceState(new Bundle());
        activity.onRestoreInstanceState(new Bundle());
        activity.onBackPressed();
        activity.onLowMemory();
        controller.pause().stop().destroy();
        // The order shows the ad module receiving pause and destroy before the SDK, but restart
        // and resume after it. Start, stop, back, low-memory and the other non-lifecycle callbacks
        // reach only the SDK.
        assertEquals(List.of("ad onPause", "sdk onPause", "sdk onStop", "sdk onRestart", "ad onRestart",
                "sdk onStart", "sdk onResume", "ad onResume", "sdk onNewIntent", "sdk onActivityResult",
                "sdk onConfigurationChanged", "sdk onSaveInstanceState", "sdk onRestoreInstanceState",
                "sdk onBackPressed", "sdk onLowMemory", "ad onPause", "sdk onPause", "sdk onStop",
                "ad onDestroy", "sdk onDestroy"), callbacks());
    }

    @Test
    public void activityCallbacksBeforeInitReachNeitherPart() {
        SDKProxy proxy = new SDKProxy();
        ShadowLog.clear();
        // A proxy that was never given an activity must forward nothing and must not throw.
        proxy.onStart();
        proxy.onPause();
        proxy.onBackPressed();
        assertEquals(List.of(), callbacks());
    }

    private static List<String> callbacks() {
        List<String> seen = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Keeps only the two SDK tags, labelled sdk or ad, so logs from other code cannot
            // disturb the expected list.
            if (item.tag.equals("CabbageSDK") || item.tag.equals("CabbageADModule")) {
                seen.add((item.tag.equals("CabbageSDK") ? "sdk " : "ad ") + item.msg);
            }
        }
        return seen;
    }
}
