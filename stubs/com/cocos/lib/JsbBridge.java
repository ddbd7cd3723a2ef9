package com.cocos.lib;

/**
 * Stand-in for the Cocos engine's JsbBridge, the channel between the game script and Java. There
 * is no engine and no script here: the host (the example or a test) plays the script's side
 * through setOnNative and sendToNative.
 */
public class JsbBridge {
    public interface ICallback {
        void onScript(String arg0, String arg1);
    }

    private static ICallback callback;
    private static ICallback script;

    /** Java's side: the callback that receives the script's events. */
    public static void setCallback(ICallback cb) {
        callback = cb;
    }

    /** Java's side: hands an event to the script. */
    public static void sendToScript(String arg0, String arg1) {
        // The engine hands this to script code; here the event is dropped unless setOnNative set a
        // receiver.
        if (script != null) {
            script.onScript(arg0, arg1);
        }
    }

    /** The script's side: what receives the events that Java sends with sendToScript. */
    public static void setOnNative(ICallback cb) {
        script = cb;
    }

    /** The script's side: hands an event to Java's callback. */
    public static void sendToNative(String arg0, String arg1) {
        if (callback != null) {
            callback.onScript(arg0, arg1);
        }
    }
}
