/*
 * Plays live video streams in native views laid over the web page, one ExoPlayer and one surface
 * per numbered slot, driven by the page through the plugin methods. play creates or reuses a
 * slot's player, places its view at the given rectangle, records the slot's url and type, and
 * starts a stall monitor. Three paths reload a slot from its recorded url: a player error or 8
 * seconds of buffering, a monitor that sees the position stop moving, and a return to the
 * foreground. Per-slot state lives in the maps keyed by slot number, and stop clears each of them.
 * Player and view work runs on the main thread.
 */
package com.velvinex.viewerpro;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.os.HandlerCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultDataSourceFactory;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The name given here is the one the page uses to reach these methods through Capacitor.
 */
@CapacitorPlugin(name = "ExoPlayerPlugin")
public class ExoPlayerPlugin extends Plugin {

    /**
     * Each slot's player and the view that holds it; play creates both and stop removes both.
     */
    private final Map<Integer, ExoPlayer> players = new ConcurrentHashMap<>();
    private final Map<Integer, AspectRatioFrameLayout> surfaces = new ConcurrentHashMap<>();
    /**
     * The url and stream type last passed to play, which every reload reads; stop removes them, so
     * a slot without them is never reloaded.
     */
    private final Map<Integer, String> slotUrls = new ConcurrentHashMap<>();
    private final Map<Integer, String> slotTypes = new ConcurrentHashMap<>();
    /**
     * Counts reloads scheduled since the slot last reached READY or ENDED, and holds the one
     * reload still waiting to run.
     */
    private final Map<Integer, Integer> slotRetryCount = new ConcurrentHashMap<>();
    private final Map<Integer, Runnable> slotRetryTasks = new ConcurrentHashMap<>();
    /**
     * Stall monitor state: the position seen at the last check, how many checks in a row it barely
     * moved, and the monitor runnable now posted.
     */
    private final Map<Integer, Long> slotLastPos = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> slotFrozenCount = new ConcurrentHashMap<>();
    private final Map<Integer, Runnable> slotMonitors = new ConcurrentHashMap<>();

    /**
     * Built once in load and shared by every media source, including those built for reloads.
     */
    private DefaultDataSourceFactory dataSourceFactory;
    /**
     * Cleared on pause and set again on resume; a running stall monitor ends itself while it is
     * false.
     */
    private boolean appForeground = true;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void load() {
        super.load();
        Context ctx = getContext();
        // Util.getUserAgent builds the HTTP user agent from the given name, the app's version and
        // the Android release.
        String userAgent = Util.getUserAgent(ctx, "VigoViewer");
        dataSourceFactory = new DefaultDataSourceFactory(ctx, userAgent);
    }

