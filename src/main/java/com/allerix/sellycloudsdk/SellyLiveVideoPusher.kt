/*
 * Wraps a LiveStreamingEngine in a Selly-facing API for camera preview and for publishing over
 * RTMP or WHIP. Most settings go into the engine's StreamConfig through updateStreamConfig, which
 * reads the config, edits it and writes it back. The live mode picks the protocol and the preview
 * view type. A preview view must be set with attachPreview or setPreviewView before startRunning,
 * which writes the video settings and then starts preview. Engine state, error and statistics
 * callbacks are converted to Selly types and passed to the delegate.
 */
package com.allerix.sellycloudsdk

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.pedro.library.view.OpenGlView
import com.allerix.sellycloudsdk.beauty.BeautyEngine
import com.allerix.sellycloudsdk.live.api.LiveStreamingEngine
import com.allerix.sellycloudsdk.live.api.LiveStreamingEngineConfig
import com.allerix.sellycloudsdk.live.api.LiveStreamingEngineEventHandler
import com.allerix.sellycloudsdk.live.model.LiveStreamingError
import com.allerix.sellycloudsdk.live.model.LiveStreamingState
import java.util.Locale
import kotlin.math.roundToInt
import org.webrtc.SurfaceViewRenderer

/**
 * Instances are only built through initWithLiveMode, and liveMode can change later when
 * setPreviewView receives a view of the other type.
 */
