/*
 * A manual check of all three HTTP helpers against a live server. main passes the base URL into a
 * JUnit run of callEach, and the process exits 0 only when that run succeeded. Each call is
 * awaited before the next is sent, so the printed lines follow the order of the calls.
 */
package jedi.cabbagesdk.module.http;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * Calls each HTTP helper once against the base URL given as the first argument, one after the
 * other, and prints each answer as "CALL [STATE] JSON", or "CALL no answer" when none came within
 * 20 seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpExample {
    public static void main(String[] args) {
        // Robolectric loads the test class anew, so the URL goes through a system property.
        System.setProperty("example.url", args[0]);
        Result result = JUnitCore.runClasses(HttpExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Robolectric's main thread is not a daemon, so the process ends here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void callEach() throws InterruptedException {
        String url = System.getProperty("example.url");
        // The GET query is passed already encoded, while the form parameters keep a raw space for
        // the helpers to encode.
        String query = "uid=1024&rewardName=gold";
        List<CabbageKVP> params = List.of(new CabbageKVP("uid", "1024"), new CabbageKVP("rewardName", "gold coin"));
        // The int passed is 0 for the GET calls and 1 for the CabbageHttp POST, as in the helpers'
        // tests.
        call("CabbageHttp.sendGet", a -> new CabbageHttp().sendGet(url, query, 0, a));
        call("CabbageHttp.sendPost", a -> new CabbageHttp().sendPost(url, Map.of("uid", "1024", "rewardName", "gold coin"), 1, a));
        call("CabbageHeartHttp.sendGet", a -> new CabbageHeartHttp().sendGet(url, query, 0, a));
        call("CabbageHeartHttp.sendPost", a -> new CabbageHeartHttp().sendPost(url, params, a));
        call("CabbageOthertHttp.sendGet", a -> new CabbageOthertHttp().sendGet(url, query, 0, a));
        call("CabbageOthertHttp.sendPost", a -> new CabbageOthertHttp().sendPost(url, params, a));
    }

    private static void call(String name, Consumer<Answer> send) throws InterruptedException {
        Answer answer = new Answer();
        send.accept(answer);
        answer.await(20000);
        // A null state means the callback never ran within the wait.
        System.out.println(answer.state == null ? name + " no answer" : name + " [" + answer.state + "] " + answer.json);
    }
}
