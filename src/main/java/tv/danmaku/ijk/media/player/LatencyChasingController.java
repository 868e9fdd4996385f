/*
 * Keeps a stream's buffered latency in check by polling the player's cached audio and video
 * duration on a Handler loop and adjusting playback speed. run() reposts itself through
 * scheduleNext while running is set. Each pass adds a sample to a moving-average window. If the
 * average reaches reconnectThresholdMs it triggers a reconnect; otherwise it maps the average to a
 * tier, gates the switch with hysteresis and hold time, and ramps toward that tier's speed.
 * setConfig resets the window, tier and speed state. No field is synchronized, and run() executes
 * on the looper given to the constructor.
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import tv.danmaku.ijk.media.player.pragma.DebugLog;

/**
 * Latency chasing controller.
 *
 * Features:
 * - Smooth latency with a moving window.
 * - Multi-tier playback speed control.
 * - Ramped speed changes.
 * - Safe gating during buffering/startup.
 */
public final class LatencyChasingController implements Runnable {
    /**
     * Optional callback for custom reconnect behavior.
     */
    public interface ReconnectCallback {
        /** Called when latency exceeds the reconnect threshold. */
        void onLatencyReconnect(IjkMediaPlayer player, long latencyMs);
    }

    /**
     * Held weakly so the controller does not keep the player alive; once it is cleared, run() ends
     * the loop.
     */
    private final WeakReference<IjkMediaPlayer> playerRef;
    private final Handler handler;
    private LatencyChasingConfig config;
    private ReconnectCallback reconnectCallback;

    /**
     * Circular buffer of latency samples, with one slot per sample up to the window length.
     */
    private long[] window;
    /**
     * Slot the next sample overwrites.
     */
    private int windowIndex;
    /**
     * Number of filled slots, capped at window.length, so the average is right while the window is
     * still filling.
     */
    private int windowCount;
    /**
     * Running sum of the filled slots, kept so the average needs no loop.
     */
    private long windowSum;

    private boolean running;
    /**
     * Index into config.tiers of the tier last applied; it is compared against each new target in
     * resolveTierSwitch.
     */
    private int currentTierIndex;
    // The speed last set on the player; 1.0 before any, which a new player plays at.
    private float currentSpeed = 1.0f;
    /**
     * Set only when ensureSpeed actually calls setSpeed, so ramp steps also restart the minHoldMs
     * timer.
     */
    private long lastSpeedChangeAt;
    /**
     * Long.MIN_VALUE means no reconnect has happened yet.
     */
    private long lastReconnectAt;
    /**
     * Starts at 0, so the first ramp step is never delayed.
     */
    private long lastRampAt;

    public LatencyChasingController(IjkMediaPlayer player, LatencyChasingConfig config) {
        this(player, config, Looper.getMainLooper());
    }

    public LatencyChasingController(IjkMediaPlayer player, LatencyChasingConfig config, Looper looper) {
        this.playerRef = new WeakReference<>(player);
        this.handler = new Handler(looper);
        setConfig(config);
    }

    public void setReconnectCallback(ReconnectCallback callback) {
        this.reconnectCallback = callback;
    }

    public void setConfig(LatencyChasingConfig config) {
        if (config == null) {
            this.config = LatencyChasingConfig.speedyDefaults();
        } else {
            this.config = config;
        }
        // Adds a single 1.0 tier capped at the reconnect threshold, so tiers.get(0) always has an
        // element; this changes the caller's config list.
        if (this.config.tiers.isEmpty()) {
            this.config.tiers.add(new LatencyChasingConfig.Tier(Math.max(0, this.config.reconnectThresholdMs), 1.0f));
        }
        // A smoothingWindow of zero or less still gets one slot, which means no smoothing.
        int size = Math.max(1, this.config.smoothingWindow);
        this.window = new long[size];
        this.windowIndex = 0;
        this.windowCount = 0;
        this.windowSum = 0;
        this.currentTierIndex = 0;
        // The player returns to 1.0 with the internal speed, so a later 1.0 is not skipped while
        // it still plays fast.
        IjkMediaPlayer player = playerRef.get();
        if (player != null && currentSpeed != 1.0f) {
            player.setSpeed(1.0f);
        }
        this.currentSpeed = 1.0f;
        this.lastSpeedChangeAt = 0;
        this.lastReconnectAt = Long.MIN_VALUE;
        this.lastRampAt = 0;
    }

