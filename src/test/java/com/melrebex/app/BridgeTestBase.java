/*
 * Gives Robolectric tests a launched MainActivity whose Capacitor bridge is driven the way page JS
 * drives it: a message with a fresh callback id is posted to the "androidBridge" interface, the
 * loopers are run, and answers are picked from the scripts the web view was asked to evaluate. Two
 * shadows make this possible: one supplies an inert service worker controller, the other records
 * every evaluated script in a static list cleared before each test. Helpers start the timer with a
 * backdated session, move the fake main-looper clock and allow one second of slack where the real
 * clock is read.
 */
package com.melrebex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Launches MainActivity under Robolectric and calls its plugins as the web view's JS does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BridgeTestBase.NoServiceWorkerController.class, BridgeTestBase.RecordingWebView.class})
public abstract class BridgeTestBase {

    /** Robolectric has no WebView provider, so the service worker controller does nothing. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // The stub returns null settings and ignores any client.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    /** Keeps every script the bridge evaluates, so that each answer and event can be read. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static so the helpers can read it without the shadow instance; launch clears it so
         * scripts from an earlier test never match.
         */
        static final List<String> SCRIPTS = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            SCRIPTS.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    static final String PLUGIN = "StudyTimerNotification";
    // Left without a closing brace so callers append more fields and close it, as startSecondsAgo
    // does.
    static final String DAY = "{\"uid\":\"u1\",\"arenaId\":\"a1\",\"arenaName\":\"Physics\",\"dateKeyIst\":\"2026-12-16\"";

    protected MainActivity activity;
    protected Bridge bridge;
    // Starts at 0 in each test instance, so the first id is "1" and ids never repeat within a
    // test.
    private int nextCallbackId;

    @Before
    public void launch() {
        RecordingWebView.SCRIPTS.clear();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getBridge();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the study timer through the plugin with a session begun the given seconds ago. */
    protected JSONObject startSecondsAgo(long seconds) throws Exception {
        // Example: 90 seconds gives a start 90,000 ms before now, which the store counts as 90
        // seconds already studied.
        long start = System.currentTimeMillis() - seconds * 1000L;
        return call(PLUGIN, "startOrResume", DAY + ",\"sessionStartWallMs\":" + start + "}");
    }

    /** Seconds counted on the real clock: the calls between may take up to a second more. */
    static void assertSeconds(long expected, long actual) {
        // Example: expected 90 accepts 90 or 91.
        org.junit.Assert.assertTrue(expected + " s expected, was " + actual, actual == expected || actual == expected + 1);
    }

    /** Calls a plugin method and returns its answer's data (or error) object, null before one. */
    protected JSONObject call(String pluginId, String method, String options) throws Exception {
        List<JSONObject> answers = answers(post(pluginId, method, options));
        if (answers.isEmpty()) return null;
        JSONObject last = answers.get(answers.size() - 1);
        // The last answer under the id wins; success selects data, otherwise the error object is
        // returned.
        return last.optBoolean("success") ? last.getJSONObject("data") : last.getJSONObject("error");
    }

    /** Adds a JS listener for an event; returns the callback id its events arrive under. */
    protected String listen(String pluginId, String eventName) throws Exception {
        // Events for this listener arrive under the returned callback id.
        return post(pluginId, "addListener", new JSONObject().put("eventName", eventName).toString());
    }

    /** The data of each answer sent back under the callback id so far. */
    protected List<JSONObject> events(String callbackId) throws Exception {
        List<JSONObject> data = new ArrayList<>();
        for (JSONObject answer : answers(callbackId)) data.add(answer.getJSONObject("data"));
        return data;
    }

    private String post(String pluginId, String method, String options) throws Exception {
        String callbackId = String.valueOf(++nextCallbackId);
        MessageHandler js = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        js.postMessage(new JSONObject().put("callbackId", callbackId).put("pluginId", pluginId)
            .put("methodName", method).put("options", new JSONObject(options)).put("type", "message").toString());
        return callbackId;
    }

    private List<JSONObject> answers(String callbackId) throws Exception {
        idle();
        String prefix = "window.Capacitor.fromNative(";
        List<JSONObject> found = new ArrayList<>();
        for (String script : RecordingWebView.SCRIPTS) {
            if (!script.startsWith(prefix)) continue;
            // Strips the prefix and the closing parenthesis to leave the answer's JSON; a script
            // of another shape would fail to parse.
            JSONObject answer = new JSONObject(script.substring(prefix.length(), script.length() - 1));
            if (callbackId.equals(answer.optString("callbackId"))) found.add(answer);
        }
        return found;
    }

    /** Moves the clock on, running what falls due on the main thread. */
    protected void advanceSeconds(long seconds) {
        // idleFor moves the main looper's fake clock, running delayed posts such as the service's
        // tick; idle then flushes what those queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        idle();
    }

    /** Runs what the plugin thread and the main thread have queued. */
    protected void idle() {
        // Two rounds because work one looper posts to another during a round only runs in the
        // next, so one round could leave an answer unsent.
        for (int round = 0; round < 2; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
