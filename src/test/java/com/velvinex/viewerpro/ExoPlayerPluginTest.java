package com.velvinex.viewerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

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

    /** HLS playlists the server gives: segments of 2 s each; seg.aac is served, held.aac answers late. */
    private static final Map<String, String[]> PLAYLISTS = Map.of(
            "/live.m3u8", new String[] {"seg.aac", "seg.aac", "seg.aac", "seg.aac", "seg.aac"},
            "/half.m3u8", new String[] {"seg.aac", "gone.aac"},
            "/held.m3u8", new String[] {"held.aac"});

    private final Map<String, Integer> requests = new ConcurrentHashMap<>();
    private HttpServer server;
    private String base;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MessageHandler page;
    private int callbackId;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.merge(path, 1, Integer::sum);
            byte[] body = null;
            if (PLAYLISTS.containsKey(path)) {
                StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:2\n");
                for (String segment : PLAYLISTS.get(path)) playlist.append("#EXTINF:2.0,\n").append(segment).append('\n');
                body = playlist.append("#EXT-X-ENDLIST\n").toString().getBytes();
            } else if (getClass().getResource(path) != null) {
                body = getClass().getResourceAsStream(path).readAllBytes();
            } else {
                try {
                    Thread.sleep(path.startsWith("/held") ? 5000 : 200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        RecordingWebView.scripts.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        page = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Posts a call as the page does; returns its callbackId. */
    private String post(String method, String options) {
        String id = String.valueOf(++callbackId);
        page.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"ExoPlayerPlugin\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** The bridge's answers so far to the call with this callbackId: its result, or each event. */
    private static List<JSONObject> answers(String id) throws Exception {
        List<JSONObject> answers = new ArrayList<>();
        for (String script : RecordingWebView.scripts) {
            JSONObject answer = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
            if (id.equals(answer.optString("callbackId"))) answers.add(answer);
        }
        return answers;
    }

    private JSONObject call(String method, String options) throws Exception {
        String id = post(method, options);
        for (int i = 0; i < 1000 && answers(id).isEmpty(); i++) idle(10);
        return answers(id).get(0);
    }

    private JSONObject play(int slot, String path, String more) throws Exception {
        return call("play", "{\"slot\":" + slot + ",\"url\":\"" + base + path + "\"" + more + "}");
    }

    /** getState of the slot, once its playbackState is the one given. */
    private JSONObject awaitState(int slot, int playbackState) throws Exception {
        for (int i = 0; i < 200; i++) {
            JSONObject state = call("getState", "{\"slot\":" + slot + "}").getJSONObject("data");
            if (state.optInt("playbackState") == playbackState) return state;
            idle(20);
        }
        throw new AssertionError("slot " + slot + " never reached state " + playbackState);
    }

    private List<AspectRatioFrameLayout> overlays() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        List<AspectRatioFrameLayout> overlays = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof AspectRatioFrameLayout) overlays.add((AspectRatioFrameLayout) content.getChildAt(i));
        }
        return overlays;
    }

    private static ExoPlayer player(AspectRatioFrameLayout overlay) {
        return (ExoPlayer) ((PlayerView) overlay.getChildAt(0)).getPlayer();
    }

    private int requests(String path) {
        return requests.getOrDefault(path, 0);
    }

    /** Runs the main looper for ms of its time, giving the other threads real time too. */
    private static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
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

    @Test
    public void playHlsShowsOverlayAboveTheWebViewAndPlays() throws Exception {
        JSONObject answer = play(0, "/live.m3u8", ",\"rect\":{\"x\":10,\"y\":20,\"w\":320,\"h\":180}");
        assertTrue(answer.getJSONObject("data").getBoolean("ok"));

        ViewGroup content = activity.findViewById(android.R.id.content);
        AspectRatioFrameLayout overlay = overlays().get(0);
        assertSame(overlay, content.getChildAt(content.getChildCount() - 1));
        assertSame(activity.getBridge().getWebView().getParent(), content.getChildAt(0));
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) overlay.getLayoutParams();
        assertEquals(List.of(10, 20, 320, 180), List.of(params.leftMargin, params.topMargin, params.width, params.height));

        JSONObject state = awaitState(0, 3);
        assertEquals(10000, state.getLong("duration"));
        assertTrue(state.getBoolean("isPlaying"));
        assertEquals(1, requests("/live.m3u8"));
    }

    @Test
    public void playFlvPlaysThroughTheProgressiveSource() throws Exception {
        play(0, "/clip.flv", ",\"type\":\"flv\"");
        JSONObject state = awaitState(0, 3);
        assertTrue(state.getBoolean("isPlaying"));
        assertEquals(2, state.getLong("duration") / 1000);
        assertEquals(1, requests("/clip.flv"));
    }

    @Test
    public void playAgainReplacesTheStreamAndSlotsPlayTogether() throws Exception {
        play(0, "/live.m3u8", "");
        AspectRatioFrameLayout overlay = overlays().get(0);
        ExoPlayer player = player(overlay);
        play(0, "/clip.flv", ",\"type\":\"flv\"");
        assertEquals(List.of(overlay), overlays());
        assertSame(player, player(overlay));
        assertEquals(2, awaitState(0, 3).getLong("duration") / 1000);

        play(1, "/live.m3u8", "");
        assertEquals(10000, awaitState(1, 3).getLong("duration"));
        assertTrue(awaitState(0, 3).getBoolean("isPlaying"));
        assertEquals(2, overlays().size());
        assertTrue(player(overlays().get(1)) != player);
    }

    @Test
    public void updatePositionMovesAndSizesTheOverlay() throws Exception {
        play(0, "/live.m3u8", "");
        AspectRatioFrameLayout overlay = overlays().get(0);
        call("updatePosition", "{\"slot\":0,\"rect\":{\"x\":5,\"y\":6,\"w\":100,\"h\":50}}");
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) overlay.getLayoutParams();
        assertEquals(List.of(5, 6, 100, 50), List.of(params.leftMargin, params.topMargin, params.width, params.height));

        call("updatePosition", "{\"slot\":0,\"rect\":{}}");
        params = (ViewGroup.MarginLayoutParams) overlay.getLayoutParams();
        int fill = ViewGroup.LayoutParams.MATCH_PARENT;
        assertEquals(List.of(0, 0, fill, fill), List.of(params.leftMargin, params.topMargin, params.width, params.height));
    }

    @Test
    public void setVolumeSetsTheSlotsVolume() throws Exception {
        play(0, "/live.m3u8", "");
        ExoPlayer player = player(overlays().get(0));
        call("setVolume", "{\"slot\":0,\"volume\":0.25}");
        assertEquals(0.25f, player.getVolume(), 0f);
        call("setVolume", "{\"slot\":0}");
        assertEquals(1f, player.getVolume(), 0f);
    }

    @Test
    public void seekMovesThePosition() throws Exception {
        play(0, "/live.m3u8", "");
        awaitState(0, 3);
        call("seek", "{\"slot\":0,\"positionMs\":6000}");
        long position = awaitState(0, 3).getLong("currentPosition");
        assertTrue("position " + position, position >= 6000 && position < 8000);
    }

    @Test
    public void getStateOfAnUnknownSlotIsEmpty() throws Exception {
        assertEquals(0, call("getState", "{\"slot\":7}").getJSONObject("data").length());
    }

    @Test
    public void stopReleasesThePlayerAndRemovesTheOverlay() throws Exception {
        play(0, "/live.m3u8", "");
        ExoPlayer player = player(overlays().get(0));
        assertTrue(call("stop", "{\"slot\":0}").getBoolean("success"));
        assertTrue(player.isReleased());
        assertTrue(overlays().isEmpty());
        assertEquals(0, call("getState", "{\"slot\":0}").getJSONObject("data").length());
    }
}
