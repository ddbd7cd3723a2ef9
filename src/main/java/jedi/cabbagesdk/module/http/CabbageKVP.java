/*
 * Holds an immutable key and value for a request. The form-posting HTTP helpers take lists of
 * these and encode each pair.
 */
package jedi.cabbagesdk.module.http;

/**
 * One request parameter: a key and its value.
 */
public class CabbageKVP {
    private final String keyName;
    private final String keyValue;

    public CabbageKVP(String keyName, String keyValue) {
        this.keyName = keyName;
        this.keyValue = keyValue;
    }

    public String getKeyName() {
        return keyName;
    }

    public String getKeyValue() {
        return keyValue;
    }
}
