/*
 * Sends GET and form POST requests through OkHttp and reports each result to a CabbageSDKCallback
 * as a status string plus a JSONObject. Both public methods queue the call asynchronously, so the
 * callback runs later on an OkHttp worker thread. Each request gets its own client and its own
 * callback, and nothing is shared between calls. Network errors, unexpected bodies and, for POST,
 * non-2xx statuses all funnel into the anonymous onFailure with code -100, while a server's own
 * non-zero code is passed through.
 */
package jedi.cabbagesdk.module.http;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jedi.cabbagesdk.module.callback.CabbageSDKCallback;
import jedi.cabbagesdk.module.util.CabbageLog;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 字符串请求工具
 */
public class CabbageHttp {

    /**
     * 发送请求
     *
     * @param url           请求地址
     * @param datas         请求参数
     * @param requestMethod 请求类型
     * @param callback      回调
     */
    public void sendGet(String url, String datas, int requestMethod, final CabbageSDKCallback callback) {
        // datas is appended without encoding and must already be a query string; base x with
        // a=1&b=2 gives x?a=1&b=2.
        String okhttp_url = url + "?" + datas;
        okhttpGet(okhttp_url, callback);
    }


    /**
     * 发送请求
     *
     * @param url           请求地址
     * @param datas         请求参数
     * @param requestMethod 请求类型
     * @param callback      回调
     */
    public void sendPost(String url, Map<String, String> datas, int requestMethod, final CabbageSDKCallback callback) {
        okhttpPost(url, datas, callback);
    }

    /**
     * A null map gives an empty form body. Values are form-encoded by OkHttp. Each request answers
     * its own requestCallback.
     */
    private void okhttpPost(String okhttp_url, Map<String, String> params, CabbageSDKCallback requestCallback) {
        CabbageLog.debug("okhttp_post_url =" + okhttp_url);
        //表单数据
        FormBody.Builder builder = new FormBody.Builder();
        if (params != null) {
            //遍历map
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.add(entry.getKey(), entry.getValue());
            }
        }
        //为请求创造请求体
        FormBody formBody = builder.build();

        //2、Request
        Request request = new Request.Builder()
                .url(okhttp_url)//放入请求地址
                .post(formBody)//Post请求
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
                    JSONObject errorResponse = new JSONObject();
                    // -100 marks a failed request: no reply, an error status or a body that is
                    // not the expected JSON.
                    errorResponse.put("code", -100);
                    // With no exception message, org.json's put stores nothing for msg, so the key
                    // is then absent.
                    errorResponse.put("msg", e.getMessage());
                    requestCallback.onResult(" HTTP_REQUEST_FAIL", errorResponse);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                //请求成功
                if (response.isSuccessful()) {
                    // Only 2xx statuses reach here. string() reads the whole body and closes the
                    // response.
                    String result = response.body().string();
                    CabbageLog.debug("okhttp_result =" + result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // code and msg are required. A missing one or a non-JSON body is reported
                        // through onFailure.
                        int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");
                        // data is optional here and defaults to an empty string, unlike the GET
                        // path, which requires it.
                        String data = jsonObject.optString("data");

                        // On success the server's parsed object itself is forwarded with data
                        // rewritten as text, so extra fields survive. For example,
                        // {"code":0,"msg":"ok","data":{"id":1},"t":5} arrives with t still 5 and
                        // data as the string {"id":1}.
                        if (code == 0) {
                            jsonObject.put("code",0);
                            jsonObject.put("msg",msg);
                            jsonObject.put("data",data);
                            requestCallback.onResult("HTTP_REQUEST_SUCCESS", jsonObject);
                        } else {
                            // A non-zero code forwards the server object untouched.
                            requestCallback.onResult(" HTTP_REQUEST_FAIL", jsonObject);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        onFailure(call, new IOException(e.getMessage(), e));
                    }

                }else {
                    CabbageLog.debug("okhttp_onFailure = response unsuccessful");
                    // The unread response is closed here, since only the success branch consumes
                    // its body.
                    response.close();
                    // The status becomes the message; for example, 503 yields msg "HTTP 503" with
                    // code -100.
                    onFailure(call, new IOException("HTTP " + response.code()));
                }

            }
        });
    }

    /**
     * Unlike the POST helper, this client sets 15-second connect, read and write timeouts and
     * retries on connection failure. A new client is still built for every call.
     */
    private void okhttpGet(String okhttp_url, CabbageSDKCallback requestCallback) {
        CabbageLog.debug("okhttp_url =" + okhttp_url);
        //2、Request
        Request request = new Request.Builder()
                .url(okhttp_url)//放入请求地址
                .get()//默认Get请求
                .build();

        //3、获取Call对象
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)/*设置连接超时*/
                .readTimeout(15, TimeUnit.SECONDS)/*设置读取超时*/
                .writeTimeout(15, TimeUnit.SECONDS)/*设置写入超时*/
                //网络失败重连标识
                .retryOnConnectionFailure(true);

        OkHttpClient client = builder.build();

        Call call = client.newCall(request);

        //4、发送请求
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CabbageLog.debug("okhttp_onFailure =" + e.getMessage());
                //请求失败
                try {
                    JSONObject errorResponse = new JSONObject();
                    errorResponse.put("code", -100);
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
                // The status is not checked here, so any body with code, msg and data is accepted
                // whatever the HTTP status.
                CabbageLog.debug("okhttp_result =" + result);
                try {
                    // Here data is required: a missing code, msg or data, or a non-JSON body, is
                    // reported through onFailure.
                    int code = new JSONObject(result).getInt("code");
                    String msg = new JSONObject(result).getString("msg");
                    String data = new JSONObject(result).getString("data");

                    JSONObject jsonResponse = new JSONObject();
                    // Success yields a fresh object with code 0, msg and data as text. A non-zero
                    // code yields code and msg only, dropping data.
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
                    // A parse failure joins the network-failure path with code -100 and the
                    // JSONException message.
                    onFailure(call, new IOException(e.getMessage(), e));
                }

            }
        });
    }


}
