/*
 * Runs the real MainActivity under Robolectric with a local HTTP server, then drives
 * ExoPlayerPlugin by posting JSON messages into the bridge's androidBridge interface as the page
 * would. Answers come back only as scripts the bridge evaluates, which RecordingWebView records
 * and answers() parses by callbackId. Each test posts calls and advances the main looper with
 * idle() while server and player threads run in real time. It then checks overlays, player state
 * and per-path request counts. start() must run before any helper, since it sets the server, the
 * page handler and clears the recorded scripts.
 */
package com.velvinex.viewerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Starts the app as Android does and calls the plugin as the web page does, through the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ExoPlayerPluginTest.RecordingWebView.class, ExoPlayerPluginTest.NoServiceWorkers.class})
public class ExoPlayerPluginTest {

    /** Keeps every script the bridge runs in the page: the plugin's answers and events. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static because Robolectric creates shadow instances itself, so it is shared across tests
         * and cleared in start(); copy-on-write so iterating in answers() never fails if another
         * thread adds a script meanwhile.
         */
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The script is neither run nor is its callback called; the recorded text is all the
            // tests see.
            scripts.add(script);
        }
    }

    /** Robolectric has no ServiceWorkerController. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Returns a fresh stub on each call, with no settings and a client setter that ignores
            // its argument.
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

    /** A 10 s HLS playlist of 2 s ADTS segments; flaky answers 404 while down, held.aac answers late. */
    private static final Map<String, String> PLAYLISTS = Map.of(
            "/live.m3u8", "seg.aac seg.aac seg.aac seg.aac seg.aac",
            "/flaky.m3u8", "seg.aac seg.aac seg.aac seg.aac seg.aac",
            "/held.m3u8", "held.aac");

    // Requests per path, merged from server threads; requests(path) reads it to see whether a
    // retry reached the server.
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();
    // While true, /flaky paths are refused their playlist; volatile because the test thread flips
    // it while server threads read it.
    private volatile boolean down;
    // User-Agent of the latest request, whatever its path.
    private volatile String userAgent;
    // A cached pool, so a /held.aac request sleeping 20 s does not block other requests;
    // shutdownNow in stopServer interrupts that sleep.
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private HttpServer server;
    private ActivityController<MainActivity> app;
    private MessageHandler page;
    // JUnit makes a new instance per test, so ids restart at 1 in every test.
    private int callbackId;

    @Before
    public void start() throws Exception {
        // Port 0 picks a free port; play() reads it back from server.getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counted before answering, so a 404 or a held request still counts as a try.
            requests.merge(path, 1, Integer::sum);
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = null;
            // A flaky path while down skips this branch and falls to the lookups below, ending in
            // a 404 if none matches.
            if (PLAYLISTS.containsKey(path) && !(down && path.startsWith("/flaky"))) {
                // Each name becomes a 2 s #EXTINF entry, so five seg.aac give 10 s, the duration
                // of 10000 the tests expect; #EXT-X-ENDLIST marks the list as complete.
                body = ("#EXTM3U\n#EXT-X-TARGETDURATION:2\n"
                        + PLAYLISTS.get(path).replaceAll("(\\S+)", "#EXTINF:2.0,\n$1\n") + "#EXT-X-ENDLIST\n").getBytes();
            } else if (getClass().getResource(path) != null) {
                // Any other path is served from a classpath resource when one exists there.
                body = getClass().getResourceAsStream(path).readAllBytes();
            } else if (path.equals("/held.aac")) {
                try {
                    // Holds the request 20 s with no body, then answers 404, well past the 8 s
                    // that stillBufferingAfter8sIsRetried waits.
                    Thread.sleep(20000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Length -1 sends no body for a 404; a 200 carries the exact length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();

        // Gives the shadow a current WebView package before setup, since setup creates the bridge
        // and its WebView.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Cleared before setup so scripts from an earlier test cannot match this test's ids, which
        // restart at 1.
        RecordingWebView.scripts.clear();
        // setup() runs create through resume, so the bridge and its plugins exist when it returns.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        // The object the bridge exposes as androidBridge is its MessageHandler; post() calls its
        // postMessage as the page's script would.
        page = (MessageHandler) shadowOf(app.get().getBridge().getWebView()).getJavascriptInterface("androidBridge");
    }

    @After
    public void stopServer() {
        // stop(0) closes at once; shutdownNow then interrupts a held request still sleeping.
        server.stop(0);
        executor.shutdownNow();
    }

    /** Runs the main looper for ms of its time, giving the other threads real time too. */
    private static void idle(long ms) throws InterruptedException {
        // Steps 10 ms of looper time per 2 ms real sleep, so idle(1000) advances 1 s of
        // main-looper time in about 200 ms of real sleep plus the work run.
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    /** Posts a call as the page does, options in JSON with ' for ", and returns its callbackId. */
    private String post(String method, String options) {
        String id = String.valueOf(++callbackId);
        // Every ' becomes ", so option strings cannot carry a literal apostrophe.
        page.postMessage(("{'callbackId':'" + id + "','pluginId':'ExoPlayerPlugin','methodName':'" + method
                + "','options':" + options + "}").replace('\'', '"'));
        return id;
    }

    /** The data of each answer so far to the call with this callbackId: its result, or each event. */
    private static List<JSONObject> answers(String id) throws Exception {
        List<JSONObject> answers = new ArrayList<>();
        for (String script : RecordingWebView.scripts) {
            // Takes the text between the first ( and the last ) of each script as the answer's
            // JSON.
            JSONObject answer = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
            // Scripts without a callbackId give an empty string and never match, since ids are
            // never empty.
            if (id.equals(answer.optString("callbackId"))) {
                // A rejection is kept as its error object, so a failed call reads like a result
                // with a message.
                answers.add(answer.optJSONObject(answer.getBoolean("success") ? "data" : "error"));
            }
        }
        return answers;
    }

    /** The answers to the call with this callbackId, once there are at least n. */
    private static List<JSONObject> answers(String id, int n) throws Exception {
        // Waits up to 5000 rounds of idle(10), about 50 s of looper time, then returns whatever
        // arrived; call()'s get(0) then fails if nothing came.
        for (int i = 0; i < 5000 && answers(id).size() < n; i++) idle(10);
        return answers(id);
    }

    private JSONObject call(String method, String options) throws Exception {
        // Takes only the first answer; listener events need answers(id, n).
        return answers(post(method, options), 1).get(0);
    }

    private JSONObject play(int slot, String path, String more) throws Exception {
        int port = server.getAddress().getPort();
        // more goes after the url field, so it must be empty or begin with a comma, as in
        // ,'type':'flv'.
        return call("play", "{'slot':" + slot + ",'url':'http://127.0.0.1:" + port + path + "'" + more + "}");
    }

    /** getState of the slot, once its playbackState is the one given (3 READY, 4 ENDED). */
    private JSONObject awaitState(int slot, int playbackState) throws Exception {
        // Polls getState every 20 ms of looper time, at most 1000 times.
        for (int i = 0; i < 1000; i++) {
            JSONObject state = call("getState", "{'slot':" + slot + "}");
            if (state.optInt("playbackState") == playbackState) return state;
            idle(20);
        }
        throw new AssertionError("slot " + slot + " never reached state " + playbackState);
    }

    private List<AspectRatioFrameLayout> overlays() {
        // Overlays are the AspectRatioFrameLayout children of the content view, in the order they
        // were added.
        ViewGroup content = app.get().findViewById(android.R.id.content);
        List<AspectRatioFrameLayout> overlays = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof AspectRatioFrameLayout) overlays.add((AspectRatioFrameLayout) content.getChildAt(i));
        }
        return overlays;
    }

    private static ExoPlayer player(AspectRatioFrameLayout overlay) {
        // Assumes the overlay's first child is the PlayerView and its player an ExoPlayer.
        return (ExoPlayer) ((PlayerView) overlay.getChildAt(0)).getPlayer();
    }

    private static List<Integer> bounds(AspectRatioFrameLayout overlay) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) overlay.getLayoutParams();
        // Ordered x, y, w, h, as the tests' rect objects give them.
        return List.of(params.leftMargin, params.topMargin, params.width, params.height);
    }

    private int requests(String path) {
        return requests.getOrDefault(path, 0);
    }

    @Test
    public void startRegistersAndLoadsThePlugin() {
        Object plugin = app.get().getBridge().getPlugin("ExoPlayerPlugin").getInstance();
        assertTrue(plugin instanceof ExoPlayerPlugin);
        // Registered in onCreate before the bridge is built, so the bridge holds an instance bound
        // to itself.
        assertSame(app.get().getBridge(), ((ExoPlayerPlugin) plugin).getBridge());
    }

    @Test
    public void playWithoutUrlIsRejected() throws Exception {
        assertEquals("url is required", call("play", "{}").getString("message"));
        // A missing url and an empty one get the same message.
        assertEquals("url is required", call("play", "{'url':''}").getString("message"));
    }

    @Test
    public void playHlsShowsAnOverlayAboveTheWebViewAndPlays() throws Exception {
        assertTrue(play(0, "/live.m3u8", ",'rect':{'x':10,'y':20,'w':320,'h':180}").getBoolean("ok"));
        ViewGroup content = app.get().findViewById(android.R.id.content);
        AspectRatioFrameLayout overlay = overlays().get(0);
        // Last child, so it draws over the WebView's container at index 0.
        assertSame(overlay, content.getChildAt(content.getChildCount() - 1));
        assertSame(app.get().getBridge().getWebView().getParent(), content.getChildAt(0));
        assertEquals(List.of(10, 20, 320, 180), bounds(overlay));

        JSONObject state = awaitState(0, 3);
        // Five 2 s segments give 10000 ms.
        assertEquals(10000, state.getLong("duration"));
        assertTrue(state.getBoolean("isPlaying"));
        assertTrue(userAgent, userAgent.startsWith("VigoViewer/"));
    }

    @Test
    public void playFlvPlaysThroughTheProgressiveSource() throws Exception {
        play(0, "/clip.flv", ",'type':'flv'");
        JSONObject state = awaitState(0, 3);
        assertTrue(state.getBoolean("isPlaying"));
        // Compared in whole seconds: any duration from 2000 to 2999 ms passes.
        assertEquals(2, state.getLong("duration") / 1000);
    }

    @Test
    public void playAgainReplacesTheStreamAndSlotsPlayTogether() throws Exception {
        play(0, "/live.m3u8", "");
        AspectRatioFrameLayout overlay = overlays().get(0);
        ExoPlayer player = player(overlay);
        play(0, "/clip.flv", ",'type':'flv'");
        assertEquals(List.of(overlay), overlays());
        // Same overlay and same ExoPlayer: a second play on a slot swaps the stream instead of
        // making a player.
        assertSame(player, player(overlay));
        assertEquals(2, awaitState(0, 3).getLong("duration") / 1000);

        play(1, "/live.m3u8", "");
        assertEquals(10000, awaitState(1, 3).getLong("duration"));
        // Slot 0 still plays after slot 1 starts.
        assertTrue(awaitState(0, 3).getBoolean("isPlaying"));
        assertEquals(2, overlays().size());
        assertNotSame(player, player(overlays().get(1)));
    }

    @Test
    public void updatePositionMovesAndSizesTheOverlay() throws Exception {
        play(0, "/live.m3u8", "");
        call("updatePosition", "{'slot':0,'rect':{'x':5,'y':6,'w':100,'h':50}}");
        assertEquals(List.of(5, 6, 100, 50), bounds(overlays().get(0)));
        call("updatePosition", "{'slot':0,'rect':{}}");
        // An empty rect gives zero margins and -1 for both sizes, the value of MATCH_PARENT.
        assertEquals(List.of(0, 0, -1, -1), bounds(overlays().get(0)));
    }

    @Test
    public void setVolumeSetsTheSlotsVolume() throws Exception {
        play(0, "/live.m3u8", "");
        ExoPlayer player = player(overlays().get(0));
        call("setVolume", "{'slot':0,'volume':0.25}");
        assertEquals(0.25f, player.getVolume(), 0f);
        call("setVolume", "{'slot':0}");
        // setVolume without a volume restores 1.
        assertEquals(1f, player.getVolume(), 0f);
    }

    @Test
    public void seekMovesThePosition() throws Exception {
        play(0, "/live.m3u8", "");
        awaitState(0, 3);
        call("seek", "{'slot':0,'positionMs':6000}");
        long position = awaitState(0, 3).getLong("currentPosition");
        // Accepts any position in the 2 s segment starting at 6000.
        assertTrue("position " + position, position >= 6000 && position < 8000);
    }

    @Test
    public void getStateOfAnUnknownSlotIsEmpty() throws Exception {
        // An unknown slot answers an empty object, not an error.
        assertEquals(0, call("getState", "{'slot':7}").length());
    }

    @Test
    public void stopReleasesThePlayerAndRemovesTheOverlay() throws Exception {
        play(0, "/live.m3u8", "");
        ExoPlayer player = player(overlays().get(0));
        call("stop", "{'slot':0}");
        assertTrue(player.isReleased());
        assertTrue(overlays().isEmpty());
        // After stop the slot is unknown again.
        assertEquals(0, call("getState", "{'slot':0}").length());
    }

    @Test
    public void playbackErrorIsSentAndTheStreamRetried() throws Exception {
        // The listener's callbackId collects each onError event as a separate answer.
        String listener = post("addListener", "{'eventName':'onError'}");
        down = true;
        play(0, "/flaky.m3u8", "");
        JSONObject event = answers(listener, 1).get(0);
        assertEquals(0, event.getInt("slot"));
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS: Source error", event.getString("error"));
        int tries = requests("/flaky.m3u8");
        // No retry within 1.9 s of the first error but one by 2.9 s, so the retry delay lies
        // between the two.
        idle(1900);
        assertEquals(tries, requests("/flaky.m3u8"));
        idle(1000);
        assertTrue(requests("/flaky.m3u8") > tries);

        // The retry after the 2nd error plays: READY resets the count, so a new play gets 5 retries.
        answers(listener, 2);
        // The next retry finds the playlist and reaches READY.
        down = false;
        awaitState(0, 3);
        down = true;
        play(0, "/flaky.m3u8", "");
        // Events 3 to 8 are the new play's six errors: its first failure and five retries.
        answers(listener, 8);
        // Six more seconds bring no further error, so retries stop after five.
        idle(6000);
        assertEquals(8, answers(listener).size());

        // A new play cancels the pending retry of the stream it replaces.
        play(1, "/gone.m3u8", "");
        // /gone.m3u8 has no playlist, so it fails at once, the ninth event.
        answers(listener, 9);
        tries = requests("/gone.m3u8");
        play(1, "/live.m3u8", "");
        // Longer than the retry delay measured above, yet /gone.m3u8 gets no further request.
        idle(3000);
        assertEquals(tries, requests("/gone.m3u8"));
    }

    @Test
    public void stillBufferingAfter8sIsRetried() throws Exception {
        play(0, "/held.m3u8", "");
        // At 8.5 s only one playlist request has been made and the slot is still BUFFERING (2),
        // the held segment unanswered.
        idle(8500);
        assertEquals(1, requests("/held.m3u8"));
        assertEquals(2, call("getState", "{'slot':0}").getInt("playbackState"));
        idle(1000);
        // By 9.5 s the retry has fetched the playlist again.
        assertEquals(2, requests("/held.m3u8"));
    }

    @Test
    public void pauseStopsTheMonitorsAndResumeReconnects() throws Exception {
        play(0, "/clip.flv", ",'type':'flv'");
        play(1, "/live.m3u8", "");
        // Slot 1's 10 s stream ends while slot 0 plays the flv.
        awaitState(1, 4);
        app.pause();
        idle(100);
        // Zero means nothing is queued on the main looper, so pausing cancelled every periodic
        // check.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        app.resume();
        idle(1000);
        // Resume requested each stream once more, two requests each in all.
        assertEquals(List.of(2, 2), List.of(requests("/clip.flv"), requests("/live.m3u8")));
        long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
        // A check is scheduled again, due within 2 s.
        assertTrue("next check in " + next + " ms", next > 0 && next <= 2000);
    }
}
