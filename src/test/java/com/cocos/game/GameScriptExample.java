/*
 * Drives the game from a text script without a device. main passes the script path to a JUnit run
 * of play. play boots AppActivity under Robolectric and feeds each line to JsbBridge as an event.
 * It echoes every reply, Android log line and activity start to standard output. The process exit
 * code is 0 only when play finished without failure.
 */
package com.cocos.game;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cocos.lib.JsbBridge;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: the Cocos host's part under Robolectric. It creates, starts and resumes AppActivity,
 * then plays the game script from the file named as the first argument, one event a line: its
 * name, then optionally a space and its content. Each reply to the script is printed as "NAME
 * CONTENT", each activity started as "started ACTION COMPONENT-OR-DATA flags=0x..". At the end of
 * the file the activity is paused, stopped and destroyed.
 */
@RunWith(RobolectricTestRunner.class)
public class GameScriptExample {

    public static void main(String[] args) {
        // Robolectric loads the test class anew, so the file name goes through a system property.
        System.setProperty("example.script", args[0]);
        Result result = JUnitCore.runClasses(GameScriptExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Robolectric's main thread is not a daemon, so the process ends here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        // Sends Android log output to standard output, so the SDK's log lines appear among the
        // replies.
        ShadowLog.stream = System.out;
        JsbBridge.setOnNative((name, content) -> System.out.println(name + " " + content));
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        BufferedReader in = Files.newBufferedReader(Path.of(System.getProperty("example.script")), StandardCharsets.UTF_8);
        // A line with no space is a bare event: sdk.login gives the name sdk.login and empty
        // content. A line such as sdk.pay {...} splits at its first space into sdk.pay and the
        // JSON, and any later spaces stay in the content.
        for (String line; (line = in.readLine()) != null; ) {
            int space = line.indexOf(' ');
            try {
                JsbBridge.sendToNative(space < 0 ? line : line.substring(0, space), space < 0 ? "" : line.substring(space + 1));
            } catch (RuntimeException e) {
                System.out.println("error " + e);
            }
            // Starts made during the event itself are printed before the main looper idles, and
            // those made by work it posted are printed after, so the output keeps their order.
            printStarted();
            shadowOf(getMainLooper()).idle();
            printStarted();
        }
        controller.pause().stop().destroy();
    }

    private static void printStarted() {
        // Drains every recorded start. getNextStartedActivity removes each one, so none is printed
        // twice.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            String target = i.getComponent() != null ? i.getComponent().flattenToShortString() : i.getDataString();
            System.out.println("started " + i.getAction() + " " + target + " flags=0x" + Integer.toHexString(i.getFlags()));
        }
    }
}
