/*
 * Base for the Robolectric tests. Before each test it starts the DDP test server on a free local
 * port and sets up MainActivity; after each test it stops the server. Tests drive plug-ins the way
 * the page does: call posts a JSON message to the WebView's androidBridge interface, and answer
 * reads the reply. Replies are caught only inside await, which runs the main looper task by task
 * and parses each bridge reply script into answers by callback id. For that reason, answer itself
 * waits through await.
 */
package io.ionic.starter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import ddp.DdpServer;

/** Starts the app and the stand-in DDP server, and calls plug-ins as the web page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected DdpServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /**
     * Prefix of the script the bridge evaluates to reply to a call. The reply JSON follows it, and
     * a closing parenthesis ends the script.
     */
    private static final String ANSWER = "window.Capacitor.fromNative(";
    /**
     * Replies by callback id. The map is filled only while await is running the looper.
     */
    private final Map<String, JSONObject> answers = new HashMap<>();
    /**
     * JUnit makes a new instance per test, so callback ids restart at 1 in each test.
     */
    private int nextId = 1;

    @Before
    public void startApp() throws Exception {
        Map<String, String> users = new HashMap<>();
        users.put("token-1", "user-1");
        // Port 0 lets the system pick a free port. The wait below holds until getPort reports the
        // port that was bound.
        server = new DdpServer(0, users);
        server.start();
        await(() -> server.getPort() > 0);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopServer() throws Exception {
        call("FloatTop", "init", "{}"); // no reconnecting once the server is gone
        server.stop(1000);
        // The static field outlives the test, so it is cleared to keep one test's service out of
        // the next.
        FrontService.instance = null;
    }

    /** Posts a call to androidBridge and returns its callback id. */
    protected String call(String plugin, String method, String options) throws Exception {
        String id = String.valueOf(nextId++);
        // The options string is written as a JS-style literal; org.json accepts unquoted keys and
        // single quotes.
        MessageHandler handler = (MessageHandler) web().getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject().put("callbackId", id).put("pluginId", plugin).put("methodName", method)
                .put("options", new JSONObject(options)).put("type", "message").toString());
        AtomicBoolean ran = new AtomicBoolean(); // once the plug-in's thread has run the call
        // Tasks on that thread run in order, so this marker runs only after the posted call.
        activity.getBridge().execute(() -> ran.set(true));
        await(ran::get);
        return id;
    }

    /** The answer given to window.Capacitor.fromNative for that call. */
    protected JSONObject answer(String id) throws Exception {
        // Fails with "timed out" if no reply arrives within await's limit.
        await(() -> answers.containsKey(id));
        return answers.get(id);
    }

    protected void connect() throws Exception {
        // Connecting counts as complete once the server has received one track/conn/data method.
        assertTrue(answer(call("FloatTop", "init", "{ddp: 'ws://127.0.0.1:" + server.getPort() + "/websocket'}")).getBoolean("success"));
        await(() -> count("method", "track/conn/data") == 1);
    }

    protected void login() throws Exception {
        assertTrue(answer(call("FloatTop", "login", "{token: 'token-1'}")).getBoolean("success"));
    }

    /** How many messages the server received with that msg and, for a method or sub, that name. */
    protected int count(String msg, String name) {
        int n = 0;
        for (JSONObject m : server.received) {
            // A method's name is under method and a sub's under name, so optString falls back to
            // name when method is absent. A null name counts every message of that type.
            if (m.optString("msg").equals(msg) && (name == null || name.equals(m.optString("method", m.optString("name"))))) {
                n++;
            }
        }
        return n;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    protected void await(BooleanSupplier condition) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // 500 rounds with a 20 ms sleep give the ten-second limit. Each round first drains the
        // main looper.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            while (!looper.isIdle()) {
                looper.runOneTask();
                // Checked after every task because getLastEvaluatedJavascript holds only the
                // latest script. A reply would be lost if two scripts ran before the check.
                String js = web().getLastEvaluatedJavascript();
                if (js != null && js.startsWith(ANSWER)) {
                    // Strips the prefix and the final parenthesis, so fromNative({...}) leaves
                    // {...}.
                    JSONObject answer = new JSONObject(js.substring(ANSWER.length(), js.length() - 1));
                    answers.put(answer.getString("callbackId"), answer);
                }
            }
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private ShadowWebView web() {
        return shadowOf(activity.getBridge().getWebView());
    }
}