class SellyLiveVideoPusher private constructor(
    context: Context,
    private var liveMode: SellyLiveMode
) {

    /**
     * Created once in init; nearly every public method forwards to it, and release destroys it.
     */
    private val engine: LiveStreamingEngine
    var delegate: SellyLiveVideoPusherDelegate? = null
    private var previewView: View? = null
    /**
     * Set by startRunning and never cleared in this class; setVideoConfiguration uses it to decide
     * whether size and orientation also go through the engine's live calls.
     */
    private var running = false

    init {
        // The engine is given the application context rather than the caller's context.
        val appContext = context.applicationContext
        engine = LiveStreamingEngine.create(LiveStreamingEngineConfig(appContext))
        engine.setEventHandler(object : LiveStreamingEngineEventHandler {
            override fun onStateUpdate(
                state: LiveStreamingState,
                message: String?,
                stats: Bundle?
            ) {
                // Every state update is forwarded, but statistics go out only when the engine
                // supplies a non-null bundle.
                delegate?.liveStatusDidChanged(state.toSellyStatus())
                stats?.let { delegate?.onStatisticsUpdate(it.toSellyStats()) }
            }

            override fun onError(error: LiveStreamingError) {
                delegate?.onError(error.toSellyError())
            }
        })
    }

    fun getPreviewView(): View? = previewView

    fun setPreviewView(view: View) {
        previewView = view
        // The view type decides the mode: an OpenGlView means RTMP, a SurfaceViewRenderer means
        // RTC, and any other view throws IllegalArgumentException.
        liveMode = when (view) {
            is OpenGlView -> SellyLiveMode.RTMP
            is SurfaceViewRenderer -> SellyLiveMode.RTC
            else -> throw IllegalArgumentException(
                "Unsupported preview view: ${view.javaClass.simpleName}"
            )
        }
        engine.setPreviewView(view)
    }

    /**
     * Attach a preview view to a container and set it as the active preview.
     */
    fun attachPreview(container: ViewGroup): View {
        // The view is built for the current liveMode, so the setPreviewView call below leaves the
        // mode as it was.
        val view = createPreviewView(container.context, liveMode)
        // Any earlier children are removed, so the container holds only the new preview.
        container.removeAllViews()
        container.addView(
            view,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        setPreviewView(view)
        return view
    }

    /**
     * Start preview with a full config (UI converted to core config here).
     */
    fun startRunning(
        cameraPosition: SellyLiveCameraPosition,
        videoConfig: SellyLiveVideoConfiguration,
        @Suppress("UNUSED_PARAMETER")
        audioConfig: SellyLiveAudioConfiguration? = null
    ) {
        // Throws IllegalStateException when no preview view has been set.
        previewView ?: throw IllegalStateException(
            "Preview view not set. Call attachPreview(...) or setPreviewView(...) first."
        )
        // The settings are in the config before startPreview runs, so preview begins with this
        // size, frame rate and facing.
        applyVideoConfiguration(videoConfig, cameraPosition)
        running = true
        engine.startPreview()
    }

    /**
     * Update video configuration at runtime.
     */
    fun setVideoConfiguration(videoConfig: SellyLiveVideoConfiguration) {
        // The facing is read before applyVideoConfiguration rewrites it, so the camera side stays
        // unchanged.
        val current = engine.streamConfig
        // Any facing value other than "front" counts as BACK.
        val position = if (current.facing == "front") SellyLiveCameraPosition.FRONT else SellyLiveCameraPosition.BACK
        applyVideoConfiguration(videoConfig, position)
        // Before startRunning, the values are only stored, and startRunning then overwrites them
        // with its own videoConfig.
        if (!running) return
        // Once running, orientation and size go through the engine calls that apply them, which
        // skip a value the config already holds: the running ones are put back first. The
        // re-prepare reads fps and bitrate from the config.
        updateStreamConfig { it.width = current.width; it.height = current.height; it.orientation = current.orientation }
        engine.setStreamOrientation(videoConfig.outputImageOrientation.toStreamOrientation())
        engine.changeResolution(videoConfig.videoSize.width, videoConfig.videoSize.height)
    }

    /**
     * Trimmed and sent as the stream key by startLiveWithStreamId; null is sent as an empty key.
     */
    var token: String? = null

    /**
     * Start streaming to a publish URL constructed from the SDK config and streamId.
     */
    fun startLiveWithStreamId(streamId: String) {
        val trimmed = streamId.trim()
        require(trimmed.isNotBlank()) { "streamId is blank" }
        val config = AlleRixManager.config
        val vhost = config.vhost
        check(vhost.isNotBlank()) { "vhost is blank" }
        // When appName is blank, appId is used instead, and check throws IllegalStateException if
        // both are blank.
        val appName = config.appName.ifBlank { config.appId }
        check(appName.isNotBlank()) { "appName is blank" }

        val protocol = liveMode.toProtocol()

        val safeToken = token?.trim().orEmpty()
        // A non-blank proxy address switches to streaming from the config fields, with an empty
        // publishUrl; without one, a full URL is built and passed in.
        val proxy = LiveRuntimeConfig.proxyAddress.takeIf { it.isNotBlank() }
        val publishUrl = if (proxy.isNullOrBlank()) {
            LivePushUrlBuilder.buildPublishUrl(protocol, vhost, appName, trimmed, safeToken)
        } else {
            ""
        }

        // These fields are written in both cases, so with a proxy the engine still has the host,
        // app, stream name and key.
        updateStreamConfig {
            it.protocol = protocol
            it.host = vhost
            it.appName = appName
            it.streamName = trimmed
            it.streamKey = safeToken
            it.publishUrl = publishUrl
        }

        if (!proxy.isNullOrBlank()) {
            engine.startStreaming()
        } else {
            engine.startStreamingWithUrl(publishUrl)
        }
    }

    /**
     * Start streaming directly with a full URL.
     */
    fun startLiveWithUrl(url: String) {
        val trimmed = url.trim()
        require(trimmed.isNotBlank()) { "url is blank" }
        val protocol = trimmed.toProtocol()
        require(protocol == liveMode.toProtocol()) {
            "url protocol does not match liveMode=$liveMode"
        }
        updateStreamConfig {
            it.protocol = protocol
            it.publishUrl = trimmed
        }
        engine.startStreamingWithUrl(trimmed)
    }

    fun stopLive(completion: ((SellyLiveError?) -> Unit)? = null) {
        // The completion runs with null right after stopPublish returns, without waiting for a
        // state callback.
        engine.stopPublish()
        completion?.invoke(null)
    }

    fun switchCameraPosition(position: SellyLiveCameraPosition) {
        val desiredFacing = position.toFacingString()
        // switchCamera is called only when the config's facing differs from the requested side, so
        // asking for the current side does nothing.
        if (engine.streamConfig.facing != desiredFacing) {
            engine.switchCamera()
        }
    }

    fun startCamera() {
        engine.setCameraEnabled(true)
    }

    fun stopCamera() {
        engine.setCameraEnabled(false)
    }

    /**
     * Unmute local microphone capture.
     */
    fun startMicrophone() {
        engine.setMuted(false)
    }

    /**
     * Mute local microphone capture.
     */
    fun stopMicrophone() {
        engine.setMuted(true)
    }

    fun switchCamera() {
        engine.switchCamera()
    }

    fun setMuted(muted: Boolean) {
        engine.setMuted(muted)
    }

    fun setCameraEnabled(enabled: Boolean) {
        engine.setCameraEnabled(enabled)
    }

    /**
     * Set the beauty engine used during preview/streaming.
     */
    fun setBeautyEngine(engine: BeautyEngine?) {
        this.engine.setBeautyEngine(engine)
    }

    /**
     * Enable or disable beauty processing.
     */
    fun setBeautyEnabled(enabled: Boolean) {
        engine.setBeautyEnabled(enabled)
    }

    /**
     * Set the beauty level.
     */
    fun setBeautyLevel(level: Float) {
        engine.setBeautyLevel(level)
    }

    /**
     * Set XOR key for streaming (hex string).
     */
    fun setXorKey(hexKey: String) {
        // The key is only written into the stream config, and no engine call follows here.
        updateStreamConfig { it.xorKeyHex = hexKey }
    }

    /**
     * Set stream orientation (portrait/landscape).
     */
    fun setStreamOrientation(orientation: SellyLiveOrientation) {
        // The engine stores it in the config, so a later applyVideoConfiguration call resets it
        // from the video configuration.
        val target = orientation.toStreamOrientation()
        engine.setStreamOrientation(target)
    }

    fun changeResolution(width: Int, height: Int) {
        engine.changeResolution(width, height)
    }

    /**
     * Use a bitmap as the video source.
     */
    fun setBitmapAsVideoSource(bitmap: Bitmap): Boolean {
        // Returns the engine's result unchanged.
        return engine.setBitmapAsVideoSource(bitmap)
    }

    /**
     * Restore camera video source.
     */
    fun restoreCameraVideoSource() {
        engine.restoreCameraVideoSource()
    }

    fun onPause() {
        engine.onPause()
    }

    fun onResume() {
        engine.onResume()
    }

    fun release() {
        LiveStreamingEngine.destroy(engine)
    }

    private fun applyVideoConfiguration(
        videoConfig: SellyLiveVideoConfiguration,
        cameraPosition: SellyLiveCameraPosition
    ) {
        val size = videoConfig.videoSize
        val width = size.width
        val height = size.height
        // For videoBitRate 1_500_000 and videoMinBitRate 500_000, this gives 1500000 bps, a 500
        // kbps minimum and a 1500 kbps maximum. A videoBitRate of 300_000 would raise the maximum
        // to the 500 kbps minimum, and a negative minimum becomes 0.
        val videoBitrate = videoConfig.videoBitRate.coerceAtLeast(0)
        val minVideoBitrateKbps = (videoConfig.videoMinBitRate / 1000.0).roundToInt().coerceAtLeast(0)
        val maxVideoBitrateKbps = (videoConfig.videoBitRate / 1000.0).roundToInt().coerceAtLeast(minVideoBitrateKbps)

        updateStreamConfig {
            it.width = width
            it.height = height
            it.fps = videoConfig.videoFrameRate
            it.iFrameInterval = videoConfig.videoMaxKeyframeInterval
            it.videoBitrate = videoBitrate
            it.minVideoBitrateKbps = minVideoBitrateKbps
            it.maxVideoBitrateKbps = maxVideoBitrateKbps
            it.orientation = videoConfig.outputImageOrientation.toStreamOrientation()
            it.facing = cameraPosition.toFacingString()
            // The protocol is reset from liveMode on every call, so a mode change through
            // setPreviewView reaches the config here.
            it.protocol = liveMode.toProtocol()
        }
    }

    /**
     * The edited object is always passed back through the setter, so the engine gets the change
     * even if the getter returns a copy.
     */
    private fun updateStreamConfig(update: (StreamConfig) -> Unit) {
        val config = engine.streamConfig
        update(config)
        engine.streamConfig = config
    }

    private fun LiveStreamingState.toSellyStatus(): SellyLiveStatus =
        when (this) {
            LiveStreamingState.Idle -> SellyLiveStatus.Idle
            LiveStreamingState.Connecting -> SellyLiveStatus.Connecting
            LiveStreamingState.Publishing -> SellyLiveStatus.Publishing
            LiveStreamingState.Reconnecting -> SellyLiveStatus.Reconnecting
            LiveStreamingState.Stopped -> SellyLiveStatus.Stopped
            LiveStreamingState.Failed -> SellyLiveStatus.Failed
        }

    private fun Bundle.toSellyStats(): SellyLivePusherStats {
        // A value of any Number type is accepted, and a missing key or a non-numeric value gives
        // null.
        fun Bundle.getNumber(key: String): Number? = get(key) as? Number
        // With no kbps key and a bitrate of 2_345_678, the integer division gives 2345 kbps.
        return SellyLivePusherStats(
            fps = getNumber("fps")?.toInt(),
            // Fall back to the raw bitrate (bps) when no kbps value is reported
            videoBitrateKbps = getNumber("video_bitrate_kbps")?.toInt()
                ?: getNumber("bitrate")?.toLong()?.let { (it / 1000).toInt() },
            audioBitrateKbps = getNumber("audio_bitrate_kbps")?.toInt(),
            rttMs = getNumber("rtt_ms")?.toInt(),
            width = getNumber("width")?.toInt(),
            height = getNumber("height")?.toInt(),
            netSpeedKbps = getNumber("netSpeed")?.toInt(),
            cpuUsage = getNumber("cpu")?.toDouble()
        )
    }

    private fun LiveStreamingError.toSellyError(): SellyLiveError =
        SellyLiveError(code = this.code, message = this.message, cause = this.cause)

    private fun SellyLiveOrientation.toStreamOrientation(): StreamOrientation =
        when (this) {
            SellyLiveOrientation.PORTRAIT -> StreamOrientation.PORTRAIT
            // Both landscape sides map to the same LANDSCAPE value, so the engine is not told left
            // from right.
            SellyLiveOrientation.LANDSCAPE_LEFT,
            SellyLiveOrientation.LANDSCAPE_RIGHT -> StreamOrientation.LANDSCAPE
        }

    private fun SellyLiveCameraPosition.toFacingString(): String =
        when (this) {
            SellyLiveCameraPosition.FRONT -> "front"
            SellyLiveCameraPosition.BACK -> "back"
        }

    private fun SellyLiveMode.toProtocol(): Protocol =
        when (this) {
            SellyLiveMode.RTMP -> Protocol.RTMP
            // RTC mode publishes over WHIP.
            SellyLiveMode.RTC -> Protocol.WHIP
        }

    private fun String.toProtocol(): Protocol {
        val trimmed = trim().lowercase(Locale.ROOT)
        return when {
            trimmed.startsWith("rtmp://") -> Protocol.RTMP
            else -> Protocol.WHIP
        }
    }

    private fun createPreviewView(context: Context, liveMode: SellyLiveMode): View {
        return when (liveMode) {
            SellyLiveMode.RTMP -> OpenGlView(context)
            SellyLiveMode.RTC -> SurfaceViewRenderer(context)
        }
    }

    companion object {
        /**
         * The mode given here sets the protocol and the type of view that attachPreview creates
         * until setPreviewView changes it.
         */
        fun initWithLiveMode(context: Context, liveMode: SellyLiveMode): SellyLiveVideoPusher {
            return SellyLiveVideoPusher(context, liveMode)
        }
    }
}
