package cabbage.ad.report;

/**
 * Stand-in for the reward-ad service's states, reported through CabbageADUtil.
 */
public class CabbageADState {
    public static final String AD_INIT_SUCCESS = "AD_INIT_SUCCESS";
    public static final String AD_LOAD_SUCCESS = "AD_LOAD_SUCCESS";
    public static final String AD_LOAD_FAIL = "AD_LOAD_FAIL";
    public static final String AD_VIDEO_ERROR = "AD_VIDEO_ERROR";
    public static final String AD_DISPLAY = "AD_DISPLAY";
    public static final String AD_CLOSE = "AD_CLOSE";
    public static final String AD_REWARD = "AD_REWARD";
}
