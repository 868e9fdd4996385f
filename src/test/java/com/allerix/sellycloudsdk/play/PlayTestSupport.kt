package com.allerix.sellycloudsdk.play

import android.view.SurfaceView
import android.view.ViewGroup
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.nio.ByteBuffer

/** The host part Android does itself: the render view's surface comes into being. */
internal fun createSurface(container: ViewGroup) {
    val holder = shadowOf(container.getChildAt(0) as SurfaceView).fakeSurfaceHolder
    holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
}

internal fun freePort(): Int = ServerSocket(0).use { it.localPort }

/** ftyp + moov(mvhd, trak(tkhd, mdia(hdlr "vide"))): an MP4 header with a duration and a video size. */
internal fun mp4(durationMs: Int, width: Int, height: Int): ByteArray {
    fun ints(vararg v: Int) = ByteBuffer.allocate(4 * v.size).apply { v.forEach { putInt(it) } }.array()
    fun box(type: String, vararg parts: ByteArray): ByteArray {
        val body = parts.fold(ByteArray(0)) { a, b -> a + b }
        return ints(8 + body.size) + type.toByteArray() + body
    }
    val mvhd = box("mvhd", ints(0, 0, 0, 1000, durationMs), ByteArray(80))
    val tkhd = box("tkhd", ints(0, 0, 0, 1, 0, durationMs), ByteArray(52), ints(width shl 16, height shl 16))
    val hdlr = box("hdlr", ints(0, 0), "vide".toByteArray(), ByteArray(13))
    return box("ftyp", "isom".toByteArray(), ints(512)) + box("moov", mvhd, box("trak", tkhd, box("mdia", hdlr)))
}
