// Stand-in for ijkplayer's IjkMediaPlayer (an FFmpeg player; no decoding or rendering here): it opens its source for
// real (a file that exists, an HTTP(S) URL that answers, an RTMP host:port that accepts TCP), reads the duration and
// video size from an MP4 header, and plays a clock. An RTMP connection stays open until stop, reset or release.
// Events arrive on the main looper.
// Model: a source with a duration is all there (cached = duration - position); a live source (no duration) arrives in
// real time from the moment it is prepared, so the cache grows while not playing and drains when played faster than 1x.
// Latency chasing (the fork's, from its options): while a live source plays with chasing-enabled = 1, every
// chasing-check-interval-ms the cache is compared with chasing-threshold-ms. Above it, playback runs at CHASING_SPEED
// and info 10110 carries the cached ms; at or under chasing-target-ms it is back to 1x with info 10111. Past
// CHASING_RELOAD_FACTOR times the threshold, each check sends info 10112 (reload required).
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_PLAYER = 4;
    public static final int SDL_FCC_RV32 = 0x32335652;
    private static final String TAG = "IjkMediaPlayer";
    private static final int MEDIA_ERROR_UNKNOWN = 1;
    private static final int MEDIA_ERROR_IO = -1004;
    private static final int MEDIA_INFO_CHASING_START = 10110;
    private static final int MEDIA_INFO_CHASING_END = 10111;
    private static final int MEDIA_INFO_CHASING_RELOAD_REQUIRED = 10112;
    private static final float CHASING_SPEED = 2.0f;
    private static final int CHASING_RELOAD_FACTOR = 2;
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "IjkMediaPlayer-timer");
        t.setDaemon(true);
        return t;
    });

    /**
     * Every event is posted to the main looper. ijkplayer's player posts to the looper of the
     * thread that created it when that thread has one, and falls back to the main looper only
     * otherwise.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Object> options = new HashMap<>();
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnBufferingUpdateListener onBufferingUpdateListener;
    private OnSeekCompleteListener onSeekCompleteListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;
    private OnErrorListener onErrorListener;
    private OnInfoListener onInfoListener;
    private String dataSource;
    private Context context;
    private Uri uri;
    private Surface surface;
    private float leftVolume = 1f, rightVolume = 1f;
    /** Bumped by prepareAsync, stop, reset and release: events of an older source are dropped. */
    private int generation;
    private boolean prepared, playing, firstFrameRendered;
    private long durationMs, preparedAtNs, positionBaseMs, startedAtNs;
    private float speed = 1f;
    private ScheduledFuture<?> completion, chasingCheck;
    private boolean chasing;
    /** The RTMP connection of the source being prepared or played. */
    private Socket connection;

    /** Nothing native to load here. */
    public static void loadLibrariesOnce(IjkLibLoader libLoader) {}

    /**
     * This does nothing here, whereas ijkplayer's version is a native call into its profiler
     * library.
     */
    public static void native_profileBegin(String libName) {}

    public static void native_profileEnd() {}

    /**
     * Options are only stored in the map, whereas ijkplayer hands them to FFmpeg and its player.
     * Here only the Long values of rw_timeout, start-on-prepared and the chasing-* names are ever
     * read back, so string options and other names have no effect.
     */
    public void setOption(int category, String name, long value) {
        options.put(category + ":" + name, value);
    }

    public void setOption(int category, String name, String value) {
        options.put(category + ":" + name, value);
    }

    private long longOption(int category, String name, long def) {
        Object value = options.get(category + ":" + name);
        return value instanceof Long ? (Long) value : def;
    }

    /**
     * The surface is only kept; nothing is ever drawn into it, unlike ijkplayer, which renders
     * decoded video there.
     */
    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    /**
     * The volumes are only stored, since no audio is played out, unlike ijkplayer, which applies
     * them to its audio output.
     */
    public void setVolume(float leftVolume, float rightVolume) {
        this.leftVolume = leftVolume;
        this.rightVolume = rightVolume;
    }

    public void setDataSource(String path) throws IOException {
        dataSource = path;
        context = null;
        uri = null;
    }

    public void setDataSource(Context context, Uri uri) throws IOException {
        this.context = context;
        this.uri = uri;
        dataSource = uri.toString();
    }

    public String getDataSource() {
        return dataSource;
    }

    /** Opens the source on its own thread, then posts onPrepared (and starts when start-on-prepared is set) or onError. */
    public void prepareAsync() {
        if (dataSource == null) throw new IllegalStateException("prepareAsync() without a data source");
        final int gen = ++generation;
        disconnect();
        final String source = dataSource;
        final Context ctx = context;
        final Uri contentUri = uri;
        final int timeoutMs = (int) (longOption(OPT_CATEGORY_FORMAT, "rw_timeout", 15_000_000L) / 1000);
        prepared = false;
        playing = false;
        firstFrameRendered = false;
        new Thread(() -> {
            try {
                Mp4Header header = open(gen, source, ctx, contentUri, timeoutMs);
                post(gen, () -> onOpened(header));
            } catch (Exception e) {
                Log.w(TAG, "cannot open " + source + ": " + e);
                post(gen, () -> {
                    if (onErrorListener != null) onErrorListener.onError(this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
                });
            }
        }, "IjkMediaPlayer-prepare").start();
    }

    /**
     * Unlike ijkplayer, which keeps reading and decoding the stream, this only reads an MP4 header
     * and then closes the HTTP or file input. For rtmp it makes a plain TCP connect with no RTMP
     * handshake or play request.
     */
    private Mp4Header open(int gen, String source, Context ctx, Uri contentUri, int timeoutMs) throws IOException {
        if (contentUri != null) {
            try (InputStream in = ctx.getContentResolver().openInputStream(contentUri)) {
                if (in == null) throw new FileNotFoundException(source);
                return Mp4Header.read(in);
            }
        }
        Uri parsed = Uri.parse(source);
        String scheme = parsed.getScheme() == null ? "" : parsed.getScheme().toLowerCase(Locale.ROOT);
        switch (scheme) {
            case "http":
            case "https": {
                HttpURLConnection http = (HttpURLConnection) new URL(source).openConnection();
                http.setConnectTimeout(timeoutMs);
                http.setReadTimeout(timeoutMs);
                try {
                    int code = http.getResponseCode();
                    if (code / 100 != 2) throw new IOException("HTTP " + code);
                    try (InputStream in = http.getInputStream()) {
                        return Mp4Header.read(in);
                    }
                } finally {
                    http.disconnect();
                }
            }
            case "rtmp": {
                Socket socket = new Socket();
                try {
                    int port = parsed.getPort() > 0 ? parsed.getPort() : 1935;
                    socket.connect(new InetSocketAddress(parsed.getHost(), port), timeoutMs);
                } catch (IOException e) {
                    socket.close();
                    throw e;
                }
                hold(gen, socket);
                return new Mp4Header();
            }
            case "file":
            case "":
                try (InputStream in = new FileInputStream(new File(scheme.isEmpty() ? source : parsed.getPath()))) {
                    return Mp4Header.read(in);
                }
            default:
                throw new IOException("unsupported protocol: " + scheme);
        }
    }

    private void onOpened(Mp4Header header) {
        prepared = true;
        durationMs = header.durationMs;
        preparedAtNs = System.nanoTime();
        positionBaseMs = 0;
        if (longOption(OPT_CATEGORY_PLAYER, "start-on-prepared", 1) != 0) start();
        if (onPreparedListener != null) onPreparedListener.onPrepared(this);
        if (header.width > 0 && header.height > 0 && onVideoSizeChangedListener != null) {
            onVideoSizeChangedListener.onVideoSizeChanged(this, header.width, header.height, 1, 1);
        }
    }

    public void start() throws IllegalStateException {
        if (!prepared) throw new IllegalStateException("start() before prepared");
        if (playing) return;
        positionBaseMs = getCurrentPosition();
        startedAtNs = System.nanoTime();
        playing = true;
        scheduleCompletion();
        scheduleChasingChecks();
        post(generation, () -> {
            if (firstFrameRendered) return;
            firstFrameRendered = true;
            info(MEDIA_INFO_VIDEO_RENDERING_START, 0);
            info(MEDIA_INFO_AUDIO_RENDERING_START, 0);
        });
    }

    public void pause() {
        if (!playing) return;
        positionBaseMs = getCurrentPosition();
        playing = false;
        cancelCompletion();
        cancelChasingChecks();
    }

    public void stop() {
        positionBaseMs = getCurrentPosition();
        generation++;
        disconnect();
        prepared = false;
        playing = false;
        cancelCompletion();
        cancelChasingChecks();
    }

    /** Back to idle: no source, no options; the listeners stay. */
    public void reset() {
        stop();
        dataSource = null;
        context = null;
        uri = null;
        options.clear();
        durationMs = 0;
        positionBaseMs = 0;
        speed = 1f;
        chasing = false;
        firstFrameRendered = false;
    }

    public void release() {
        reset();
        onPreparedListener = null;
        onCompletionListener = null;
        onBufferingUpdateListener = null;
        onSeekCompleteListener = null;
        onVideoSizeChangedListener = null;
        onErrorListener = null;
        onInfoListener = null;
    }

    public void seekTo(long msec) {
        if (!prepared) return;
        positionBaseMs = Math.max(0, Math.min(msec, edgeMs()));
        startedAtNs = System.nanoTime();
        scheduleCompletion();
        post(generation, () -> {
            if (onSeekCompleteListener != null) onSeekCompleteListener.onSeekComplete(this);
        });
    }

    public long getCurrentPosition() {
        long played = playing ? (long) ((System.nanoTime() - startedAtNs) / 1e6 * speed) : 0;
        return Math.min(positionBaseMs + played, edgeMs());
    }

    public long getDuration() {
        return durationMs;
    }

    /** How far the source reaches: the duration, or for a live source the time since it was prepared. */
    private long edgeMs() {
        if (durationMs > 0) return durationMs;
        return prepared ? (System.nanoTime() - preparedAtNs) / 1_000_000 : positionBaseMs;
    }

    /**
     * The cache comes from the clock model, not from packet queues as in ijkplayer. For example, a
     * live source prepared 5000 ms ago, started 2000 ms after preparing and played at 1x since
     * then gives 5000 - 3000 = 2000 ms.
     */
    public long getVideoCachedDuration() {
        return prepared ? Math.max(0, edgeMs() - getCurrentPosition()) : 0;
    }

    public long getAudioCachedDuration() {
        return getVideoCachedDuration();
    }

    public float getSpeed(float unused) {
        return speed;
    }

    public void setSpeed(float speed) {
        positionBaseMs = getCurrentPosition();
        startedAtNs = System.nanoTime();
        this.speed = speed;
        scheduleCompletion();
    }

    public boolean isPlaying() {
        return playing;
    }

    /** This engine never waits on its input, so it never buffers. */
    public boolean isBuffering() {
        return false;
    }

    public boolean hasFirstFrameRendered() {
        return firstFrameRendered;
    }

    public void setOnPreparedListener(OnPreparedListener listener) { onPreparedListener = listener; }

    public void setOnCompletionListener(OnCompletionListener listener) { onCompletionListener = listener; }

    /**
     * The buffering listener is kept but never called here, and no MEDIA_INFO_BUFFERING_START or
     * END is sent, whereas ijkplayer reports buffering progress and stalls through them.
     */
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) { onBufferingUpdateListener = listener; }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) { onSeekCompleteListener = listener; }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) { onVideoSizeChangedListener = listener; }

    public void setOnErrorListener(OnErrorListener listener) { onErrorListener = listener; }

    public void setOnInfoListener(OnInfoListener listener) { onInfoListener = listener; }

    private void info(int what, long extra) {
        if (onInfoListener != null) onInfoListener.onInfo(this, what, (int) extra);
    }

    /** Keeps the connection of the current source; one that an older source opened is closed at once. */
    private synchronized void hold(int gen, Socket socket) throws IOException {
        if (gen != generation) {
            socket.close();
            return;
        }
        connection = socket;
    }

    private synchronized void disconnect() {
        if (connection == null) return;
        try {
            connection.close();
        } catch (IOException ignored) {
            // already closed by the peer
        }
        connection = null;
    }

    private void post(int gen, Runnable event) {
        main.post(() -> {
            if (gen == generation) event.run();
        });
    }

    private void scheduleCompletion() {
        cancelCompletion();
        if (!playing || durationMs <= 0) return;
        long delayMs = (long) ((durationMs - getCurrentPosition()) / speed);
        int gen = generation;
        completion = TIMER.schedule(() -> post(gen, this::complete), Math.max(0, delayMs), TimeUnit.MILLISECONDS);
    }

    private void cancelCompletion() {
        if (completion != null) completion.cancel(false);
        completion = null;
    }

    private void scheduleChasingChecks() {
        cancelChasingChecks();
        if (durationMs > 0 || longOption(OPT_CATEGORY_PLAYER, "chasing-enabled", 0) == 0) return;
        long intervalMs = Math.max(1, longOption(OPT_CATEGORY_PLAYER, "chasing-check-interval-ms", 1000));
        int gen = generation;
        chasingCheck = TIMER.scheduleAtFixedRate(() -> post(gen, this::checkLatency), intervalMs, intervalMs, TimeUnit.MILLISECONDS);
    }

    private void cancelChasingChecks() {
        if (chasingCheck != null) chasingCheck.cancel(false);
        chasingCheck = null;
    }

    private void checkLatency() {
        if (!playing) return;
        long cachedMs = getVideoCachedDuration();
        long thresholdMs = longOption(OPT_CATEGORY_PLAYER, "chasing-threshold-ms", 3000);
        if (!chasing && cachedMs > thresholdMs) {
            chasing = true;
            setSpeed(CHASING_SPEED);
            info(MEDIA_INFO_CHASING_START, cachedMs);
        } else if (chasing && cachedMs <= longOption(OPT_CATEGORY_PLAYER, "chasing-target-ms", 2000)) {
            chasing = false;
            setSpeed(1f);
            info(MEDIA_INFO_CHASING_END, cachedMs);
        }
        if (cachedMs > thresholdMs * CHASING_RELOAD_FACTOR) info(MEDIA_INFO_CHASING_RELOAD_REQUIRED, cachedMs);
    }

    private void complete() {
        if (!playing || getCurrentPosition() < durationMs) return;
        positionBaseMs = durationMs;
        playing = false;
        if (onCompletionListener != null) onCompletionListener.onCompletion(this);
    }
}
