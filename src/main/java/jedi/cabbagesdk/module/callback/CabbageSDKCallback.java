/*
 * Declares the single callback through which SDK and HTTP results are delivered.
 */
package jedi.cabbagesdk.module.callback;

import org.json.JSONObject;

/**
 * Receives an answer: its state string and its JSON.
 */
public interface CabbageSDKCallback {
    void onResult(String state, JSONObject jsonObject);
}
