/*
 * Sends HTTP requests and reports each outcome to a CabbageSDKCallback as a status string plus a
 * JSONObject. A POST goes through the inner AsyncTask. doInBackground form-encodes the key/value
 * list with dataFormat, writes it over HttpURLConnection and returns the body only on status 200.
 * onPostExecute then turns that text, or its absence, into a success or failure callback. A GET
 * appends a ready-made query string to the URL and is queued on a new OkHttp client, whose
 * callbacks parse code, msg and data. Failures on either path carry code -100, while a server's
 * non-zero code is passed through. The static helpers at the end build TLS pieces from the
 * platform defaults.
 */
package jedi.cabbagesdk.module.http;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import jedi.cabbagesdk.module.callback.CabbageSDKCallback;
import jedi.cabbagesdk.module.conf.CabbageConf;
import jedi.cabbagesdk.module.util.CabbageLog;
import jedi.cabbagesdk.module.util.CabbageUtil;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Http 请求，用于心跳
 */
public class CabbageHeartHttp {

    /**
     * 发送请求
     *
     * @param url   请求地址
     * @param datas 请求参数
     * @param callback 回调
     */
    public void sendPost(final String url, List<CabbageKVP> datas, CabbageSDKCallback callback) {
        // POST runs on an AsyncTask. Its callback is held by the task itself.
        new HttpRequestMethod(datas, callback).execute(url);
    }

    /**
     * 发送请求
     *
     * @param url           请求地址
     * @param datas         请求参数
     * @param requestMethod 请求类型
     * @param callback      回调
     */
    public void sendGet(String url, String datas, int requestMethod, final CabbageSDKCallback callback) {
        // The query string is appended unchanged, so datas must already be URL-encoded; for
        // example url x and datas a=1&b=2 give x?a=1&b=2, and an empty datas leaves a trailing ?.
        String okhttp_url = url + "?" + datas;
        okhttpGet(okhttp_url, callback);
    }

    /**
     * Each call builds its own OkHttpClient with library defaults and enqueues the request, so the
     * method returns at once and requestCallback runs later on an OkHttp worker thread. A
     * malformed URL makes Request.Builder throw here, on the caller's thread, before anything is
     * queued.
     */
    private void okhttpGet(String okhttp_url, CabbageSDKCallback requestCallback) {
        CabbageLog.debug("okhttp_url =" + okhttp_url);
        //2、Request
        Request request = new Request.Builder()
                .url(okhttp_url)//放入请求地址
                .get()//默认Get请求
                .build();

        //3、获取Call对象
        Call call = new OkHttpClient().newCall(request);

        //4、发送请求
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CabbageLog.debug("okhttp_onFailure =" + e.getMessage());
                //请求失败
                try {
                    // -100 marks a failed request, such as no connection, a timeout or a reply that
                    // is not the expected JSON.
                    JSONObject errorResponse = new JSONObject();
                    errorResponse.put("code", -100);
                    // If the exception has no message, org.json's put with a null value stores
                    // nothing, so msg is then absent from the object.
                    errorResponse.put("msg", e.getMessage());
                    requestCallback.onResult(" HTTP_REQUEST_FAIL", errorResponse);

                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                //请求成功
                String result = response.body().string();
                // string() reads the whole body and closes it. The HTTP status is not checked, so
                // an error status whose body still holds code, msg and data is handled like any
                // other reply.
                CabbageLog.debug("okhttp_result =" + result);
                // If the body is not JSON, or lacks code, msg or data, the JSONException is
                // reported through onFailure.
                try {
                    int code = new JSONObject(result).getInt("code");
                    String msg = new JSONObject(result).getString("msg");
                    String data = new JSONObject(result).getString("data");
                    JSONObject jsonResponse = new JSONObject();
                    // Only code 0 counts as success. The callback then gets a new object with
                    // code, msg and data, where data is text even if the server sent a nested
                    // object: {"id":1} arrives as that JSON string. Any other code passes on code
                    // and msg without data.
                    if (code == 0) {
                        jsonResponse.put("code", 0);
                        jsonResponse.put("msg", msg);
                        jsonResponse.put("data", data);
                        requestCallback.onResult("HTTP_REQUEST_SUCCESS", jsonResponse);
                    } else {
                        jsonResponse.put("code", code);
                        jsonResponse.put("msg", msg);
                        requestCallback.onResult(" HTTP_REQUEST_FAIL", jsonResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(call, new IOException(e.getMessage(), e));
                }
            }
        });
    }


    /**
     * Runs one form POST off the main thread. doInBackground performs the blocking exchange and
     * returns the body or null, and AsyncTask then runs onPostExecute on the main thread to call
     * back. An instance can be executed only once, so sendPost creates one per request.
     */
    private class HttpRequestMethod extends AsyncTask<String, Integer, String> {

        private int resultCode = HttpURLConnection.HTTP_OK;

        /**
         * 0 selects the form POST. Only the second constructor changes it, and it is reset to 0
         * after a request that reaches the status check.
         */
        private int requestStyle = 0;

        private int GAME_CLEARANCE_CODE = 1;

        private List<CabbageKVP> params;

        private CabbageSDKCallback callback;

