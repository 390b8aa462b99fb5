package com.velvinex.viewerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Starts the app as Android does and calls the plugin as the web page does, through the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ExoPlayerPluginTest.RecordingWebView.class, ExoPlayerPluginTest.NoServiceWorkers.class})
public class ExoPlayerPluginTest {

    /** Keeps every script the bridge runs in the page: the plugin's answers and events. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
        }
    }

    /** Robolectric has no ServiceWorkerController. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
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

    private MainActivity activity;
    private MessageHandler page;
    private int callbackId;

    @Before
    public void start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        RecordingWebView.scripts.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
    }

    /** Posts a call as the page does and returns the bridge's answer to it. */
    private JSONObject call(String method, String options) throws Exception {
        String id = String.valueOf(++callbackId);
        page.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"ExoPlayerPlugin\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        for (int i = 0; i < 2000; i++) {
            for (String script : RecordingWebView.scripts) {
                JSONObject answer = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
                if (id.equals(answer.optString("callbackId"))) return answer;
            }
            idle(10);
        }
        throw new AssertionError("no answer to " + method);
    }

    /** Runs the main looper for ms of its time, giving the other threads real time too. */
    private static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    @Test
    public void startRegistersAndLoadsThePlugin() {
        Object plugin = activity.getBridge().getPlugin("ExoPlayerPlugin").getInstance();
        assertTrue(plugin instanceof ExoPlayerPlugin);
        assertSame(activity.getBridge(), ((ExoPlayerPlugin) plugin).getBridge());
    }

    @Test
    public void playWithoutUrlIsRejected() throws Exception {
        for (String options : new String[] {"{}", "{\"url\":\"\"}"}) {
            JSONObject answer = call("play", options);
            assertFalse(answer.getBoolean("success"));
            assertEquals("url is required", answer.getJSONObject("error").getString("message"));
        }
    }
}
