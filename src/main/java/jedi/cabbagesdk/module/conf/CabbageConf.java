/*
 * Holds a shared constant that serves as the HTTP timeout.
 */
package jedi.cabbagesdk.module.conf;

public class CabbageConf {
    /**
     * Connect and read timeout of an HttpURLConnection request, in milliseconds.
     */
    public static final int MAX_HTTP_CONNECTION_TIME = 10 * 1000;
}