        public HttpRequestMethod(List<CabbageKVP> params, CabbageSDKCallback callback) {
            this.params = params;
            this.callback = callback;
        }

        /**
         * This constructor leaves params null, so any requestStyle other than 1 reaches dataFormat
         * with null, throws inside the try and ends as the -100 failure.
         */
        public HttpRequestMethod(CabbageSDKCallback callback, int requestStyle) {
            this.callback = callback;
            this.requestStyle = requestStyle;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            HttpURLConnection conn = null;
            InputStream is = null;
            String result = null;
            try {

                URL url = new URL(params[0]);
                CabbageLog.debug("url =" + url);
                conn = (HttpURLConnection) url.openConnection();
//                设置超时时间
                conn.setConnectTimeout(CabbageConf.MAX_HTTP_CONNECTION_TIME);
                conn.setReadTimeout(CabbageConf.MAX_HTTP_CONNECTION_TIME);
                //设置是否向HttpURLConnection输出
                if (requestStyle != GAME_CLEARANCE_CODE) {
                    conn.setDoOutput(true);
                    // 设置是否缓存
                    conn.setUseCaches(false);
                    conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                    //设置请求方法
                    conn.setRequestMethod("POST");
                    // The form text is already URL-encoded and so pure ASCII, which is why
                    // getBytes without a charset gives the same bytes on any platform.
                    byte[] data = dataFormat(this.params, "UTF-8").getBytes();
                    // 设置发送提交的数据
                    conn.getOutputStream().write(data);

                }
//                连接
                conn.connect();
                resultCode = conn.getResponseCode();
                // Only exactly 200 yields a body. Any other status, such as 201 or 404, leaves
                // result null and is reported as a failure.
                if (resultCode == HttpURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                    result = CabbageUtil.inputStreamToString(is);
                }
                requestStyle = 0;
            } catch (Exception e) {

                // Every exception is swallowed here, including a bad URL, a timeout or an
                // unsupported charset, so the caller sees only a null result.
                e.printStackTrace();

            } finally {

                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }

            }

            return result;

        }


        @Override
        protected void onPostExecute(String result) {
            // A null result (non-200 or exception) is reported as a failure with code -100.
            if (result == null) {
                try {
                    JSONObject errorResponse = new JSONObject();
                    errorResponse.put("code", -100);
                    errorResponse.put("msg", "");
                    callback.onResult(" HTTP_REQUEST_FAIL", errorResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            }
            CabbageLog.debug("HttpResponseResule:" + result);

            JSONObject jsonObject = new JSONObject();
            try {
                // optInt and optString make code and msg optional. A body without code, or with a
                // non-numeric one, counts as success; for example {"msg":"x"} is reported with
                // result 0.
                int code = new JSONObject(result).optInt("code", 0);
                String msg = new JSONObject(result).optString("msg", "");
                if (code == 0) {
//                    回调游戏
                    jsonObject.put("result", 0);
                    // Unlike the OkHttp path, success carries result 0 and the whole raw body as
                    // content rather than separate code, msg and data fields.
                    jsonObject.put("content", result);
                    callback.onResult("HTTP_REQUEST_SUCCESS", jsonObject);
                } else {
                    jsonObject.put("code", code);
                    jsonObject.put("msg", msg);
                    callback.onResult(" HTTP_REQUEST_FAIL", jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A body that is not JSON is reported as a failure too.
                onPostExecute(null);
            }


        }
    }

    //    参数转换
    public static String dataFormat(List<? extends CabbageKVP> data, String charset) {
        // Joins encoded pairs as key=value separated by &, in list order. For example, keys a and
        // b with values "x y" and é give a=x+y&b=%C3%A9 under UTF-8, and an empty list gives an
        // empty string.
        StringBuilder sb = new StringBuilder();
        for (CabbageKVP item : data) {

            final String encodedKey = encode(item.getKeyName(), charset);
            String value = String.valueOf(item.getKeyValue());
            String encodedValue;
            if (null != value) {

                encodedValue = encode(value, charset);
            } else {
                encodedValue = "";
            }
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(encodedKey);
            sb.append("=");
            sb.append(encodedValue);
        }
        CabbageLog.debug("HttpRequest Data format :" + sb.toString());
        return sb.toString();
    }

    /**
     * A null charset falls back to ISO-8859-1. An unknown charset name surfaces as an unchecked
     * IllegalArgumentException.
     */
    private static String encode(String content, String charset) {
        try {
            return URLEncoder.encode(content, charset == null ? "ISO-8859-1" : charset);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static HostnameVerifier getHostnameVerifier() {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String s, SSLSession sslSession) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
            }
        };
    }

    /**
     * Builds an SSLContext with the platform's default trust managers, no key managers and a fresh
     * SecureRandom. Any setup failure is rethrown as a RuntimeException.
     */
    public static SSLSocketFactory getSSLSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, getTrustManager(), new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // 使用系统默认的证书校验
    private static TrustManager[] getTrustManager() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initialising with a null KeyStore makes the factory load the system's default trusted
        // certificates.
        factory.init((KeyStore) null);
        return factory.getTrustManagers();
    }
}
