package tv.danmaku.ijk.media.player;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of {@link LatencyChasingController}. Tiers are checked in order: the first whose
 * maxLatencyMs is at or above the smoothed latency gives the playback speed; above every tier the
 * last one applies.
 */
public class LatencyChasingConfig {
    public static class Tier {
        public final long maxLatencyMs;
        public final float speed;

        public Tier(long maxLatencyMs, float speed) {
            this.maxLatencyMs = maxLatencyMs;
            this.speed = speed;
        }
    }

    public final List<Tier> tiers = new ArrayList<>();
    public boolean enabled = true;
    public int smoothingWindow = 5;
    public long sampleIntervalMs = 200;
    public long minHoldMs = 1000;
    public long hysteresisMs = 300;
    public long reconnectThresholdMs = 10000;
    public long reconnectCooldownMs = 5000;
    public boolean disableWhenBuffering = true;
    public boolean disableBeforeFirstFrame = true;
    public boolean resetSpeedOnReconnect = true;
    public boolean speedRampEnabled = true;
    public float speedRampStep = 0.1f;
    public long speedRampIntervalMs = 200;
    public boolean autoStartAfterReconnect = true;

    /** Normal speed up to 1 s behind, then 1.1x, 1.25x and 1.5x. */
    public static LatencyChasingConfig speedyDefaults() {
        LatencyChasingConfig config = new LatencyChasingConfig();
        config.tiers.add(new Tier(1000, 1.0f));
        config.tiers.add(new Tier(2000, 1.1f));
        config.tiers.add(new Tier(4000, 1.25f));
        config.tiers.add(new Tier(8000, 1.5f));
        return config;
    }

    /**
     * Called on a player just reset for a reconnect, whose options are gone: it starts once
     * prepared only when autoStartAfterReconnect is set.
     */
    public void applyPlayerOptions(IjkMediaPlayer player) {
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", autoStartAfterReconnect ? 1L : 0L);
    }
}