    @PluginMethod
    public void play(PluginCall call) {
        String url = call.getString("url");
        // A call without a slot addresses slot 0, so pages with a single player can leave it out.
        int slot = call.getInt("slot", 0);
        final JSObject rect = call.getObject("rect", new JSObject());

        // A missing or empty url is rejected before any work is queued on the main thread.
        if (url == null || url.isEmpty()) {
            call.reject("url is required");
            return;
        }

        // ExoPlayer must be used on the thread it was built on, so players are built and driven on
        // the main thread.
        getBridge().executeOnMainThread(() -> {
            ExoPlayer player = players.get(slot);
            AspectRatioFrameLayout surface = surfaces.get(slot);

            
            if (player == null) {
                // Buffers are kept small to hold live latency down: 500 ms minimum, 4000 ms
                // maximum, and playback starts once 300 ms is buffered, or 500 ms after a
                // rebuffer.
                DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(500, 4000, 300, 500)
                        .setPrioritizeTimeOverSizeThresholds(true)
                        .build();

                player = new ExoPlayer.Builder(getContext())
                        .setLoadControl(loadControl)
                        .build();
                
                player.addListener(new Player.Listener() {
                    @Override
                    public void onPlayerError(PlaybackException error) {
                        JSObject ret = new JSObject();
                        ret.put("slot", slot);
                        // The error text is the error code name, or ERROR when there is none, then
                        // a colon and the message.
                        ret.put("error", (error.getErrorCodeName() != null ? error.getErrorCodeName() : "ERROR") + ": " + error.getMessage());
                        notifyListeners("onError", ret);
                        // Errors reload after 2 seconds, twice the delay used for buffering or
                        // stalls.
                        scheduleRetry(slot, true);
                    }

                    @Override
                    public void onPlaybackStateChanged(int playbackState) {
                        // A buffering check posted under this listener is dropped once the state
                        // changes, so it only sees buffering that lasted the whole 8 seconds.
                        mainHandler.removeCallbacksAndMessages(this);
                        if (playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED) {
                            // Reaching READY or ENDED resets the retry count, so a slot that
                            // recovers gets five more reloads the next time it fails.
                            slotRetryCount.remove(slot);
                        } else if (playbackState == Player.STATE_BUFFERING) {
                            // Retry if the player is still buffering after 8 seconds
                            HandlerCompat.postDelayed(mainHandler, () -> {
                                ExoPlayer p = players.get(slot);
                                if (p != null && p.getPlaybackState() == Player.STATE_BUFFERING) {
                                    scheduleRetry(slot, false);
                                }
                            }, this, 8000);
                        }
                    }
                });
                
                players.put(slot, player);
            } else {
                // A reused player is stopped and cleared so the new source replaces the old one
                // instead of being added after it.
                player.stop();
                player.clearMediaItems();
            }
            
            if (surface == null) {
                surface = new AspectRatioFrameLayout(getContext());
                surface.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);

                PlayerView playerView = new PlayerView(getContext());
                playerView.setUseController(false);
                // The view is bound once, when the surface is created; this works because the slot
                // keeps the same player until stop removes both.
                playerView.setPlayer(player);
                
                surface.addView(playerView);
                surfaces.put(slot, surface);

                ViewGroup rootView = getActivity().findViewById(android.R.id.content);
                // A copy is needed because the lambda can capture only effectively final locals,
                // and surface is reassigned above.
                AspectRatioFrameLayout finalSurface = surface;
                getActivity().runOnUiThread(() -> rootView.addView(finalSurface));
            }
            
            updateViewLayout(surface, rect);

            String type = call.getString("type", "hls");
            // A pending reload captured the previous url, so it is cancelled here so that it
            // cannot replace the new stream.
            Runnable oldRetryTask = slotRetryTasks.remove(slot);
            if (oldRetryTask != null) mainHandler.removeCallbacks(oldRetryTask);

            slotUrls.put(slot, url);
            slotTypes.put(slot, type);

            MediaSource mediaSource;
            // Only "flv" is loaded as a progressive stream; any other type, including the default,
            // is treated as HLS.
            if ("flv".equals(type)) {
                mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(Uri.parse(url)));
            } else {
                mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                        .setAllowChunklessPreparation(true)
                        .createMediaSource(MediaItem.fromUri(Uri.parse(url)));
            }
            
            player.setMediaSource(mediaSource);
            player.prepare();
            player.setPlayWhenReady(true);

            // The monitor is restarted for each play, which cancels any monitor the slot already
            // had.
            startStallMonitor(slot);
            JSObject res = new JSObject();
            res.put("ok", true);
            call.resolve(res);
        });
    }

    /**
     * Queues one reload of the slot's recorded url, unless the slot has no url, a reload is
     * already pending, or five have been scheduled since the count was last reset. Example: a
     * sixth call after five stall reloads returns at the count check.
     */
    private void scheduleRetry(int slot, boolean afterError) {
        String oldUrl = slotUrls.get(slot);
        String oldType = slotTypes.get(slot);
        if (oldUrl == null || oldType == null) return;
        // At most one retry is pending per slot, so play and stop always cancel it.
        if (slotRetryTasks.containsKey(slot)) return;

        int count = slotRetryCount.getOrDefault(slot, 0);
        if (count >= 5) return;
        slotRetryCount.put(slot, count + 1);

        // The url and type are captured when the reload is scheduled, not read again when it runs.
        Runnable retryTask = () -> {
            // The task removes itself first, so a failure during the reload can schedule the next
            // one.
            slotRetryTasks.remove(slot);
            ExoPlayer p = players.get(slot);
            // A slot stopped in the meantime has no player, and the reload does nothing.
            if (p == null) return;
            try {
                p.stop();
                p.clearMediaItems();
                MediaSource source;
                if ("flv".equals(oldType)) {
                    source = new ProgressiveMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(MediaItem.fromUri(Uri.parse(oldUrl)));
                } else {
                    source = new HlsMediaSource.Factory(dataSourceFactory)
                            .setAllowChunklessPreparation(true)
                            .createMediaSource(MediaItem.fromUri(Uri.parse(oldUrl)));
                }
                p.setMediaSource(source);
                p.prepare();
                p.setPlayWhenReady(true);
            } catch (Exception e) {
                // A failed reload is only printed; it does not reach the page and schedules no new
                // reload.
                e.printStackTrace();
            }
        };
        slotRetryTasks.put(slot, retryTask);
        mainHandler.postDelayed(retryTask, afterError ? 2000 : 1000);
    }

    /**
     * Checks the slot every 2 seconds, starting at once, and reloads it when its position stops
     * advancing while it reports READY.
     */
    private void startStallMonitor(int slot) {
        stopStallMonitor(slot);
        // The array lets the runnable store itself in slotMonitors, so stopStallMonitor can remove
        // whichever posting is pending.
        final Runnable[] monitor = new Runnable[1];
        monitor[0] = new Runnable() {
            @Override
            public void run() {
                ExoPlayer p = players.get(slot);
                if (p == null || !appForeground) {
                    slotMonitors.remove(slot);
                    return;
                }

                // Position unchanged for three checks in a row while ready counts as a stall
                if (p.getPlaybackState() == Player.STATE_READY) {
                    long currentPos = p.getCurrentPosition();
                    Long lastPos = slotLastPos.get(slot);

                    // Moves under 100 ms count as frozen. Example: positions 10000, 10050, 10050,
                    // 10080 give counts 1, 2 and 3, so the fourth check, about 6 seconds after the
                    // first, schedules a reload.
                    if (lastPos != null && Math.abs(currentPos - lastPos) < 100) {
                        int frozen = slotFrozenCount.getOrDefault(slot, 0) + 1;
                        slotFrozenCount.put(slot, frozen);
                        if (frozen >= 3) {
                            // The count restarts after a reload is requested, so a further one
                            // needs three more frozen checks.
                            slotFrozenCount.put(slot, 0);
                            scheduleRetry(slot, false);
                        }
                    } else {
                        slotFrozenCount.put(slot, 0);
                    }
                    slotLastPos.put(slot, currentPos);
                } else {
                    // Buffering or idle time does not count as frozen; the buffering listener
                    // handles those states.
                    slotFrozenCount.put(slot, 0);
                }

                // The entry is written again on each run so that it is present for
                // stopStallMonitor.
                slotMonitors.put(slot, monitor[0]);
                mainHandler.postDelayed(this, 2000);
            }
        };
        slotMonitors.put(slot, monitor[0]);
        mainHandler.post(monitor[0]);
    }

    private void stopStallMonitor(int slot) {
        Runnable m = slotMonitors.remove(slot);
        if (m != null) mainHandler.removeCallbacks(m);
    }

    /**
     * Reloads the recorded url straight away, without the pending-reload check or the five-reload
     * limit that scheduleRetry applies.
     */
    private void forceReconnect(int slot) {
        String oldUrl = slotUrls.get(slot);
        String oldType = slotTypes.get(slot);
        if (oldUrl == null || oldType == null) return;

        mainHandler.post(() -> {
            ExoPlayer p = players.get(slot);
            if (p == null) return;
            try {
                p.stop();
                p.clearMediaItems();
                MediaSource source;
                if ("flv".equals(oldType)) {
                    source = new ProgressiveMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(MediaItem.fromUri(Uri.parse(oldUrl)));
                } else {
                    source = new HlsMediaSource.Factory(dataSourceFactory)
                            .setAllowChunklessPreparation(true)
                            .createMediaSource(MediaItem.fromUri(Uri.parse(oldUrl)));
                }
                p.setMediaSource(source);
                p.prepare();
                p.setPlayWhenReady(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void handleOnPause() {
        appForeground = false;
        // Only the monitors are cancelled here; the players are not paused by this method.
        for (Runnable m : slotMonitors.values()) mainHandler.removeCallbacks(m);
        slotMonitors.clear();
    }

    @Override
    public void handleOnResume() {
        appForeground = true;
        // Each slot is reloaded from its recorded url and its stall and retry counts are reset
        // before its monitor starts again.
        for (Integer slot : players.keySet()) {
            forceReconnect(slot);
            slotLastPos.remove(slot);
            slotFrozenCount.remove(slot);
            slotRetryCount.remove(slot);
            startStallMonitor(slot);
        }
    }

    @Override
    public void handleOnDestroy() {
        // The page can no longer stop its slots, so every player and pending callback goes here.
        mainHandler.removeCallbacksAndMessages(null);
        for (ExoPlayer p : players.values()) p.release();
        players.clear();
    }

    @PluginMethod
    public void seek(PluginCall call) {
        int slot = call.getInt("slot", 0);
        // getLong takes Long values only, and a position that fits an int arrives as an Integer.
        long posMs = call.getData().optLong("positionMs", 0L);
        // An unknown slot still resolves, with no seek performed.
        getBridge().executeOnMainThread(() -> {
            ExoPlayer p = players.get(slot);
            if (p != null) p.seekTo(posMs);
            call.resolve();
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        int slot = call.getInt("slot", 0);
        getBridge().executeOnMainThread(() -> {
            // Removing the player from the map first makes any reload or monitor that runs later
            // find no player and return.
            ExoPlayer p = players.remove(slot);
            AspectRatioFrameLayout s = surfaces.remove(slot);
            slotUrls.remove(slot);
            slotTypes.remove(slot);
            slotRetryCount.remove(slot);
            slotLastPos.remove(slot);
            slotFrozenCount.remove(slot);
            stopStallMonitor(slot);
            Runnable task = slotRetryTasks.remove(slot);
            if (task != null) mainHandler.removeCallbacks(task);
            
            if (p != null) {
                p.release();
            }
            if (s != null) {
                ViewGroup rootView = getActivity().findViewById(android.R.id.content);
                // The surface is taken off the content root that play added it to.
                getActivity().runOnUiThread(() -> rootView.removeView(s));
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void updatePosition(PluginCall call) {
        int slot = call.getInt("slot", 0);
        JSObject rect = call.getObject("rect", new JSObject());
        getBridge().executeOnMainThread(() -> {
            AspectRatioFrameLayout s = surfaces.get(slot);
            if (s != null) updateViewLayout(s, rect);
            call.resolve();
        });
    }

    @PluginMethod
    public void setVolume(PluginCall call) {
        int slot = call.getInt("slot", 0);
        // The volume is converted to a float and passed to the player as given, with 1.0 when it
        // is missing.
        float volume = call.getDouble("volume", 1.0).floatValue();
        getBridge().executeOnMainThread(() -> {
            ExoPlayer p = players.get(slot);
            if (p != null) p.setVolume(volume);
            call.resolve();
        });
    }

    @PluginMethod
    public void getState(PluginCall call) {
        int slot = call.getInt("slot", 0);
        // The player is read on the main thread, where it lives. An unknown slot resolves with an
        // empty object.
        getBridge().executeOnMainThread(() -> {
            ExoPlayer p = players.get(slot);
            JSObject ret = new JSObject();
            if (p != null) {
                ret.put("currentPosition", p.getCurrentPosition());
                ret.put("duration", p.getDuration());
                ret.put("isPlaying", p.isPlaying());
                // The playback state is ExoPlayer's integer constant: 1 idle, 2 buffering, 3
                // ready, 4 ended.
                ret.put("playbackState", p.getPlaybackState());
            }
            call.resolve(ret);
        });
    }

    /**
     * Places the view at the page's rectangle: x and y become left and top margins from the
     * top-left corner, and a missing width or height fills the parent.
     */
    private void updateViewLayout(View view, JSObject rect) {
        final int x = rect.optInt("x", 0);
        final int y = rect.optInt("y", 0);
        final int w = rect.optInt("w", ViewGroup.LayoutParams.MATCH_PARENT);
        final int h = rect.optInt("h", ViewGroup.LayoutParams.MATCH_PARENT);

        getActivity().runOnUiThread(() -> {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
            params.setMargins(x, y, 0, 0);
            params.gravity = Gravity.TOP | Gravity.LEFT;

            // Params are replaced only on a view that already has some, which it gets when it is
            // added to the content root.
            if (view.getLayoutParams() != null) {
                view.setLayoutParams(params);
            }
        });
    }
}
