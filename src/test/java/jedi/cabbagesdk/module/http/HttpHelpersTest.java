/*
 * Runs each HTTP helper against a local HttpServer. Each test checks both the state and JSON
 * delivered to the callback and the request the server received. Every test gets a fresh server on
 * a free port, stopped afterwards. Success arrives as HTTP_REQUEST_SUCCESS. Failure arrives as the
 * fail state, whether it comes from the server's code, an error status, a page that is not JSON or
 * a refused connection. Its code is -100 in every case except a code sent by the server.
 */
package jedi.cabbagesdk.module.http;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import jedi.cabbagesdk.module.callback.CabbageSDKCallback;
import jedi.cabbagesdk.module.util.CabbageUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The helpers against a server on the loopback address: /ok answers code 0, /fail code 7 and
 * /missing status 404 with a page that is not JSON. The server keeps the last request it saw and
 * its content type.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpHelpersTest {
    /**
     * The success body: code 0 with data d1.
     */
    private static final String OK = "{\"code\":0,\"msg\":\"ok\",\"data\":\"d1\"}";
    private HttpServer server;
    private String url;
    /**
     * Written on the server's thread and read by the test thread, hence volatile.
     */
    private volatile String lastRequest;
    private volatile String contentType;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is read in full before the reply is sent. A GET's empty body leaves a
            // trailing space in lastRequest.
            String body = CabbageUtil.inputStreamToString(exchange.getRequestBody());
            lastRequest = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body;
            contentType = exchange.getRequestHeaders().getFirst("Content-type");
            String path = exchange.getRequestURI().getPath();
            String page = path.equals("/missing") ? "<html>not found</html>" : OK;
            byte[] answer = (path.equals("/fail") ? "{\"code\":7,\"msg\":\"no\",\"data\":\"\"}" : page).getBytes(StandardCharsets.UTF_8);
            // The length is set in advance, so the reply is sent with a fixed Content-Length.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static List<CabbageKVP> params() {
        return List.of(new CabbageKVP("a", "1"), new CabbageKVP("b", "x y"));
    }

    @Test
    public void cabbageHttpGetAndPost() throws Exception {
        Answer get = new Answer();
        new CabbageHttp().sendGet(url + "/ok", "a=1&b=2", 0, get);
        assertEquals("HTTP_REQUEST_SUCCESS", get.await(20000).state);
        assertEquals("d1", get.json.getString("data"));
        // The query is appended after the ?, and the GET carries no body.
        assertEquals("GET /ok?a=1&b=2 ", lastRequest);

        Answer post = new Answer();
        new CabbageHttp().sendPost(url + "/ok", Map.of("b", "x y"), 1, post);
        assertEquals("HTTP_REQUEST_SUCCESS", post.await(20000).state);
        // CabbageHttp's form body encodes the space as %20.
        assertEquals("POST /ok b=x%20y", lastRequest);
    }

    @Test
    public void cabbageHttpFailures() throws Exception {
        Answer refused = new Answer();
        int closedPort;
        // The socket is closed at once, leaving a port that nothing listens on, so the request is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        new CabbageHttp().sendPost("http://127.0.0.1:" + closedPort + "/ok", null, 1, refused);
        assertEquals(" HTTP_REQUEST_FAIL", refused.await(20000).state);
        // A connection failure is reported with code -100. The /fail case below instead passes on
        // the server's own code and msg.
        assertEquals(-100, refused.json.getInt("code"));

        Answer failed = new Answer();
        new CabbageHttp().sendGet(url + "/fail", "", 0, failed);
        assertEquals(" HTTP_REQUEST_FAIL", failed.await(20000).state);
        assertEquals(7, failed.json.getInt("code"));
        assertEquals("no", failed.json.getString("msg"));
    }

    @Test
    public void heartGetAndPost() throws Exception {
        Answer get = new Answer();
        new CabbageHeartHttp().sendGet(url + "/ok", "a=1", 0, get);
        assertEquals("HTTP_REQUEST_SUCCESS", get.await(20000).state);
        assertEquals("d1", get.json.getString("data"));

        Answer post = new Answer();
        new CabbageHeartHttp().sendPost(url + "/ok", params(), post);
        assertEquals("HTTP_REQUEST_SUCCESS", post.await(20000).state);
        // The heart post's success JSON holds the raw server body under content, unlike the parsed
        // data of the GET.
        assertEquals(OK, post.json.getString("content"));
        // Its form body uses + for the space and is sent with the url-encoded form content type.
        assertEquals("POST /ok a=1&b=x+y", lastRequest);
        assertEquals("application/x-www-form-urlencoded", contentType);
    }

    @Test
    public void heartPostFailures() throws Exception {
        Answer failed = new Answer();
        new CabbageHeartHttp().sendPost(url + "/fail", params(), failed);
        assertEquals(" HTTP_REQUEST_FAIL", failed.await(20000).state);
        assertEquals(7, failed.json.getInt("code"));
    }

    @Test
    public void errorStatusesAndPagesThatAreNotJsonAreFailures() throws Exception {
        List<Consumer<Answer>> calls = List.of(
                a -> new CabbageHttp().sendGet(url + "/missing", "", 0, a),
                a -> new CabbageHttp().sendPost(url + "/missing", Map.of(), 1, a),
                a -> new CabbageHeartHttp().sendGet(url + "/missing", "", 0, a),
                a -> new CabbageHeartHttp().sendPost(url + "/missing", params(), a),
                a -> new CabbageOthertHttp().sendGet(url + "/missing", "", 0, a),
                a -> new CabbageOthertHttp().sendPost(url + "/missing", params(), a));
        for (int i = 0; i < calls.size(); i++) {
            Answer answer = new Answer();
            calls.get(i).accept(answer);
            // The index identifies which of the six calls failed.
            assertEquals("call " + i, " HTTP_REQUEST_FAIL", answer.await(20000).state);
            assertEquals(-100, answer.json.getInt("code"));
        }
    }

    private interface Get {
        void send(String url, String datas, int requestMethod, CabbageSDKCallback sdk);
    }

    @Test
    public void overlappingGetsAnswerTheirOwnCallers() throws Exception {
        for (Get get : new Get[] {new CabbageHttp()::sendGet, new CabbageHeartHttp()::sendGet, new CabbageOthertHttp()::sendGet}) {
            Answer ok = new Answer();
            Answer failed = new Answer();
            // Both requests are in flight on the same helper before either is awaited, so each
            // answer must still reach the callback it was sent with.
            get.send(url + "/ok", "", 0, ok);
            get.send(url + "/fail", "", 0, failed);
            assertEquals("HTTP_REQUEST_SUCCESS", ok.await(20000).state);
            assertEquals(" HTTP_REQUEST_FAIL", failed.await(20000).state);
        }
    }

    @Test
    public void othertGetAndPost() throws Exception {
        Answer get = new Answer();
        new CabbageOthertHttp().sendGet(url + "/ok", "a=1", 0, get);
        assertEquals("HTTP_REQUEST_SUCCESS", get.await(20000).state);

        Answer post = new Answer();
        new CabbageOthertHttp().sendPost(url + "/ok", params(), post);
        assertEquals("HTTP_REQUEST_SUCCESS", post.await(20000).state);
        assertEquals("POST /ok a=1&b=x+y", lastRequest);
        assertEquals("application/x-www-form-urlencoded", contentType);
    }

    @Test
    public void dataFormatEncodesEachPair() {
        // Each key and value is encoded separately and the pairs are joined with &. The space
        // becomes +, and the non-ASCII character and the & in a value become percent-encoded UTF-8
        // bytes.
        assertEquals("a=1&b=x+y&c=%E4%B8%AD%26",
                CabbageHeartHttp.dataFormat(List.of(new CabbageKVP("a", "1"), new CabbageKVP("b", "x y"), new CabbageKVP("c", "中&")), "UTF-8"));
        // An empty list gives an empty string, with no stray separator.
        assertEquals("", CabbageHeartHttp.dataFormat(List.of(), "UTF-8"));
    }
}