    public void start() {
        // Prevents a second post that would run two interleaved loops.
        if (running) {
            return;
        }
        running = true;
        handler.post(this);
    }

    public void stop() {
        // Clearing the flag also makes an already dequeued run() return at once.
        running = false;
        handler.removeCallbacks(this);
        IjkMediaPlayer player = playerRef.get();
        if (player != null) {
            player.setSpeed(1.0f);
            currentSpeed = 1.0f;
        }
    }

    @Override
    public void run() {
        if (!running) {
            return;
        }
        IjkMediaPlayer player = playerRef.get();
        // Ends the loop without reposting; start() must be called again to resume.
        if (player == null || !config.enabled) {
            running = false;
            return;
        }

        // While paused the speed is left as is, but polling continues.
        if (!player.isPlaying()) {
            scheduleNext();
            return;
        }

        // Speed drops to 1.0 while stalled and is chased again once playback resumes.
        if (config.disableWhenBuffering && player.isBuffering()) {
            ensureSpeed(player, 1.0f);
            scheduleNext();
            return;
        }

        if (config.disableBeforeFirstFrame && !player.hasFirstFrameRendered()) {
            ensureSpeed(player, 1.0f);
            scheduleNext();
            return;
        }

        // The sample is added before the reconnect check, so one spike above the threshold only
        // counts through its share of the average.
        long latencyMs = measureLatencyMs(player);
        addLatencySample(latencyMs);
        long avgLatencyMs = getLatencyAverage();
        long nowMs = System.currentTimeMillis();

        // Long.MIN_VALUE marks "never reconnected"; subtracting it would overflow.
        if (avgLatencyMs >= config.reconnectThresholdMs
                && (lastReconnectAt == Long.MIN_VALUE
                        || nowMs - lastReconnectAt >= config.reconnectCooldownMs)) {
            // For example, with threshold 5000 and cooldown 10000, an average of 6000 at t=0
            // reconnects. The same average at t=4000 falls through to tier logic instead.
            lastReconnectAt = nowMs;
            currentTierIndex = 0;
            // Old samples are dropped so the pre-reconnect backlog does not count against the new
            // session.
            clearWindow();
            if (config.resetSpeedOnReconnect) {
                ensureSpeed(player, 1.0f);
            }
            triggerReconnect(player, avgLatencyMs);
            scheduleNext();
            return;
        }

        int targetTierIndex = getTierIndex(avgLatencyMs, config.tiers);
        int nextTierIndex = resolveTierSwitch(targetTierIndex, avgLatencyMs, nowMs);
        float targetSpeed = config.tiers.get(nextTierIndex).speed;

        float rampedSpeed = applyRamp(nowMs, targetSpeed);
        ensureSpeed(player, rampedSpeed);
        // The tier is recorded even if ramping has not reached its speed yet.
        currentTierIndex = nextTierIndex;

        scheduleNext();
    }

    private void scheduleNext() {
        handler.postDelayed(this, Math.max(100, config.sampleIntervalMs));
    }

    /**
     * Uses the smaller positive cached duration; for example, video 1200 and audio 800 gives 800.
     * If neither is positive it yields 0, which still enters the window.
     */
    private long measureLatencyMs(IjkMediaPlayer player) {
        long videoCached = player.getVideoCachedDuration();
        long audioCached = player.getAudioCachedDuration();
        if (videoCached > 0 && audioCached > 0) {
            return Math.min(videoCached, audioCached);
        } else if (videoCached > 0) {
            return videoCached;
        } else if (audioCached > 0) {
            return audioCached;
        }
        return 0;
    }

    /**
     * With 3 slots holding 100, 200 and 300 (sum 600), adding 400 overwrites 100, so the sum is
     * 900 and the average 300.
     */
    private void addLatencySample(long latencyMs) {
        if (windowCount < window.length) {
            windowCount++;
        } else {
            windowSum -= window[windowIndex];
        }
        window[windowIndex] = latencyMs;
        windowSum += latencyMs;
        windowIndex = (windowIndex + 1) % window.length;
    }

    private long getLatencyAverage() {
        if (windowCount <= 0) {
            return 0;
        }
        // Integer division truncates; for example, 1001 over 2 samples gives 500.
        return windowSum / windowCount;
    }

