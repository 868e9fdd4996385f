// Stand-in for RootEncoder's GenericStream (camera/microphone capture, encoders and RTMP client): nothing is captured
// or encoded here, but the network part is real: it opens TCP to the URL's host:port, writes data there at the
// configured video+audio bitrate and reports, on the main looper, what the library reports.
package com.pedro.library.generic

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.pedro.common.AudioCodec
import com.pedro.common.ConnectChecker
import com.pedro.common.VideoCodec
import com.pedro.common.socket.base.SocketType
import com.pedro.encoder.input.sources.audio.AudioSource
import com.pedro.encoder.input.sources.audio.MicrophoneSource
import com.pedro.encoder.input.sources.video.Camera2Source
import com.pedro.encoder.input.sources.video.VideoSource
import com.pedro.library.util.FpsListener
import com.pedro.library.view.GlStreamInterface
import com.pedro.library.view.OpenGlView
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.nio.channels.UnresolvedAddressException
import java.util.Timer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.fixedRateTimer

class GenericStream(context: Context, private val connectChecker: ConnectChecker) {
    val glInterface = GlStreamInterface()
    val streamClient = GenericStreamClient(this)
    var videoSource: VideoSource = Camera2Source(context)
        private set
    var audioSource: AudioSource = MicrophoneSource()
        private set
    var isOnPreview = false
        private set
    @Volatile
    var isStreaming = false
        private set

    private val main = Handler(Looper.getMainLooper())
    private var width = 0
    private var height = 0
    @Volatile
    private var videoBitrate = 0
    private var fps = 30
    private var iFrameInterval = 2
    private var rotation = 0
    private var audioBitrate = 0
    private var sampleRate = 0
    private var isStereo = false
    private var echoCanceler = false
    private var noiseSuppressor = false
    private var videoCodec = VideoCodec.H264
    private var audioCodec = AudioCodec.AAC
    private var fpsCallback: FpsListener.Callback? = null
    private var url = ""
    @Volatile
    private var connection: Connection? = null

    /**
     * The library's prepareVideo returns whether the encoder could be configured; this one returns
     * nothing and accepts any values.
     */
    fun prepareVideo(width: Int, height: Int, bitrate: Int, fps: Int, iFrameInterval: Int, rotation: Int) {
        this.width = width
        this.height = height
        videoBitrate = bitrate
        this.fps = fps
        this.iFrameInterval = iFrameInterval
        this.rotation = rotation
        videoSource.init(width, height)
    }

    fun prepareAudio(sampleRate: Int, isStereo: Boolean, bitrate: Int, echoCanceler: Boolean, noiseSuppressor: Boolean) {
        this.sampleRate = sampleRate
        this.isStereo = isStereo
        audioBitrate = bitrate
        this.echoCanceler = echoCanceler
        this.noiseSuppressor = noiseSuppressor
    }

    fun setVideoCodec(codec: VideoCodec) { videoCodec = codec }

    fun setAudioCodec(codec: AudioCodec) { audioCodec = codec }

    fun setFpsListener(callback: FpsListener.Callback) { fpsCallback = callback }

    /**
     * The library opens the camera and renders into the view here; this stub draws and captures
     * nothing and only sets isOnPreview.
     */
    @Suppress("UNUSED_PARAMETER")
    fun startPreview(view: OpenGlView, autoHandle: Boolean = false) { isOnPreview = true }

    fun stopPreview() { isOnPreview = false }

    fun startStream(url: String) {
        isStreaming = true
        this.url = url
        streamClient.sentVideoBitrateKbps = 0
        streamClient.sentAudioBitrateKbps = 0
        connect(0)
    }

    /** Closes the connection and reports onDisconnect afterwards, on the main looper. */
    fun stopStream() {
        val wasStreaming = isStreaming
        isStreaming = false
        connection?.close()
        connection = null
        if (wasStreaming) main.post { connectChecker.onDisconnect() }
    }

    fun setVideoBitrateOnFly(bitrate: Int) { videoBitrate = bitrate }

    fun changeVideoSource(source: VideoSource) {
        source.init(width, height)
        videoSource = source
    }

    /**
     * The library releases the old source and initialises the new one with the prepared audio
     * settings; this stub only swaps the reference.
     */
    fun changeAudioSource(source: AudioSource) { audioSource = source }

    fun setOrientation(orientation: Int) { rotation = orientation }

    fun release() {
        stopStream()
        stopPreview()
    }

    internal fun reconnect(delayMs: Long, backupUrl: String?) {
        if (backupUrl != null) url = backupUrl
        connection?.close()
        connect(delayMs)
    }

    internal fun itemsInCache() = connection?.cache?.size ?: 0

    private fun connect(delayMs: Long) {
        connection = Connection(url, delayMs).also { it.start() }
    }

