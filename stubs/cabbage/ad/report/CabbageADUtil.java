package cabbage.ad.report;

/**
 * Stand-in for the reward-ad service's reporter: it holds the one callback and hands it each
 * state.
 */
public class CabbageADUtil {
    private static CabbageADCallback callback;

    public static void setCallback(CabbageADCallback cb) {
        callback = cb;
    }

    public static void report(String state) {
        if (callback != null) {
            callback.callback(state);
        }
    }
}
