package cabbage.ad.report;

/**
 * Stand-in for the reward-ad service's callback: it receives each state, one of CabbageADState.
 */
public interface CabbageADCallback {
    void callback(String state);
}