    /** One connection attempt: connects after [delayMs], then writes frames from [cache] until closed or failed. */
    private inner class Connection(private val target: String, private val delayMs: Long) : Thread("GenericStream") {
        val cache = ArrayBlockingQueue<IntArray>(CACHE_SIZE)
        private val socket = Socket()
        @Volatile
        private var open = true

        fun close() {
            open = false
            interrupt()
            runCatching { socket.close() }
        }

        private fun report(block: () -> Unit) {
            main.post { if (connection === this && isStreaming) block() }
        }

        private fun fail(reason: String) {
            if (!open) return
            if (streamClient.logs) Log.w(TAG, "connection to $target failed: $reason")
            report { connectChecker.onConnectionFailed(reason) }
        }

        override fun run() {
            try {
                sleep(delayMs)
            } catch (_: InterruptedException) {
                return
            }
            report { connectChecker.onConnectionStarted(target) }
            val uri = runCatching { URI(target) }.getOrNull()
            // Only rtmp URLs get past this check, so rtsp and srt URLs, which the library does
            // stream to, end in this failure here.
            if (uri?.scheme?.lowercase() != "rtmp") return fail("Unsupported protocol. Only support rtmp, rtsp and srt")
            val host = uri.host ?: return fail("Endpoint malformed, should be: rtmp://ip:port/appname/streamname")
            try {
                val address = InetSocketAddress(host, if (uri.port > 0) uri.port else 1935)
                if (address.isUnresolved) throw UnresolvedAddressException()
                val started = System.nanoTime()
                // This is a bare TCP connect. The library goes on to the RTMP handshake and the
                // connect and publish commands, none of which happen here, so the server only
                // receives raw bytes.
                socket.connect(address, CONNECT_TIMEOUT_MS)
                streamClient.rttMs = (System.nanoTime() - started) / 1_000_000
            } catch (e: Exception) {
                return fail("Error configure stream, ${e.message ?: e.javaClass.simpleName}")
            }
            if (streamClient.logs) Log.i(TAG, "connected to $target")
            report { connectChecker.onConnectionSuccess() }
            val frameRate = fps.coerceAtLeast(1)
            // The "encoder": one frame of each track per frame interval, dropped when the cache is full.
            val producer: Timer = fixedRateTimer("GenericStream-frames", true, 0L, 1000L / frameRate) {
                val videoBytes = if (streamClient.onlyAudio) 0 else videoBitrate / 8 / frameRate
                cache.offer(intArrayOf(videoBytes, audioBitrate / 8 / frameRate))
            }
            try {
                send()
            } catch (e: IOException) {
                fail("Error send packet, ${e.message}")
            } catch (_: InterruptedException) {
            } finally {
                producer.cancel()
                runCatching { socket.close() }
            }
        }

        private fun send() {
            val out = socket.getOutputStream()
            var buffer = ByteArray(0)
            var windowStart = System.nanoTime()
            var videoBytes = 0L
            var audioBytes = 0L
            var videoFrames = 0
            while (open) {
                cache.poll(100, TimeUnit.MILLISECONDS)?.let { (video, audio) ->
                    if (buffer.size < video + audio) buffer = ByteArray(video + audio)
                    // Each write is a block of zero bytes the size of one frame of each track,
                    // with no FLV or RTMP framing around it.
                    out.write(buffer, 0, video + audio)
                    videoBytes += video
                    audioBytes += audio
                    if (video > 0) videoFrames++
                }
                val elapsedMs = (System.nanoTime() - windowStart) / 1_000_000
                if (elapsedMs < 1000) continue
                val videoKbps = videoBytes * 8 / elapsedMs
                val audioKbps = audioBytes * 8 / elapsedMs
                val sentFps = (videoFrames * 1000 / elapsedMs).toInt()
                streamClient.sentVideoBitrateKbps = videoKbps
                streamClient.sentAudioBitrateKbps = audioKbps
                report {
                    fpsCallback?.onFps(sentFps)
                    connectChecker.onNewBitrate((videoKbps + audioKbps) * 1000)
                }
                windowStart = System.nanoTime()
                videoBytes = 0
                audioBytes = 0
                videoFrames = 0
            }
        }
    }

    internal companion object {
        const val TAG = "GenericStream"
        const val CACHE_SIZE = 200
        const val CONNECT_TIMEOUT_MS = 5000
    }
}

/** Stand-in for RootEncoder's GenericStreamClient: retries, audio-only mode and what the stream sent. */
class GenericStreamClient internal constructor(private val stream: GenericStream) {
    private var retries = 0
    @Volatile
    internal var onlyAudio = false
        private set
    @Volatile
    internal var logs = true
        private set
    @Volatile
    var sentAudioBitrateKbps = 0L
        internal set
    @Volatile
    var sentVideoBitrateKbps = 0L
        internal set
    @Volatile
    var rttMs = 0L
        internal set
    val itemsInCache: Int
        get() = stream.itemsInCache()
    val cacheSize: Int
        get() = GenericStream.CACHE_SIZE

    /** Reconnects after [delay] ms (to [backupUrl] when given) while retries remain. */
    @Suppress("UNUSED_PARAMETER")
    fun reTry(delay: Long, reason: String, backupUrl: String?): Boolean {
        if (retries <= 0) return false
        retries--
        stream.reconnect(delay, backupUrl)
        return true
    }

    fun setReTries(reTries: Int) { retries = reTries }

    /** Sockets here are always java.net ones. */
    @Suppress("UNUSED_PARAMETER")
    fun setSocketType(type: SocketType) {}

    fun setOnlyAudio(onlyAudio: Boolean) { this.onlyAudio = onlyAudio }

    fun setLogs(enabled: Boolean) { logs = enabled }
}