    private void clearWindow() {
        for (int i = 0; i < window.length; i++) {
            window[i] = 0;
        }
        windowIndex = 0;
        windowCount = 0;
        windowSum = 0;
    }

    /**
     * Returns the first tier whose maxLatencyMs is at least the latency, so the result depends on
     * list order; latency above every maximum maps to the last tier.
     */
    private int getTierIndex(long latencyMs, List<LatencyChasingConfig.Tier> tiers) {
        if (tiers == null || tiers.isEmpty()) {
            return 0;
        }
        for (int i = 0; i < tiers.size(); i++) {
            if (latencyMs <= tiers.get(i).maxLatencyMs) {
                return i;
            }
        }
        return tiers.size() - 1;
    }

    /**
     * Take tiers with maxima 1000 and 3000 and hysteresis 200. From tier 0, an average of 1100
     * stays, and moving up needs 1200. From tier 1, moving down needs 800 or less.
     */
    private int resolveTierSwitch(int targetTierIndex, long latencyMs, long nowMs) {
        if (targetTierIndex == currentTierIndex) {
            return currentTierIndex;
        }
        if (nowMs - lastSpeedChangeAt < config.minHoldMs) {
            return currentTierIndex;
        }
        if (targetTierIndex > currentTierIndex) {
            long boundary = config.tiers.get(currentTierIndex).maxLatencyMs;
            if (latencyMs >= boundary + config.hysteresisMs) {
                return targetTierIndex;
            }
        } else {
            // Moving down compares against the upper bound of the tier just below the current one.
            long boundary = currentTierIndex > 0 ? config.tiers.get(currentTierIndex - 1).maxLatencyMs : 0;
            if (latencyMs <= boundary - config.hysteresisMs) {
                return targetTierIndex;
            }
        }
        return currentTierIndex;
    }

    private float applyRamp(long nowMs, float targetSpeed) {
        if (!config.speedRampEnabled) {
            return targetSpeed;
        }
        // Between steps it returns the current speed, which makes ensureSpeed a no-op.
        if (nowMs - lastRampAt < config.speedRampIntervalMs) {
            return currentSpeed;
        }
        lastRampAt = nowMs;
        float delta = targetSpeed - currentSpeed;
        // For example, from 1.0 toward 1.3 with step 0.1, successive calls give 1.1 and 1.2. The
        // last remaining gap is within one step, so it snaps to the target.
        if (Math.abs(delta) <= config.speedRampStep) {
            return targetSpeed;
        }
        if (targetSpeed > currentSpeed) {
            return currentSpeed + config.speedRampStep;
        }
        return currentSpeed - config.speedRampStep;
    }

    private void ensureSpeed(IjkMediaPlayer player, float speed) {
        // Tolerance keeps nearly equal floats from causing repeated setSpeed calls.
        if (Math.abs(speed - currentSpeed) < 0.0001f) {
            return;
        }
        player.setSpeed(speed);
        currentSpeed = speed;
        lastSpeedChangeAt = System.currentTimeMillis();
    }

    private void triggerReconnect(IjkMediaPlayer player, long latencyMs) {
        // A set callback replaces the default reconnect entirely.
        if (reconnectCallback != null) {
            reconnectCallback.onLatencyReconnect(player, latencyMs);
            return;
        }
        defaultReconnect(player);
    }

    /**
     * Rebuilds the session on the same data source, skipping it when the source is null or empty.
     * Options are reapplied after reset and before setDataSource. Errors are only logged; run()
     * still reposts afterwards, so the loop continues.
     */
    private void defaultReconnect(IjkMediaPlayer player) {
        String url = player.getDataSource();
        if (url == null || url.length() == 0) {
            return;
        }
        try {
            player.reset();
            config.applyPlayerOptions(player);
            player.setDataSource(url);
            player.prepareAsync();
            if (config.autoStartAfterReconnect) {
                player.start();
            }
        } catch (IllegalStateException e) {
            DebugLog.e("LatencyChasing", "reconnect IllegalStateException", e);
        } catch (IOException e) {
            DebugLog.e("LatencyChasing", "reconnect IOException", e);
        } catch (Exception e) {
            DebugLog.e("LatencyChasing", "reconnect error", e);
        }
    }
}
